// Stand-in for Minecraft 1.20.1 (not the real class): a named key, compared by identity.
package net.minecraft.resources;

public class ResourceKey<T> {
    private final String name;

    public ResourceKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + name + "]";
    }
}
