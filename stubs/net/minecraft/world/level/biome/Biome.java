// Stand-in for Minecraft 1.20.1 (not the real class): only a type for Holder<Biome>.
package net.minecraft.world.level.biome;

public class Biome {
}
