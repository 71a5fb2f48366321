// Stand-in for Minecraft 1.20.1 (not the real class): the one item the mod looks for.
package net.minecraft.world.item;

public class Items {
    public static final Item f_42415_ = new Item();
}
