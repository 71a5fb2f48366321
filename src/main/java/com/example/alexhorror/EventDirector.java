/*
 * Samples every player's position and mining activity and turns them into the bracketed context
 * string that the sign prompts and ambient lines read. onServerTick runs at tick END, once every
 * 20 ticks of the m_129783_ level's counter, and updates one Tracking record per player.
 * onBlockBreak stamps qualifying breaks into lastMiningAt, and isMining reads those stamps back
 * against a 600-tick window. getLlmEscalationContext combines both maps with a stage taken from
 * m_46468_. All state sits in static maps keyed by the player's UUID and is shared by every
 * caller.
 */
package com.example.alexhorror;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror")
public class EventDirector {
    private static final long TICKS_PER_MINUTE = 1200L;
    private static final long MINING_WINDOW_TICKS = 600L;
    private static final Map<UUID, Tracking> TRACKING = new HashMap<>();
    private static final Map<UUID, Long> lastMiningAt = new HashMap<>();
    private static boolean autonomousControllersEnabled = true;

    // Times are overworld game time.
    private static final class Tracking {
        boolean inCave;
        /**
         * Set only on the step from not-in-cave to in-cave, so cave minutes count from the first
         * sample that saw the player inside.
         */
        long caveEnteredAt;
        int caveEntryY;
        /**
         * Set when a player is first seen and again each time they leave a cave. It feeds
         * surfaceMinutes.
         */
        long surfaceSinceAt;
        /**
         * Grows by 20 on each sample while isMining holds, whether or not the player is in a cave.
         * It is zeroed only on leaving a cave.
         */
        long miningTicks;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ServerLevel overworld = event.getServer().m_129783_();
        long now = overworld.m_46467_();
        // Samples every 20th tick. The 20-tick increment below matches this spacing, so
        // miningTicks approximates the ticks spent mining.
        if (now % 20L != 0L) {
            return;
        }
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // Players for whom m_5833_() is true, or whose level is not Level.f_46428_, are
            // skipped, and their Tracking stays frozen until they are sampled again.
            if (player.m_5833_() || !(player.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(Level.f_46428_)) {
                continue;
            }
            BlockPos pos = player.m_20183_();
            // A position counts as a cave when its m_123342_ is under 55 and m_45527_ is false for
            // it. A value of 40 can count; a value of 60 never does.
            boolean inCave = pos.m_123342_() < 55 && !level.m_45527_(pos);
            Tracking tracking = TRACKING.get(player.m_20148_());
            // On first sight a player counts as out of a cave since now, because a new Tracking
            // starts with inCave false.
            if (tracking == null) {
                tracking = new Tracking();
                tracking.surfaceSinceAt = now;
                TRACKING.put(player.m_20148_(), tracking);
            }
            if (inCave && !tracking.inCave) {
                tracking.caveEnteredAt = now;
                tracking.caveEntryY = pos.m_123342_();
                debugLog("cave_enter player={} y={}", player.m_36316_().getName(), pos.m_123342_());
            } else if (!inCave && tracking.inCave) {
                tracking.surfaceSinceAt = now;
                tracking.miningTicks = 0L;
                debugLog("cave_leave player={} y={}", player.m_36316_().getName(), pos.m_123342_());
            }
            tracking.inCave = inCave;
            if (isMining(player)) {
                tracking.miningTicks += 20L;
            }
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Only breaks whose m_123342_ is under 62 count. The stamp is the m_46467_ value of the
        // breaking player's own level.
        if (event.getPos().m_123342_() < 62) {
            lastMiningAt.put(event.getPlayer().m_20148_(), event.getPlayer().m_9236_().m_46467_());
        }
    }

    public static boolean isAutonomousControllersEnabled() {
        return autonomousControllersEnabled;
    }

    public static boolean isMining(ServerPlayer player) {
        Long stamp = lastMiningAt.get(player.m_20148_());
        // A stamp of 1000 keeps the player mining while their level's counter is at 1600 or less.
        // Without a stamp there is no mining.
        return stamp != null && player.m_9236_().m_46467_() - stamp <= MINING_WINDOW_TICKS;
    }

    public static int getLlmEscalationStage(ServerPlayer player) {
        long day = player.m_9236_().m_46468_() / 24000L;
        // The day is m_46468_ divided by 24000: days 0-2 give stage 0, 3-6 give 1, 7-11 give 2,
        // and 12 or more give 3. For example, 200000 gives day 8, which is stage 2.
        return day < 3L ? 0 : day < 7L ? 1 : day < 12L ? 2 : 3;
    }

    public static String getLlmEscalationContext(ServerPlayer player) {
        Tracking tracking = TRACKING.get(player.m_20148_());
        long now = player.m_9236_().m_46467_();
        boolean inCave = tracking != null && tracking.inCave;
        // Minutes are truncated, so 3599 ticks in a cave report 2. Without Tracking, or outside a
        // cave, every count is 0.
        long caveMinutes = inCave ? (now - tracking.caveEnteredAt) / TICKS_PER_MINUTE : 0L;
        long miningMinutes = tracking == null ? 0L : tracking.miningTicks / TICKS_PER_MINUTE;
        long surfaceMinutes = tracking == null || inCave ? 0L : (now - tracking.surfaceSinceAt) / TICKS_PER_MINUTE;
        // Only downward progress counts. Entering at 40 and now at 25 gives 15; being above the
        // entry value gives 0.
        int depthDelta = inCave ? Math.max(0, tracking.caveEntryY - player.m_20183_().m_123342_()) : 0;
        // Mining takes priority over cave, so a player who broke a low block on the surface in the
        // last 600 ticks reports focus=mining.
        String focus = isMining(player) ? "mining" : inCave ? "cave" : "surface";
        // "surface_stabilized" needs 5 whole minutes (6000 ticks) out of a cave, counted from
        // leaving it or from being first seen.
        String reason = inCave && depthDelta > 0 ? "deepening" : !inCave && surfaceMinutes >= 5L ? "surface_stabilized" : "none";
        return String.format(Locale.ROOT,
            "[focus=%s, stage=%d, reason=%s, caveMinutes=%d, miningMinutes=%d, surfaceMinutes=%d, depthDelta=%d]",
            focus, getLlmEscalationStage(player), reason, caveMinutes, miningMinutes, surfaceMinutes, depthDelta);
    }

    private static void debugLog(String message, Object... args) {
        AlexHorrorMod.LOGGER.info("[EventDirector] " + message, args);
    }
}
