// Stand-in for Minecraft 1.20.1 (not the real class): an RGB text colour.
package net.minecraft.network.chat;

public class TextColor {
    private final int value;

    TextColor(int value) {
        this.value = value;
    }

    public int m_131265_() {
        return value;
    }
}
