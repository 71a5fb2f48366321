// Stand-in for Minecraft 1.20.1 (not the real class): a named tag, compared by identity.
package net.minecraft.tags;

public class TagKey<T> {
    private final String name;

    public TagKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "TagKey[" + name + "]";
    }
}
