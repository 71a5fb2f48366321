// Stand-in for Minecraft 1.20.1 (not the real class): a standing sign with a 16-step rotation (0 faces south).
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class StandingSignBlock extends Block {
    public static final IntegerProperty f_56987_ = new IntegerProperty("rotation", 0, 15);

    public StandingSignBlock() {
        super(Map.of(f_56987_, 0));
    }
}
