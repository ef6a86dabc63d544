package com.ralreria.Cita;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in radio server (stubs/RadioServer.java) on the port the playlists name, the
 * way the README starts it, once for all tests, and stops it when the tests end.
 */
final class Radio {
   static final int PORT = 18361;
   static final String BASE = "http://localhost:" + PORT;
   private static Process server;

   static synchronized void start() throws Exception {
      if (server == null) {
         server = new ProcessBuilder("java", "stubs/RadioServer.java", String.valueOf(PORT))
                 .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
         Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
         for (int i = 0; i < 300; i++) {
            try (Socket probe = new Socket("localhost", PORT)) {
               break;
            } catch (IOException notYet) {
               Thread.sleep(100);
            }
         }
      }
      delay(0);
   }

   /**
    * Makes every later answer of the server wait this long.
    */
   static void delay(long millis) throws IOException {
      HttpURLConnection connection =
              (HttpURLConnection) new URL(BASE + "/control?delay=" + millis).openConnection();
      connection.getResponseCode();
      connection.disconnect();
   }

   /**
    * The text of the server's page at the address.
    */
   static String page(String url) throws IOException {
      try (InputStream in = new URL(url).openStream()) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }
}
