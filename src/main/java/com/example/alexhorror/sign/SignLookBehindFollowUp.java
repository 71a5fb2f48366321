/*
 * Keeps at most one pending follow-up per player in a static map keyed by UUID; schedule fills it
 * and process drains it. process is called repeatedly with the server. For each entry it drops
 * players that are no longer found and entries older than MAX_WAIT_TICKS by level.m_46467_(). When
 * player.m_6350_() differs from the direction stored at scheduling, it removes the entry and has
 * the Spawner place a TURN_AROUND sign reading "Not there." using that new direction.
 */
package com.example.alexhorror.sign;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class SignLookBehindFollowUp {
    /**
     * The comparison is strictly greater, so an entry still waits at exactly 600 elapsed ticks and
     * is dropped at 601.
     */
    private static final long MAX_WAIT_TICKS = 600L; // 30 s of game time
    /**
     * A second schedule for the same player replaces the first and restarts its wait.
     */
    private static final Map<UUID, Pending> pending = new HashMap<>();

    /** SignController::spawnSignBehindAt. */
    interface Spawner {
        boolean spawn(ServerLevel level, ServerPlayer player, BlockPos playerPos, Direction facing, SignController.SignEvent signEvent);
    }

    private record Pending(Direction facingAtSpawn, long gameTime) {
    }

    private SignLookBehindFollowUp() {
    }

    static void schedule(ServerPlayer player, Direction facingAtSpawn, long gameTime) {
        pending.put(player.m_20148_(), new Pending(facingAtSpawn, gameTime));
    }

    static void process(MinecraftServer server, Spawner spawner) {
        Iterator<Map.Entry<UUID, Pending>> entries = pending.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<UUID, Pending> entry = entries.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                // Removing through the iterator lets the map shrink during the loop without a
                // ConcurrentModificationException.
                entries.remove();
                continue;
            }
            ServerLevel level = player.m_284548_();
            if (level.m_46467_() - entry.getValue().gameTime() > MAX_WAIT_TICKS) {
                entries.remove();
                continue;
            }
            Direction facing = player.m_6350_();
            if (facing == entry.getValue().facingAtSpawn()) {
                // With an unchanged direction the entry stays and is checked again on the next
                // call.
                continue;
            }
            // The player turned to look: the sign is behind them again.
            entries.remove();
            spawner.spawn(level, player, player.m_20183_(), facing, new SignController.SignEvent(
                "look_behind_follow_up", 0, SignController.TimeOfDay.ANY, true,
                SignController.SignType.TURN_AROUND, "Not there.", 0xAA0000, null, 0xFFFFFF));
        }
    }
}
