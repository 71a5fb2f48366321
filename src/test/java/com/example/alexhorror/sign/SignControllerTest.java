/*
 * Drives SignController and EventDirector end to end on an in-memory server. setUp builds a fresh
 * server, level and player named Steve, and registers both classes on the Forge event bus, so the
 * chat and block-break events the tests post reach their static handlers. Each test then moves the
 * clock, the player or the chat, calls the controller's force and query methods, and reads back
 * every sign block entity in the level as joined text. Listening replies become ready only after a
 * wall-clock delay, so awaitListening and the sleep loops poll real time instead of ticking.
 */
package com.example.alexhorror.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.EventDirector;
import com.example.alexhorror.PlayerMemoryStore;
import com.example.alexhorror.sign.SignController.SignType;
import com.example.alexhorror.voice.VoiceClipStore;

import groq.GroqStandInServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod's jobs on the stand-in server, with SignController and EventDirector registered as FML would. */
class SignControllerTest {
    /**
     * First tick of day 12 counting from day 0, at 24000 ticks a day: 12 * 24000 = 288000.
     */
    private static final long DAY_12 = 12 * 24000L;
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        server = new MinecraftServer();
        level = server.m_129783_();
        player = server.addPlayer("Steve");
        // Registering the classes, not instances, is what wires their static handlers; say() and
        // the BreakEvent post depend on it.
        MinecraftForge.EVENT_BUS.register(SignController.class);
        MinecraftForge.EVENT_BUS.register(EventDirector.class);
    }

    @Test
    void day12SignsComeOncePerWindowAndSurviveAReload() {
        // 1000 ticks into the day is morning and 14000 is after dusk, so the two short tick runs
        // land in different windows, and the test expects one fixed sign from each.
        level.m_8615_(DAY_12 + 1000L);
        tick(2);
        level.m_8615_(DAY_12 + 14000L);
        tick(2);
        assertEquals(List.of("He's here.", "He's not nice..."), signTexts());

        // After the reload, the player moves 10 blocks and the morning is replayed for 201 ticks;
        // no third sign may appear, so the record of fired windows must persist across the reload.
        level.m_8895_().saveAndReload();
        player.setPos(10.5, 64, 0.5);
        level.m_8615_(DAY_12 + 1000L);
        tick(201);
        assertEquals(2, signTexts().size());
    }

    @Test
    void threeFailedTriesMarkTheEventDone() {
        // At y 100 no sign can be placed (forceSpawnSign returns false there further down), so
        // each morning try fails.
        player.setPos(0.5, 100, 0.5);
        level.m_8615_(DAY_12 + 1000L);
        tick(1);
        level.m_8895_().saveAndReload();
        // The failures before and after the reload must add up to the allowed tries, so that once
        // the player stands at y 64 nothing more is placed.
        tick(400);
        player.setPos(0.5, 64, 0.5);
        tick(400);
        assertTrue(signTexts().isEmpty());
    }

    @Test
    void chatCaptureDropsLowSignalLinesAndKeepsTwenty() {
        // Short filler lines like these three must not enter the history at all.
        say(player, "lol");
        say(player, "hmm");
        say(player, "k");
        assertEquals(0, SignController.getChatHistorySize(player));
        for (int i = 0; i < 25; i++) {
            say(player, "i built a house number " + i);
        }
        // The history holds at most 20 lines, so 25 meaningful lines leave exactly 20.
        assertEquals(20, SignController.getChatHistorySize(player));
        SignController.clearChatHistory(player);
        assertEquals(0, SignController.getChatHistorySize(player));
    }

    @Test
    void chatQuestionIsAnsweredByAReplySign() throws InterruptedException {
        // With no chat yet there is no ticket to answer, and the command reports
        // NO_LISTENING_TICKET.
        assertEquals("NO_LISTENING_TICKET", SignController.forceTriggerListeningFromCommand(player).reason);
        say(player, "where are you alex?");
        assertTrue(awaitListening(() -> SignController.forceTriggerListeningFromCommand(player)).success);

        List<String> signs = signTexts();
        assertEquals(1, signs.size());
        // The memory store pairs the question with the reply sign's joined text, e.g. "player:
        // where are you alex? | alex: <sign text>".
        assertEquals("player: where are you alex? | alex: " + signs.get(0), PlayerMemoryStore.getRecentLines(player, 2));
        assertTrue(SignController.getListeningDebugStatus(player).contains("topicLock=topic=where"));
    }

    @Test
    void approvedVoiceTranscriptIsAnsweredAndConsumed() throws InterruptedException {
        VoiceClipStore.approveTranscript(player.m_20148_(), "uh um", 0.9D);
        VoiceClipStore.approveTranscript(player.m_20148_(), "where did you go alex", 0.9D);
        // The noise clip is rejected on the first read and dropped on the next, which opens the real one.
        assertFalse(SignController.hasPendingListeningTicket(player));
        assertTrue(SignController.hasPendingListeningTicket(player));
        assertTrue(awaitListening(() -> SignController.forceTriggerListening(player)).success);
        // One reply clears both approved transcripts, the noise and the question, from the
        // backlog.
        assertEquals(0, VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()));
        assertEquals(1, signTexts().size());
    }

    @Test
    void voiceWatchdogAnswersARecentTranscript() throws InterruptedException {
        VoiceClipStore.approveTranscript(player.m_20148_(), "is anybody down here with me", 0.9D);
        // The watchdog scans at most every 10 s of wall-clock time.
        for (int i = 0; i < 120 && signTexts().isEmpty(); i++) {
            // 120 rounds of 100 ms give about 12 s, just over one 10 s watchdog period; the loop
            // stops as soon as a sign exists.
            server.tick();
            Thread.sleep(100L);
        }
        assertEquals(1, signTexts().size());
        assertEquals(0, VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()));
    }

    @Test
    void forceSpawnSignPlacesEveryTypeButFixedMessage() {
        // FIXED_MESSAGE signs come only from the scheduled events, so forcing one fails.
        assertFalse(SignController.forceSpawnSign(player, SignType.FIXED_MESSAGE));
        assertTrue(SignController.forceSpawnSign(player, SignType.WATCHING));
        // Signs land two blocks north of the player's block at the same y: x -9.5 floors to block
        // -10, giving (-10, 64, -2).
        player.setPos(-9.5, 64, 0.5);
        assertTrue(SignController.forceSpawnSign(player, SignType.WATCHING));
        String first = textAt(new BlockPos(0, 64, -2));
        String again = textAt(new BlockPos(-10, 64, -2));
        // The second WATCHING sign must differ from the first yet still contain its text, so a
        // repeated type is varied rather than replaced.
        assertTrue(!again.equals(first) && again.contains(first), again);

        SignType[] types = SignType.values();
        // Index 0 is skipped, so the test relies on FIXED_MESSAGE being constant 0. Each type is
        // spawned 10 blocks further east, so the signs never share a spot.
        for (int i = 1; i < types.length; i++) {
            player.setPos(10 * i + 0.5, 64, 0.5);
            assertTrue(SignController.forceSpawnSign(player, types[i]), types[i].name());
        }
        // Two WATCHING signs plus one for each of the other length - 1 types gives length + 1.
        assertEquals(types.length + 1, signTexts().size());

        BlockPos deathSign = new BlockPos(10 * SignType.FAKE_DEATH.ordinal(), 64, -2);
        // The death sign must be that exact block, with the block-state property read through
        // StandingSignBlock at 0.
        assertEquals(Blocks.f_50095_, level.m_8055_(deathSign).m_60734_());
        assertEquals(0, level.m_8055_(deathSign).m_61143_(StandingSignBlock.f_56987_));
        Component firstLine = ((SignBlockEntity) level.m_7702_(deathSign)).m_277142_().m_276945_(false)[0];
        // The first line must carry the colour 0xAA0000, the same value the day 12 fixed event
        // uses in SignRulesTest.
        assertEquals(0xAA0000, firstLine.m_7383_().m_131135_().m_131265_());
        assertTrue(textAt(deathSign).contains("Steve"));
        int locationX = 10 * SignType.LOCATION_AWARE.ordinal();
        // For ordinal k the player stands at x 10k + 0.5, which is block 10k, and at z 0.5, which
        // is block 0. The sign must name those coordinates, e.g. "x 30 z 0" for k = 3.
        assertTrue(textAt(new BlockPos(locationX, 64, -2)).contains("x " + locationX + " z 0"));
        // With an empty inventory the text must not mention a diamond. After one item stack is
        // added below, it must.
        assertFalse(textAt(new BlockPos(10 * SignType.INVENTORY_AWARE.ordinal(), 64, -2)).contains("diamond"));

        player.m_150109_().add(Items.f_42415_.m_7968_());
        player.setPos(200.5, 64, 0.5);
        assertTrue(SignController.forceSpawnSign(player, SignType.INVENTORY_AWARE));
        assertTrue(textAt(new BlockPos(200, 64, -2)).contains("diamond"));

        player.setPos(0.5, 100, 0.5);
        assertFalse(SignController.forceSpawnSign(player, SignType.WATCHING));
    }

    @Test
    void triggersRecordOutcomesAndRepeatsCountAsFallback() throws InterruptedException {
        assertTrue(SignController.forceTriggerAmbient(player).success);
        player.setPos(10.5, 64, 0.5);
        assertTrue(SignController.forceTrigger(player).success);
        // The ambient and the regular trigger each count as one outcome within the last 60 s.
        assertEquals(2, SignController.getRecentSignOutcomeCount(player, 60_000L));

        // Four replies to one question: the local answers to "where" repeat, and a repeat counts as fallback.
        ServerPlayer asker = server.addPlayer("Sam");
        say(asker, "where are you alex?");
        for (int i = 0; i < 4; i++) {
            // Each reply is placed 10 blocks apart, so earlier signs do not block the next one.
            asker.setPos(100.5 + 10 * i, 64, 0.5);
            assertTrue(awaitListening(() -> SignController.forceTriggerListeningFromCommand(asker)).success);
        }
        assertEquals(4, SignController.getRecentSignOutcomeCount(asker, 60_000L));
        double ratio = SignController.getRecentFallbackRatio(asker, 60_000L);
        // A ratio strictly between 0 and 1 means some of the four replies counted as fallback and
        // some did not.
        assertTrue(ratio > 0.0D && ratio < 1.0D, "ratio " + ratio);
    }

    @Test
    void chatResponseFromLatestChatStartsTheListeningCooldown() {
        // Without any chat line there is nothing to answer.
        assertFalse(SignController.forceSpawnChatResponseFromLatest(player));
        say(player, "is anybody there?");
        assertTrue(SignController.forceSpawnChatResponseFromLatest(player));
        assertEquals(1, signTexts().size());
        say(player, "where are you alex?");
        // The reply just placed starts a cooldown, so a fresh question right after it opens no
        // ticket.
        assertFalse(SignController.hasPendingListeningTicket(player));
    }

    @Test
    void weakerQuestionWaitsOutItsIntentWindow() throws InterruptedException {
        assertFalse(SignController.hasPendingListeningTicket(player));
        assertFalse(SignController.hasStrongContextSignal(player, 60_000L));
        String idle = SignController.getListeningDebugStatus(player);
        // An idle player shows no listening, intent handling on, and no LLM key.
        assertTrue(idle.startsWith("listening=none") && idle.contains("intent=on") && idle.contains("llm=none"), idle);

        // Without "alex" the question is weaker. A ticket opens, but its intent window is not yet
        // ready, so triggering now gives LISTENING_WINDOW_PENDING.
        say(player, "where are you");
        assertTrue(SignController.hasPendingListeningTicket(player));
        assertFalse(SignController.hasReadyListeningTicket(player));
        assertTrue(SignController.hasStrongContextSignal(player, 60_000L));
        assertEquals("LISTENING_WINDOW_PENDING", SignController.forceTriggerListening(player).reason);
        String active = SignController.getListeningDebugStatus(player);
        assertTrue(active.startsWith("listening=active source=CHAT") && active.contains("band=urgent"), active);

        // Polls up to 50 × 100 ms, about 5 s, for the window to open.
        for (int i = 0; i < 50 && !SignController.hasReadyListeningTicket(player); i++) {
            Thread.sleep(100L);
        }
        assertTrue(SignController.forceTriggerListening(player).success);
        assertFalse(SignController.hasPendingListeningTicket(player));
        say(player, "who are you alex?");
        // After the answer the ticket is consumed, and the cooldown keeps even a direct "alex"
        // question from opening a new one.
        assertFalse(SignController.hasPendingListeningTicket(player));
    }

    @Test
    void llmWordsRepliesWithAKeyAndFallsBackLocally() throws Exception {
        assertFalse(SignController.hasGroqApiKeyConfigured());
        assertTrue(SignController.getLlmStatusLine().contains("llm=none"));
        // Without a key, the three questions must still get three distinct local answers.
        assertEquals(3, new HashSet<>(List.of(
            SignController.previewLlmResponse(player, "where are you?"),
            SignController.previewLlmResponse(player, "is anybody there?"),
            SignController.previewLlmResponse(player, "I'm scared of the dark"))).size());

        // Port 0 lets the system pick a free port, and url() reports the bound one.
        GroqStandInServer groq = GroqStandInServer.start(0);
        System.setProperty("alexhorror.groq.url", groq.url());
        SignController.setTemporaryGroqApiKey("test-key");
        try {
            // "tunnel" is the longest word of the question (6 letters, against 4 for "safe"), and
            // the local server echoes it as the question in its reply.
            assertEquals("Tunnel? I am right by you now.", SignController.previewLlmResponse(player, "is the tunnel safe?"));
            // A preview call must not set a topic lock.
            assertTrue(SignController.getListeningDebugStatus(player).contains("topicLock=none"));
            say(player, "where are you alex?");
            assertTrue(awaitListening(() -> SignController.forceTriggerListeningFromCommand(player)).success);
            // "where" (5 letters) beats "alex" (4), which gives "Where? ...". calls=2 counts the
            // preview plus this reply.
            assertEquals(List.of("Where? I am right by you now."), signTexts());
            String status = SignController.getListeningDebugStatus(player);
            assertTrue(status.contains("topicLock=topic=where") && status.contains("calls=2") && status.contains("last=ok"), status);

            groq.setFixedReply("ok");
            // The fixed reply "ok" is the kind SignRulesTest marks very generic, so it is rejected
            // and a local line is returned instead.
            assertNotEquals("ok", SignController.previewLlmResponse(player, "where are you?"));
            assertTrue(SignController.getLlmStatusLine().contains("last=rejected"));
            groq.stop();
            // With the server stopped, the call fails, yet a non-blank local line still comes back
            // and the status shows last=error.
            assertFalse(SignController.previewLlmResponse(player, "where are you?").isBlank());
            assertTrue(SignController.getLlmStatusLine().contains("last=error"));
        } finally {
            // The key and URL are cleared in finally, so a failed assertion cannot leave them set
            // for other tests.
            SignController.clearTemporaryGroqApiKey();
            System.clearProperty("alexhorror.groq.url");
        }
        assertFalse(SignController.hasGroqApiKeyConfigured());
    }

    @Test
    void lookBehindYouIsFollowedOnceAfterTheTurn() {
        assertTrue(SignController.forceSpawnSign(player, SignType.LOOK_BEHIND_YOU));
        server.tick();
        assertEquals(1, signTexts().size());
        // Yaw 90 maps to WEST in Direction.m_122364_ (floor(90 / 90 + 0.5) = 1, and BY_2D[1] is
        // WEST). The follow-up at (2, 64, 0) therefore lies east of the player, behind them.
        player.setYRot(90.0F);
        tick(2);
        assertNotNull(level.m_7702_(new BlockPos(2, 64, 0)));
        player.setYRot(180.0F);
        // Turning again to yaw 180 must not add a third sign. The follow-up happens once.
        tick(2);
        assertEquals(2, signTexts().size());
    }

    @Test
    void directorTracksCaveMiningSurfaceAndDayAndAlexAnswersHisName() {
        assertTrue(SignController.forceSpawnSign(player, SignType.CAVE_WARNING));
        // At the surface, the cave warning does not give a depth in blocks.
        assertFalse(textAt(new BlockPos(0, 64, -2)).contains("blocks"));

        // Rewrites the column at x 0 z 0 from y 40 to 51, and the spot the sign will use at y 40,
        // so the player can be moved down to y 50 and y 40.
        for (int y = 40; y <= 51; y++) {
            level.m_7731_(new BlockPos(0, y, 0), Blocks.f_50016_.m_49966_(), 3);
        }
        level.m_7731_(new BlockPos(0, 40, -2), Blocks.f_50016_.m_49966_(), 3);
        player.setPos(0.5, 50, 0.5);
        // The two runs of 1300 ticks make 2600 ticks, 130 s at 20 ticks a second, which gives
        // caveMinutes=2. The drop from y 50 to y 40 gives depthDelta=10, which the next sign
        // reports as "10 blocks".
        tick(1300);
        player.setPos(0.5, 40, 0.5);
        tick(1300);
        String cave = EventDirector.getLlmEscalationContext(player);
        assertTrue(cave.startsWith("[focus=cave, stage=0, reason=deepening, caveMinutes=2,") && cave.endsWith("depthDelta=10]"), cave);
        assertTrue(SignController.forceSpawnSign(player, SignType.CAVE_WARNING));
        assertTrue(textAt(new BlockPos(0, 40, -2)).startsWith("10 blocks"));

        // Breaking the block just under the player's feet marks them as mining and moves the
        // director's focus to mining.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, new BlockPos(0, 39, 0), Blocks.f_50069_.m_49966_(), player));
        assertTrue(EventDirector.isMining(player));
        assertTrue(EventDirector.getLlmEscalationContext(player).startsWith("[focus=mining"));

        player.setPos(10.5, 64, 0.5);
        // 5 × 1200 + 40 = 6040 ticks, just over five minutes at the surface, which the director
        // reports as surface_stabilized.
        tick(5 * 1200 + 40);
        assertTrue(EventDirector.getLlmEscalationContext(player).contains("reason=surface_stabilized"));
        level.m_8615_(DAY_12);
        // Setting the clock to the start of day 12 alone must put the escalation stage at 3.
        assertEquals(3, EventDirector.getLlmEscalationStage(player));

        say(player, "alex, are you there?");
        say(player, "alex?");
        // Two mentions of alex in a row get one chat answer from "<Alex> ", not two.
        assertEquals(1, player.receivedMessages().size());
        assertTrue(player.receivedMessages().get(0).startsWith("<Alex> "));
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    private static void say(ServerPlayer speaker, String message) {
        MinecraftForge.EVENT_BUS.post(new ServerChatEvent(speaker, message));
    }

    /**
     * Retries up to 100 times at 100 ms, about 10 s, while the trigger reports
     * LISTENING_WINDOW_PENDING. Any other result, success or failure, is returned at once.
     */
    private static ControllerResult awaitListening(Supplier<ControllerResult> trigger) throws InterruptedException {
        ControllerResult result = trigger.get();
        for (int i = 0; i < 100 && "LISTENING_WINDOW_PENDING".equals(result.reason); i++) {
            Thread.sleep(100L);
            result = trigger.get();
        }
        return result;
    }

    private List<String> signTexts() {
        List<String> texts = new ArrayList<>();
        // textAt casts each entry to SignBlockEntity, so every block entity in the level must be a
        // sign here.
        for (BlockPos pos : level.blockEntities().keySet()) {
            texts.add(textAt(pos));
        }
        return texts;
    }

    private String textAt(BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        List<String> lines = new ArrayList<>();
        for (Component line : ((SignBlockEntity) blockEntity).m_277142_().m_276945_(false)) {
            // Empty lines are skipped, so lines "He's", "", "here." join to "He's here." with
            // single spaces.
            if (!line.getString().isEmpty()) {
                lines.add(line.getString());
            }
        }
        return String.join(" ", lines);
    }
}
