// Stand-in for Minecraft 1.20.1 (not the real class): a connected player that records the system messages it receives.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final List<String> received = new ArrayList<>();
    private boolean spectator;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /**
     * Records the message text in this stub, where the game sends it to the player's client
     * instead.
     */
    public void m_213846_(Component message) {
        received.add(message.getString());
    }

    @Override
    public boolean m_5833_() {
        return spectator;
    }

    public List<String> receivedMessages() {
        return Collections.unmodifiableList(received);
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }
}
