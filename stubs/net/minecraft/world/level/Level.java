// Stand-in for Minecraft 1.20.1 (not the real class): a flat world (stone below y 64, air above) with set blocks, sign entities and time.
package net.minecraft.world.level;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public static final ResourceKey<Level> f_46428_ = new ResourceKey<>("minecraft:overworld");

    public final RandomSource f_46441_ = new RandomSource();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> states = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean forest;
    private long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public BlockState m_8055_(BlockPos pos) {
        return states.getOrDefault(pos, (pos.m_123342_() < 64 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_());
    }

    /**
     * Flags are ignored and only standing signs get a sign block entity in this stub, while in the
     * game any block with a block entity creates one and the flags decide which updates follow.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        states.put(pos, state);
        if (state.m_60734_() instanceof StandingSignBlock) {
            blockEntities.put(pos, new SignBlockEntity(pos));
        } else {
            blockEntities.remove(pos);
        }
        return true;
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // No clients in this stand-in, so there is nobody to send the update to.
    }

    public boolean m_45527_(BlockPos pos) {
        for (int y = pos.m_123342_() + 1; y < 320; y++) {
            if (!m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_60795_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives only 15 or 0 from open sky in this stub, while the game mixes sky light, block light
     * and sky darkening.
     */
    public int m_46803_(BlockPos pos) {
        return m_45527_(pos) ? 15 : 0;
    }

    /**
     * Ignores the position in this stub, so the whole level is forest or none of it is.
     */
    public Holder<Biome> m_204166_(BlockPos pos) {
        boolean isForest = forest;
        return tag -> isForest && tag == BiomeTags.f_207611_;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    public void setForest(boolean forest) {
        this.forest = forest;
    }

    public Map<BlockPos, BlockEntity> blockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }
}
