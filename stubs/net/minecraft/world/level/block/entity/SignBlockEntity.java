// Stand-in for Minecraft 1.20.1 (not the real class): a sign and the text on its front.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();

    public SignBlockEntity(BlockPos pos) {
        super(pos);
    }

    public SignText m_277142_() {
        return frontText;
    }

    public boolean m_276956_(SignText text, boolean front) {
        // Only the front is kept: the mod writes no back text.
        if (front) {
            frontText = text;
        }
        return front;
    }
}
