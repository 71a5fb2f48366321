// Stand-in for Minecraft 1.20.1 (not the real class): a server's level with settable day time and saved data.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public void m_8615_(long dayTime) {
        this.dayTime = dayTime;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }
}
