// Stand-in for Minecraft 1.20.1 (not the real class): an entity with UUID, level, position and yaw.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private final UUID uuid;
    private final Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public double m_20186_() {
        return y;
    }

    public abstract Component m_7755_();

    public boolean m_5833_() {
        return false;
    }

    public Direction m_6350_() {
        return Direction.m_122364_(yRot);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Stores any yaw, NaN too; Minecraft discards a non-finite value.
     */
    public void setYRot(float yRot) {
        this.yRot = yRot;
    }
}
