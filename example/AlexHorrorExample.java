import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.EventDirector;
import com.example.alexhorror.sign.SignController;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;

/**
 * Does the host's part on the stand-in server: one player, the mod loaded and registered (FML's annotation scan),
 * each argument said in chat, then Alex is asked for a reply and every sign placed in the world is printed.
 */
public class AlexHorrorExample {
    public static void main(String[] args) throws InterruptedException {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = server.addPlayer("Steve");
        new AlexHorrorMod();
        MinecraftForge.EVENT_BUS.register(SignController.class);
        MinecraftForge.EVENT_BUS.register(EventDirector.class);

        for (String line : args) {
            MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, line));
            server.tick();
        }

        ControllerResult result = SignController.forceTriggerListeningFromCommand(player);
        // Alex waits out the intent window of a weaker line before he answers.
        for (int i = 0; i < 60 && "LISTENING_WINDOW_PENDING".equals(result.reason); i++) {
            Thread.sleep(250L);
            server.tick();
            result = SignController.forceTriggerListeningFromCommand(player);
        }
        System.out.println("reply: " + result.reason);

        server.m_129783_().blockEntities().forEach((pos, blockEntity) -> {
            if (blockEntity instanceof SignBlockEntity sign) {
                StringBuilder text = new StringBuilder();
                for (Component line : sign.m_277142_().m_276945_(false)) {
                    text.append(line.getString()).append(' ');
                }
                System.out.println("sign at " + pos + ": " + text.toString().trim());
            }
        });
        for (String message : player.receivedMessages()) {
            System.out.println("chat: " + message);
        }
        System.out.println(SignController.getListeningDebugStatus(player));
    }
}
