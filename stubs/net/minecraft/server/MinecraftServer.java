// Stand-in for Minecraft 1.20.1 (not the real class): a server with one overworld and a player list; tick() posts the tick events.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(Level.f_46428_);
    private final PlayerList playerList = new PlayerList();

    public ServerLevel m_129783_() {
        return overworld;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public ServerPlayer addPlayer(String name) {
        ServerPlayer player = new ServerPlayer(overworld, new GameProfile(UUID.randomUUID(), name));
        player.setPos(0.5, 64, 0.5);
        player.setYRot(0.0F);
        playerList.add(player);
        return player;
    }

    /**
     * Level time advances before the START event here and nothing runs between START and END,
     * while in the game the levels tick between the two events.
     */
    public void tick() {
        overworld.tickTime();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }
}
