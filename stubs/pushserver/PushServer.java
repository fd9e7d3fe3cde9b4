// Stand-in for the app's push server (CommonUtilities.SERVER_URL): it only takes registrations.
// POST <base>/register with the form field regId keeps the token and answers 200; a request
// without a token answers 400. It listens on 127.0.0.1 only.
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {

    private final HttpServer server;
    private final List<String> tokens = new CopyOnWriteArrayList<String>();

    /** Starts the server on a free port of 127.0.0.1. */
    public PushServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gcm/register", this::register);
        server.start();
    }

    /** The base URL that takes the place of CommonUtilities.SERVER_URL. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gcm";
    }

    /** The tokens registered so far, oldest first. */
    public List<String> getTokens() {
        return tokens;
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        String token = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            for (String field : readBody(exchange.getRequestBody()).split("&")) {
                if (field.startsWith("regId=")) {
                    token = URLDecoder.decode(field.substring("regId=".length()), "UTF-8");
                }
            }
        }
        int status = 400;
        if (token != null && !token.isEmpty()) {
            tokens.add(token);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
