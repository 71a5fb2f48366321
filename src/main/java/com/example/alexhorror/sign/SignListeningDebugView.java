/*
 * Builds the one-line listening debug status as space-separated key=value pairs, either for no
 * ticket or for an active one. Both forms end in the same backlog, cooldown and topic-lock tail.
 * The intent and llm strings are appended as given, so callers pass them already formatted.
 */
package com.example.alexhorror.sign;

import java.util.Locale;

final class SignListeningDebugView {
    private SignListeningDebugView() {
    }

    static String noTicket(int backlog, long cooldownRemainingMs, String topicLock, String intent, String llm) {
        return "listening=none" + tail(backlog, cooldownRemainingMs, topicLock, intent, llm);
    }

    static String activeTicket(String source, double relevance, long ageMs, long expiresInMs, String band, String reason,
                               Double intentScore, Double threshold, long intentReadyInMs, int backlog,
                               long cooldownRemainingMs, String topicLock, String intent, String llm) {
        return "listening=active source=" + source
            + " relevance=" + format(relevance)
            + " ageMs=" + ageMs
            + " expiresInMs=" + expiresInMs
            + " band=" + band
            + " reason=" + reason
            + " intentScore=" + format(intentScore)
            + " threshold=" + format(threshold)
            + " readyInMs=" + intentReadyInMs
            + tail(backlog, cooldownRemainingMs, topicLock, intent, llm);
    }

    private static String tail(int backlog, long cooldownRemainingMs, String topicLock, String intent, String llm) {
        return " backlog=" + backlog + " cooldownMs=" + cooldownRemainingMs + " topicLock=" + topicLock
            + " " + intent + " " + llm;
    }

    private static String format(Double value) {
        // Uses two decimals with Locale.ROOT, so 0.5 prints as 0.50 and never 0,50 on any host
        // locale. A null intent score or threshold prints n/a; the relevance double is boxed
        // before it reaches this method.
        return value == null ? "n/a" : String.format(Locale.ROOT, "%.2f", value);
    }
}
