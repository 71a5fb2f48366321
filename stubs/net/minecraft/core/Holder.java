// Stand-in for Minecraft 1.20.1 (not the real class): a value holder asked for its tags.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    boolean m_203656_(TagKey<T> tag);
}
