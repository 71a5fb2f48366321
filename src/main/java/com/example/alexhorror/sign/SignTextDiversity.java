/*
 * Remembers each player's recent sign texts and uses them to avoid near-repeats. SignPlacement
 * records every placed text1 into a per-player deque capped at
 * SignController.RECENT_SIGN_TEXT_WINDOW. diversifySignText rewrites a text judged too close to
 * that history with one of three framings. isResponseTooCloseToRecent checks a text after
 * placement while ignoring its own newest entry. Closeness comes from isTooClose, built on
 * SignTextQuality normalization and keywords.
 */
package com.example.alexhorror.sign;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

final class SignTextDiversity {
    /**
     * getRecentSignTexts hands out this map itself, so callers share it and can change it.
     */
    private static final Map<UUID, Deque<String>> recentSignTexts = new HashMap<>();

    private SignTextDiversity() {
    }

    static Map<UUID, Deque<String>> getRecentSignTexts() {
        return recentSignTexts;
    }

    /** New member: SignPlacement records each placed text here. */
    static void recordSignText(ServerPlayer player, String text) {
        Deque<String> recent = recentSignTexts.computeIfAbsent(player.m_20148_(), id -> new ArrayDeque<>());
        recent.addLast(text);
        // Oldest texts leave first once the window is exceeded.
        while (recent.size() > SignController.RECENT_SIGN_TEXT_WINDOW) {
            recent.removeFirst();
        }
    }

    static SignController.SignEvent diversifySignText(ServerPlayer player, SignController.SignEvent signEvent, Random random) {
        // A player with no history gets a throwaway empty deque, so the event passes unchanged.
        Deque<String> recent = recentSignTexts.getOrDefault(player.m_20148_(), new ArrayDeque<>());
        // FIXED_MESSAGE texts are never altered, however often they repeat.
        if (signEvent.type == SignController.SignType.FIXED_MESSAGE || !isTooClose(recent, signEvent.text1)) {
            return signEvent;
        }
        String name = player.m_36316_().getName();
        // Each variant wraps the original text1 unchanged; id, day, time, repeat flag, colors and
        // text2 are carried over as they are.
        String[] variants = {
            name + ", " + signEvent.text1,
            "Again. " + signEvent.text1,
            signEvent.text1 + " I said it, " + name + "."
        };
        String varied = variants[random.nextInt(variants.length)];
        return new SignController.SignEvent(signEvent.id, signEvent.triggerDay, signEvent.timeOfDay, signEvent.repeatable,
            signEvent.type, varied, signEvent.color1, signEvent.text2, signEvent.color2);
    }

    /** SignController asks once the sign stands: its own text, the newest entry, is no repeat of itself. */
    static boolean isResponseTooCloseToRecent(ServerPlayer player, String response) {
        List<String> priors = new ArrayList<>(recentSignTexts.getOrDefault(player.m_20148_(), new ArrayDeque<>()));
        // Only the last entry is dropped, and only when it equals response exactly; an earlier
        // identical entry still counts as a repeat.
        if (!priors.isEmpty() && priors.get(priors.size() - 1).equals(response)) {
            priors.remove(priors.size() - 1);
        }
        return isTooClose(priors, response);
    }

    /** The normalized text equals, contains or is contained in a prior one, or shares most of its keywords with it. */
    static boolean isTooClose(Collection<String> priors, String response) {
        String probe = SignTextQuality.normalizeForQuality(response);
        // An empty probe, such as null or only punctuation, is never too close to anything.
        if (probe.isEmpty()) {
            return false;
        }
        Set<String> keywords = SignTextQuality.extractKeywords(probe);
        for (String prior : priors) {
            String normalizedPrior = SignTextQuality.normalizeForQuality(prior);
            if (normalizedPrior.isEmpty()) {
                continue;
            }
            // Containment needs two words on the contained side: a lone name inside a line is no repeat.
            if (probe.equals(normalizedPrior) || probe.contains(normalizedPrior) && normalizedPrior.contains(" ")
                || normalizedPrior.contains(probe) && probe.contains(" ")) {
                return true;
            }
            // Overlap must exceed half of the probe's keywords: with 3 keywords, 2 shared are
            // enough; with 4 it takes 3.
            Set<String> shared = new HashSet<>(keywords);
            shared.retainAll(SignTextQuality.extractKeywords(normalizedPrior));
            // A probe with no keyword of four or more letters can only match by equality or
            // containment.
            if (!keywords.isEmpty() && shared.size() * 2 > keywords.size()) {
                return true;
            }
        }
        return false;
    }
}
