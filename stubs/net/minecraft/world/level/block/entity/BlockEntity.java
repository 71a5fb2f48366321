// Stand-in for Minecraft 1.20.1 (not the real class): data kept at a block position; counts setChanged calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {
    protected final BlockPos pos;
    private int changeCount;

    public BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    public void m_6596_() {
        changeCount++;
    }

    public int changeCount() {
        return changeCount;
    }
}
