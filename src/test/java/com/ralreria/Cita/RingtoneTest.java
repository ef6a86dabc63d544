package com.ralreria.Cita;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Set as ringtone, notification sound or alarm, and share, from the Audio361869 screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
   private static final int CHIME = 0;
   private static final int BELL = 1;
   private static final int LIVE = 2;
   private static final int SHARE_AUDIO_MENU = 4;
   private static final String RINGTONE_SET = "com.ralreria.Cita.SetRingtoneService.RINGTONE_SET";
   private static final String ERROR = "com.ralreria.Cita.SetRingtoneService.ERROR";

   private final Application app = RuntimeEnvironment.getApplication();
   private final List<String> broadcasts = new ArrayList<>();
   private Host host;
   private Audio361869 screen;

   @Before
   public void openScreen() {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      writeSettings(AppOpsManager.MODE_ALLOWED);
      host = new Host(app);
      IntentFilter filter = new IntentFilter(RINGTONE_SET);
      filter.addAction(ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
         }
      }, filter);
      screen = host.launch(Audio361869.class).get();
   }

   @Test
   public void setsTheChimeAsRingtoneNotificationSoundAndAlarm() throws IOException {
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

      choose(Audio361869.SET_AS_RINGTONE_MENU, CHIME);
      assertChimeIsDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
              MediaStore.Audio.Media.IS_RINGTONE);
      choose(Audio361869.SET_AS_NOTIFICATION_SOUND_MENU, CHIME);
      assertChimeIsDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
              MediaStore.Audio.Media.IS_NOTIFICATION);
      choose(Audio361869.SET_AS_ALARM_SOUND_MENU, CHIME);
      assertChimeIsDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
              MediaStore.Audio.Media.IS_ALARM);
   }

   @Test
   public void asksToChangeSystemSettingsFirstAndGoesOnOnceAllowed() throws IOException {
      writeSettings(AppOpsManager.MODE_DEFAULT);
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      choose(Audio361869.SET_AS_ALARM_SOUND_MENU, CHIME);

      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals(screen.getString(R.string.write_settings_permission_request),
              ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      assertEquals("package:com.ralreria.Cita", settings.intent.getDataString());

      writeSettings(AppOpsManager.MODE_ALLOWED);
      shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
      assertChimeIsDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
              MediaStore.Audio.Media.IS_ALARM);
   }

   @Test
   public void asksForStorageAndTheGrantFinishesTheJob() throws IOException {
      choose(Audio361869.SET_AS_NOTIFICATION_SOUND_MENU, CHIME);

      ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
      assertEquals(Audio361869.SET_AS_NOTIFICATION_SOUND_MENU, request.requestCode);
      assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
              request.requestedPermissions);
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
              new int[]{PackageManager.PERMISSION_GRANTED});
      assertChimeIsDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
              MediaStore.Audio.Media.IS_NOTIFICATION);
   }

   @Test
   public void refusesALiveStreamNoStorageAndARingtoneWithoutAPhone() {
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

      choose(Audio361869.SET_AS_ALARM_SOUND_MENU, LIVE);
      assertEquals(screen.getString(R.string.unable_to_set_live_stream,
              screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
      shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
              .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      choose(Audio361869.SET_AS_RINGTONE_MENU, CHIME);
      assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi),
              ShadowToast.getTextOfLatestToast());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      choose(Audio361869.SET_AS_NOTIFICATION_SOUND_MENU, CHIME);
      assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
              screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(app).peekNextStartedService());
   }

   @Test
   public void aTrackThatIsNotAnAssetEndsInAnErrorAndChangesNoDefault() {
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      choose(Audio361869.SET_AS_NOTIFICATION_SOUND_MENU, BELL);
      host.settle(5000, () -> !broadcasts.isEmpty());
      assertEquals(Collections.singletonList(ERROR), broadcasts);
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app,
              RingtoneManager.TYPE_NOTIFICATION));
   }

   @Test
   public void sharesATrackFromItsMenuAndTheCurrentTrackFromTheToolbar() {
      choose(SHARE_AUDIO_MENU, BELL);
      assertShared("Listening to Bell http://localhost:18361/audio/bell.mp3");
      screen.onTrackClicked(CHIME);
      shadowOf(screen).clickMenuItem(R.id.share);
      assertShared("Listening to Chime");
   }

   /** Picks an item of the track's context menu: the group is the action, the id the track. */
   private void choose(int group, int track) {
      RoboMenuItem item = new RoboMenuItem(track);
      item.setGroupId(group);
      screen.onContextItemSelected(item);
   }

   /** The switch of the phone's settings screen that lets the app change system settings. */
   private void writeSettings(int mode) {
      shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
              AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
   }

   /**
    * Lets the service run: the default sound of the type is then the chime's copy in the shared
    * folder, listed in MediaStore as that kind of sound.
    */
   private void assertChimeIsDefault(int type, String directory, String kind) throws IOException {
      host.settle(5000, () -> !broadcasts.isEmpty());
      assertEquals(Collections.singletonList(RINGTONE_SET), broadcasts);
      broadcasts.clear();
      Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
      try (Cursor row = app.getContentResolver().query(sound,
              new String[]{MediaStore.MediaColumns.DATA, kind}, null, null, null)) {
         assertTrue(row.moveToFirst());
         File copy = new File(row.getString(0));
         assertEquals(directory, copy.getParentFile().getName());
         assertEquals(app.getAssets().openFd("chime.mp3").getLength(), copy.length());
         assertEquals(1, row.getInt(1));
      }
   }

   private void assertShared(String text) {
      Intent shared = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, shared.getAction());
      assertEquals("text/plain", shared.getType());
      assertEquals(text, shared.getStringExtra(Intent.EXTRA_TEXT));
   }
}
