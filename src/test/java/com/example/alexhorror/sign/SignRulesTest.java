/*
 * Checks the policy helpers behind the sign jobs without a running game loop.
 * ListeningTicketPolicy works on maps the test owns itself: tickets, intent windows and pending
 * voice clips, each keyed by a player UUID. The open helper always passes the clock NOW and the
 * base threshold 0.58, so results can be compared against fixed times. Text quality, text
 * diversity and sign-type choice get fixed inputs or a seeded Random, so every run draws the same
 * sequence.
 */
package com.example.alexhorror.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.alexhorror.sign.SignController.SignType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: listening thresholds, ticket replacement and expiry, text quality and choice. */
class SignRulesTest {
    /**
     * Large enough that NOW - 3_600_000 stays positive.
     */
    private static final long NOW = 1_000_000_000L;
    private static final UUID PLAYER = UUID.randomUUID();

    @Test
    void thresholdMovesWithPlaceCallbacksBacklogAndChat() {
        // Both flags false, timestamp 0, count 0 and last argument Long.MAX_VALUE leave the base
        // 0.58 unchanged. The lines below each change one argument against this baseline.
        double base = ListeningTicketPolicy.computeDynamicThreshold(0.58D, false, false, NOW, 0L, false, 0, Long.MAX_VALUE);
        assertEquals(0.58D, base, 1e-9);
        assertTrue(ListeningTicketPolicy.computeDynamicThreshold(0.58D, true, false, NOW, 0L, false, 0, Long.MAX_VALUE) < base);
        assertTrue(ListeningTicketPolicy.computeDynamicThreshold(0.58D, false, true, NOW, 0L, false, 0, Long.MAX_VALUE) < base);
        // A timestamp one minute before NOW raises the threshold. One an hour before leaves it at
        // the base, so the effect is gone by then.
        assertTrue(ListeningTicketPolicy.computeDynamicThreshold(0.58D, false, false, NOW, NOW - 60_000L, false, 0, Long.MAX_VALUE) > base);
        assertEquals(base, ListeningTicketPolicy.computeDynamicThreshold(0.58D, false, false, NOW, NOW - 3_600_000L, false, 0, Long.MAX_VALUE), 1e-9);
        // With the sixth flag on, a count of 5 gives a higher threshold than a count of 0.
        assertTrue(ListeningTicketPolicy.computeDynamicThreshold(0.58D, false, false, NOW, 0L, true, 5, 0L)
            > ListeningTicketPolicy.computeDynamicThreshold(0.58D, false, false, NOW, 0L, true, 0, 0L));
        // A last argument of 1000 instead of Long.MAX_VALUE lowers the threshold.
        assertTrue(ListeningTicketPolicy.computeDynamicThreshold(0.58D, false, false, NOW, 0L, false, 0, 1_000L) < base);
    }

    @Test
    void strongerOpenTicketIsKeptAndExpiredOrStaleVoiceTicketsAreDropped() {
        Map<UUID, SignController.ListeningTicket> tickets = new HashMap<>();
        Map<UUID, SignController.ListeningIntentWindow> windows = new HashMap<>();
        Map<UUID, UUID> pending = new HashMap<>();
        Random random = new Random(3);

        // The first ticket replaces nothing but still reports replaced. At relevance 0.95 it gets
        // the "spike" band and is ready at once (readyAtMs == NOW).
        ListeningTicketPolicy.OpenResult strong = open(tickets, windows, ticket(0.95D, null), random);
        assertTrue(strong.replaced);
        assertEquals("spike", strong.window.band);
        assertEquals(NOW, strong.window.readyAtMs);
        // A weaker 0.60 candidate is refused, and so is an equal 0.95 one, so only a stronger
        // ticket takes over.
        assertFalse(open(tickets, windows, ticket(0.60D, null), random).replaced);
        assertFalse(open(tickets, windows, ticket(0.95D, null), random).replaced);
        assertEquals(0.95D, tickets.get(PLAYER).relevanceScore);
        // The ticket expires at NOW + 40 s, so asking at NOW + 60 s returns null and also clears
        // its intent window.
        assertNull(ListeningTicketPolicy.getActiveTicket(tickets, windows, pending, PLAYER, NOW + 60_000L));
        assertTrue(windows.isEmpty());

        ListeningTicketPolicy.OpenResult weak = open(tickets, windows, ticket(0.60D, null), random);
        assertEquals("subtle", weak.window.band);
        // A 0.60 ticket falls in the "subtle" band and waits at least 4 s before it is ready.
        assertTrue(weak.window.readyAtMs >= NOW + 4_000L);

        UUID clip = UUID.randomUUID();
        open(tickets, windows, ticket(0.90D, clip), random);
        ListeningTicketPolicy.markPendingVoiceClip(pending, PLAYER, clip);
        // A voice ticket whose clip is the pending one counts as active.
        assertSame(tickets.get(PLAYER), ListeningTicketPolicy.getActiveTicket(tickets, windows, pending, PLAYER, NOW));
        UUID next = UUID.randomUUID();
        ListeningTicketPolicy.markPendingVoiceClip(pending, PLAYER, next);
        // After another clip becomes pending, pruning drops the voice ticket even though its 40 s
        // have not run out, and the newer pending mark stays.
        ListeningTicketPolicy.pruneExpiredTickets(tickets, windows, pending, NOW);
        assertTrue(tickets.isEmpty());
        assertTrue(ListeningTicketPolicy.isPendingVoiceClip(pending, PLAYER, next));
    }

    @Test
    void qualityChecksFlagEmptyLinesAndPassAConcreteAnswer() {
        assertTrue(SignTextQuality.isVeryGenericResponse("ok"));
        assertTrue(SignTextQuality.isVeryGenericResponse("I see you"));
        assertTrue(SignTextQuality.isStaleTemplateResponse("I am always watching."));
        // The abstract-line check takes normalized text, so the input passes through
        // normalizeForQuality first.
        assertTrue(SignTextQuality.isAbstractLowImpactLine(SignTextQuality.normalizeForQuality("The void consumes all")));
        // A reply that only turns the question's words back at the player counts as low quality.
        assertTrue(SignTextQuality.isLowQualityConversationalReply("where are you hiding", "Hiding? Where?"));

        String concrete = "Under your feet, in the stone.";
        assertFalse(SignTextQuality.isVeryGenericResponse(concrete));
        assertFalse(SignTextQuality.isStaleTemplateResponse(concrete));
        assertFalse(SignTextQuality.isAbstractLowImpactLine(SignTextQuality.normalizeForQuality(concrete)));
        assertFalse(SignTextQuality.isLowQualityConversationalReply("where are you hiding", concrete));
    }

    @Test
    void fixedMessagesAreNeverVaried() {
        ServerPlayer player = new MinecraftServer().addPlayer("Steve");
        SignController.SignEvent fixed = new SignController.SignEvent(
            "day12_sign", 12, SignController.TimeOfDay.DAY, false, null, "He's here.", 0xAA0000, null, 0xFFFFFF);
        SignTextDiversity.recordSignText(player, fixed.text1);
        // Even after its text is recorded as a repeat, a fixed event comes back as the same
        // instance, unvaried.
        assertSame(fixed, SignTextDiversity.diversifySignText(player, fixed, new Random(1)));
    }

    @Test
    void signTypeFollowsTheDirector() {
        List<SignType> harsh = List.of(SignType.FAKE_DEATH, SignType.IDENTITY_CRISIS, SignType.FOURTH_WALL,
            SignType.TURN_AROUND, SignType.LOOK_BEHIND_YOU);
        Random random = new Random(7);
        int caveWarnings = 0;
        boolean harshLater = false;
        for (int i = 0; i < 300; i++) {
            // At stage 0 on the surface, 300 draws with seed 7 never give a fixed message or any
            // of the harsh types.
            SignType early = SignResponsePolicy.chooseDirectorAwareSignType("surface", 0, false, false, false, random);
            assertNotEquals(SignType.FIXED_MESSAGE, early);
            assertFalse(harsh.contains(early), early.name());
            if (SignResponsePolicy.chooseDirectorAwareSignType("cave", 0, false, true, false, random) == SignType.CAVE_WARNING) {
                caveWarnings++;
            }
            harshLater |= harsh.contains(SignResponsePolicy.chooseDirectorAwareSignType("surface", 3, false, false, false, random));
        }
        // Cave focus with the fourth flag on must give CAVE_WARNING in more than half of the 300
        // draws.
        assertTrue(caveWarnings > 150, "cave warnings " + caveWarnings);
        assertTrue(harshLater);
    }

    private static SignController.ListeningTicket ticket(double relevance, UUID clip) {
        // A ticket for "where are you", opened at NOW with a 40 s life (expiring at NOW + 40_000).
        return new SignController.ListeningTicket(null, "where are you", NOW, NOW + 40_000L, relevance, clip);
    }

    private static ListeningTicketPolicy.OpenResult open(Map<UUID, SignController.ListeningTicket> tickets,
                                                         Map<UUID, SignController.ListeningIntentWindow> windows,
                                                         SignController.ListeningTicket candidate, Random random) {
        // Fixes the player, the clock at NOW, the four flags (true, false, false, false) and the
        // 0.58 base, so each test varies only the candidate ticket.
        return ListeningTicketPolicy.applyOpenTicket(tickets, windows, PLAYER, candidate, NOW, true, false, false, false, 0.58D, random);
    }
}
