/*
 * Produces the text of Alex's signs. It first builds a local canned line, then, when an API key is
 * set, asks an HTTP chat-completion endpoint for a reply that replaces the local line only if it
 * passes the quality checks. generateListeningResponse and previewResponse share listeningReply.
 * That method derives the player's message from a possibly tagged input, builds a prompt from chat
 * history, memory, director context, topic lock and recent signs, and falls back to the local
 * line. Only generateListeningResponse also sets a 90 s topic lock from the message.
 * generateEventResponse rewords a given fallback the same way. The static counters and lastResult
 * feed statusLine and statusToken. Each HTTP.send blocks the calling thread, with a 4 s connect
 * and request timeout.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.EventDirector;
import com.example.alexhorror.PlayerMemoryStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;

final class SignLlmResponsePolicy {
    /**
     * The alexhorror.groq.url system property overrides this on every request.
     */
    private static final String DEFAULT_URL = "https://api.groq.com/openai/v1/chat/completions";
    private static final String DEFAULT_MODEL = "llama-3.1-8b-instant";
    private static final Duration TIMEOUT = Duration.ofSeconds(4);
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    private static final long TOPIC_LOCK_MS = 90_000L;
    private static final int MAX_SIGN_CHARS = 60;
    /**
     * Splits "[tag] rest" into the bracket contents and the remainder. DOTALL lets the remainder
     * span several lines.
     */
    private static final Pattern INPUT_TAG = Pattern.compile("^\\[([^\\]]*)\\]\\s*(.*)$", Pattern.DOTALL);
    private static final String SYSTEM_PROMPT = "You write the text of one Minecraft sign. Reply with that text only.";
    private static final String ROLE = "you are Alex, an unseen presence who speaks only through one short sign"
        + " behind the player: one line, at most 60 characters, no quotes, never generic;"
        + " answer exactly what the player said, or else word the given sign in Alex's voice";

    private static final Map<UUID, TopicLock> topicLocks = new HashMap<>();
    /**
     * A runtime key that, while non-blank, takes precedence over the GROQ_API_KEY environment
     * variable.
     */
    private static String temporaryApiKey;
    /**
     * calls counts attempts made with a key, and fallbacks counts the attempts that failed or were
     * rejected. lastResult holds the latest outcome: ok, no_key, rejected:<reason> or
     * error:<detail>.
     */
    private static int calls;
    private static int fallbacks;
    private static String lastResult = "none";

    private record TopicLock(String topic, long expiresAtMs) {
    }

    private SignLlmResponsePolicy() {
    }

    static void setTemporaryGroqApiKey(String apiKey) {
        temporaryApiKey = apiKey;
    }

    static void clearTemporaryGroqApiKey() {
        temporaryApiKey = null;
    }

    static boolean hasGroqApiKeyConfigured() {
        return apiKey() != null;
    }

    static String generateListeningResponse(ServerPlayer player, String input,
                                            Map<UUID, List<SignController.ChatMessage>> chatHistory,
                                            Map<UUID, Deque<String>> recentSignTexts, Random random) {
        // The lock is set only after the reply is built, so this reply's prompt still shows the
        // previous lock and not this message's topic.
        String message = messageOf(player, input, chatHistory);
        String reply = listeningReply(player, input, message, chatHistory, recentSignTexts, random);
        if (message != null) {
            Set<String> keywords = SignTextQuality.extractKeywords(message);
            // The topic is the keywords joined by commas; if there are none, it is the normalized
            // message with its spaces turned into commas.
            String topic = keywords.isEmpty() ? SignTextQuality.normalizeForQuality(message).replace(' ', ',') : String.join(",", keywords);
            // Each message resets the lock to 90 s from now. Ambient and event seeds, whose
            // message is null, leave any existing lock as it is.
            topicLocks.put(player.m_20148_(), new TopicLock(topic, System.currentTimeMillis() + TOPIC_LOCK_MS));
        }
        return reply;
    }

    static String generateEventResponse(ServerPlayer player, SignController.SignType type, String fallback,
                                        Map<UUID, List<SignController.ChatMessage>> chatHistory,
                                        Map<UUID, Deque<String>> recentSignTexts, Random random) {
        // The hint is "reword_" followed by the fallback's keywords joined by underscores. The
        // message is null here, so the prompt leads with "Sign to word:" and the low-quality
        // conversational check is skipped.
        String seed = buildEventSeedForType(player, type, "reword_" + String.join("_", SignTextQuality.extractKeywords(fallback)));
        String reply = askLlm(player, buildPrompt(player, seed, null, fallback, chatHistory, recentSignTexts), null, recentSignTexts, random);
        return reply != null ? reply : fallback;
    }

    static String previewResponse(ServerPlayer player, String message,
                                  Map<UUID, List<SignController.ChatMessage>> chatHistory,
                                  Map<UUID, Deque<String>> recentSignTexts, Random random) {
        // Takes the same reply path as generateListeningResponse but sets no topic lock, so a
        // preview does not change later prompts.
        return listeningReply(player, message, messageOf(player, message, chatHistory), chatHistory, recentSignTexts, random);
    }

    static String topicLockDebugStatus(ServerPlayer player, long nowMs) {
        TopicLock lock = activeTopicLock(player, nowMs);
        // Reading the lock here also evicts it if it has expired.
        return lock == null ? "none" : "topic=" + lock.topic() + " remainingMs=" + (lock.expiresAtMs() - nowMs);
    }

    static String buildEventSeedForType(ServerPlayer player, SignController.SignType type, String hint) {
        // The tag starts with event_seed, so if this seed comes back as input, messageOf maps it
        // to a null message.
        return "[event_seed type=" + type.name() + " hint=" + hint + "] " + EventDirector.getLlmEscalationContext(player);
    }

    static String statusLine() {
        return "llm=" + keySource() + " model=" + model() + " calls=" + calls + " fallbacks=" + fallbacks + " last=" + lastResult;
    }

    static String statusToken() {
        if (apiKey() == null) {
            return "no_key";
        }
        // Only the part before the first colon counts, so "rejected:repeat" and "error:http_429"
        // both read as fallback. A stale no_key result, once a key is set, reads as ready.
        return switch (lastResult.split(":")[0]) {
            case "ok" -> "ok";
            case "error", "rejected" -> "fallback";
            default -> "ready";
        };
    }

    private static String listeningReply(ServerPlayer player, String input, String message,
                                         Map<UUID, List<SignController.ChatMessage>> chatHistory,
                                         Map<UUID, Deque<String>> recentSignTexts, Random random) {
        // The local line is always computed first: it is the fallback, and when there is no
        // message it is also the text the prompt asks the model to reword.
        String local = message == null ? ambientLine(player, random) : localAnswer(player, message, random);
        String reply = askLlm(player, buildPrompt(player, input, message, local, chatHistory, recentSignTexts), message, recentSignTexts, random);
        return reply != null ? reply : local;
    }

    /** The player's message behind the input's tag, the newest chat in batch mode, or null for an ambient seed. */
    private static String messageOf(ServerPlayer player, String input, Map<UUID, List<SignController.ChatMessage>> chatHistory) {
        Matcher matcher = INPUT_TAG.matcher(input.trim());
        if (!matcher.matches()) {
            // Untagged input, e.g. "alex where are you", is used as the message as is.
            return input.trim();
        }
        String tag = matcher.group(1);
        if (tag.startsWith("event_seed")) {
            return null;
        }
        // Batch mode ignores the text after the tag. It scans the history from the end and takes
        // the newest entry whose normalized form is not blank, or null if there is none.
        if (tag.startsWith("batch_response_mode")) {
            List<SignController.ChatMessage> history = chatHistory.getOrDefault(player.m_20148_(), List.of());
            for (int i = history.size() - 1; i >= 0; i--) {
                if (!SignTextQuality.normalizeForQuality(history.get(i).message).isBlank()) {
                    return history.get(i).message.trim();
                }
            }
            return null;
        }
        // Any other tag, e.g. "[voice] where are you", yields the trimmed text after it; a tag
        // with nothing after it yields null.
        return matcher.group(2).isBlank() ? null : matcher.group(2).trim();
    }

    /** A local answer to what the message asks. */
    private static String localAnswer(ServerPlayer player, String message, Random random) {
        // The padding lets asks() find a word at the very start or end by its surrounding spaces.
        String normalized = " " + SignTextQuality.normalizeForQuality(message) + " ";
        String name = player.m_7755_().getString();
        // The checks run in order, so a message containing both "where" and "alex" gets a
        // where-answer.
        if (asks(normalized, "where")) {
            return pick(random, "Two steps back from you. Always.", "Closer than your torch light reaches.",
                "Where you stopped looking, " + name + ".");
        }
        if (asks(normalized, "who", "alex")) {
            return pick(random, "Alex. I was here before you.", "You know my name, " + name + ".",
                "Alex. Say it again and I come.");
        }
        if (asks(normalized, "help")) {
            return pick(random, "Nobody comes when you ask for help.", "Help is far away. I am near.",
                "I can help. You won't like how.");
        }
        if (asks(normalized, "alone", "anybody", "anyone", "someone", "somebody")) {
            return pick(random, "Somebody is here. Me.", "Yes. I have been here all along.",
                "You were never alone, " + name + ".");
        }
        if (asks(normalized, "dark", "cave", "night")) {
            return pick(random, "The dark is where I wait for you.", "Light a torch. I like to watch it die.",
                "You are right to fear the dark.");
        }
        if (asks(normalized, "heard", "sound", "noise")) {
            return pick(random, "That sound was me.", "You heard my steps. Keep listening.",
                "It was not the wind you heard.");
        }
        List<String> keywords = List.copyOf(SignTextQuality.extractKeywords(message));
        // With no keywords, the whole normalized message is quoted back as the keyword.
        String keyword = keywords.isEmpty() ? normalized.trim() : keywords.get(random.nextInt(keywords.size()));
        return pick(random, "'" + keyword + "'? I watched that too.", "You said '" + keyword + "'. I was listening.",
            "Say '" + keyword + "' again, " + name + ".");
    }

    private static boolean asks(String normalized, String... words) {
        for (String word : words) {
            // This is a whole-word test: " help " matches in " can you help me " but not in "
            // helpful ".
            if (normalized.contains(" " + word + " ")) {
                return true;
            }
        }
        return false;
    }

    private static String ambientLine(ServerPlayer player, Random random) {
        String context = EventDirector.getLlmEscalationContext(player);
        // Reads the director's focus out of its formatted context string, so players with focus
        // cave or mining get the underground lines.
        if (context.contains("focus=cave") || context.contains("focus=mining")) {
            return pick(random, "Every block you break brings me closer.", "Deeper. I am waiting down there.",
                "The tunnel at your back is not empty.");
        }
        return pick(random, "I watched you all day.", "The trees moved when you were not looking.",
            "I stood where you are standing.");
    }

    private static String pick(Random random, String... options) {
        return options[random.nextInt(options.length)];
    }

    /** One LLM call; null when there is no key, on an error or a rejected reply. */
    private static String askLlm(ServerPlayer player, String prompt, String message,
                                 Map<UUID, Deque<String>> recentSignTexts, Random random) {
        // With no key, nothing is counted as a call or a fallback; only lastResult changes.
        String key = apiKey();
        if (key == null) {
            lastResult = "no_key";
            return null;
        }
        calls++;
        try {
            // The temperature is drawn from [0.8, 1.1) on each call. The raw content is cut to one
            // sign line before any check runs.
            String reply = toSignLine(requestCompletion(key, prompt, 0.8D + random.nextDouble() * 0.3D));
            // The reply is compared with this player's recent signs, or with an empty deque if
            // none are recorded.
            String rejection = rejectionReason(message, reply, recentSignTexts.getOrDefault(player.m_20148_(), new ArrayDeque<>()));
            if (rejection == null) {
                lastResult = "ok";
                AlexHorrorMod.LOGGER.info("[SignLlm] reply player={} text='{}'", player.m_7755_().getString(), reply);
                return reply;
            }
            lastResult = "rejected:" + rejection;
        } catch (Exception e) {
            String detail = e.getMessage() == null ? "" : e.getMessage();
            // A non-200 response is recorded as, e.g., "error:http_503"; any other failure records
            // only the exception's simple class name, e.g. "error:HttpTimeoutException".
            lastResult = "error:" + (detail.startsWith("http_") ? detail : e.getClass().getSimpleName());
        }
        // Both the rejection path and the exception path reach this point.
        fallbacks++;
        AlexHorrorMod.LOGGER.info("[SignLlm] fallback player={} last={}", player.m_7755_().getString(), lastResult);
        return null;
    }

    private static String buildPrompt(ServerPlayer player, String input, String message, String signToWord,
                                      Map<UUID, List<SignController.ChatMessage>> chatHistory,
                                      Map<UUID, Deque<String>> recentSignTexts) {
        // Conversational prompts lead with the player's words, while event and ambient prompts
        // lead with the local line to reword.
        StringBuilder prompt = new StringBuilder(message != null ? "Player said: " + message : "Sign to word: " + signToWord);
        List<SignController.ChatMessage> history = chatHistory.getOrDefault(player.m_20148_(), List.of());
        // Takes the last five history messages, oldest first, joined by " | ".
        String chat = history.subList(Math.max(0, history.size() - 5), history.size()).stream()
            .map(chatMessage -> chatMessage.message).collect(Collectors.joining(" | "));
        TopicLock lock = activeTopicLock(player, System.currentTimeMillis());
        Deque<String> recent = recentSignTexts.get(player.m_20148_());
        prompt.append("\nInput: ").append(input).append('\n')
            .append("Alex's role: ").append(ROLE).append('\n')
            .append("Director: ").append(EventDirector.getLlmEscalationContext(player)).append('\n')
            .append("Recent chat: ").append(chat.isEmpty() ? "none" : chat).append('\n')
            .append("Memory: ").append(PlayerMemoryStore.getRecentLines(player, 6)).append('\n')
            .append("Topic lock: ").append(lock == null ? "none" : lock.topic()).append('\n')
            .append("Avoid these recent signs: ")
            .append(recent == null || recent.isEmpty() ? "none" : String.join(" | ", recent));
        return prompt.toString();
    }

    private static String requestCompletion(String key, String prompt, double temperature) throws IOException, InterruptedException {
        JsonArray messages = new JsonArray();
        messages.add(chatMessage("system", SYSTEM_PROMPT));
        messages.add(chatMessage("user", prompt));
        JsonObject body = new JsonObject();
        body.addProperty("model", model());
        body.add("messages", messages);
        // The 40-token cap keeps replies short, but toSignLine still enforces the 60-character
        // limit.
        body.addProperty("max_tokens", 40);
        body.addProperty("temperature", temperature);
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("alexhorror.groq.url", DEFAULT_URL)))
            .timeout(TIMEOUT)
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + key)
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 becomes an IOException whose message is http_<status>, which
        // askLlm records as it is.
        if (response.statusCode() != 200) {
            throw new IOException("http_" + response.statusCode());
        }
        // Takes the first choice's message content. A body without that shape throws and ends in
        // askLlm's catch as a fallback.
        return JsonParser.parseString(response.body()).getAsJsonObject()
            .getAsJsonArray("choices").get(0).getAsJsonObject()
            .getAsJsonObject("message").get("content").getAsString();
    }

    private static JsonObject chatMessage(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }

    /** First line, quotes stripped, cut at a word boundary to fit one sign. */
    private static String toSignLine(String content) {
        String line = content.strip().split("\\R", 2)[0]
            .replaceAll("[\"\u201C\u201D]", "")
            .replaceAll("^'+|'+$", "")
            .strip();
        if (line.length() > MAX_SIGN_CHARS) {
            int cut = line.lastIndexOf(' ', MAX_SIGN_CHARS);
            // For a line over 60 characters, the cut goes at the last space at or before index 60
            // if that space lies past index 30; otherwise the line is hard-cut at 60. A last space
            // at 55 keeps 55 characters, one at 20 keeps 60.
            line = line.substring(0, cut > MAX_SIGN_CHARS / 2 ? cut : MAX_SIGN_CHARS).strip();
        }
        return line;
    }

    private static String rejectionReason(String message, String reply, Deque<String> recent) {
        // The checks run in order, and the first hit names the rejection: blank, generic, stale,
        // repeat, then low_quality. The last is tested only when there is a player message.
        return reply.isBlank() ? "blank"
            : SignTextQuality.isVeryGenericResponse(reply) ? "generic"
            : SignTextQuality.isStaleTemplateResponse(reply) ? "stale"
            : SignTextDiversity.isTooClose(recent, reply) ? "repeat"
            : message != null && SignTextQuality.isLowQualityConversationalReply(message, reply) ? "low_quality"
            : null;
    }

    private static TopicLock activeTopicLock(ServerPlayer player, long nowMs) {
        TopicLock lock = topicLocks.get(player.m_20148_());
        // Expiry is inclusive: a lock whose expiresAtMs equals nowMs is removed and reported as
        // none.
        if (lock != null && lock.expiresAtMs() <= nowMs) {
            topicLocks.remove(player.m_20148_());
            return null;
        }
        return lock;
    }

    private static String apiKey() {
        String temporary = blankToNull(temporaryApiKey);
        // A non-blank temporary key wins. Otherwise the trimmed GROQ_API_KEY value is used, or
        // null when it is unset or blank.
        return temporary != null ? temporary : blankToNull(System.getenv("GROQ_API_KEY"));
    }

    private static String keySource() {
        if (blankToNull(temporaryApiKey) != null) {
            return "temporary";
        }
        return apiKey() == null ? "none" : "env";
    }

    private static String blankToNull(String key) {
        return key == null || key.isBlank() ? null : key.trim();
    }

    private static String model() {
        // Read on each request, so the alexhorror.groq.model property can change the model without
        // a restart.
        return System.getProperty("alexhorror.groq.model", DEFAULT_MODEL);
    }
}
