package scoreserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the game's own score server, which cannot be had here. It answers the two requests
 * the game sends to its rotk.php (state 27 registers a name, state 14 sends the game record),
 * reached through the JVM's HTTP proxy setting, and keeps its registry and best scores in memory
 * while it runs. Start: java stubs/scoreserver/ScoreServer.java [port, default 8099]
 */
public class ScoreServer implements HttpHandler {
  final List<String> names = new ArrayList<String>();
  final List<Integer> best = new ArrayList<Integer>();

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new ScoreServer());
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
    System.out.println("score server stand-in listening on 127.0.0.1:"
        + (args.length > 0 ? args[0] : "8099"));
  }

  public void handle(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    String reply;
    if (!exchange.getRequestURI().getPath().endsWith("/rotk.php") || query == null) {
      reply = "!|Unknown request.";
    } else if (query.startsWith("a=")) {
      reply = register(decode(query.substring(2).split(",", -1)[0]));
    } else if (query.startsWith("b=")) {
      reply = record(query.substring(2).split(",", -1));
    } else {
      reply = "!|Unknown request.";
    }
    byte[] body = reply.getBytes("ISO-8859-1");
    exchange.getResponseHeaders().set("Content-Type", "text/plain");
    exchange.sendResponseHeaders(200, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  /** The game's encodeName keeps capitals and digits and writes any other char as two of a..p. */
  static String decode(String encoded) {
    StringBuilder name = new StringBuilder();
    for (int i = 0; i < encoded.length(); i++) {
      char c = encoded.charAt(i);
      if (c >= 'a' && c <= 'p' && i + 1 < encoded.length()) {
        name.append((char) ((c - 'a') << 4 | (encoded.charAt(++i) - 'a')));
      } else {
        name.append(c);
      }
    }
    return name.toString();
  }

  synchronized String register(String name) {
    if (name.length() == 0) {
      return "!|No name given.";
    }
    if (names.contains(name)) {
      return "!|The name " + name + " is already registered.";
    }
    names.add(name);
    best.add(0);
    return String.valueOf(names.size());
  }

  /** USERID,GAMEID,,SECONDS,,PLATFORM,VERSION,,HEX: bytes 5 and 6 of HEX are the score. */
  synchronized String record(String[] fields) {
    int user;
    int score;
    try {
      user = Integer.parseInt(fields[0]) - 1;
      String hex = fields[8];
      score = (short) (Integer.parseInt(hex.substring(10, 12), 16)
          | Integer.parseInt(hex.substring(12, 14), 16) << 8);
    } catch (RuntimeException e) {
      return "!|The game record could not be read.";
    }
    if (user < 0 || user >= names.size()) {
      return "!|Unknown user " + fields[0] + ".";
    }
    best.set(user, Math.max(best.get(user), score));
    int rank = 1;
    for (int b : best) {
      if (b > best.get(user)) {
        rank++;
      }
    }
    StringBuilder reply = new StringBuilder("|" + rank + "|" + best.get(user) + "|");
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < names.size(); i++) {
      int at = 0;
      while (at < order.size() && best.get(order.get(at)) >= best.get(i)) {
        at++;
      }
      order.add(at, i);
    }
    for (int i = 0; i < 5; i++) {
      if (i < order.size()) {
        reply.append(names.get(order.get(i))).append('|').append(best.get(order.get(i))).append('|');
      } else {
        reply.append("-|0|");
      }
    }
    return reply.toString();
  }
}
