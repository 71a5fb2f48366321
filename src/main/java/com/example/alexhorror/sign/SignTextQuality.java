/*
 * Judges candidate sign texts with word-level checks on one normalized form: lower case, letters
 * and digits only, single spaces. The checks flag lines that are all filler, that contain a worn
 * phrase, that hold only abstract mood words, or that merely echo the message they answer.
 * extractKeywords supplies the content words compared by the echo check and by SignTextDiversity's
 * overlap test.
 */
package com.example.alexhorror.sign;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class SignTextQuality {
    // Words that carry no content on their own ("i see you", "hello there", "ok").
    private static final Set<String> FILLER_WORDS = Set.of(
        "i", "you", "me", "we", "it", "a", "an", "the", "is", "am", "are", "be", "see", "here", "there",
        "hello", "hi", "hey", "who", "what", "yes", "no", "ok", "okay", "yeah", "sure", "maybe", "hmm", "know", "hear", "m", "s");
    private static final Set<String> ABSTRACT_WORDS = Set.of(
        "void", "consume", "consumes", "all", "dark", "darkness", "shadow", "shadows", "eternal", "forever",
        "always", "nothing", "everything", "fear", "silence", "abyss", "doom", "end", "soul", "souls", "watching",
        "watch", "waits", "waiting", "unknown", "beyond", "presence", "whispers", "echoes", "lost", "endless",
        "will", "of", "in", "to", "and", "my", "your", "not", "nowhere", "everywhere");
    /**
     * Written in normalized form, so apostrophes appear as spaces, as in "you can t escape".
     */
    private static final List<String> STALE_TEMPLATES = List.of(
        "i am always watching", "always watching", "i am watching you", "you cannot escape", "you can t escape",
        "behind you", "you are not alone", "it s too late", "i m coming for you");
    /**
     * Words under four letters never become keywords anyway, so only longer common words need
     * listing.
     */
    private static final Set<String> KEYWORD_STOP_WORDS = Set.of(
        "that", "this", "with", "your", "what", "have", "from", "there", "they", "just", "about", "were",
        "will", "would", "could", "when", "then", "them", "here", "into", "been", "some", "like", "only");

    private SignTextQuality() {
    }

    static String normalizeForQuality(String text) {
        if (text == null) {
            return "";
        }
        // Example: "It's 3 AM!" becomes "it s 3 am".
        return text.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9 ]", " ")
            .replaceAll("\\s+", " ")
            .trim();
    }

    static boolean isVeryGenericResponse(String response) {
        String normalized = normalizeForQuality(response);
        String[] words = normalized.split(" ");
        // Splitting an empty string gives one empty element, hence the separate isEmpty test; any
        // single-word reply, such as "diamonds", counts as generic.
        if (normalized.isEmpty() || words.length < 2) {
            return true;
        }
        for (String word : words) {
            if (!FILLER_WORDS.contains(word)) {
                return false;
            }
        }
        return true;
    }

    static boolean isStaleTemplateResponse(String response) {
        // Padding makes matches whole-word: "behind you" matches "look behind you now" but not
        // "behind youth".
        String padded = " " + normalizeForQuality(response) + " ";
        for (String template : STALE_TEMPLATES) {
            if (padded.contains(" " + template + " ")) {
                return true;
            }
        }
        return false;
    }

    static boolean isAbstractLowImpactLine(String normalizedResponse) {
        // Abstract when every word is filler or abstract: nothing concrete (a place, block, number, item).
        for (String word : normalizeForQuality(normalizedResponse).split(" ")) {
            if (!word.isEmpty() && !FILLER_WORDS.contains(word) && !ABSTRACT_WORDS.contains(word)) {
                return false;
            }
        }
        return true;
    }

    static Set<String> extractKeywords(String text) {
        // LinkedHashSet keeps first-seen order and drops duplicates.
        Set<String> keywords = new LinkedHashSet<>();
        for (String word : normalizeForQuality(text).split(" ")) {
            if (word.length() >= 4 && !KEYWORD_STOP_WORDS.contains(word)) {
                keywords.add(word);
            }
        }
        return keywords;
    }

    static boolean isLowQualityConversationalReply(String originalMessage, String response) {
        String normalizedResponse = normalizeForQuality(response);
        // An empty reply, or one equal to the message after normalization, fails at once.
        if (normalizedResponse.isEmpty() || normalizedResponse.equals(normalizeForQuality(originalMessage))) {
            return true;
        }
        // An echo: every keyword of the reply comes from the original, nothing new is added.
        Set<String> responseKeywords = extractKeywords(response);
        // Example: message "where is the village" and reply "Village?" give reply keywords
        // {village}, all found in the message, so the reply is low quality.
        if (!responseKeywords.isEmpty() && extractKeywords(originalMessage).containsAll(responseKeywords)) {
            return true;
        }
        // A reply with new keywords can still fail here: "hello okay" adds keywords yet is all
        // filler.
        return isVeryGenericResponse(response);
    }
}
