/*
 * Exercises the list's context menu entries that set a track as the ringtone, notification sound
 * or alarm sound, under Robolectric. Each request passes through the external storage permission,
 * sometimes via a rationale dialog, and the write-settings permission, whose dialog leads to the
 * system settings screen and back. Denials, a live stream, a device without telephony, a bad track
 * index and unmounted storage each end in a toast. choose and answerPrompt settle AppHost after
 * acting, so default sounds and toasts can be read right after them. A success is checked by
 * comparing the bytes behind the new default sound with the shipped asset.
 */
package com.garvevik.doorknocking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final AppHost host = new AppHost();
    /**
     * Set by each test after launch. The helpers read it, so they must not run before it is
     * assigned.
     */
    private Audio93390 activity;

    @Before
    public void setUp() {
        // Storage starts mounted, so only the last refusal check sees it missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void setCanWriteSettings(boolean allowed) {
        // Switches the WRITE_SETTINGS app-op for this app's uid between allowed and errored, which
        // the tests use to grant or refuse the write-settings permission.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
            allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // Long-presses the row and picks the context menu entry with the given title.
    private void choose(int row, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);

        // Every item whose title matches is selected, not only the first.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) activity.onContextItemSelected(item);
        }

        host.settle();
    }

    // Answers the system's permission prompt as Android does.
    private void answerPrompt(int result) {
        // Taken from the last requestPermissions call, so a prompt must have been requested first,
        // or this is null.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
        // Routes the answer back to the activity the way permission results arrive, under the
        // request's own code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
            request.requestCode, Activity.RESULT_OK, answer);
        host.settle();
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    // The default sound of the type holds the shipped asset's bytes.
    private void assertDefaultIs(int type, String asset) throws Exception {
        try (InputStream expected = host.app.getAssets().open("sounds/" + asset);
                InputStream actual = host.app.getContentResolver().openInputStream(defaultSound(type))) {
            // Compares the whole contents, so a truncated or different file fails.
            assertArrayEquals(expected.readAllBytes(), actual.readAllBytes());
        }
    }

    @Test
    public void eachSoundTypeBecomesTheDefaultWithTheTracksBytes() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.launch().get();

        // Rows 0, 1 and 2 are Knock, Doorbell and Hello, matching knock.wav, doorbell.wav and
        // hello.wav below.
        choose(0, "Set as ringtone");
        choose(1, "Set as notification sound");
        choose(2, "Set as alarm sound");

        assertDefaultIs(RingtoneManager.TYPE_RINGTONE, "knock.wav");
        assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, "doorbell.wav");
        assertDefaultIs(RingtoneManager.TYPE_ALARM, "hello.wav");
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSettingsScreenAndBack() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.launch().get();
        // Revoked after launch, so the screen sees the change when the request is made.
        setCanWriteSettings(false);

        choose(0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is started with request code 50, the code the later results are
        // delivered under.
        assertEquals(50, settings.requestCode);

        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        // Coming back cancelled leaves the alarm unset.
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

        choose(0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Granted before the result arrives, so on RESULT_OK the screen finds the permission and
        // sets the alarm.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
            Activity.RESULT_OK, null);
        host.settle();
        assertNotNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void cancellingTheWriteSettingsDialogDropsTheRequest() {
        activity = host.launch().get();
        setCanWriteSettings(false);

        choose(0, "Set as alarm sound");
        // Cancels the dialog instead of pressing one of its buttons.
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        setCanWriteSettings(true);
        // This late result for code 50 arrives with write-settings granted. It neither prompts for
        // storage, which this test never grants, nor sets the alarm, which shows that nothing was
        // left pending.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theStoragePromptSetsTheSoundOnlyWhenGranted() throws Exception {
        activity = host.launch().get();

        choose(1, "Set as notification sound");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // When denied, nothing is set. The second attempt is granted and copies the asset.
        answerPrompt(PackageManager.PERMISSION_DENIED);
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        choose(1, "Set as notification sound");
        answerPrompt(PackageManager.PERMISSION_GRANTED);
        assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, "doorbell.wav");
    }

    @Test
    public void theRationaleDialogAsksForStorageBeforeThePrompt() {
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity = host.launch().get();

        choose(1, "Set as notification sound");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Accepting the rationale requests storage with request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void eachRefusalEndsInItsToast() throws Exception {
        // Row 0 is a file track and row 1 a live stream, which cannot become the alarm sound.
        PlaylistScreenTest.savePlaylistFile(host.app, 0L, "Knock|knock.wav", "Radio|http://127.0.0.1:9/live|live");
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.launch().get();

        choose(1, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(0, "Set as notification sound");
        assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        // A bare menu item, set up as the test's ringtone request, goes straight to
        // onContextItemSelected.
        org.robolectric.fakes.RoboMenuItem ringtone = new org.robolectric.fakes.RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals("This device cannot use ringtones.", ShadowToast.getTextOfLatestToast());

        ringtone.setGroupId(2);
        // Item id 7 is past the end of the two-track list, so the track lookup fails.
        ringtone.setItemId(7);
        activity.onContextItemSelected(ringtone);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());

        // Unmounted storage makes this last request end in the storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: storage is not available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoPlaylistTheRequestEndsInTheNoPlaylistToast() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The manager is still loading at launch, so the screen has no playlist, and a sound
        // request stops at the toast.
        host.setManagerStatus(PlaylistStatus.LOADING);
        activity = host.launch().get();
        org.robolectric.fakes.RoboMenuItem alarm = new org.robolectric.fakes.RoboMenuItem(0);
        alarm.setGroupId(3);

        activity.onContextItemSelected(alarm);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }
}
