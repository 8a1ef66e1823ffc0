// Stand-in for the Telegram Bot API: answers sendMessage and sendSticker on loopback and prints what the chat would get.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * java stubs/telegram/TelegramBotApi.java PORT, then set telegram.api_url to http://127.0.0.1:PORT.
 * POST /BOT/sendMessage and /BOT/sendSticker take a JSON body with chat_id; anything else is refused as the Bot API does.
 */
public class TelegramBotApi {
    private static final Pattern CHAT_ID = Pattern.compile("\"chat_id\"\\s*:\\s*(-?\\d+)");
    private static final AtomicLong MESSAGE_IDS = new AtomicLong();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", TelegramBotApi::handle);
        server.start();
        System.out.println("Telegram Bot API stand-in on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = path.length == 0 ? "" : path[path.length - 1];
        // chat_id is read only from the body, not from the query string or a form as the Bot API
        // also allows.
        Matcher chatId = CHAT_ID.matcher(body);
        System.out.println(exchange.getRequestMethod() + " " + method + " " + body);
        // Any bot token passes and GET is refused, unlike the Bot API.
        if (!exchange.getRequestMethod().equals("POST") || !(method.equals("sendMessage") || method.equals("sendSticker"))) {
            answer(exchange, 404, "{\"ok\":false,\"error_code\":404,\"description\":\"Not Found\"}");
        } else if (!chatId.find()) {
            answer(exchange, 400, "{\"ok\":false,\"error_code\":400,\"description\":\"Bad Request: chat_id is empty\"}");
        } else {
            // The result lacks the other Message fields the Bot API returns.
            answer(exchange, 200, "{\"ok\":true,\"result\":{\"message_id\":" + MESSAGE_IDS.incrementAndGet()
                    + ",\"chat\":{\"id\":" + chatId.group(1) + "}}}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
