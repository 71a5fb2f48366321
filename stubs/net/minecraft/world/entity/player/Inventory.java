// Stand-in for Minecraft 1.20.1 (not the real class): a player's item stacks.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final List<ItemStack> items = new ArrayList<>();

    public boolean m_36063_(ItemStack stack) {
        return items.stream().anyMatch(s -> s.m_41720_() == stack.m_41720_());
    }

    public void add(ItemStack stack) {
        items.add(stack);
    }
}
