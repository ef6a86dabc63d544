package com.ralreria.Cita;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm: copies it from the assets to the
 * shared folder for that kind of sound (Ringtones, Notifications or Alarms), lists it in
 * MediaStore as that kind of sound and makes it the default for the type, then broadcasts
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      AudioItem item = intent.getParcelableExtra("com.ralreria.Cita.SetRingtoneService.AUDIO_ITEM");
      String folder = intent.getStringExtra("com.ralreria.Cita.SetRingtoneService.AUDIO_FOLDER");
      int type = intent.getIntExtra("com.ralreria.Cita.SetRingtoneService.RINGTONE_TYPE",
              RingtoneManager.TYPE_RINGTONE);
      String result = "com.ralreria.Cita.SetRingtoneService.ERROR";
      String assetPath = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri
              : item.uri;
      String name = new File(assetPath).getName();
      try (InputStream in = getAssets().open(assetPath)) {
         ContentValues values = new ContentValues();
         values.put(MediaStore.MediaColumns.TITLE, item.title);
         values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                 .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
         values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
         values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
                 type == RingtoneManager.TYPE_NOTIFICATION);
         values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
         ContentResolver resolver = getContentResolver();
         Uri uri;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 MediaStore names the file itself: it makes it in the shared folder
            // and the track is written through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            copy(in, resolver.openOutputStream(uri));
         } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(getDirectory(type)),
                    name);
            // A copy set before is listed under the same path: that entry goes first.
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
         }
         if (uri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "com.ralreria.Cita.SetRingtoneService.RINGTONE_SET";
         }
      } catch (IOException | RuntimeException e) {
         e.printStackTrace();
      }
      Intent broadcast = new Intent(result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }

   /**
    * The shared folder for a RingtoneManager type.
    */
   private static String getDirectory(int type) {
      switch (type) {
         case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
         case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
         default:
            return Environment.DIRECTORY_RINGTONES;
      }
   }

   private static void copy(InputStream in, OutputStream target) throws IOException {
      try (OutputStream out = target) {
         byte[] buffer = new byte[8192];
         for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            out.write(buffer, 0, count);
         }
      }
   }
}
