// Stand-in for Minecraft 1.20.1 (not the real class): an item type, compared by identity.
package net.minecraft.world.item;

public class Item {
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }
}
