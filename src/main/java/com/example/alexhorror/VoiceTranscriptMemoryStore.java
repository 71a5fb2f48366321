/*
 * Holds each player's last 16 voice transcripts, with their confidence and time, and decides which
 * of them carry enough content to use as context. recordTranscript appends a transcript and evicts
 * the oldest. Both getters walk from newest to oldest through newestEligible, which filters with
 * isContextEligibleTranscript. The shared map is touched only from synchronized methods or from
 * newestEligible, which is called only by them.
 */
package com.example.alexhorror;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

// Written from the voice pipeline's thread and read on the server thread, hence synchronized.
public class VoiceTranscriptMemoryStore {
    private static final int MAX_TRANSCRIPTS = 16;
    private static final double MIN_CONFIDENCE = 0.55D;
    private static final Set<String> FILLER_WORDS = Set.of(
        "uh", "um", "umm", "hmm", "hm", "ah", "oh", "ok", "okay", "lol", "yeah", "huh"
    );
    private static final Map<UUID, Deque<Transcript>> TRANSCRIPTS = new HashMap<>();

    private record Transcript(String text, double confidence, long atMs) {
    }

    /** New member: VoiceClipStore.approveTranscript records each approved transcript here. */
    public static synchronized void recordTranscript(UUID playerId, String text, double confidence, long atMs) {
        // Eligibility is not checked on record, so a filler-only transcript still takes one of the
        // 16 slots and can push out an older useful one.
        Deque<Transcript> transcripts = TRANSCRIPTS.computeIfAbsent(playerId, id -> new ArrayDeque<>());
        transcripts.addLast(new Transcript(text, confidence, atMs));
        if (transcripts.size() > MAX_TRANSCRIPTS) {
            transcripts.removeFirst();
        }
    }

    public static boolean isContextEligibleTranscript(String text, double confidence) {
        // Lowercases the text and turns each run of non-alphanumerics into one space, so "Uh,
        // where ARE you?" becomes "uh where are you".
        String normalized = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
        String[] words = normalized.split(" ");
        // Needs confidence of at least 0.55 and at least two words. Empty text splits into a
        // single empty word and fails here.
        if (confidence < MIN_CONFIDENCE || words.length < 2) {
            return false;
        }
        for (String word : words) {
            // A word that is not filler and not one repeated character ("aaaa") carries content.
            if (!FILLER_WORDS.contains(word) && !word.matches("(.)\\1+")) {
                return true;
            }
        }
        // Every word was filler or a single repeated character, e.g. "uh okay" or "mmm hmm".
        return false;
    }

    public static synchronized long getRecentContextEligibleVoiceAgeMs(ServerPlayer player) {
        List<Transcript> eligible = newestEligible(player, 1);
        // Long.MAX_VALUE stands for no eligible transcript, so any "younger than N ms" test by the
        // caller fails.
        return eligible.isEmpty() ? Long.MAX_VALUE : System.currentTimeMillis() - eligible.get(0).atMs();
    }

    /** The newest eligible texts, newest first, joined by " | "; "none" when there is none. */
    public static synchronized String getRecentContextEligibleVoiceSnippet(ServerPlayer player, int maxSnippets) {
        List<String> texts = new ArrayList<>();
        for (Transcript transcript : newestEligible(player, maxSnippets)) {
            texts.add(transcript.text().trim());
        }
        return texts.isEmpty() ? "none" : String.join(" | ", texts);
    }

    private static List<Transcript> newestEligible(ServerPlayer player, int max) {
        List<Transcript> eligible = new ArrayList<>();
        Deque<Transcript> transcripts = TRANSCRIPTS.getOrDefault(player.m_20148_(), new ArrayDeque<>());
        // Walks from the newest end and stops once max eligible transcripts are found. A max of 0
        // yields an empty list, and the snippet then reads "none".
        for (Iterator<Transcript> it = transcripts.descendingIterator(); it.hasNext() && eligible.size() < max; ) {
            Transcript transcript = it.next();
            if (isContextEligibleTranscript(transcript.text(), transcript.confidence())) {
                eligible.add(transcript);
            }
        }
        return eligible;
    }
}
