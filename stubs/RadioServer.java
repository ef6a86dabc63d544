/*
 * Stand-in: a small radio and podcast server for runs and tests on this machine, JDK only.
 *
 *    java stubs/RadioServer.java [port] [folder]      (from the repository root; 18361 and
 *                                                      stubs/radio by default)
 *
 * GET /audio/NAME       an audio file of the folder
 * GET /feed.xml         a podcast feed (RSS) of the folder's episode*.mp3 files, whose enclosures
 *                       point back at this server
 * GET /live             a live stream: live.mp3 sent over and over at its bitrate until the
 *                       listener hangs up
 * GET /live/7.html      the stream's statistics as a SHOUTcast server gives them:
 *                       "current listeners,status,peak,max,unique,bitrate,song title", counted
 *                       from the open stream connections
 * GET /control?delay=MS every later answer waits MS milliseconds first (0 to stop), so that a
 *                       test can cancel work that is under way
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class RadioServer {
   static final int MAX_LISTENERS = 32;
   static final int BITRATE_KBPS = 32;
   static final String SONG_TITLE = "Evening Tones";

   static File folder;
   static int port;
   static volatile long delayMillis;
   static int peakListeners;
   static final Map<String, Integer> listeners = new HashMap<>();   // open streams by address

   public static void main(String[] args) throws IOException {
      port = (args.length > 0 ? Integer.parseInt(args[0]) : 18361);
      folder = new File(args.length > 1 ? args[1] : "stubs/radio");
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 16);
      server.setExecutor(Executors.newCachedThreadPool());
      server.createContext("/", RadioServer::handle);
      server.start();
      System.out.println("Radio server on http://localhost:" + port + "/ serving " + folder);
   }

   static void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      try {
         if (path.equals("/control")) {
            String query = exchange.getRequestURI().getQuery();
            delayMillis = Long.parseLong(query.substring(query.indexOf('=') + 1));
            send(exchange, 200, "text/plain", ("delay " + delayMillis).getBytes(StandardCharsets.UTF_8));
            return;
         }
         Thread.sleep(delayMillis);
         if (path.equals("/live/7.html")) {
            send(exchange, 200, "text/html", statistics().getBytes(StandardCharsets.UTF_8));
         } else if (path.equals("/live")) {
            stream(exchange);
         } else if (path.equals("/feed.xml")) {
            send(exchange, 200, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
         } else if (path.startsWith("/audio/") && new File(folder, path.substring(7)).isFile()) {
            send(exchange, 200, "audio/mpeg", Files.readAllBytes(new File(folder, path.substring(7)).toPath()));
         } else {
            send(exchange, 404, "text/html",
                    "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
         }
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      } finally {
         exchange.close();
      }
   }

   static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(code, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }

   static synchronized String statistics() {
      int current = 0;
      for (int count : listeners.values()) {
         current += count;
      }
      return "<html><body>" + current + ",1," + peakListeners + "," + MAX_LISTENERS + "," +
              listeners.size() + "," + BITRATE_KBPS + "," + SONG_TITLE + "</body></html>";
   }

   static synchronized void listenerChanged(String address, int change) {
      int count = listeners.getOrDefault(address, 0) + change;
      if (count > 0) {
         listeners.put(address, count);
      } else {
         listeners.remove(address);
      }
      int current = 0;
      for (int open : listeners.values()) {
         current += open;
      }
      peakListeners = Math.max(peakListeners, current);
   }

   /**
    * Sends live.mp3 again and again, a tenth of a second's worth of bytes each tenth of a second,
    * until the listener goes.
    */
   static void stream(HttpExchange exchange) throws IOException, InterruptedException {
      byte[] audio = Files.readAllBytes(new File(folder, "live.mp3").toPath());
      String address = exchange.getRemoteAddress().getAddress().getHostAddress();
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.getResponseHeaders().set("icy-name", "Cita Radio");
      exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
      exchange.sendResponseHeaders(200, 0);
      listenerChanged(address, 1);
      int perTick = BITRATE_KBPS * 1000 / 8 / 10;
      try (OutputStream out = exchange.getResponseBody()) {
         for (int offset = 0; ; offset = (offset + perTick) % audio.length) {
            int length = Math.min(perTick, audio.length - offset);
            out.write(audio, offset, length);
            out.flush();
            Thread.sleep(100);
         }
      } catch (IOException e) {
         // The listener hung up.
      } finally {
         listenerChanged(address, -1);
      }
   }

   static String feed() {
      String base = "http://localhost:" + port;
      StringBuilder items = new StringBuilder();
      String[] names = folder.list((dir, name) -> name.startsWith("episode") && name.endsWith(".mp3"));
      Arrays.sort(names);
      for (String name : names) {
         String number = name.substring(7, name.length() - 4);
         items.append("<item><title>Episode ").append(number).append("</title>")
              .append("<description>Episode ").append(number).append(" of the Cita podcast.</description>")
              .append("<enclosure url=\"").append(base).append("/audio/").append(name)
              .append("\" length=\"").append(new File(folder, name).length())
              .append("\" type=\"audio/mpeg\"/></item>");
      }
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>" +
              "<title>Cita Podcast</title><description>Tones and chimes, now and then.</description>" +
              "<language>en</language><category>Music</category>" +
              "<image><url>" + base + "/audio/cover.png</url><title>Cita Podcast</title></image>" +
              items + "</channel></rss>";
   }
}
