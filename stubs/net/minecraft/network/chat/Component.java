// Stand-in for Minecraft 1.20.1 (not the real class): a chat text with a style.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    Style m_7383_();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }
}
