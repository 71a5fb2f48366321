/*
 * Answers a chat message with one fixed Alex line when the lowercased text contains "alex" as a
 * whole word, at most once a minute per player. onPlayerMessage checks the name and the cooldown
 * first, then picks a line by keyword or question shape. It sends the line, prefixed "<Alex> ",
 * through m_213846_ and records the time under the player's UUID in lastReactionAtMs.
 */
package com.example.alexhorror;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class AlexMessageReactionController {
    private static final long REACTION_COOLDOWN_MS = 60_000L;
    private static final Pattern NAMES_ALEX = Pattern.compile("\\balex\\b");
    /**
     * Matched against the whole lowercased, trimmed text: either it ends in '?' or it starts with
     * a question word, so "is alex here" matches with no question mark.
     */
    private static final Pattern QUESTION = Pattern.compile(".*\\?\\s*$|^(who|what|where|why|how|are|is|do|can)\\b.*");
    private static final Map<UUID, Long> lastReactionAtMs = new HashMap<>();

    public static void onPlayerMessage(ServerPlayer player, String message) {
        String lower = message.toLowerCase(Locale.ROOT).trim();
        long nowMs = System.currentTimeMillis();
        Long last = lastReactionAtMs.get(player.m_20148_());
        // A message that skips the name check never starts the cooldown. If the last reply was at
        // 10 000 ms, a message at 69 999 ms is dropped and one at 70 000 ms passes.
        if (!NAMES_ALEX.matcher(lower).find() || (last != null && nowMs - last < REACTION_COOLDOWN_MS)) {
            return;
        }
        String line;
        // These are substring tests run in order, so a message with both "where" and "who" gets
        // the where line.
        if (lower.contains("where")) {
            line = "Closer than you think.";
        } else if (lower.contains("who") || lower.contains("what are you")) {
            line = "You already know me.";
        } else if (QUESTION.matcher(lower).matches()) {
            line = "You will find out.";
        } else {
            line = "I heard you, " + player.m_36316_().getName() + ".";
        }
        player.m_213846_(Component.m_237113_("<Alex> " + line));
        lastReactionAtMs.put(player.m_20148_(), nowMs);
        AlexHorrorMod.LOGGER.info("[AlexReaction] player={} line='{}'", player.m_36316_().getName(), line);
    }
}
