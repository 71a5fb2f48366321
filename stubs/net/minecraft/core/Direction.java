// Stand-in for Minecraft 1.20.1 (not the real class): the six directions, steps and horizontal rotation.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    final int stepX;
    final int stepY;
    final int stepZ;
    private final int data2d;

    Direction(int stepX, int stepY, int stepZ, int data2d) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
    }

    public Direction m_122424_() {
        return values()[ordinal() ^ 1];
    }

    public int m_122416_() {
        return data2d;
    }

    public static Direction m_122407_(int value) {
        // Negative values wrap here (-1 gives EAST). Minecraft takes the absolute remainder (-1
        // gives WEST).
        return BY_2D[Math.floorMod(value, 4)];
    }

    public static Direction m_122364_(double yRot) {
        return m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }
}
