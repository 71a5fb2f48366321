/*
 * Keeps a rolling per-player log of chat and Alex's replies, each line tagged "player: " or "alex:
 * ", for use in prompts. Both append methods share append, which drops the oldest line once the
 * log holds more than 24. getRecentLines reads a copy of the newest lines.
 */
package com.example.alexhorror;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerMemoryStore {
    private static final int MAX_LINES = 24;
    private static final Map<UUID, Deque<String>> LINES = new HashMap<>();

    public static void appendChat(ServerPlayer player, String message) {
        append(player, "player: " + message);
    }

    public static void appendAlexResponse(ServerPlayer player, String text) {
        append(player, "alex: " + text);
    }

    /** New member: the newest lines ("player: ..." / "alex: ..."), oldest first, joined by " | "; "none" when empty. */
    public static String getRecentLines(ServerPlayer player, int maxLines) {
        List<String> lines = new ArrayList<>(LINES.getOrDefault(player.m_20148_(), new ArrayDeque<>()));
        // With 10 stored lines and maxLines 6 this keeps indexes 4 to 9. With only 3 stored lines
        // it keeps all 3, and with none it returns "none".
        List<String> recent = lines.subList(Math.max(0, lines.size() - maxLines), lines.size());
        return recent.isEmpty() ? "none" : String.join(" | ", recent);
    }

    private static void append(ServerPlayer player, String line) {
        Deque<String> lines = LINES.computeIfAbsent(player.m_20148_(), id -> new ArrayDeque<>());
        lines.addLast(line);
        // Checked after every single add, so a player's deque holds at most 24 lines.
        if (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
    }
}
