// Stand-in for Forge 1.20.1 (not the real class): the base of every posted event.
package net.minecraftforge.eventbus.api;

public class Event {
}
