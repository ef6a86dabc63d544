package com.ralreria.Cita;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a url to TO_PATH, one request after another, and tells how it goes with local
 * broadcasts (DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR), each carrying the
 * request's extras, AUDIO_CACHE_FILENAME and the autoplay ones among them.
 */
public class FileDownloader extends IntentService {

   // When each url was cancelled: a download of it asked for before then is stopped
   private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

   public FileDownloader() {
      super("FileDownloader");
   }

   /**
    * A CANCEL is taken when it comes, while a download runs; it is queued as well, so that the
    * service stops only after its last request.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null && "com.ralreria.Cita.FileDownloader.action.CANCEL".equals(intent.getAction())) {
         cancelTimes.put(intent.getStringExtra("com.ralreria.Cita.extra.FROM_URI"),
                 intent.getLongExtra("com.ralreria.Cita.extra.TIMESTAMP", System.currentTimeMillis()));
      }
      return super.onStartCommand(intent, flags, startId);
   }

   private boolean isCancelled(String fromUri, long timestamp) {
      Long cancelTime = cancelTimes.get(fromUri);
      return (cancelTime != null) && (cancelTime >= timestamp);
   }

   private void broadcast(Intent reply, Intent request) {
      reply.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
      LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if ((intent == null) || (intent.getAction() != null)) {
         return;
      }
      String fromUri = intent.getStringExtra("com.ralreria.Cita.extra.FROM_URI");
      long timestamp = intent.getLongExtra("com.ralreria.Cita.extra.TIMESTAMP", 0);
      File file = new File(intent.getStringExtra("com.ralreria.Cita.extra.TO_PATH"));
      boolean writing = false;
      boolean done = false;
      HttpURLConnection connection = null;
      try {
         connection = (HttpURLConnection) new URL(fromUri).openConnection();
         connection.setRequestProperty("Accept", intent.getStringExtra("com.ralreria.Cita.extra.ACCEPT_HEADER"));
         connection.connect();
         // "text/html; charset=utf-8" is of the type "text/html"
         String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
         ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ralreria.Cita.extra.UNACCEPTABLE_MIME_TYPES");
         if ((unacceptable != null) && unacceptable.contains(type)) {
            throw new IOException(getString(R.string.unacceptable_file_type, type));
         }
         long total = Math.max(connection.getContentLength(), 0);
         broadcast(new Intent("com.ralreria.Cita.FileDownloader.broadcast.DOWNLOADING"), intent);
         writing = true;
         try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long transferred = 0;
            long lastProgressTime = 0;
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
               if (isCancelled(fromUri, timestamp)) {
                  broadcast(new Intent("com.ralreria.Cita.FileDownloader.broadcast.CANCELLED"), intent);
                  return;
               }
               out.write(buffer, 0, count);
               transferred += count;
               // Twice a second at most: Android drops a notification's updates that come faster
               if (System.currentTimeMillis() - lastProgressTime >= 500) {
                  lastProgressTime = System.currentTimeMillis();
                  broadcast(new Intent("com.ralreria.Cita.FileDownloader.broadcast.PROGRESS")
                          .putExtra("com.ralreria.Cita.extra.PROGRESS_BYTES", transferred)
                          .putExtra("com.ralreria.Cita.extra.TOTAL_BYTES", total), intent);
               }
            }
         }
         done = true;
         broadcast(new Intent("com.ralreria.Cita.FileDownloader.broadcast.DOWNLOADED"), intent);
      } catch (IOException e) {
         broadcast(new Intent("com.ralreria.Cita.FileDownloader.broadcast.ERROR")
                 .putExtra("com.ralreria.Cita.extra.ERROR_MESSAGE", e.getMessage()), intent);
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
         // A part of a file is no download
         if (writing && !done) {
            file.delete();
         }
      }
   }
}
