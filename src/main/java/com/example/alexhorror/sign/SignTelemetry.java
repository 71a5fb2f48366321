/*
 * Keeps per-player outcome history in a map the caller owns, plus static counters for intent
 * events. recordOutcome appends to a bounded deque and getRecentStats counts the entries inside a
 * time window. The three record methods bump counters that formatIntentStatus prints on one line.
 */
package com.example.alexhorror.sign;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class SignTelemetry {
    static final class Outcome {
        final long atMs;
        final boolean fallbackLike;
        final boolean contextual;

        Outcome(long atMs, boolean fallbackLike, boolean contextual) {
            this.atMs = atMs;
            this.fallbackLike = fallbackLike;
            this.contextual = contextual;
        }
    }

    static final class OutcomeStats {
        final int total;
        final int fallback;

        OutcomeStats(int total, int fallback) {
            this.total = total;
            this.fallback = fallback;
        }

        double fallbackRatio() {
            // Zero when nothing falls in the window, avoiding division by zero; 3 fallback out of
            // 8 gives 0.375.
            return total == 0 ? 0.0D : (double) fallback / total;
        }
    }

    /**
     * Oldest entries are evicted past 64, so stats never cover more than 64 outcomes, however long
     * windowMs is.
     */
    private static final int MAX_OUTCOMES_PER_PLAYER = 64;
    /**
     * These counters are static, only ever grow, and are read only by formatIntentStatus.
     */
    private static int intentWindowsOpened;
    private static int intentDelayedTriggers;
    private static int intentImmediateTriggers;

    private SignTelemetry() {
    }

    static void recordOutcome(Map<UUID, Deque<Outcome>> history, UUID playerId, boolean fallbackLike, boolean contextual, long nowMs) {
        // The deque is created on a player's first outcome and kept in the caller's map.
        Deque<Outcome> outcomes = history.computeIfAbsent(playerId, id -> new ArrayDeque<>());
        outcomes.addLast(new Outcome(nowMs, fallbackLike, contextual));
        while (outcomes.size() > MAX_OUTCOMES_PER_PLAYER) {
            outcomes.removeFirst();
        }
    }

    static OutcomeStats getRecentStats(Map<UUID, Deque<Outcome>> history, UUID playerId, long windowMs, long nowMs) {
        int total = 0;
        int fallback = 0;
        // An unknown player reads a fresh empty deque and gets stats of 0 total, 0 fallback.
        for (Outcome outcome : history.getOrDefault(playerId, new ArrayDeque<>())) {
            // Outcomes exactly windowMs old still count; older ones are skipped but not removed.
            if (nowMs - outcome.atMs > windowMs) {
                continue;
            }
            total++;
            fallback += outcome.fallbackLike ? 1 : 0;
        }
        return new OutcomeStats(total, fallback);
    }

    static void recordIntentWindowOpened() {
        intentWindowsOpened++;
    }

    static void recordIntentDelayedTrigger() {
        intentDelayedTriggers++;
    }

    static void recordIntentImmediateTrigger() {
        intentImmediateTriggers++;
    }

    static String formatIntentStatus(boolean enabled) {
        // Locale.ROOT keeps the digits the same on every server locale, e.g. "intent=on windows=3
        // delayed=1 immediate=2".
        return String.format(Locale.ROOT, "intent=%s windows=%d delayed=%d immediate=%d",
            enabled ? "on" : "off", intentWindowsOpened, intentDelayedTriggers, intentImmediateTriggers);
    }
}
