/*
 * Holds the rules for per-player listening tickets and their intent windows, as static helpers
 * over maps that the caller owns and passes in. applyOpenTicket either keeps a stronger unexpired
 * ticket or stores the candidate, then scores it and opens a delayed window. getActiveTicket and
 * pruneExpiredTickets drop tickets that have expired, or voice tickets whose clip is no longer the
 * pending one, together with the player's window. clearAfterSuccessfulUse removes the used ticket
 * and window and records the use time in the given lastCallback map. The pending map links each
 * player to one voice clip id.
 */
package com.example.alexhorror.sign;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class ListeningTicketPolicy {
    /**
     * replaced is true whenever the candidate was stored. window is null when the old ticket was
     * kept or when intent is off.
     */
    static final class OpenResult {
        final boolean replaced;
        final SignController.ListeningIntentWindow window;

        OpenResult(boolean replaced, SignController.ListeningIntentWindow window) {
            this.replaced = replaced;
            this.window = window;
        }
    }

    private static final long RECENT_CALLBACK_MS = 5L * 60L * 1000L;
    private static final long FRESH_CHAT_MS = 60_000L;

    private ListeningTicketPolicy() {
    }

    /**
     * The top bound is made inclusive by the +1, so min 20000 and max 40000 can return any value
     * from 20000 to 40000.
     */
    static long computeTicketTtlMs(long minMs, long maxMs, Random random) {
        return random.nextLong(minMs, maxMs + 1L);
    }

    static boolean isCooldownReady(Long lastMs, long nowMs, long cooldownMs) {
        // A null last time means no earlier use, so the cooldown is ready. With a 30000 ms
        // cooldown, a use at 1000 is ready again from 31000.
        return lastMs == null || nowMs - lastMs >= cooldownMs;
    }

    /**
     * Cave or night -0.06, forest -0.04, fresh chat (under 60 s) -0.03; a callback in the last
     * 5 minutes +0.08, a voice backlog of 3 or more +0.05. Clamped to [0.35, 0.90].
     */
    static double computeDynamicThreshold(double base, boolean inCaveOrNight, boolean inForest, long nowMs,
                                          long lastCallbackMs, boolean voice, int voiceBacklog, long chatAgeMs) {
        double threshold = base;
        if (inCaveOrNight) {
            threshold -= 0.06D;
        }
        if (inForest) {
            threshold -= 0.04D;
        }
        // A lastCallbackMs of 0 or less skips this raise.
        if (lastCallbackMs > 0L && nowMs - lastCallbackMs <= RECENT_CALLBACK_MS) {
            threshold += 0.08D;
        }
        if (voice && voiceBacklog >= 3) {
            threshold += 0.05D;
        }
        // Only text tickets get the fresh-chat lowering; voice tickets use the backlog raise
        // instead.
        if (!voice && chatAgeMs < FRESH_CHAT_MS) {
            threshold -= 0.03D;
        }
        // Example: base 0.60 at night, in a forest, with fresh chat gives 0.60 - 0.06 - 0.04 -
        // 0.03 = 0.47. Base 0.40 with the same three lowerings gives 0.27, which is clamped up to
        // 0.35.
        return Math.max(0.35D, Math.min(0.90D, threshold));
    }

    /**
     * Intent score = relevance, +0.05 voice, +0.05 cave or night, +0.04 novel (max 1). Its margin
     * over the threshold picks the band: 0.25+ spike (ready now), 0.12+ urgent (1.5-4 s), else
     * subtle (4-8 s).
     */
    static OpenResult applyOpenTicket(Map<UUID, SignController.ListeningTicket> tickets,
                                      Map<UUID, SignController.ListeningIntentWindow> windows,
                                      UUID playerId, SignController.ListeningTicket candidate, long nowMs,
                                      boolean intentEnabled, boolean voice, boolean inCaveOrNight,
                                      boolean novelRelative, double thresholdUsed, Random random) {
        SignController.ListeningTicket existing = tickets.get(playerId);
        // An unexpired existing ticket wins on equal or higher relevance, so on a tie the old
        // ticket and its window are left untouched.
        if (existing != null && nowMs < existing.expiresAtMs && existing.relevanceScore >= candidate.relevanceScore) {
            return new OpenResult(false, null);
        }
        tickets.put(playerId, candidate);
        // The old window is dropped even when intent is off, so a replaced ticket never keeps the
        // window of its predecessor.
        windows.remove(playerId);
        if (!intentEnabled) {
            return new OpenResult(true, null);
        }

        double score = candidate.relevanceScore;
        StringBuilder reason = new StringBuilder("relevance");
        if (voice) {
            score += 0.05D;
            reason.append("+voice");
        }
        if (inCaveOrNight) {
            score += 0.05D;
            reason.append("+cave_or_night");
        }
        if (novelRelative) {
            score += 0.04D;
            reason.append("+novel");
        }
        score = Math.min(1.0D, score);
        // Example: relevance 0.70 from voice in a cave scores 0.80. Against threshold 0.50 the
        // margin is 0.30, so the band is spike and the window is ready now; against 0.62 the
        // margin is 0.18, which is urgent. A score below the threshold still opens a subtle
        // window, because the margin only picks the band.
        double margin = score - thresholdUsed;
        String band;
        long delayMs;
        if (margin >= 0.25D) {
            band = "spike";
            delayMs = 0L;
        } else if (margin >= 0.12D) {
            band = "urgent";
            // The top bound is exclusive, so delays run from 1500 to 4000 ms inclusive; the subtle
            // range likewise runs from 4000 to 8000.
            delayMs = random.nextLong(1_500L, 4_001L);
        } else {
            band = "subtle";
            delayMs = random.nextLong(4_000L, 8_001L);
        }
        SignController.ListeningIntentWindow window = new SignController.ListeningIntentWindow(
            nowMs, nowMs + delayMs, band, reason.toString(), score, thresholdUsed);
        windows.put(playerId, window);
        return new OpenResult(true, window);
    }

    static SignController.ListeningTicket getActiveTicket(Map<UUID, SignController.ListeningTicket> tickets,
                                                          Map<UUID, SignController.ListeningIntentWindow> windows,
                                                          Map<UUID, UUID> pending, UUID playerId, long nowMs) {
        SignController.ListeningTicket ticket = tickets.get(playerId);
        // A missing or invalid ticket clears the player's window too, even if no ticket was
        // stored.
        if (ticket != null && isStillValid(ticket, pending, playerId, nowMs)) {
            return ticket;
        }
        tickets.remove(playerId);
        windows.remove(playerId);
        return null;
    }

    static void pruneExpiredTickets(Map<UUID, SignController.ListeningTicket> tickets,
                                    Map<UUID, SignController.ListeningIntentWindow> windows,
                                    Map<UUID, UUID> pending, long nowMs) {
        // The keys are copied first because getActiveTicket removes entries from tickets during
        // the loop.
        List<UUID> playerIds = new ArrayList<>(tickets.keySet());
        for (UUID playerId : playerIds) {
            getActiveTicket(tickets, windows, pending, playerId, nowMs);
        }
    }

    static void clearAfterSuccessfulUse(Map<UUID, SignController.ListeningTicket> tickets,
                                        Map<UUID, SignController.ListeningIntentWindow> windows,
                                        Map<UUID, UUID> pending, Map<UUID, Long> lastCallback,
                                        UUID playerId, long nowMs, boolean clearPending) {
        tickets.remove(playerId);
        windows.remove(playerId);
        // The use time goes into lastCallback. When a caller passes it to computeDynamicThreshold,
        // it raises the threshold for the next 5 minutes.
        lastCallback.put(playerId, nowMs);
        if (clearPending) {
            pending.remove(playerId);
        }
    }

    static boolean isPendingVoiceClip(Map<UUID, UUID> pending, UUID playerId, UUID clipId) {
        // A null clipId never counts as pending, even when no clip is pending for the player.
        return clipId != null && clipId.equals(pending.get(playerId));
    }

    static void markPendingVoiceClip(Map<UUID, UUID> pending, UUID playerId, UUID clipId) {
        pending.put(playerId, clipId);
    }

    static void clearPendingVoiceClip(Map<UUID, UUID> pending, UUID playerId, UUID clipId) {
        // The two-argument remove clears the entry only if this clip is still the pending one, so
        // a newer clip marked in between survives.
        pending.remove(playerId, clipId);
    }

    // Only voice tickets carry a clip id; such a ticket lives while its clip is the pending one.
    private static boolean isStillValid(SignController.ListeningTicket ticket, Map<UUID, UUID> pending,
                                        UUID playerId, long nowMs) {
        // Expiry is exclusive: at exactly expiresAtMs the ticket is already invalid.
        if (nowMs >= ticket.expiresAtMs) {
            return false;
        }
        return ticket.voiceClipId == null || ticket.voiceClipId.equals(pending.get(playerId));
    }
}
