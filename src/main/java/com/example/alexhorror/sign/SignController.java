/*
 * Places scripted and generated horror signs behind players on the server and decides what they
 * say. On every server tick, two fixed day-12 events are checked against per-event state persisted
 * in one level's saved data. Callers can also trigger ambient, chat-quote or listening signs on
 * demand. Chat lines and approved voice transcripts are scored for relevance, and a line that
 * passes opens a per-player listening ticket, sometimes gated by an intent window. A later trigger
 * turns that ticket into a chat-response sign and clears it. Every per-player map is static, held
 * in memory and keyed by player UUID, so all callers share them and they are lost on restart. Text
 * generation, placement, ticket rules and telemetry are delegated to the Sign* helper classes,
 * which receive this class's maps and callbacks.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.AlexMessageReactionController;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.EventDirector;
import com.example.alexhorror.PlayerMemoryStore;
import com.example.alexhorror.VoiceTranscriptMemoryStore;
import com.example.alexhorror.voice.VoiceClipStore;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror")
public class SignController {
    /**
     * Fixed, scripted events keyed by id. The static block fills this map once, and afterwards the
     * tick loop only reads it.
     */
    private static final Map<String, SignEvent> SIGN_EVENTS = new HashMap<>();
    /**
     * One shared random source for sign types, quote picks, ticket lifetimes and the listening
     * pick chance. The tick loop chooses its target with the level's own random source instead.
     */
    private static final Random RANDOM = new Random();
    /**
     * Rolling chat log per player, oldest first, capped at MAX_CHAT_HISTORY by dropping index 0.
     * The newest-first scans below depend on this order.
     */
    private static final Map<UUID, List<ChatMessage>> playerChatHistory = new HashMap<>();
    private static final int MAX_CHAT_HISTORY = 20;
    /**
     * Chat younger than 5 minutes gives CHAT_FIRST, chat up to 20 minutes old gives HYBRID, and
     * anything older gives STATE_FIRST (see getChatRecencyMode).
     */
    private static final long CHAT_FRESH_MS = 5L * 60L * 1000L;
    private static final long CHAT_STALE_MS = 20L * 60L * 1000L;
    /**
     * Approved voice transcripts older than 90 s are not peeked when a voice ticket is refreshed.
     */
    private static final long APPROVED_VOICE_MAX_AGE_MS = 90_000L;
    /**
     * Watchdog timings: the whole scan runs at most every 10 s. A player qualifies only with voice
     * no older than 210 s and at least 180 s without an Alex response. After an attempt, that
     * player is skipped for 75 s.
     */
    private static final long VOICE_WATCHDOG_SCAN_INTERVAL_MS = 10_000L;
    private static final long VOICE_WATCHDOG_MIN_ALEX_SILENCE_MS = 180_000L;
    private static final long VOICE_WATCHDOG_RECENT_VOICE_MAX_AGE_MS = 210_000L;
    private static final long VOICE_WATCHDOG_RETRY_MS = 75_000L;
    /**
     * ListeningTicketPolicy draws each ticket's lifetime between these two bounds.
     */
    private static final long LISTENING_TICKET_MIN_MS = 35_000L;
    private static final long LISTENING_TICKET_MAX_MS = 75_000L;
    /**
     * Minimum gap after the last listening callback before a new ticket may open, unless the
     * caller bypasses it.
     */
    private static final long LISTENING_CALLBACK_COOLDOWN_MS = 120_000L;
    /**
     * Base relevance thresholds before dynamic adjustment. Voice needs a little more, but it also
     * gets a +0.08 boost in scoreListeningRelevance.
     */
    private static final double LISTENING_RELEVANCE_VOICE_MIN = 0.62D;
    private static final double LISTENING_RELEVANCE_CHAT_MIN = 0.58D;
    /**
     * Chance that forceTrigger spends an available listening ticket instead of going straight to
     * an ambient sign.
     */
    private static final double LISTENING_PICK_CHANCE = 0.72D;
    private static final boolean INTENT_DIRECTOR_ENABLED = true;

    /**
     * Matched against normalized text, which has lost its punctuation, so a bare '?' is checked
     * separately in the raw lowercase text.
     */
    private static final Pattern QUESTION_LIKE_PATTERN = Pattern.compile("^(who|what|where|why|how|is|are|do|did|can|will|would|could)\\b.*");
    /**
     * Matches a message made only of these filler words, such as 'lol ok haha'. Such a message
     * counts as low-signal chat and loses 0.30 relevance.
     */
    private static final Pattern PURE_NOISE_PATTERN = Pattern.compile("^(ha|haha|hahaha|lol|lmao|ok|yes|no|hmm|huh|test|testing)(\\s+(ha|haha|hahaha|lol|lmao|ok|yes|no|hmm|huh|test|testing))*$");
    /**
     * A one-token chat message equal to any of these is dropped as low signal.
     */
    private static final Set<String> LOW_SIGNAL_CHAT_TOKENS = Set.of(
        "h", "hh", "hhh", "ok", "k", "kk", "no", "yes", "yo", "brb", "idk", "lol", "lmao", "xd", "tf", "wtf", "uh", "umm", "hmm"
    );

    /**
     * Decides the seed for a CHAT_RESPONSE that has no forced input. STATE_FIRST seeds from
     * director state; the other two modes use the batch-response prompt.
     */
    private enum ChatRecencyMode {
        CHAT_FIRST,
        HYBRID,
        STATE_FIRST
    }

    /**
     * Records where a ticket came from. It selects the base threshold, whether the +0.08 voice
     * boost applies, and the seed prefix.
     */
    private enum ListeningSource {
        VOICE,
        CHAT
    }

    private enum ToneBand {
        SUBTLE,
        URGENT,
        SPIKE
    }

    /**
     * Quote texts already shown per player. The set is emptied once every message in history has
     * been used, so quoting can cycle.
     */
    private static final Map<UUID, Set<String>> usedChatMessages = new HashMap<>();
    /**
     * Last ambient sign type per player, used for a single reroll so the same type is less likely
     * to appear twice in a row.
     */
    private static final Map<UUID, SignType> lastDirectorSignType = new HashMap<>();
    /**
     * At most one ticket per player. ListeningTicketPolicy.applyOpenTicket decides when a new
     * candidate replaces it.
     */
    private static final Map<UUID, ListeningTicket> listeningTickets = new HashMap<>();
    /**
     * Optional delay window attached to a ticket. A trigger before readyAtMs fails unless the
     * caller bypasses the window.
     */
    private static final Map<UUID, ListeningIntentWindow> listeningIntentWindows = new HashMap<>();
    /**
     * Wall-clock time of the last listening callback. It feeds the cooldown, the dynamic threshold
     * and the watchdog's silence measure.
     */
    private static final Map<UUID, Long> lastListeningCallbackAtMs = new HashMap<>();
    private static final Map<UUID, Long> lastAlexResponseAtMs = new HashMap<>();
    private static final Map<UUID, Long> lastVoiceWatchdogAttemptAtMs = new HashMap<>();
    /**
     * Voice clip per player that has been judged (rejected or turned into a ticket) but not
     * consumed. A refresh that meets the same clip again discards it instead of re-scoring it.
     */
    private static final Map<UUID, UUID> pendingVoiceClipByPlayer = new HashMap<>();
    /**
     * Rolling sign-outcome records per player, read back as counts and fallback ratios.
     */
    private static final Map<UUID, Deque<SignTelemetry.Outcome>> signOutcomeHistoryByPlayer = new HashMap<>();
    static final int RECENT_SIGN_TEXT_WINDOW = 12;
    /**
     * One scan gate for the whole server, not per player.
     */
    private static long nextVoiceWatchdogScanAtMs = 0L;
    /**
     * Constant switch for debugLog; when it is false, every debug line is skipped.
     */
    private static final boolean TEMP_DEBUG_LOGS = true;

    static {
        // Both fixed events fire on day 12, one in the DAY band and one in the NIGHT band. They
        // pass a null type, which the constructor turns into FIXED_MESSAGE, and neither is
        // repeatable.
        SIGN_EVENTS.put("day12_sign", new SignEvent(
            "day12_sign", 12, TimeOfDay.DAY, false,
            null,
            "He's here.", 0xAA0000,
            null, 0xFFFFFF
        ));
        
        SIGN_EVENTS.put("day12_night_sign", new SignEvent(
            "day12_night_sign", 12, TimeOfDay.NIGHT, false,
            null,
            "He's not nice...", 0xFFFFFF,
            null, 0xFFFFFF
        ));
    }

    public enum TimeOfDay {
        ANY, DAY, NIGHT
    }

    /**
     * createSignEventForType has a case for every value except FIXED_MESSAGE, which falls to its
     * default and yields null.
     */
    public enum SignType {
        FIXED_MESSAGE,
        CHAT_QUOTE,
        CHAT_RESPONSE,
        FOURTH_WALL,
        WATCHING,
        IDENTITY_CRISIS,
        TURN_AROUND,
        LOOK_BEHIND_YOU,
        FAKE_DEATH,
        HELP_REQUEST,
        LOCATION_AWARE,
        CAVE_WARNING,
        CRAFTING_AWARE,
        INVENTORY_AWARE
    }

    /**
     * Immutable description of one sign: when it may fire (relevant to fixed events only) and up
     * to two colored lines. Ad-hoc signs use day 0, ANY time and repeatable=true; the tick loop
     * never sees them because they are never stored in SIGN_EVENTS.
     */
    public static class SignEvent {
        final String id;
        final long triggerDay;
        final TimeOfDay timeOfDay;
        final boolean repeatable;
        final SignType type;
        final String text1;
        final int color1;
        final String text2;
        final int color2;

        public SignEvent(String id, long triggerDay, TimeOfDay timeOfDay, boolean repeatable,
                         SignType type, String text1, int color1, String text2, int color2) {
            this.id = id;
            this.triggerDay = triggerDay;
            this.timeOfDay = timeOfDay;
            this.repeatable = repeatable;
            // A null type defaults to FIXED_MESSAGE, so telemetry and type checks never see null.
            this.type = type == null ? SignType.FIXED_MESSAGE : type;
            this.text1 = text1;
            this.color1 = color1;
            this.text2 = text2;
            this.color2 = color2;
        }
    }

    /**
     * Persists per-event progress for the fixed events, so a one-shot event that has fired stays
     * fired across restarts.
     */
    private static class State extends SavedData {
        private final Map<String, EventState> events = new HashMap<>();
        
        /**
         * triggered stops further tries. nextCheck is the game-time tick before which the event is
         * not retried. attemptCount counts failed spawns.
         */
        static class EventState {
            boolean triggered = false;
            int nextCheck = 0;
            int attemptCount = 0;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag eventsTag = new CompoundTag();
            for (Map.Entry<String, EventState> entry : events.entrySet()) {
                CompoundTag eventTag = new CompoundTag();
                eventTag.m_128379_("triggered", entry.getValue().triggered);
                eventTag.m_128405_("nextCheck", entry.getValue().nextCheck);
                eventTag.m_128405_("attemptCount", entry.getValue().attemptCount);
                eventsTag.m_128365_(entry.getKey(), eventTag);
            }
            tag.m_128365_("events", eventsTag);
            return tag;
        }

        /**
         * Rebuilds the map from the 'events' tag. A missing tag yields an empty state, and events
         * not present get fresh defaults later through getEventState.
         */
        static State load(CompoundTag tag) {
            State state = new State();
            if (tag.m_128441_("events")) {
                CompoundTag eventsTag = tag.m_128469_("events");
                for (String key : eventsTag.m_128431_()) {
                    CompoundTag eventTag = eventsTag.m_128469_(key);
                    EventState eventState = new EventState();
                    eventState.triggered = eventTag.m_128471_("triggered");
                    eventState.nextCheck = eventTag.m_128451_("nextCheck");
                    eventState.attemptCount = eventTag.m_128451_("attemptCount");
                    state.events.put(key, eventState);
                }
            }
            return state;
        }

        EventState getEventState(String eventId) {
            // Creates a default entry on first lookup, so an unknown id starts untriggered with
            // nextCheck 0.
            return events.computeIfAbsent(eventId, k -> new EventState());
        }
    }

    private static State getState(ServerLevel level) {
        // Fetches this controller's state from the given level by name, loading it through
        // State::load or creating a new State when none exists.
        return level.m_8895_().m_164861_(State::load, State::new, "alexhorror_sign_controller");
    }

    @SubscribeEvent
    public static void onPlayerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String message = event.getRawText();

        if (message == null) {
            return;
        }

        message = message.trim();
        if (message.isBlank()) {
            return;
        }

        // Low-signal lines are dropped before they reach history, so quoting, recency checks and
        // hasStrongContextSignal never see them.
        if (isLowSignalChatMessage(message)) {
            debugLog("chat_ingest low_signal_skip player={} message='{}'",
                player.m_36316_().getName(),
                truncateMessage(message, 60));
            return;
        }

        // Game-time stamp. The ChatMessage constructor also records wall-clock time, and every age
        // check uses that wall-clock value instead.
        long timestamp = player.m_9236_().m_46467_();

        List<ChatMessage> history = playerChatHistory.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>());
        history.add(new ChatMessage(message, timestamp));

        // A single removal is enough because each call adds exactly one message, which keeps the
        // size at no more than 20.
        if (history.size() > MAX_CHAT_HISTORY) {
            history.remove(0);
        }

        PlayerMemoryStore.appendChat(player, message);

        AlexMessageReactionController.onPlayerMessage(player, message);
        // Runs after history is updated, but the ticket path scores the passed message itself
        // rather than reading history.
        maybeCreateChatListeningTicket(player, message);

        debugLog("chat captured player={} message='{}'", player.m_36316_().getName(), truncateMessage(message, 80));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        ServerLevel level = server.m_129783_();
        // Fixed-event bookkeeping and the day and time math all use this one level, even though
        // the target may be any player from getValidPlayers.
        State state = getState(level);

        long totalTime = level.m_46468_();
        // One day is 24000 ticks. For example, a total time of 290000 gives day 12 and time of day
        // 2000, which falls in the DAY band.
        long currentDay = totalTime / 24000L;
        long timeOfDay = totalTime % 24000L;
        // Cast to int so it can be compared with the int nextCheck stored in EventState.
        int gameTime = (int) level.m_46467_();

        if (EventDirector.isAutonomousControllersEnabled()) {
            for (SignEvent signEvent : SIGN_EVENTS.values()) {
                State.EventState eventState = state.getEventState(signEvent.id);

                // Skips run in this order: finished one-shots, wrong day, wrong time band, then
                // the retry throttle. Only an event that passes all four uses up a check.
                if (eventState.triggered && !signEvent.repeatable) {
                    continue;
                }

                if (currentDay != signEvent.triggerDay) {
                    continue;
                }

                if (!checkTimeOfDay(signEvent.timeOfDay, timeOfDay)) {
                    continue;
                }

                if (gameTime < eventState.nextCheck) {
                    continue;
                }

                // The throttle advances before the attempt, so a failed attempt, or one with no
                // players, still waits 200 ticks before the next try.
                eventState.nextCheck = gameTime + 200;

                List<ServerPlayer> validPlayers = getValidPlayers(server);
                if (validPlayers.isEmpty()) {
                    continue;
                }

                // The target is chosen uniformly among the valid players, using the level's random
                // source.
                ServerPlayer target = validPlayers.get(level.f_46441_.m_188503_(validPlayers.size()));
                boolean success = false;

                // A placement exception is logged and treated as a failure, so it counts toward
                // the three-attempt limit.
                try {
                    success = spawnSignBehindPlayer(level, target, signEvent);
                } catch (Exception e) {
                    AlexHorrorMod.LOGGER.warn("[SignController] Failed to spawn sign: {}", e.toString());
                }

                if (success) {
                    if (!signEvent.repeatable) {
                        eventState.triggered = true;
                        state.m_77762_();
                    }
                } else {
                    // After the third failed attempt the event is marked triggered and never tried
                    // again, even if it is repeatable. For example, attempts 1 and 2 only raise
                    // the count, and attempt 3 closes the event.
                    eventState.attemptCount++;
                    state.m_77762_();
                    if (eventState.attemptCount >= 3) {
                        eventState.triggered = true;
                        state.m_77762_();
                    }
                }
            }
        }

        // Passes spawnSignBehindAt so follow-ups can place a sign at a stored position and facing
        // instead of the player's current ones.
        SignLookBehindFollowUp.process(server, SignController::spawnSignBehindAt);
        // Pruning every tick drops expired tickets and their windows even for players who never
        // trigger a sign.
        pruneExpiredListeningTickets();
        maybeRunVoiceResponseWatchdog(server);
    }

    /**
     * DAY is [0, 13000) and NIGHT is [13000, 24000) of the day cycle; for example, 12999 is DAY
     * and 13000 is NIGHT. isNight uses the same 13000 boundary.
     */
    private static boolean checkTimeOfDay(TimeOfDay required, long timeOfDay) {
        switch (required) {
            case DAY: return timeOfDay >= 0 && timeOfDay < 13000;
            case NIGHT: return timeOfDay >= 13000 && timeOfDay < 24000;
            case ANY: return true;
            default: return false;
        }
    }

    /**
     * Keeps each player for whom the player-side flag is false and whose level is a ServerLevel
     * with one fixed dimension key. Both the fixed events and the watchdog draw from this list.
     */
    private static List<ServerPlayer> getValidPlayers(MinecraftServer server) {
        List<ServerPlayer> validPlayers = new ArrayList<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!player.m_5833_() && player.m_9236_() instanceof ServerLevel && ((ServerLevel) player.m_9236_()).m_46472_().equals(Level.f_46428_)) {
                validPlayers.add(player);
            }
        }
        return validPlayers;
    }

    /**
     * Fallback for players who spoke recently but got no Alex reply. It first tries a listening
     * trigger that bypasses both cooldown and intent window. Only if that fails does it build a
     * CHAT_RESPONSE directly from the latest eligible voice snippet.
     */
    private static void maybeRunVoiceResponseWatchdog(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        if (nowMs < nextVoiceWatchdogScanAtMs) {
            return;
        }
        // The next scan time is set before any player is checked, so a scan that finds nobody
        // still waits the full 10 s.
        nextVoiceWatchdogScanAtMs = nowMs + VOICE_WATCHDOG_SCAN_INTERVAL_MS;

        for (ServerPlayer player : getValidPlayers(server)) {
            UUID playerId = player.m_20148_();
            long lastAttempt = lastVoiceWatchdogAttemptAtMs.getOrDefault(playerId, 0L);
            if (nowMs - lastAttempt < VOICE_WATCHDOG_RETRY_MS) {
                continue;
            }

            long voiceAgeMs = VoiceTranscriptMemoryStore.getRecentContextEligibleVoiceAgeMs(player);
            // Long.MAX_VALUE means no eligible voice. For example, voice 200 s old passes, while
            // voice 220 s old is skipped.
            if (voiceAgeMs == Long.MAX_VALUE || voiceAgeMs > VOICE_WATCHDOG_RECENT_VOICE_MAX_AGE_MS) {
                continue;
            }

            // With no recorded response or callback the baseline is 0, so the silence is enormous
            // and always passes the 180 s check.
            long silenceMs = Math.max(0L, nowMs - getLastAlexResponseAtMs(player));
            if (silenceMs < VOICE_WATCHDOG_MIN_ALEX_SILENCE_MS) {
                continue;
            }

            // A successful listening trigger goes through forceTriggerListening's own clearing and
            // outcome recording, so only the retry time is stored here.
            ControllerResult listening = forceTriggerListening(player, true, true);
            if (listening.success) {
                lastVoiceWatchdogAttemptAtMs.put(playerId, nowMs);
                debugLog("voiceWatchdog listening_triggered player={} voiceAgeMs={} silenceMs={}",
                    player.m_36316_().getName(), voiceAgeMs, silenceMs);
                continue;
            }

            // The literal 'none' is treated the same as a missing snippet.
            String transcriptSeed = VoiceTranscriptMemoryStore.getRecentContextEligibleVoiceSnippet(player, 1);
            if (transcriptSeed == null || transcriptSeed.isBlank() || "none".equals(transcriptSeed)) {
                continue;
            }

            boolean spawned = forceTriggerVoiceWatchdogResponse(player, transcriptSeed, voiceAgeMs);
            // The attempt is recorded whether or not the fallback spawned, so a failing player is
            // retried only after 75 s. A missing snippet records nothing, and that player is
            // retried on the next scan.
            lastVoiceWatchdogAttemptAtMs.put(playerId, nowMs);
            debugLog("voiceWatchdog fallback_triggered player={} spawned={} voiceAgeMs={} silenceMs={} reason={}",
                player.m_36316_().getName(), spawned, voiceAgeMs, silenceMs, listening.reason);
        }
    }

    /**
     * Returns the later of the last response and the last listening callback, or 0 when neither
     * exists. recordChatResponseSpawned sets both at once.
     */
    private static long getLastAlexResponseAtMs(ServerPlayer player) {
        if (player == null) {
            return 0L;
        }
        UUID playerId = player.m_20148_();
        long lastResponse = lastAlexResponseAtMs.getOrDefault(playerId, 0L);
        long lastListening = lastListeningCallbackAtMs.getOrDefault(playerId, 0L);
        long best = Math.max(lastResponse, lastListening);
        return best > 0L ? best : 0L;
    }

    /**
     * Builds a CHAT_RESPONSE from a voice snippet tagged with its age, for example
     * '[watchdog_recent_voice age_ms=120000] ' plus the snippet. On success it clears ticket state
     * the same way a used listening ticket would.
     */
    private static boolean forceTriggerVoiceWatchdogResponse(ServerPlayer player, String transcriptSeed, long voiceAgeMs) {
        if (player == null || transcriptSeed == null || transcriptSeed.isBlank()) {
            return false;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        String forcedInput = "[watchdog_recent_voice age_ms=" + Math.max(0L, voiceAgeMs) + "] " + transcriptSeed;
        SignEvent tempEvent = createSignEventForType(player, SignType.CHAT_RESPONSE, forcedInput);
        if (tempEvent == null) {
            return false;
        }

        boolean success = spawnSignBehindPlayer(level, player, tempEvent);
        if (success) {
            long nowMs = System.currentTimeMillis();
            // Clears the ticket, intent window and pending clip, and stamps the callback time,
            // which restarts the listening cooldown.
            ListeningTicketPolicy.clearAfterSuccessfulUse(
                listeningTickets,
                listeningIntentWindows,
                pendingVoiceClipByPlayer,
                lastListeningCallbackAtMs,
                player.m_20148_(),
                nowMs,
                true
            );
            // Stamps the response time so the watchdog's silence measure restarts from this spawn.
            lastAlexResponseAtMs.put(player.m_20148_(), nowMs);
        }
        return success;
    }

    /**
     * Spawns an unconditional sign of the given type. It casts the player's level to ServerLevel
     * without a check and records no sign outcome.
     */
    public static boolean forceSpawnSign(ServerPlayer player, SignType type) {
        ServerLevel level = (ServerLevel) player.m_9236_();

        SignEvent tempEvent = createSignEventForType(player, type);
        if (tempEvent == null) {
            debugLog("could_not_create_sign_event type={}", type);
            return false;
        }

        return spawnSignBehindPlayer(level, player, tempEvent);
    }

    /**
     * Replies to the newest history entry with a CHAT_RESPONSE tagged '[manual_chat_test]'. It
     * ignores tickets, cooldown and intent windows, and records no outcome.
     */
    public static boolean forceSpawnChatResponseFromLatest(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        String latest = getLastChatMessage(player);
        if (latest == null || latest.isBlank()) {
            debugLog("manual_chat_response no recent chat player={}", player.m_36316_().getName());
            return false;
        }

        String forcedInput = "[manual_chat_test] " + latest;
        SignEvent tempEvent = createSignEventForType(player, SignType.CHAT_RESPONSE, forcedInput);
        if (tempEvent == null) {
            debugLog("manual_chat_response createSignEvent failed player={}", player.m_36316_().getName());
            return false;
        }

        boolean spawned = spawnSignBehindPlayer(level, player, tempEvent);
        debugLog("manual_chat_response player={} spawned={} latest='{}'",
            player.m_36316_().getName(), spawned, truncateMessage(latest, 60));
        return spawned;
    }

    /**
     * Command path: refreshes a voice ticket and tries a chat ticket from the last message, both
     * bypassing the cooldown. It then triggers listening while still honouring any intent window.
     */
    public static ControllerResult forceTriggerListeningFromCommand(ServerPlayer player) {
        if (player == null) {
            return ControllerResult.failure("NO_PLAYER");
        }

        refreshVoiceListeningTicket(player, true);
        // With no history the last message is empty, which trims to blank and opens nothing.
        maybeCreateChatListeningTicket(player, getLastChatMessage(player), true);

        ListeningTicket ticket = getActiveListeningTicket(player);
        if (ticket == null) {
            debugLog(
                "manual_listening no_ticket player={} approvedBacklog={} chatAgeMs={}",
                player.m_36316_().getName(),
                VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()),
                getLastChatAgeMs(player)
            );
            return ControllerResult.failure("NO_LISTENING_TICKET");
        }

        return forceTriggerListening(player, true, false);
    }

    /**
     * Prefers a listening sign when a ticket exists and the 72% roll passes. Any failure on that
     * path, including a pending intent window, falls back to an ambient sign.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        refreshVoiceListeningTicket(player);
        ListeningTicket ticket = getActiveListeningTicket(player);
        if (ticket != null && RANDOM.nextDouble() < LISTENING_PICK_CHANCE) {
            ControllerResult listening = forceTriggerListening(player);
            if (listening.success) {
                return listening;
            }
        }
        return forceTriggerAmbient(player);
    }

    /**
     * Picks a director-aware sign type and rerolls once if it repeats the previous ambient type. A
     * repeat can still happen when the reroll returns the same type.
     */
    public static ControllerResult forceTriggerAmbient(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }

        SignType type = chooseDirectorAwareSignType(player, false);
        SignType lastType = lastDirectorSignType.get(player.m_20148_());
        if (lastType != null && lastType == type) {
            SignType retry = chooseDirectorAwareSignType(player, false);
            if (retry != lastType) {
                type = retry;
            }
        }
        // Stored before spawning, so a failed spawn still counts as the last type.
        lastDirectorSignType.put(player.m_20148_(), type);

        SignEvent tempEvent = createSignEventForType(player, type);
        if (tempEvent == null) {
            return ControllerResult.failure("NO_SIGN_EVENT");
        }

        boolean success = spawnSignBehindPlayer(level, player, tempEvent);
        if (success) {
            // Only successful ambient spawns are recorded, with listeningPath false.
            recordSignOutcome(player, tempEvent, false, null);
        }
        return success ? ControllerResult.success() : ControllerResult.failure("NO_VALID_SPAWN");
    }

    public static ControllerResult forceTriggerListening(ServerPlayer player) {
        return forceTriggerListening(player, false, false);
    }

    private static ControllerResult forceTriggerListening(ServerPlayer player, boolean bypassCooldown) {
        return forceTriggerListening(player, bypassCooldown, false);
    }

    /**
     * Turns the active ticket into a CHAT_RESPONSE sign in these steps: refresh the voice ticket,
     * require an active ticket, require the intent window unless bypassed, generate and spawn,
     * record the outcome, clear ticket state, and finally consume the voice transcript. A failed
     * spawn returns before any clearing, so the ticket stays available for a retry until it
     * expires.
     */
    private static ControllerResult forceTriggerListening(ServerPlayer player, boolean bypassCooldown, boolean bypassIntentWindow) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }

        refreshVoiceListeningTicket(player, bypassCooldown);
        ListeningTicket ticket = getActiveListeningTicket(player);
        if (ticket == null) {
            debugLog("forceTriggerListening no_ticket player={} approvedBacklog={}",
                player.m_36316_().getName(),
                VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()));
            return ControllerResult.failure("NO_LISTENING_TICKET");
        }

        long nowMs = System.currentTimeMillis();
        // The watchdog passes bypassIntentWindow; forceTrigger and the command path do not.
        if (!bypassIntentWindow && !isListeningIntentReady(player, nowMs)) {
            long remaining = getListeningIntentRemainingMs(player, nowMs);
            debugLog("forceTriggerListening intent_window_pending player={} readyInMs={}",
                player.m_36316_().getName(), remaining);
            return ControllerResult.failure("LISTENING_WINDOW_PENDING");
        }

        ListeningIntentWindow window = listeningIntentWindows.get(player.m_20148_());
        if (window != null) {
            // The delay is measured from ticket creation; 1 s or more counts as a delayed trigger
            // in telemetry.
            long delayApplied = Math.max(0L, nowMs - ticket.createdAtMs);
            if (delayApplied >= 1000L) {
                SignTelemetry.recordIntentDelayedTrigger();
            } else {
                SignTelemetry.recordIntentImmediateTrigger();
            }
            debugLog("intentDirector trigger player={} band={} delayAppliedMs={} score={} threshold={} reason={}",
                player.m_36316_().getName(),
                window.band,
                delayApplied,
                String.format(Locale.ROOT, "%.2f", window.intentScore),
                String.format(Locale.ROOT, "%.2f", window.thresholdUsed),
                window.reason);
        }

        // The prefix tells the response generator which source produced the seed.
        String seedInput = ticket.source == ListeningSource.VOICE
            ? "[approved_voice_transcript] " + ticket.content
            : "[chat_listening_ticket] " + ticket.content;

        debugLog("forceTriggerListening ticket player={} source={} relevance={} ageMs={} expiresInMs={} voiceClipId={} text='{}'",
            player.m_36316_().getName(),
            ticket.source,
            String.format(Locale.ROOT, "%.2f", ticket.relevanceScore),
            Math.max(0L, System.currentTimeMillis() - ticket.createdAtMs),
            Math.max(0L, ticket.expiresAtMs - System.currentTimeMillis()),
            ticket.voiceClipId,
            truncateMessage(ticket.content, 80));

        SignEvent tempEvent = createSignEventForType(player, SignType.CHAT_RESPONSE, seedInput);
        if (tempEvent == null) {
            debugLog("forceTriggerListening createSignEvent failed player={}", player.m_36316_().getName());
            return ControllerResult.failure("NO_SIGN_EVENT");
        }

        boolean success = spawnSignBehindPlayer(level, player, tempEvent);
        if (!success) {
            debugLog("forceTriggerListening spawn failed player={}", player.m_36316_().getName());
            return ControllerResult.failure("NO_VALID_SPAWN");
        }

        recordSignOutcome(player, tempEvent, true, ticket.content);

        // Only a voice ticket with a clip clears the pending-clip marker; a chat ticket leaves any
        // pending voice clip in place.
        boolean clearPendingVoiceClip = ticket.source == ListeningSource.VOICE && ticket.voiceClipId != null;
        ListeningTicketPolicy.clearAfterSuccessfulUse(
            listeningTickets,
            listeningIntentWindows,
            pendingVoiceClipByPlayer,
            lastListeningCallbackAtMs,
            player.m_20148_(),
            nowMs,
            clearPendingVoiceClip
        );

        // Consumed after clearing, so the next refresh does not pick up the same approved
        // transcript.
        if (ticket.source == ListeningSource.VOICE && ticket.voiceClipId != null) {
            VoiceClipStore.consumeApprovedTranscript(player.m_20148_(), ticket.voiceClipId);
            debugLog("forceTriggerListening consumed voice transcript player={} clipId={}",
                player.m_36316_().getName(),
                ticket.voiceClipId);
        }

        debugLog("forceTriggerListening success player={} llmStatus={}",
            player.m_36316_().getName(),
            SignLlmResponsePolicy.statusToken());
        return ControllerResult.success();
    }

    /**
     * True when any active ticket exists, even one still inside its intent window.
     * hasReadyListeningTicket adds the window check.
     */
    public static boolean hasPendingListeningTicket(ServerPlayer player) {
        refreshVoiceListeningTicket(player, false);
        return getActiveListeningTicket(player) != null;
    }

    public static boolean hasReadyListeningTicket(ServerPlayer player) {
        refreshVoiceListeningTicket(player, false);
        ListeningTicket ticket = getActiveListeningTicket(player);
        if (ticket == null) {
            return false;
        }
        // A ticket with no intent window is ready at once.
        return isListeningIntentReady(player, System.currentTimeMillis());
    }

    /**
     * True when a ticket is ready, or when the newest non-low-signal chat message is no older than
     * maxChatAgeMs.
     */
    public static boolean hasStrongContextSignal(ServerPlayer player, long maxChatAgeMs) {
        if (player == null) {
            return false;
        }

        if (hasReadyListeningTicket(player)) {
            return true;
        }

        List<ChatMessage> history = playerChatHistory.get(player.m_20148_());
        if (history == null || history.isEmpty()) {
            return false;
        }

        long now = System.currentTimeMillis();
        // Scans newest first and stops at the first message that is too old, because every entry
        // after it is older still. For example, with maxChatAgeMs 60000 and a meaningful last
        // message 30 s old, it returns true at once.
        for (int i = history.size() - 1; i >= 0; i--) {
            ChatMessage msg = history.get(i);
            if (msg == null || msg.message == null || msg.message.isBlank()) {
                continue;
            }

            long age = Math.max(0L, now - msg.realTimeMs);
            if (age > maxChatAgeMs) {
                return false;
            }

            if (!isLowSignalChatMessage(msg.message)) {
                return true;
            }
        }
        return false;
    }

    public static int getRecentSignOutcomeCount(ServerPlayer player, long windowMs) {
        if (player == null) {
            return 0;
        }
        return getRecentSignOutcomeStats(player.m_20148_(), windowMs).total;
    }

    public static double getRecentFallbackRatio(ServerPlayer player, long windowMs) {
        if (player == null) {
            return 0.0D;
        }
        return getRecentSignOutcomeStats(player.m_20148_(), windowMs).fallbackRatio();
    }

    /**
     * Reads focus, reason, stage and surfaceMinutes from the director's escalation text and passes
     * them to SignResponsePolicy.
     */
    private static SignType chooseDirectorAwareSignType(ServerPlayer player, boolean listeningPath) {
        String escalation = EventDirector.getLlmEscalationContext(player);
        String focus = parseEscalationField(escalation, "focus");
        String reason = parseEscalationField(escalation, "reason");
        int stage = Math.max(0, EventDirector.getLlmEscalationStage(player));
        long surfaceMinutes = parseEscalationLong(escalation, "surfaceMinutes");

        // Surface counts as stabilized when the reason mentions 'surface_stabilized' or
        // surfaceMinutes is at least 5. A missing value parses as -1 and does not count.
        boolean surfaceStabilized = reason.contains("surface_stabilized") || surfaceMinutes >= 5L;
        return SignResponsePolicy.chooseDirectorAwareSignType(focus, stage, surfaceStabilized, isInCave(player), listeningPath, RANDOM);
    }

    private static void maybeCreateChatListeningTicket(ServerPlayer player, String rawMessage) {
        maybeCreateChatListeningTicket(player, rawMessage, false);
    }

    /**
     * Chat ticket gate, in order: cooldown (unless bypassed), blank text, low signal, then
     * relevance against the dynamic chat threshold. A message that passes opens a ticket with no
     * voice clip.
     */
    private static void maybeCreateChatListeningTicket(ServerPlayer player, String rawMessage, boolean bypassCooldown) {
        if (player == null || rawMessage == null) {
            return;
        }

        long nowMs = System.currentTimeMillis();
        if (!bypassCooldown && !isListeningCooldownReady(player, nowMs)) {
            debugLog("chatTicket cooldown_block player={} message='{}'",
                player.m_36316_().getName(),
                truncateMessage(rawMessage, 60));
            return;
        }

        String message = rawMessage.trim();
        if (message.isBlank()) {
            return;
        }
        if (isLowSignalChatMessage(message)) {
            debugLog("chatTicket low_signal_skip player={} message='{}'",
                player.m_36316_().getName(),
                truncateMessage(message, 60));
            return;
        }

        double score = scoreListeningRelevance(player, message, ListeningSource.CHAT);
        double threshold = computeDynamicListeningThreshold(player, ListeningSource.CHAT, nowMs);
        if (score < threshold) {
            debugLog("chatTicket score_rejected player={} score={} threshold={} message='{}'",
                player.m_36316_().getName(),
                String.format(Locale.ROOT, "%.2f", score),
                String.format(Locale.ROOT, "%.2f", threshold),
                truncateMessage(message, 80));
            return;
        }

        openListeningTicket(player, ListeningSource.CHAT, message, score, null, nowMs, threshold);
    }

    private static void refreshVoiceListeningTicket(ServerPlayer player) {
        refreshVoiceListeningTicket(player, false);
    }

    /**
     * Tries to open a voice ticket from the transcript that peekApprovedTranscript returns within
     * 90 s. An active voice ticket is left alone, while an active chat ticket may be replaced by a
     * voice candidate, subject to applyOpenTicket.
     */
    private static void refreshVoiceListeningTicket(ServerPlayer player, boolean bypassCooldown) {
        if (player == null) {
            return;
        }

        long nowMs = System.currentTimeMillis();
        ListeningTicket active = getActiveListeningTicket(player);
        if (active != null && active.source == ListeningSource.VOICE) {
            return;
        }

        if (!bypassCooldown && !isListeningCooldownReady(player, nowMs)) {
            debugLog("refreshVoiceTicket cooldown_block player={} remainingMs={}",
                player.m_36316_().getName(),
                Math.max(0L, LISTENING_CALLBACK_COOLDOWN_MS - (nowMs - lastListeningCallbackAtMs.getOrDefault(player.m_20148_(), nowMs))));
            return;
        }

        VoiceClipStore.VoiceTranscriptSnippet transcript = VoiceClipStore.peekApprovedTranscript(
            player.m_20148_(), APPROVED_VOICE_MAX_AGE_MS);
        if (transcript == null || transcript.text() == null) {
            debugLog("refreshVoiceTicket no_fresh_transcript player={} approvedBacklog={} maxAgeMs={}",
                player.m_36316_().getName(),
                VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()),
                APPROVED_VOICE_MAX_AGE_MS);
            return;
        }

        UUID clipId = transcript.clipId();
        // A clip already marked pending was judged earlier without being used, so it is consumed
        // and unmarked, and the next transcript is peeked once.
        if (ListeningTicketPolicy.isPendingVoiceClip(pendingVoiceClipByPlayer, player.m_20148_(), clipId)) {
            boolean consumed = VoiceClipStore.consumeApprovedTranscript(player.m_20148_(), clipId);
            ListeningTicketPolicy.clearPendingVoiceClip(pendingVoiceClipByPlayer, player.m_20148_(), clipId);
            debugLog("refreshVoiceTicket skipped_stalled_pending_clip player={} clipId={} consumed={}",
                player.m_36316_().getName(),
                clipId,
                consumed);
            transcript = VoiceClipStore.peekApprovedTranscript(player.m_20148_(), APPROVED_VOICE_MAX_AGE_MS);
            if (transcript == null || transcript.text() == null) {
                debugLog(
                    "refreshVoiceTicket no_fresh_transcript_after_skip player={} approvedBacklog={} maxAgeMs={}",
                    player.m_36316_().getName(),
                    VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()),
                    APPROVED_VOICE_MAX_AGE_MS
                );
                return;
            }
            clipId = transcript.clipId();
        }

        String text = transcript.text().trim();
        if (text.isBlank()) {
            return;
        }
        // Rejected clips are marked pending, so the next refresh discards them instead of scoring
        // them again.
        if (!VoiceTranscriptMemoryStore.isContextEligibleTranscript(text, transcript.confidence())) {
            ListeningTicketPolicy.markPendingVoiceClip(pendingVoiceClipByPlayer, player.m_20148_(), clipId);
            debugLog("refreshVoiceTicket context_rejected player={} clipId={} confidence={} text='{}'",
                player.m_36316_().getName(),
                clipId,
                String.format(Locale.ROOT, "%.2f", transcript.confidence()),
                truncateMessage(text, 80));
            return;
        }

        double score = scoreListeningRelevance(player, text, ListeningSource.VOICE);
        double threshold = computeDynamicListeningThreshold(player, ListeningSource.VOICE, nowMs);
        if (score < threshold) {
            ListeningTicketPolicy.markPendingVoiceClip(pendingVoiceClipByPlayer, player.m_20148_(), clipId);
            debugLog("refreshVoiceTicket score_rejected player={} clipId={} score={} threshold={} text='{}'",
                player.m_36316_().getName(),
                clipId,
                String.format(Locale.ROOT, "%.2f", score),
                String.format(Locale.ROOT, "%.2f", threshold),
                truncateMessage(text, 80));
            return;
        }

        openListeningTicket(player, ListeningSource.VOICE, text, score, clipId, nowMs, threshold);
        // Marked pending after opening, so a later refresh that meets the same clip discards it
        // rather than opening a second ticket for it.
        ListeningTicketPolicy.markPendingVoiceClip(pendingVoiceClipByPlayer, player.m_20148_(), clipId);
        debugLog("refreshVoiceTicket ticket_opened player={} clipId={} score={} text='{}'",
            player.m_36316_().getName(),
            clipId,
            String.format(Locale.ROOT, "%.2f", score),
            truncateMessage(text, 80));
    }

    /**
     * Builds a candidate ticket with a random lifetime and content cut to 120 characters.
     * applyOpenTicket then decides whether it replaces the current ticket and whether an intent
     * window is attached, using cave-or-night state and novelty against recent sign texts as
     * inputs.
     */
    private static void openListeningTicket(
        ServerPlayer player,
        ListeningSource source,
        String content,
        double score,
        UUID voiceClipId,
        long nowMs,
        double thresholdUsed
    ) {
        long ttl = ListeningTicketPolicy.computeTicketTtlMs(
            LISTENING_TICKET_MIN_MS,
            LISTENING_TICKET_MAX_MS,
            RANDOM
        );
        ListeningTicket candidate = new ListeningTicket(
            source,
            truncateMessage(content, 120),
            nowMs,
            nowMs + ttl,
            score,
            voiceClipId
        );

        // Read before the policy call so the kept-existing log can report the previous ticket's
        // score.
        ListeningTicket existing = listeningTickets.get(player.m_20148_());
        boolean inCaveOrNight = isInCave(player) || isNight(player);
        boolean novelRelative = isNovelRelativeToRecentSigns(player, candidate.content);
        ListeningTicketPolicy.OpenResult result = ListeningTicketPolicy.applyOpenTicket(
            listeningTickets,
            listeningIntentWindows,
            player.m_20148_(),
            candidate,
            nowMs,
            INTENT_DIRECTOR_ENABLED,
            candidate.source == ListeningSource.VOICE,
            inCaveOrNight,
            novelRelative,
            thresholdUsed,
            RANDOM
        );
        if (result.replaced) {
            debugLog("openListeningTicket player={} source={} score={} ttlMs={} clipId={} text='{}'",
                player.m_36316_().getName(),
                source,
                String.format(Locale.ROOT, "%.2f", score),
                ttl,
                voiceClipId,
                truncateMessage(content, 80));
        } else {
            debugLog("openListeningTicket kept_existing player={} existingScore={} candidateScore={} source={}",
                player.m_36316_().getName(),
                String.format(Locale.ROOT, "%.2f", existing.relevanceScore),
                String.format(Locale.ROOT, "%.2f", candidate.relevanceScore),
                source);
        }
        // A window is reported only when the policy attached one, which feeds the opened-window
        // telemetry counter.
        if (result.window != null) {
            SignTelemetry.recordIntentWindowOpened();
            debugLog("intentDirector window_open player={} source={} band={} score={} threshold={} readyInMs={} reason={} text='{}'",
                player.m_36316_().getName(),
                candidate.source,
                result.window.band,
                String.format(Locale.ROOT, "%.2f", result.window.intentScore),
                String.format(Locale.ROOT, "%.2f", result.window.thresholdUsed),
                Math.max(0L, result.window.readyAtMs - nowMs),
                result.window.reason,
                truncateMessage(candidate.content == null ? "" : candidate.content, 80));
        }
    }

    /**
     * Delegates expiry and selection to the policy using the current wall-clock time; returns null
     * when no ticket is active.
     */
    private static ListeningTicket getActiveListeningTicket(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        return ListeningTicketPolicy.getActiveTicket(
            listeningTickets,
            listeningIntentWindows,
            pendingVoiceClipByPlayer,
            player.m_20148_(),
            System.currentTimeMillis()
        );
    }

    private static void pruneExpiredListeningTickets() {
        ListeningTicketPolicy.pruneExpiredTickets(
            listeningTickets,
            listeningIntentWindows,
            pendingVoiceClipByPlayer,
            System.currentTimeMillis()
        );
    }

    /**
     * Gathers the inputs for ListeningTicketPolicy.computeDynamicThreshold: a base of 0.62 for
     * voice or 0.58 for chat, cave-or-night and forest flags, and the last callback time (0 if
     * none). Voice also passes its backlog count, and chat passes its last chat age
     * (Long.MAX_VALUE with no history).
     */
    private static double computeDynamicListeningThreshold(ServerPlayer player, ListeningSource source, long nowMs) {
        boolean voiceSource = source == ListeningSource.VOICE;
        double baseThreshold = voiceSource ? LISTENING_RELEVANCE_VOICE_MIN : LISTENING_RELEVANCE_CHAT_MIN;
        boolean inCaveOrNight = player != null && (isInCave(player) || isNight(player));
        boolean inForest = player != null && isInForest(player);
        long lastCallback = player == null
            ? 0L
            : lastListeningCallbackAtMs.getOrDefault(player.m_20148_(), 0L);
        int voiceBacklog = voiceSource && player != null
            ? VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_())
            : 0;
        long chatAgeMs = !voiceSource && player != null ? getLastChatAgeMs(player) : 0L;

        return ListeningTicketPolicy.computeDynamicThreshold(
            baseThreshold,
            inCaveOrNight,
            inForest,
            nowMs,
            lastCallback,
            voiceSource,
            voiceBacklog,
            chatAgeMs
        );
    }

    private static boolean isListeningIntentReady(ServerPlayer player, long nowMs) {
        if (player == null) {
            return false;
        }
        ListeningIntentWindow window = listeningIntentWindows.get(player.m_20148_());
        if (window == null) {
            return true;
        }
        return nowMs >= window.readyAtMs;
    }

    private static long getListeningIntentRemainingMs(ServerPlayer player, long nowMs) {
        if (player == null) {
            return 0L;
        }
        ListeningIntentWindow window = listeningIntentWindows.get(player.m_20148_());
        if (window == null) {
            return 0L;
        }
        return Math.max(0L, window.readyAtMs - nowMs);
    }

    /**
     * A candidate is not novel when, after lowercasing and reducing to letters, digits and single
     * spaces, it equals, contains or sits inside any recent sign text. For example, 'Behind you!'
     * normalizes to 'behind you', which lies inside 'i am behind you', so the result is false.
     * Empty input, or no recent texts, counts as novel.
     */
    private static boolean isNovelRelativeToRecentSigns(ServerPlayer player, String content) {
        if (player == null || content == null || content.isBlank()) {
            return true;
        }
        Deque<String> recent = SignTextDiversity.getRecentSignTexts().get(player.m_20148_());
        if (recent == null || recent.isEmpty()) {
            return true;
        }
        String probe = content.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9 ]", " ")
            .replaceAll("\\s+", " ")
            .trim();
        if (probe.isBlank()) {
            return true;
        }
        for (String prior : recent) {
            if (prior == null || prior.isBlank()) {
                continue;
            }
            String normalizedPrior = prior.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
            if (normalizedPrior.isBlank()) {
                continue;
            }
            if (probe.equals(normalizedPrior) || probe.contains(normalizedPrior) || normalizedPrior.contains(probe)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isListeningCooldownReady(ServerPlayer player, long nowMs) {
        // A player with no callback yet passes a null lastMs, and the policy decides what that
        // means.
        Long lastMs = lastListeningCallbackAtMs.get(player.m_20148_());
        return ListeningTicketPolicy.isCooldownReady(lastMs, nowMs, LISTENING_CALLBACK_COOLDOWN_MS);
    }

    /**
     * Additive heuristic clamped to [0, 1]. For chat 'Where are you?' with no escalation focus:
     * normalized 'where are you', 3 words, base 0.25. The question start adds 0.10 and 'where'
     * adds 0.16. Conversational 'are you' 0.12 plus 'you' 0.05 adds 0.17, for a total of 0.68,
     * which passes the 0.58 chat base. The same text from voice would score 0.76.
     */
    private static double scoreListeningRelevance(ServerPlayer player, String text, ListeningSource source) {
        if (text == null || text.isBlank()) {
            return 0.0D;
        }

        String rawLower = text.toLowerCase(Locale.ROOT);
        String normalized = text.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9 ]", " ")
            .replaceAll("\\s+", " ")
            .trim();
        // Text under 4 characters scores 0. A single word of 4 or more characters scores 0.1 (for
        // example 'hello'), which is below either base threshold.
        if (normalized.length() < 4) {
            return 0.0D;
        }

        int words = normalized.split(" ").length;
        if (words < 2) {
            return 0.1D;
        }

        double score = 0.25D;
        if (words >= 4) {
            score += 0.12D;
        }

        if (QUESTION_LIKE_PATTERN.matcher(normalized).matches() || rawLower.contains("?")) {
            score += 0.10D;
        }

        // Threat words are substring matches, so 'run' also matches inside 'running'.
        if (isThreatPrompt(normalized)) {
            score += 0.23D;
        }

        if (normalized.contains("where")
            || normalized.contains("why")
            || normalized.contains("help")
            || normalized.contains("behind")) {
            score += 0.16D;
        }

        // Broad conversational intent patterns; the combined boost is capped.
        double conversationalIntentBoost = 0.0D;
        if (normalized.contains("anybody") || normalized.contains("anyone")) {
            conversationalIntentBoost += 0.15D;
        }
        if (normalized.contains("are you") || normalized.contains("do you") || normalized.contains("who are you")) {
            conversationalIntentBoost += 0.12D;
        }
        if (normalized.contains("who") || normalized.contains("what") || normalized.contains("how")) {
            conversationalIntentBoost += 0.08D;
        }
        if (normalized.contains("alex")) {
            conversationalIntentBoost += 0.06D;
        }
        if (normalized.contains("you")) {
            conversationalIntentBoost += 0.05D;
        }
        // 'anyone there' adds 0.15. 'who are you alex' would add 0.12+0.08+0.06+0.05 = 0.31, which
        // the cap reduces to 0.24.
        score += Math.min(0.24D, conversationalIntentBoost);

        if (normalized.contains("deep") || normalized.contains("void")) {
            score += 0.15D;
        }
        if ((normalized.contains("explore") || normalized.contains("search"))
            && (normalized.contains("deep") || normalized.contains("void") || normalized.contains("cave") || normalized.contains("mine"))) {
            score += 0.08D;
        }

        // The focus comes from the director's escalation text. Matching location words add 0.18
        // for a cave or mining focus and 0.12 for a house focus.
        String focus = parseEscalationField(EventDirector.getLlmEscalationContext(player), "focus");
        if (!focus.isBlank()) {
            if ((focus.contains("cave") || focus.contains("mining"))
                && (normalized.contains("cave") || normalized.contains("mine") || normalized.contains("dark"))) {
                score += 0.18D;
            }
            if (focus.contains("house") && (normalized.contains("home") || normalized.contains("base") || normalized.contains("house"))) {
                score += 0.12D;
            }
        }

        if (source == ListeningSource.VOICE) {
            score += 0.08D;
        }

        // Applied last, before clamping, so a filler message that earned other boosts can still
        // end above zero.
        if (PURE_NOISE_PATTERN.matcher(normalized).matches()) {
            score -= 0.30D;
        }

        return Math.max(0.0D, Math.min(1.0D, score));
    }

    /**
     * Extracts the value of 'key=' from the escalation text, ending at the next comma, else at
     * ']', else at the end of the text, then trims and lowercases it. For example, key focus in
     * 'stage=2, focus=Cave, reason=deepening]' gives 'cave', and key reason gives 'deepening'. A
     * missing key, or null text, gives an empty string.
     */
    private static String parseEscalationField(String snapshot, String key) {
        if (snapshot == null || snapshot.isBlank()) {
            return "";
        }
        String token = key + "=";
        int idx = snapshot.indexOf(token);
        if (idx < 0) {
            return "";
        }
        int start = idx + token.length();
        int end = snapshot.indexOf(',', start);
        if (end < 0) {
            end = snapshot.indexOf(']', start);
        }
        if (end < 0) {
            end = snapshot.length();
        }
        return snapshot.substring(start, end).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns -1 for a missing or unparseable value. Callers either clamp it with Math.max(0, ...)
     * or compare it against 5.
     */
    private static long parseEscalationLong(String snapshot, String key) {
        String raw = parseEscalationField(snapshot, key);
        if (raw.isBlank()) {
            return -1L;
        }
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * A missing or unparseable value returns 0 rather than -1.
     */
    private static int parseEscalationInt(String snapshot, String key) {
        String raw = parseEscalationField(snapshot, key);
        if (raw.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Builds fallback cave-warning text from escalation fields and the player's position. The
     * player is cave-like when isInCave holds, or the focus mentions cave. They are also cave-like
     * when mining (by focus or by the director) below y 62, or when below y 60 where the same
     * level test as isInCave fails.
     */
    static String buildCaveWarningFallback(ServerPlayer player) {
        String escalation = EventDirector.getLlmEscalationContext(player);
        String focus = parseEscalationField(escalation, "focus");
        String reason = parseEscalationField(escalation, "reason");
        int stage = Math.max(0, EventDirector.getLlmEscalationStage(player));
        int depthDelta = Math.max(0, parseEscalationInt(escalation, "depthDelta"));
        long caveMinutes = Math.max(0L, parseEscalationLong(escalation, "caveMinutes"));
        long miningMinutes = Math.max(0L, parseEscalationLong(escalation, "miningMinutes"));
        long surfaceMinutes = Math.max(0L, parseEscalationLong(escalation, "surfaceMinutes"));
        boolean directCave = isInCave(player);
        boolean caveLike = directCave
            || focus.contains("cave")
            || ((focus.contains("mining") || EventDirector.isMining(player)) && player.m_20186_() < 62.0D)
            || (player.m_20186_() < 60.0D && !player.m_9236_().m_45527_(player.m_20183_()));

        return SignResponsePolicy.buildCaveWarningFallback(
            caveLike,
            surfaceMinutes >= 5L && reason.contains("surface_stabilized"),
            reason.contains("deepening"),
            depthDelta,
            stage,
            caveMinutes,
            miningMinutes,
            RANDOM
        );
    }

    private static SignEvent createSignEventForType(ServerPlayer player, SignType type) {
        return createSignEventForType(player, type, null);
    }

    /**
     * Maps a sign type to a one-off, repeatable SignEvent. Most types start from a policy fallback
     * line, and several pass it through the event-driven generator, which may replace it.
     * TURN_AROUND, LOOK_BEHIND_YOU, FAKE_DEATH and HELP_REQUEST use the fallback as it is.
     * FIXED_MESSAGE reaches the default and returns null, which callers treat as failure.
     */
    private static SignEvent createSignEventForType(ServerPlayer player, SignType type, String forcedInput) {
        String playerName = player.m_7755_().getString();
        BlockPos pos = player.m_20183_();

        return switch (type) {
            // A quote shows the player's name and up to 40 characters of a random unused message.
            // With no history, the sign shows the name followed by '...'.
            case CHAT_QUOTE -> {
                String quote = getRandomUnusedChatMessage(player);
                if (quote == null) {
                    yield new SignEvent(
                        "temp_chat", 0, TimeOfDay.ANY, true,
                        type,
                        playerName + ": ...", 0xAAAAAA,
                        null, 0xFFFFFF
                    );
                }
                String fullMessage = playerName + ": " + truncateMessage(quote, 40);
                yield new SignEvent(
                    "temp_chat", 0, TimeOfDay.ANY, true,
                    type,
                    fullMessage, 0xAAAAAA,
                    null, 0xFFFFFF
                );
            }
            case CHAT_RESPONSE -> {
                // A forced input wins. Otherwise the recency mode chooses between a director-state
                // seed and the batch-response prompt.
                String input;
                if (forcedInput != null && !forcedInput.isBlank()) {
                    input = forcedInput;
                } else {
                    ChatRecencyMode recencyMode = getChatRecencyMode(player);
                    if (recencyMode == ChatRecencyMode.STATE_FIRST) {
                        input = SignLlmResponsePolicy.buildEventSeedForType(player, type, "ambient_presence");
                    } else {
                        input = "[batch_response_mode] respond to the message batch and director state provided in context";
                    }
                }
                String response = generateResponseWithOptionalLlm(player, input);
                yield new SignEvent(
                    "temp_response", 0, TimeOfDay.ANY, true,
                    type,
                    response, 0xFFFFFF,
                    null, 0xFFFFFF
                );
            }
            case FOURTH_WALL -> {
                String fallback = SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null);
                String generated = generateEventDrivenSignResponse(player, type, fallback);
                yield new SignEvent(
                    "temp_fourth", 0, TimeOfDay.ANY, true,
                    type,
                    generated, 0xFF69B4,
                    null, 0xFFFFFF
                );
            }
            case WATCHING -> {
                String fallback = SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null);
                String generated = generateEventDrivenSignResponse(player, type, fallback);
                yield new SignEvent(
                    "temp_watching", 0, TimeOfDay.ANY, true,
                    type,
                    generated, 0xFFFFFF,
                    null, 0xFFFFFF
                );
            }
            case IDENTITY_CRISIS -> {
                String fallback = SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null);
                String generated = generateEventDrivenSignResponse(player, type, fallback);
                yield new SignEvent(
                    "temp_identity", 0, TimeOfDay.ANY, true,
                    type,
                    generated, 0xAAAAAA,
                    null, 0xFFFFFF
                );
            }
            case TURN_AROUND -> new SignEvent(
                "temp_turn", 0, TimeOfDay.ANY, true,
                type,
                SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null), 0xFFFFFF,
                null, 0xFFFFFF
            );
            case LOOK_BEHIND_YOU -> new SignEvent(
                "temp_look_behind", 0, TimeOfDay.ANY, true,
                type,
                SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null), 0xFFFFFF,

                null, 0xFFFFFF
            );
            case FAKE_DEATH -> new SignEvent(
                "temp_death", 0, TimeOfDay.ANY, true,
                type,
                SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null), 0xAA0000,
                null, 0xFFFFFF
            );
            case HELP_REQUEST -> new SignEvent(
                "temp_help", 0, TimeOfDay.ANY, true,
                type,
                SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null), 0xFF69B4,
                null, 0xFFFFFF
            );
            case LOCATION_AWARE -> {
                String fallback = SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null);
                String generated = generateEventDrivenSignResponse(player, type, fallback);
                yield new SignEvent(
                    "temp_location", 0, TimeOfDay.ANY, true,
                    type,
                    generated, 0xAAAAAA,
                    null, 0xFFFFFF
                );
            }
            case CAVE_WARNING -> {
                String msg = buildCaveWarningFallback(player);
                String generated = generateEventDrivenSignResponse(player, type, msg);
                yield new SignEvent(
                    "temp_cave", 0, TimeOfDay.ANY, true,
                    type,
                    generated, 0xFFFFFF,
                    null, 0xFFFFFF
                );
            }
            case CRAFTING_AWARE -> {
                String fallback = SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), false, null);
                String generated = generateEventDrivenSignResponse(player, type, fallback);
                yield new SignEvent(
                    "temp_craft", 0, TimeOfDay.ANY, true,
                    type,
                    generated, 0xFF69B4,
                    null, 0xFFFFFF
                );
            }
            case INVENTORY_AWARE -> {
                // The inventory check's result is passed to the fallback as its hasDiamonds
                // argument.
                boolean hasDiamonds = player.m_150109_().m_36063_(Items.f_42415_.m_7968_());
                String msg = SignResponsePolicy.eventFallback(type, playerName, pos.m_123341_(), pos.m_123343_(), hasDiamonds, null);
                String generated = generateEventDrivenSignResponse(player, type, msg);
                yield new SignEvent(
                    "temp_inventory", 0, TimeOfDay.ANY, true,
                    type,
                    generated, 0xFFFFFF,
                    null, 0xFFFFFF
                );
            }
            default -> null;
        };
    }

    /**
     * Picks uniformly among history entries whose text is not yet in the used set, and marks the
     * pick as used. Used status is tracked by text, so identical messages share one mark. When
     * every entry is used, the set is cleared and any entry may be picked, so the quote just shown
     * can repeat.
     */
    private static String getRandomUnusedChatMessage(ServerPlayer player) {
        List<ChatMessage> history = playerChatHistory.get(player.m_20148_());
        if (history == null || history.isEmpty()) {
            return null;
        }

        Set<String> used = usedChatMessages.computeIfAbsent(player.m_20148_(), k -> new HashSet<>());

        List<ChatMessage> unused = history.stream()
            .filter(msg -> !used.contains(msg.message))
            .toList();

        if (unused.isEmpty()) {
            used.clear();
            unused = new ArrayList<>(history);
        }

        ChatMessage selected = unused.get(RANDOM.nextInt(unused.size()));
        used.add(selected.message);
        return selected.message;
    }

    /**
     * Returns an empty string rather than null when there is no history.
     */
    private static String getLastChatMessage(ServerPlayer player) {
        List<ChatMessage> history = playerChatHistory.get(player.m_20148_());
        if (history == null || history.isEmpty()) {
            return "";
        }
        return history.get(history.size() - 1).message;
    }

    /**
     * Long.MAX_VALUE means no chat at all, so every recency check treats it as older than any
     * limit.
     */
    private static long getLastChatAgeMs(ServerPlayer player) {
        List<ChatMessage> history = playerChatHistory.get(player.m_20148_());
        if (history == null || history.isEmpty()) {
            return Long.MAX_VALUE;
        }

        ChatMessage last = history.get(history.size() - 1);
        return Math.max(0L, System.currentTimeMillis() - last.realTimeMs);
    }

    /**
     * Examples: last chat 3 min ago gives CHAT_FIRST, 10 min ago gives HYBRID, and 25 min ago or
     * no chat gives STATE_FIRST. Stage 2 and above reach the same results through their own
     * branch.
     */
    private static ChatRecencyMode getChatRecencyMode(ServerPlayer player) {
        int escalationStage = EventDirector.getLlmEscalationStage(player);
        long ageMs = getLastChatAgeMs(player);
        if (ageMs <= CHAT_FRESH_MS) {
            return ChatRecencyMode.CHAT_FIRST;
        }

        if (escalationStage >= 2) {
            return ageMs <= CHAT_STALE_MS ? ChatRecencyMode.HYBRID : ChatRecencyMode.STATE_FIRST;
        }

        if (ageMs <= CHAT_STALE_MS) {
            return ChatRecencyMode.HYBRID;
        }

        return ChatRecencyMode.STATE_FIRST;
    }

    /**
     * Passes the live history and recent-sign maps so the policy can build its context from them.
     */
    private static String generateResponseWithOptionalLlm(ServerPlayer player, String message) {
        return SignLlmResponsePolicy.generateListeningResponse(player, message, playerChatHistory, SignTextDiversity.getRecentSignTexts(), RANDOM);
    }

    private static String generateEventDrivenSignResponse(ServerPlayer player, SignType type, String fallback) {
        return SignLlmResponsePolicy.generateEventResponse(
            player,
            type,
            fallback,
            playerChatHistory,
            SignTextDiversity.getRecentSignTexts(),
            RANDOM
        );
    }
    
    /**
     * Thin wrappers over SignTextQuality and SignTextDiversity; recordSignOutcome uses them to
     * classify a placed line.
     */
    private static boolean isStaleTemplateResponse(String response) {
        return SignTextQuality.isStaleTemplateResponse(response);
    }

    private static boolean isAbstractLowImpactLine(String normalizedResponse) {
        return SignTextQuality.isAbstractLowImpactLine(normalizedResponse);
    }

    /**
     * A null player counts as not too close.
     */
    private static boolean isResponseTooCloseToRecent(ServerPlayer player, String response) {
        if (player == null) {
            return false;
        }
        return SignTextDiversity.isResponseTooCloseToRecent(player, response);
    }

    private static boolean isLowQualityConversationalReply(String originalMessage, String response) {
        return SignTextQuality.isLowQualityConversationalReply(originalMessage, response);
    }

    private static String normalizeForQuality(String text) {
        return SignTextQuality.normalizeForQuality(text);
    }

    /**
     * Substring checks on text already normalized by the caller, so part-word matches count too.
     */
    private static boolean isThreatPrompt(String lower) {
        if (lower == null || lower.isBlank()) {
            return false;
        }
        return lower.contains("alone")
                || lower.contains("forest")
                || lower.contains("run")
                || lower.contains("heard")
                || lower.contains("sound")
                || lower.contains("scared")
                || lower.contains("afraid")
                || lower.contains("dark")
                || lower.contains("cave")
                || lower.contains("mine");
    }

    /**
     * Normalizes to lowercase letters, digits, spaces and '?'. It then flags text that is empty or
     * one character long, or one character repeated 4 or more times ('aaaa'), or pure filler. It
     * also flags a single listed token, a single token of 1-2 characters without '?', and any text
     * with fewer than two alphanumerics. For example, '??' is caught by the last rule, while 'ok?'
     * is kept because the '?' stops the token from matching the list.
     */
    private static boolean isLowSignalChatMessage(String message) {
        if (message == null) {
            return true;
        }

        String normalized = message.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9 ?]", " ")
            .replaceAll("\\s+", " ")
            .trim();
        if (normalized.isBlank()) {
            return true;
        }

        if (normalized.length() < 2) {
            return true;
        }

        if (normalized.matches("(.)\\1{3,}")) {
            return true;
        }

        if (PURE_NOISE_PATTERN.matcher(normalized).matches()) {
            return true;
        }

        String[] words = normalized.split(" ");
        if (words.length == 1) {
            String token = words[0];
            if (LOW_SIGNAL_CHAT_TOKENS.contains(token)) {
                return true;
            }
            if (token.length() <= 2 && !token.contains("?")) {
                return true;
            }
        }

        long alnumCount = normalized.chars().filter(Character::isLetterOrDigit).count();
        return alnumCount < 2;
    }
    
    private static boolean isVeryGenericResponse(String response) {
        return SignTextQuality.isVeryGenericResponse(response);
    }
    
    private static Set<String> extractKeywords(String text) {
        return SignTextQuality.extractKeywords(text);
    }
    
    /**
     * Below y 55 and failing the level test at the player's block position.
     */
    private static boolean isInCave(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        return pos.m_123342_() < 55 && !player.m_9236_().m_45527_(pos);
    }

    /**
     * True when the biome at the player's position carries the tag tested here. The result feeds
     * the dynamic threshold.
     */
    private static boolean isInForest(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return player.m_284548_()
            .m_204166_(player.m_20183_())
            .m_203656_(BiomeTags.f_207611_);
    }

    private static boolean isNight(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // Uses the player's own level time, with the same 13000 boundary as NIGHT in
        // checkTimeOfDay.
        long timeOfDay = player.m_284548_().m_46468_() % 24000L;
        return timeOfDay >= 13000L;
    }

    /**
     * Key management and status are delegated to SignLlmResponsePolicy; this class keeps no copy
     * of the key.
     */
    public static void setTemporaryGroqApiKey(String apiKey) {
        SignLlmResponsePolicy.setTemporaryGroqApiKey(apiKey);
    }

    public static void clearTemporaryGroqApiKey() {
        SignLlmResponsePolicy.clearTemporaryGroqApiKey();
    }

    public static boolean hasGroqApiKeyConfigured() {
        return SignLlmResponsePolicy.hasGroqApiKeyConfigured();
    }

    public static String getLlmStatusLine() {
        return SignLlmResponsePolicy.statusLine();
    }

    private static String getIntentStatusLine() {
        return SignTelemetry.formatIntentStatus(INTENT_DIRECTOR_ENABLED);
    }

    /**
     * Builds a debug summary. It first runs a voice refresh with the cooldown applied, so reading
     * the status can itself open a ticket.
     */
    public static String getListeningDebugStatus(ServerPlayer player) {
        if (player == null) {
            return "listening=unknown";
        }

        refreshVoiceListeningTicket(player);

        ListeningTicket ticket = getActiveListeningTicket(player);
        ListeningIntentWindow window = listeningIntentWindows.get(player.m_20148_());
        int approvedBacklog = VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_());
        long now = System.currentTimeMillis();
        // With no callback on record the elapsed time is huge, so the remaining cooldown clamps to
        // 0.
        long cooldownRemaining = Math.max(
            0L,
            LISTENING_CALLBACK_COOLDOWN_MS
                - (now - lastListeningCallbackAtMs.getOrDefault(player.m_20148_(), 0L))
        );
        String topicLockText = SignLlmResponsePolicy.topicLockDebugStatus(player, now);

        if (ticket == null) {
            return SignListeningDebugView.noTicket(
                approvedBacklog,
                cooldownRemaining,
                topicLockText,
                getIntentStatusLine(),
                getLlmStatusLine()
            );
        }

        long intentReadyInMs = getListeningIntentRemainingMs(player, now);
        String intentBand = window == null ? "none" : window.band;
        String intentReason = window == null ? "none" : window.reason;
        return SignListeningDebugView.activeTicket(
            ticket.source.name(),
            ticket.relevanceScore,
            Math.max(0L, now - ticket.createdAtMs),
            Math.max(0L, ticket.expiresAtMs - now),
            intentBand,
            intentReason,
            window == null ? null : window.intentScore,
            window == null ? null : window.thresholdUsed,
            intentReadyInMs,
            approvedBacklog,
            cooldownRemaining,
            topicLockText,
            getIntentStatusLine(),
            getLlmStatusLine()
        );
    }

    /**
     * Classifies a placed sign for telemetry. It is fallback-like when any quality check flags the
     * first line, or when a listening reply is judged low quality for its source message. It is
     * contextual for listening signs and the context-driven types, but never when it is
     * fallback-like.
     */
    private static void recordSignOutcome(ServerPlayer player, SignEvent signEvent, boolean listeningPath, String sourceMessage) {
        if (player == null || signEvent == null) {
            return;
        }

        UUID playerId = player.m_20148_();
        String line = signEvent.text1 == null ? "" : signEvent.text1;
        String normalized = normalizeForQuality(line);
        boolean fallbackLike = isVeryGenericResponse(line)
            || isStaleTemplateResponse(line)
            || isAbstractLowImpactLine(normalized)
            || isResponseTooCloseToRecent(player, line);

        if (listeningPath && isLowQualityConversationalReply(sourceMessage, line)) {
            fallbackLike = true;
        }

        boolean contextual = listeningPath
            || signEvent.type == SignType.CAVE_WARNING
            || signEvent.type == SignType.LOCATION_AWARE
            || signEvent.type == SignType.CRAFTING_AWARE
            || signEvent.type == SignType.INVENTORY_AWARE
            || signEvent.type == SignType.CHAT_RESPONSE;

        if (fallbackLike) {
            contextual = false;
        }

        SignTelemetry.recordOutcome(signOutcomeHistoryByPlayer, playerId, fallbackLike, contextual, System.currentTimeMillis());
    }

    private static SignTelemetry.OutcomeStats getRecentSignOutcomeStats(UUID playerId, long windowMs) {
        return SignTelemetry.getRecentStats(signOutcomeHistoryByPlayer, playerId, windowMs, System.currentTimeMillis());
    }

    /**
     * Placeholders use the logger's {} substitution with the given args.
     */
    private static void debugLog(String message, Object... args) {
        if (!TEMP_DEBUG_LOGS) {
            return;
        }
        AlexHorrorMod.LOGGER.info("[SignControllerDebug] " + message, args);
    }

    public static String previewLlmResponse(ServerPlayer player, String message) {
        return SignLlmResponsePolicy.previewResponse(
            player,
            message,
            playerChatHistory,
            SignTextDiversity.getRecentSignTexts(),
            RANDOM
        );
    }

    /**
     * Passed to placement as the text-diversification callback.
     */
    private static SignEvent diversifySignText(ServerPlayer player, SignEvent signEvent) {
        return SignTextDiversity.diversifySignText(player, signEvent, RANDOM);
    }

    /**
     * Needs a non-empty array, since nextInt rejects a bound of 0.
     */
    private static String pickRandom(String[] options) {
        return options[RANDOM.nextInt(options.length)];
    }

    /**
     * Returns false above y 50 without scanning. Otherwise it returns true when any of the 7x5x7
     * positions around the player passes the block test with a level value under 7.
     */
    private static boolean isPlayerNearCave(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        if (pos.m_123342_() > 50) return false;

        ServerLevel level = (ServerLevel) player.m_9236_();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    BlockPos checkPos = pos.m_7918_(dx, dy, dz);
                    if (level.m_8055_(checkPos).m_60795_() && level.m_46803_(checkPos) < 7) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keeps the result to no more than maxLength characters. For example, with maxLength 40, a
     * 45-character message becomes its first 37 characters plus '...'. A null message throws.
     */
    private static String truncateMessage(String message, int maxLength) {
        if (message.length() <= maxLength) return message;
        return message.substring(0, maxLength - 3) + "...";
    }

    /**
     * Both spawn helpers hand placement the same three callbacks: text diversification, the
     * chat-response record hook and debug logging.
     */
    private static boolean spawnSignBehindPlayer(ServerLevel level, ServerPlayer player, SignEvent signEvent) {
        return SignPlacement.spawnBehindPlayer(
            level,
            player,
            signEvent,
            SignController::diversifySignText,
            SignController::recordChatResponseSpawned,
            SignController::debugLog
        );
    }

    private static boolean spawnSignBehindAt(ServerLevel level, ServerPlayer player, BlockPos playerPos, Direction facing, SignEvent signEvent) {
        return SignPlacement.spawnBehindAt(
            level,
            player,
            playerPos,
            facing,
            signEvent,
            SignController::diversifySignText,
            SignController::recordChatResponseSpawned,
            SignController::debugLog
        );
    }

    /**
     * Placement callback: stores the first line as an Alex response in player memory and stamps
     * both the response and callback times. That restarts the listening cooldown and the
     * watchdog's silence measure.
     */
    private static void recordChatResponseSpawned(ServerPlayer player, SignEvent finalEvent) {
        PlayerMemoryStore.appendAlexResponse(player, finalEvent.text1);
        long nowMs = System.currentTimeMillis();
        lastAlexResponseAtMs.put(player.m_20148_(), nowMs);
        lastListeningCallbackAtMs.put(player.m_20148_(), nowMs);
    }

    /**
     * Also drops the used-quote set so quoting starts fresh; tickets and telemetry are kept.
     */
    public static void clearChatHistory(ServerPlayer player) {
        playerChatHistory.remove(player.m_20148_());
        usedChatMessages.remove(player.m_20148_());
        debugLog("cleared_chat_history player={}", player.m_7755_().getString());
    }

    public static int getChatHistorySize(ServerPlayer player) {
        List<ChatMessage> history = playerChatHistory.get(player.m_20148_());
        return history == null ? 0 : history.size();
    }

    /**
     * timestamp is game time taken at ingest; realTimeMs is wall-clock time at construction and is
     * what every age check reads.
     */
    static class ChatMessage {
        final String message;
        final long timestamp;
        final long realTimeMs;

        ChatMessage(String message, long timestamp) {
            this.message = message;
            this.timestamp = timestamp;
            this.realTimeMs = System.currentTimeMillis();
        }
    }

    /**
     * One pending chance to answer the player: truncated content, creation and expiry times in
     * wall-clock ms, its relevance score and, for voice, the clip to consume after use.
     */
    static class ListeningTicket {
        final ListeningSource source;
        final String content;
        final long createdAtMs;
        final long expiresAtMs;
        final double relevanceScore;
        final UUID voiceClipId;

        ListeningTicket(ListeningSource source, String content, long createdAtMs, long expiresAtMs, double relevanceScore, UUID voiceClipId) {
            this.source = source;
            this.content = content;
            this.createdAtMs = createdAtMs;
            this.expiresAtMs = expiresAtMs;
            this.relevanceScore = relevanceScore;
            this.voiceClipId = voiceClipId;
        }
    }

    /**
     * Delay attached to a ticket by the intent director; triggers wait until readyAtMs. Band,
     * reason, score and threshold are used for logging and debug status.
     */
    static class ListeningIntentWindow {
        final long createdAtMs;
        final long readyAtMs;
        final String band;
        final String reason;
        final double intentScore;
        final double thresholdUsed;

        ListeningIntentWindow(
            long createdAtMs,
            long readyAtMs,
            String band,
            String reason,
            double intentScore,
            double thresholdUsed
        ) {
            this.createdAtMs = createdAtMs;
            this.readyAtMs = readyAtMs;
            this.band = band;
            this.reason = reason;
            this.intentScore = intentScore;
            this.thresholdUsed = thresholdUsed;
        }
    }
}
