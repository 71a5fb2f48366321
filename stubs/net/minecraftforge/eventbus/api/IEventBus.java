// Stand-in for Forge 1.20.1 (not the real class): registers subscribers and posts events to them.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    void register(Object target);

    boolean post(Event event);
}
