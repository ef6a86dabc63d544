package com.ralreria.Cita;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports, on the main thread, whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

   interface DeleteCallback {
      void onFileDeleted(boolean success);
   }

   private final DeleteCallback callback;

   FileDeleteTask(DeleteCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      File file = new File(paths[0]);
      return file.delete() || !file.exists();
   }

   @Override
   protected void onPostExecute(Boolean success) {
      callback.onFileDeleted(success);
   }
}
