/*
 * Places a standing sign behind a player and writes an event's text on it. The block position is
 * searched up and down from a point two blocks out. The event first passes through the caller's
 * diversifier. Its text1 and then text2 are word-wrapped into the four sign rows, each part in its
 * own color, and text1 is recorded with SignTextDiversity. A final CHAT_RESPONSE type goes on to
 * the onChatResponse callback, and LOOK_BEHIND_YOU schedules a follow-up with the direction used
 * for placement. The boolean result says whether a sign was placed.
 */
package com.example.alexhorror.sign;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

final class SignPlacement {
    private static final int SIGN_LINES = 4;
    /**
     * Characters per row in wrap; a word longer than this is cut to it.
     */
    private static final int LINE_WIDTH = 15;

    /** SignController::debugLog. */
    interface DebugLog {
        void log(String message, Object... args);
    }

    private SignPlacement() {
    }

    static boolean spawnBehindPlayer(ServerLevel level, ServerPlayer player, SignController.SignEvent signEvent,
                                     BiFunction<ServerPlayer, SignController.SignEvent, SignController.SignEvent> diversifier,
                                     BiConsumer<ServerPlayer, SignController.SignEvent> onChatResponse,
                                     DebugLog log) {
        // Takes the position and direction from the player itself; spawnBehindAt lets a caller
        // supply both.
        return spawnBehindAt(level, player, player.m_20183_(), player.m_6350_(), signEvent, diversifier, onChatResponse, log);
    }

    static boolean spawnBehindAt(ServerLevel level, ServerPlayer player, BlockPos playerPos, Direction facing,
                                 SignController.SignEvent signEvent,
                                 BiFunction<ServerPlayer, SignController.SignEvent, SignController.SignEvent> diversifier,
                                 BiConsumer<ServerPlayer, SignController.SignEvent> onChatResponse,
                                 DebugLog log) {
        // The search starts two blocks from playerPos along facing.m_122424_(); findGroundSpot
        // then adjusts the height.
        BlockPos behind = playerPos.m_5484_(facing.m_122424_(), 2);
        BlockPos spot = findGroundSpot(level, behind);
        // No ground found means no block, no recorded text, no callback and no follow-up.
        if (spot == null) {
            log.log("sign_spawn_failed no ground behind player={} behind={} {} {}", player.m_7755_().getString(),
                behind.m_123341_(), behind.m_123342_(), behind.m_123343_());
            return false;
        }

        // Rotation facing.m_122416_() * 4 turns the sign's front towards the player (S=0, W=4, N=8, E=12).
        BlockState state = Blocks.f_50095_.m_49966_().m_61124_(StandingSignBlock.f_56987_, facing.m_122416_() * 4);
        level.m_7731_(spot, state, 3);

        // From here on the diversified event, not the incoming one, supplies the text, the type
        // checked below and the recorded text.
        SignController.SignEvent finalEvent = diversifier.apply(player, signEvent);
        SignBlockEntity sign = (SignBlockEntity) level.m_7702_(spot);
        SignText text = sign.m_277142_();
        // row counts the rows already filled, and text2 only gets the rows text1 left: after three
        // text1 rows text2 gets one, after four it gets none.
        int row = 0;
        for (String line : wrap(finalEvent.text1, SIGN_LINES)) {
            // Each call returns a new SignText, so the result must be assigned back or the row is
            // lost.
            text = text.m_276913_(row++, coloredLine(line, finalEvent.color1));
        }
        if (finalEvent.text2 != null) {
            for (String line : wrap(finalEvent.text2, SIGN_LINES - row)) {
                text = text.m_276913_(row++, coloredLine(line, finalEvent.color2));
            }
        }
        sign.m_276956_(text, true);
        sign.m_6596_();
        level.m_7260_(spot, state, state, 3);

        // Only the diversified text1 is recorded, so later repeat checks never see text2.
        SignTextDiversity.recordSignText(player, finalEvent.text1);
        if (finalEvent.type == SignController.SignType.CHAT_RESPONSE) {
            onChatResponse.accept(player, finalEvent);
        } else if (finalEvent.type == SignController.SignType.LOOK_BEHIND_YOU) {
            // The placement direction and the current level.m_46467_() become the follow-up's
            // reference direction and start of its wait.
            SignLookBehindFollowUp.schedule(player, facing, level.m_46467_());
        }
        log.log("sign_spawned player={} type={} pos={} {} {} text='{}'", player.m_7755_().getString(), finalEvent.type,
            spot.m_123341_(), spot.m_123342_(), spot.m_123343_(), finalEvent.text1);
        return true;
    }

    /** From one block up to two blocks down: air standing on a non-air block. */
    private static BlockPos findGroundSpot(ServerLevel level, BlockPos behind) {
        // dy runs 1, 0, -1, -2 in that order, so the highest spot that fits wins.
        for (int dy = 1; dy >= -2; dy--) {
            BlockPos candidate = behind.m_7918_(0, dy, 0);
            if (level.m_8055_(candidate).m_60795_() && !level.m_8055_(candidate.m_7495_()).m_60795_()) {
                return candidate;
            }
        }
        return null;
    }

    /** Word wrap into at most maxLines lines of LINE_WIDTH characters; longer words are cut. */
    private static List<String> wrap(String text, int maxLines) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // A blank text splits into one empty word, which leaves no line, so the sign gets no rows
        // from it.
        for (String word : text.trim().split("\\s+")) {
            if (word.length() > LINE_WIDTH) {
                word = word.substring(0, LINE_WIDTH);
            }
            // Example with width 15: "Turn around," is 12 characters, and adding " now." would
            // make 17, so "Turn around," is closed and "now." starts a new line.
            if (line.length() > 0 && line.length() + 1 + word.length() > LINE_WIDTH) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        // Lines past maxLines are dropped silently; maxLines of zero gives an empty list.
        return lines.subList(0, Math.min(maxLines, lines.size()));
    }

    private static Component coloredLine(String line, int color) {
        // Each row carries its own style, so text1 and text2 rows can differ in color.
        return Component.m_237113_(line).m_130948_(Style.f_131099_.m_178520_(color));
    }
}
