// Stand-in for Minecraft 1.20.1 (not the real class): an immutable block position.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos m_5484_(Direction d, int n) {
        return m_7918_(d.stepX * n, d.stepY * n, d.stepZ * n);
    }

    public BlockPos m_7495_() {
        return m_7918_(0, -1, 0);
    }

    /**
     * A new position every time, unlike Minecraft, which returns the same one for a zero offset.
     */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
