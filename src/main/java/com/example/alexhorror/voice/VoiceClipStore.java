/*
 * Holds approved voice transcripts per player in arrival order, each with a random clip id and an
 * approval time. Every method is synchronized on the class, so the approving thread and the server
 * thread see one consistent map. Readers peek the oldest snippet still within a maximum age,
 * pruning older ones, and consume it by clip id once used. Approval also forwards the text to
 * VoiceTranscriptMemoryStore.
 */
package com.example.alexhorror.voice;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.VoiceTranscriptMemoryStore;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// The voice pipeline approves transcripts on its own thread; the server thread peeks and consumes.
public class VoiceClipStore {
    /**
     * A player's queue is created on first approval and stays in the map even once emptied.
     */
    private static final Map<UUID, Deque<VoiceTranscriptSnippet>> APPROVED = new HashMap<>();

    public record VoiceTranscriptSnippet(UUID clipId, String text, double confidence, long approvedAtMs) {
    }

    /** New member: where the voice pipeline hands in an approved transcript. */
    public static synchronized UUID approveTranscript(UUID playerId, String text, double confidence) {
        VoiceTranscriptSnippet snippet = new VoiceTranscriptSnippet(UUID.randomUUID(), text, confidence, System.currentTimeMillis());
        APPROVED.computeIfAbsent(playerId, id -> new ArrayDeque<>()).addLast(snippet);
        // Runs inside the lock and passes the same timestamp the snippet carries.
        VoiceTranscriptMemoryStore.recordTranscript(playerId, text, confidence, snippet.approvedAtMs());
        AlexHorrorMod.LOGGER.info("[VoiceClipStore] approved player={} clipId={} confidence={}", playerId, snippet.clipId(), confidence);
        return snippet.clipId();
    }

    public static synchronized VoiceTranscriptSnippet peekApprovedTranscript(UUID playerId, long maxAgeMs) {
        Deque<VoiceTranscriptSnippet> queue = APPROVED.get(playerId);
        if (queue == null) {
            return null;
        }
        long nowMs = System.currentTimeMillis();
        // Expired snippets at the front are discarded for good; age counts from approval, and one
        // exactly maxAgeMs old survives.
        while (!queue.isEmpty() && nowMs - queue.peekFirst().approvedAtMs() > maxAgeMs) {
            queue.removeFirst();
        }
        // Null when the queue exists but is empty after pruning.
        return queue.peekFirst();
    }

    public static synchronized boolean consumeApprovedTranscript(UUID playerId, UUID clipId) {
        Deque<VoiceTranscriptSnippet> queue = APPROVED.get(playerId);
        // Removes by id wherever the snippet sits; false for an unknown player or an id already
        // consumed or pruned.
        return queue != null && queue.removeIf(snippet -> snippet.clipId().equals(clipId));
    }

    public static synchronized int getApprovedTranscriptBacklogCount(UUID playerId) {
        Deque<VoiceTranscriptSnippet> queue = APPROVED.get(playerId);
        // Counts without pruning, so expired snippets are included until a peek removes them.
        return queue == null ? 0 : queue.size();
    }
}
