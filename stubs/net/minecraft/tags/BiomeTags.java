// Stand-in for Minecraft 1.20.1 (not the real class): the one biome tag the mod asks about.
package net.minecraft.tags;

import net.minecraft.world.level.biome.Biome;

public class BiomeTags {
    public static final TagKey<Biome> f_207611_ = new TagKey<>("minecraft:is_forest");
}
