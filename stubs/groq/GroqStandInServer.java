// Stands in for Groq's OpenAI-compatible chat-completions API on this machine (not part of the mod).
package groq;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GroqStandInServer {
    private static final String PATH = "/openai/v1/chat/completions";
    private static final Pattern PLAYER_WORDS = Pattern.compile("(?:Player said|Sign to word): (.*)");
    private HttpServer server;
    private volatile String fixedReply;

    public static GroqStandInServer start(int port) throws IOException {
        GroqStandInServer standIn = new GroqStandInServer();
        standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        standIn.server.createContext(PATH, standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + PATH;
    }

    // Test control: answer every request with this line (null: build it from the player's words).
    public void setFixedReply(String content) {
        fixedReply = content;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-blank bearer token passes here, whereas Groq rejects keys it does not know with
        // this 401.
        if (auth == null || !auth.matches("Bearer \\S+")) {
            send(exchange, 401, "{\"error\":{\"message\":\"Invalid API Key\"}}");
            return;
        }
        String prompt = "";
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (JsonElement message : JsonParser.parseString(request).getAsJsonObject().getAsJsonArray("messages")) {
            if ("user".equals(message.getAsJsonObject().get("role").getAsString())) {
                prompt = message.getAsJsonObject().get("content").getAsString();
            }
        }
        // No model runs here. The reply is the fixed line or an echo of the last user message, and
        // request fields such as model or temperature are ignored.
        String content = new JsonPrimitive(fixedReply != null ? fixedReply : replyTo(prompt)).toString();
        send(exchange, 200, "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":" + content + "}}]}");
    }

    // The longest word of the player's message (or of the sign to word), asked back: "Dark? I am right by you now."
    private static String replyTo(String prompt) {
        Matcher matcher = PLAYER_WORDS.matcher(prompt);
        String longest = "";
        for (String word : (matcher.find() ? matcher.group(1) : prompt).split("[^A-Za-z]+")) {
            longest = word.length() > longest.length() ? word : longest;
        }
        return (longest.isEmpty() ? "" : Character.toUpperCase(longest.charAt(0)) + longest.substring(1) + "? ") + "I am right by you now.";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        GroqStandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Groq stand-in: run the mod with -Dalexhorror.groq.url=" + standIn.url() + " and any key (GROQ_API_KEY=test)");
    }
}
