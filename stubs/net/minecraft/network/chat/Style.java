// Stand-in for Minecraft 1.20.1 (not the real class): a text style holding only a colour.
package net.minecraft.network.chat;

public class Style {
    public static final Style f_131099_ = new Style(null);

    private final TextColor color;

    private Style(TextColor color) {
        this.color = color;
    }

    public Style m_178520_(int rgb) {
        return new Style(new TextColor(rgb));
    }

    public TextColor m_131135_() {
        return color;
    }
}
