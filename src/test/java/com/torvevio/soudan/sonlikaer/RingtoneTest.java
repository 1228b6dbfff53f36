/*
 * Checks setting a track as the device's ringtone, notification or alarm sound from the track
 * context menu. Each test works on the screen launched in setUp. choose picks a menu group for a
 * row and settles, and defaultSound then follows the default sound uri through the content
 * resolver to the file in its _data column. That file is compared byte for byte with the asset or
 * with what the server serves. The write-settings grant and the storage permission are toggled
 * through Robolectric shadows to walk the request, decline and resume paths.
 */
package com.torvevio.soudan.sonlikaer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private DeviceHost host;
    private Audio487121 screen;

    @Before
    public void setUp() throws Exception
    {
        host = new DeviceHost();
        // Every test starts from an already launched screen.
        screen = host.launch().get();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    private void choose(int track, int group)
    {
        // Opens the row's context menu and picks the item of the given group. In these tests,
        // group 1 sets the ringtone, 2 the notification, 3 the alarm and 4 shares.
        screen.onContextItemSelected(DeviceHost.findItem(host.openTrackMenu(screen, track), group));
        host.settle();
    }

    /**
     * The file that the device's default sound of the type is.
     */
    private File defaultSound(int type)
    {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        // The default uri points at a media row, so the cursor's _data column holds the written
        // file's path. An empty cursor fails the test.
        try (Cursor cursor = host.app.getContentResolver().query(uri, null, null, null, null))
        {
            assertTrue(cursor.moveToFirst());
            return new File(cursor.getString(cursor.getColumnIndex("_data")));
        }
    }

    /**
     * The device's write-settings grant of the app.
     */
    private void setWriteSettingsMode(int mode)
    {
        // The mode is set on the app-ops shadow for this app's uid and package name.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private byte[] asset(String name) throws Exception
    {
        // Assets are read from the Audio487121 folder so that written files can be compared with
        // their source bytes.
        return DeviceHost.readAll(host.app.getAssets().open("Audio487121/" + name));
    }

    @Test
    public void eachKindOfSoundIsSetFromAnAssetTrack() throws Exception
    {
        // Each pair is a menu group and the sound type it sets. The pairs match the public folders
        // below by position.
        int[][] groupsAndTypes = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < groupsAndTypes.length; i++)
        {
            choose(1, groupsAndTypes[i][0]);

            File sound = defaultSound(groupsAndTypes[i][1]);
            // The copy lands in the type's public folder under the asset's own name, farewell.wav
            // for row 1, with the same bytes.
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "farewell.wav"), sound);
            assertArrayEquals(asset("farewell.wav"), Files.readAllBytes(sound.toPath()));
        }
    }

    @Test
    public void aRemoteTrackThatIsNotDownloadedIsSetFromItsAddress() throws Exception
    {
        // Row 2 is the remote track. Its notification sound must equal the bytes the server serves
        // at its address.
        choose(2, 2);

        byte[] served = DeviceHost.readAll(new URL("http://localhost:8487/files/remote.wav").openStream());
        assertArrayEquals(served, Files.readAllBytes(defaultSound(RingtoneManager.TYPE_NOTIFICATION).toPath()));
    }

    @Test
    public void theWriteSettingsGrantIsAskedForFirstAndAGrantedRequestResumes() throws Exception
    {
        // With write settings refused, choosing the alarm first shows a dialog asking for the
        // grant.
        setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
        // Declined: the request is dropped, so a later grant sets nothing.
        choose(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the button's handling before the grant is changed.
        shadowOf(Looper.getMainLooper()).idle();
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
        choose(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting opens the write-settings screen for this package and waits for its result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.torvevio.soudan.sonlikaer", settings.getDataString());

        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        // Once the grant is given, the result for request code 50 resumes the waiting alarm
        // request, which writes row 0's welcome.wav.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();

        assertArrayEquals(asset("welcome.wav"), Files.readAllBytes(defaultSound(RingtoneManager.TYPE_ALARM).toPath()));
    }

    @Test
    public void theStoragePermissionIsRequestedAndADenialSetsNothing() throws Exception
    {
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, 2);
        // With storage denied, the choice asks for the permission with request code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        DeviceHost.answerPermissionRequest(screen, PackageManager.PERMISSION_DENIED);
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // After a denial dropped the first request, a fresh choice that gets the grant does set
        // the sound.
        choose(0, 2);
        DeviceHost.answerPermissionRequest(screen, PackageManager.PERMISSION_GRANTED);
        host.settle();
        assertArrayEquals(asset("welcome.wav"), Files.readAllBytes(defaultSound(RingtoneManager.TYPE_NOTIFICATION).toPath()));
    }

    @Test
    public void liveStreamsNoStorageAndNoTelephonyAreRefusedWithTheirMessages()
    {
        choose(3, 2);
        // Row 3 is the live stream, so it is refused with a toast.
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the alarm is refused with a message and no default is set.
        choose(0, 3);
        assertEquals("No external storage to save the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone, the row's context menu has no ringtone item.
        assertNull(DeviceHost.findItem(host.openTrackMenu(screen, 0), 1));
        // A ringtone request that was waiting for the storage grant is refused once it resumes.
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, 1);
        // The phone goes away between the request and the grant, so the check has to be made again
        // when the request resumes.
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        DeviceHost.answerPermissionRequest(screen, PackageManager.PERMISSION_GRANTED);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
    }
}
