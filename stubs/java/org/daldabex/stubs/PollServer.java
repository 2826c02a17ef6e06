/*
 * Stand-in for the app's poll server, which is outside the app. It answers GET /pending?token=&since=
 * with {seq, changed} from its own state: seq counts the activity added so far, and changed says
 * whether there is any after since. A wrong token is refused with 401.
 */
package org.daldabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class PollServer implements AutoCloseable {
  private final HttpServer server;
  private final String token;
  private long seq;

  public PollServer(String token) throws IOException {
    this.token = token;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/pending", this::pending);
    server.start();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Records new activity for the app to find. */
  public synchronized void add() {
    seq++;
  }

  private synchronized void pending(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
    }
    String body = "{\"error\":\"unknown token\"}";
    int code = 401;
    if (token.equals(query.get("token"))) {
      long since = Long.parseLong(query.getOrDefault("since", "0"));
      body = "{\"seq\":" + seq + ",\"changed\":" + (seq > since) + "}";
      code = 200;
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
