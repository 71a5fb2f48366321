/*
 * Picks sign types and fallback texts. chooseDirectorAwareSignType builds a weight table and draws
 * one type by a cumulative roll. Chat responses are raised on the listening path, watching and
 * location signs on a stabilized surface, harsh types are added from stage 2, and CAVE_WARNING is
 * sized from the sum of all the other weights. buildCaveWarningFallback picks one of two lines for
 * the matched cave situation. eventFallback maps each type to a fixed line built from the player's
 * name, coordinates or item.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.sign.SignController.SignType;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

final class SignResponsePolicy {
    /**
     * FIXED_MESSAGE, CAVE_WARNING and the seven base types are not in this list, so stage never
     * changes their weights.
     */
    private static final List<SignType> HARSH_TYPES = List.of(
        SignType.FAKE_DEATH, SignType.IDENTITY_CRISIS, SignType.FOURTH_WALL, SignType.TURN_AROUND, SignType.LOOK_BEHIND_YOU);

    private SignResponsePolicy() {
    }

    static SignType chooseDirectorAwareSignType(String focus, int stage, boolean surfaceStabilized,
                                                boolean inCave, boolean listeningPath, Random random) {
        Map<SignType, Integer> weights = new EnumMap<>(SignType.class);
        weights.put(SignType.CHAT_QUOTE, 2);
        weights.put(SignType.CHAT_RESPONSE, listeningPath ? 10 : 3);
        weights.put(SignType.WATCHING, surfaceStabilized ? 7 : 3);
        weights.put(SignType.HELP_REQUEST, 2);
        weights.put(SignType.LOCATION_AWARE, surfaceStabilized ? 7 : 3);
        weights.put(SignType.CRAFTING_AWARE, 2);
        weights.put(SignType.INVENTORY_AWARE, 2);
        // Below stage 2 the harsh types have no entry and can never be drawn.
        if (stage >= 2) {
            // Harsher types grow with the stage, capped so they never crowd out the rest.
            for (SignType harsh : HARSH_TYPES) {
                // Example: stage 3 gives each of the five harsh types weight 3; stage 9 still
                // gives only 4.
                weights.put(harsh, Math.min(stage, 4));
            }
        }
        int others = weights.values().stream().mapToInt(Integer::intValue).sum();
        String lowerFocus = focus == null ? "" : focus.toLowerCase(Locale.ROOT);
        // Underground, cave warnings take two thirds of the pool; elsewhere they stay rare.
        boolean underground = inCave || lowerFocus.contains("cave") || lowerFocus.contains("mining");
        // Example: with listening and surface both false at stage 0 the others sum to 17, so
        // underground CAVE_WARNING gets 34 of 51; elsewhere it gets 1 of 18.
        weights.put(SignType.CAVE_WARNING, underground ? others * 2 : 1);

        // The bound equals the sum of all weights, so roll runs from 0 to sum minus 1 and each
        // type owns a span as wide as its weight.
        int roll = random.nextInt(others + weights.get(SignType.CAVE_WARNING));
        // EnumMap iterates in the enum's declaration order, which decides each type's span; every
        // weight is at least 1 and the bound is their sum, so the loop returns before it ends.
        for (Map.Entry<SignType, Integer> entry : weights.entrySet()) {
            roll -= entry.getValue();
            if (roll < 0) {
                return entry.getKey();
            }
        }
        return SignType.WATCHING;
    }

    static String buildCaveWarningFallback(boolean caveLike, boolean surfaceStabilized, boolean deepening, int depthDelta,
                                           int stage, long caveMinutes, long miningMinutes, Random random) {
        // Harshness starts at stage 2, the same threshold at which harsh types enter the weights.
        boolean harsh = stage >= 2;
        // Empty when caveMinutes is zero or negative, so those lines then start directly with
        // their next sentence.
        String minutes = caveMinutes > 0 ? caveMinutes + " minutes. " : "";
        String[] options;
        // Branches are tried in order: a positive depth change while deepening, then mining time,
        // then plain cave presence, then surface; the surface lines ignore stage. Example:
        // caveLike, deepening, depthDelta 12, stage 1 and caveMinutes 5 can give "12 blocks down.
        // 5 minutes. Still going?".
        if (caveLike && deepening && depthDelta > 0) {
            options = harsh
                ? new String[] {depthDelta + " blocks down. " + minutes + "No way back up.",
                    depthDelta + " blocks deeper. I sealed the tunnel."}
                : new String[] {depthDelta + " blocks down. " + minutes + "Still going?",
                    depthDelta + " blocks deeper. " + minutes + "Why?"};
        } else if (caveLike && miningMinutes > 0) {
            options = harsh
                ? new String[] {miningMinutes + " minutes of mining. I dug beside you.",
                    miningMinutes + " minutes mining. Your pickaxe woke me."}
                : new String[] {miningMinutes + " minutes mining. I heard every swing.",
                    "Mining " + miningMinutes + " minutes. Leave some stone."};
        } else if (caveLike) {
            options = harsh
                ? new String[] {minutes + "Your torches won't last.", minutes + "The exit is gone."}
                : new String[] {minutes + "Go back up while you can.", minutes + "Cold stone. Climb out."};
        } else if (surfaceStabilized) {
            options = new String[] {"Back in the sun. The tunnels miss you.", "Stay on the grass. The caves remember."};
        } else {
            options = new String[] {"No cave under you. Not yet.", "Keep out of the caves tonight."};
        }
        // Each branch offers exactly two lines, so either is picked with even odds.
        return options[random.nextInt(options.length)];
    }

    static String eventFallback(SignType type, String playerName, int x, int z, boolean hasDiamonds, String itemHint) {
        // A switch expression without default must cover every SignType, so a new constant needs a
        // case here; FIXED_MESSAGE yields an empty line.
        return switch (type) {
            case CHAT_QUOTE -> "I read every word you typed, " + playerName + ".";
            case CHAT_RESPONSE -> "I heard what you said, " + playerName + ".";
            case FOURTH_WALL -> "Close the game, " + playerName + ". Please.";
            case WATCHING -> "I watched you from the trees, " + playerName + ".";
            case IDENTITY_CRISIS -> "I am " + playerName + " now. Who are you?";
            case TURN_AROUND -> "Turn around, " + playerName + ".";
            case LOOK_BEHIND_YOU -> "Look over your shoulder, " + playerName + ".";
            case FAKE_DEATH -> playerName + " fell from a high place";
            case HELP_REQUEST -> "Help me. I'm stuck under the stone.";
            // Only x and z appear; no height is passed in.
            case LOCATION_AWARE -> "x " + x + " z " + z + ". I know.";
            case CAVE_WARNING -> "Stay out of the caves, " + playerName + ".";
            case CRAFTING_AWARE -> itemHint == null ? "I saw what you crafted." : "Another " + itemHint + "? It won't help.";
            case INVENTORY_AWARE -> hasDiamonds ? "Nice diamonds. I want them." : "Nothing worth taking.";
            case FIXED_MESSAGE -> "";
        };
    }
}
