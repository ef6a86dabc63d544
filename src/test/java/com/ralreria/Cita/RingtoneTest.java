/*
 * Drives Audio361869's context menu and toolbar to set a track as ringtone, notification sound or
 * alarm, or to share it, and checks the results in the simulated runtime. Before each test, the
 * host grants the sound-setting ability and starts recording the ringtone service's RINGTONE_SET
 * and ERROR broadcasts, and then the screen is opened. The tests use grantStorage and
 * writeSettings to control whether the screen must first ask for storage or system settings. A
 * shared static check confirms that the default sound is a full copy of the chime asset, stored in
 * the folder for its kind.
 */
package com.ralreria.Cita;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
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
   /**
    * Row indices of the screen's list: Chime is row 0, Bell row 1, Cita Live row 2.
    */
   private static final int CHIME = 0;
   private static final int BELL = 1;
   private static final int LIVE = 2;
   /**
    * The context-menu item id for sharing, used like the screen's SET_AS constants.
    */
   private static final int SHARE_AUDIO_MENU = 4;
   private static final String RINGTONE_SET = "com.ralreria.Cita.SetRingtoneService.RINGTONE_SET";
   private static final String ERROR = "com.ralreria.Cita.SetRingtoneService.ERROR";

   private final Application app = RuntimeEnvironment.getApplication();
   private List<String> broadcasts;
   private Host host;
   private Audio361869 screen;

   @Before
   public void openScreen() throws Exception {
      Radio.start();
      host = new Host(app);
      host.allowSettingSounds();
      // Only these two service broadcasts are recorded, in arrival order.
      broadcasts = host.broadcasts("", RINGTONE_SET, ERROR);
      screen = host.launch(Audio361869.class).get();
   }

   @Test
   public void setsTheChimeAsRingtoneNotificationSoundAndAlarm() throws IOException {
      // Storage is granted up front here, so each selection goes straight to the service.
      host.grantStorage();

      host.selectInContextMenu(screen, Audio361869.SET_AS_RINGTONE_MENU, CHIME);
      assertChimeIsDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
              MediaStore.Audio.Media.IS_RINGTONE);
      host.selectInContextMenu(screen, Audio361869.SET_AS_NOTIFICATION_SOUND_MENU, CHIME);
      assertChimeIsDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
              MediaStore.Audio.Media.IS_NOTIFICATION);
      host.selectInContextMenu(screen, Audio361869.SET_AS_ALARM_SOUND_MENU, CHIME);
      assertChimeIsDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
              MediaStore.Audio.Media.IS_ALARM);
   }

   @Test
   public void asksToChangeSystemSettingsFirstAndGoesOnOnceAllowed() throws IOException {
      // With MODE_DEFAULT, writing system settings is not yet allowed, so the screen shows its
      // request dialog instead of starting the job.
      host.writeSettings(AppOpsManager.MODE_DEFAULT);
      host.grantStorage();
      host.selectInContextMenu(screen, Audio361869.SET_AS_ALARM_SOUND_MENU, CHIME);

      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals(screen.getString(R.string.write_settings_permission_request),
              ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // The main looper is idled so the button's click handler has started the settings screen
      // before it is read.
      shadowOf(Looper.getMainLooper()).idle();
      ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      // The settings screen is opened for this app's own package.
      assertEquals("package:com.ralreria.Cita", settings.intent.getDataString());

      host.writeSettings(AppOpsManager.MODE_ALLOWED);
      // Returning from settings, now allowed, must resume the alarm job without a second
      // selection.
      shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
      assertChimeIsDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
              MediaStore.Audio.Media.IS_ALARM);
   }

   @Test
   public void asksForStorageAndTheGrantFinishesTheJob() throws IOException {
      host.selectInContextMenu(screen, Audio361869.SET_AS_NOTIFICATION_SOUND_MENU, CHIME);

      ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
      // The permission request reuses the menu id as its request code, so the grant can tell which
      // sound to finish setting.
      assertEquals(Audio361869.SET_AS_NOTIFICATION_SOUND_MENU, request.requestCode);
      assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
              request.requestedPermissions);
      host.grantStorage(screen, request.requestCode);
      assertChimeIsDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
              MediaStore.Audio.Media.IS_NOTIFICATION);
   }

   @Test
   public void refusesALiveStreamNoStorageAndARingtoneWithoutAPhone() {
      host.grantStorage();

      host.selectInContextMenu(screen, Audio361869.SET_AS_ALARM_SOUND_MENU, LIVE);
      // A live stream is refused with a toast naming the sound type.
      assertEquals(screen.getString(R.string.unable_to_set_live_stream,
              screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
      // A device with no phone type cannot set a ringtone.
      shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
              .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      host.selectInContextMenu(screen, Audio361869.SET_AS_RINGTONE_MENU, CHIME);
      assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi),
              ShadowToast.getTextOfLatestToast());
      // Without external storage, there is nowhere to copy the sound.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      host.selectInContextMenu(screen, Audio361869.SET_AS_NOTIFICATION_SOUND_MENU, CHIME);
      assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
              screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
      // None of the three refusals starts a service.
      assertNull(shadowOf(app).peekNextStartedService());
   }

   @Test
   public void aTrackThatIsNotAnAssetEndsInAnErrorAndChangesNoDefault() {
      host.grantStorage();
      // Bell comes from a URL, not an asset, so the service reports ERROR and the notification
      // default stays unset.
      host.selectInContextMenu(screen, Audio361869.SET_AS_NOTIFICATION_SOUND_MENU, BELL);
      host.settle(5000, () -> !broadcasts.isEmpty());
      assertEquals(Collections.singletonList(ERROR), broadcasts);
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app,
              RingtoneManager.TYPE_NOTIFICATION));
   }

   @Test
   public void sharesATrackFromItsMenuAndTheCurrentTrackFromTheToolbar() {
      host.selectInContextMenu(screen, SHARE_AUDIO_MENU, BELL);
      // Sharing a URL track puts its address after the title.
      assertShared("Listening to Bell http://localhost:18361/audio/bell.mp3");
      screen.onTrackClicked(CHIME);
      shadowOf(screen).clickMenuItem(R.id.share);
      // Sharing the current track from the toolbar gives the chime's title with no address after
      // it.
      assertShared("Listening to Chime");
   }

   /**
    * Lets the service run: the default sound of the type is then the chime's copy in the shared
    * folder, listed in MediaStore as that kind of sound.
    */
   private void assertChimeIsDefault(int type, String directory, String kind) throws IOException {
      // The wait ends on the first broadcast, and exactly one RINGTONE_SET must be there. Clearing
      // it readies the list for the next selection.
      host.settle(5000, () -> !broadcasts.isEmpty());
      assertEquals(Collections.singletonList(RINGTONE_SET), broadcasts);
      broadcasts.clear();
      assertDefaultIsChimeCopy(app, type, directory, kind);
   }

   /**
    * The default sound of the type is the chime's copy in the shared folder of that kind of
    * sound, listed in MediaStore as that kind; the screens' tests check it the same way.
    */
   static void assertDefaultIsChimeCopy(Context app, int type, String directory, String kind) throws IOException {
      Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
      // The MediaStore row is read for the file path and the flag column of the given kind, with
      // the chime asset opened for its length.
      try (Cursor row = app.getContentResolver().query(sound,
              new String[]{MediaStore.MediaColumns.DATA, kind}, null, null, null);
           AssetFileDescriptor chime = app.getAssets().openFd("chime.mp3")) {
         assertTrue(row.moveToFirst());
         File copy = new File(row.getString(0));
         // The copy must sit in the folder of that kind, have the asset's full byte length, and
         // have its kind flag set to 1.
         assertEquals(directory, copy.getParentFile().getName());
         assertEquals(chime.getLength(), copy.length());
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
