// Stand-in for Minecraft 1.20.1 (not the real class): the blocks the flat world and the mod use.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block f_50016_ = new Block();
    public static final Block f_50069_ = new Block();
    public static final Block f_50095_ = new StandingSignBlock();
}
