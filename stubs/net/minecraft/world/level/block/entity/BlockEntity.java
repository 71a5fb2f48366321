// Stand-in for Minecraft 1.20.1 (not the real class): data kept at a block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {
    protected final BlockPos pos;

    public BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    public void m_6596_() {
        // Nothing is written to disk in this stand-in: the data stays in memory.
    }
}
