/*
 * Drives the permission steps the activity takes before it sets a sound, reusing a RingtoneTest
 * instance for the device and its helpers. Each test starts with storage denied. Choosing a
 * context entry then either requests storage at once or shows a rationale dialog first; when
 * settings are not writable, the user is sent to the write-settings screen with request code 50.
 * Answers come back through the activity-result path, and a grant that finds nothing pending shows
 * the error toast.
 */
package com.evretec.bigcat.sounds;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The write-settings and storage permission steps before a sound is set. */
@RunWith(RobolectricTestRunner.class)
public class RingtonePermissionTest {
	static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * Supplies the launched activity, the application and the choose and defaultSound helpers; its
	 * start must run before anything here.
	 */
	final RingtoneTest device = new RingtoneTest();
	Audio366373 activity;

	@Before
	public void start() {
		device.start();
		activity = (Audio366373) device.launcher.activity;
		// Denied after RingtoneTest.start granted it, so each test begins with storage refused.
		shadowOf(device.app).denyPermissions(STORAGE);
	}

	@Test
	public void storageRequestGoesOnWithThePendingItemWhenGranted() {
		device.choose(2, 1);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// choose(2, 1) picks group 2 on row 1, and the request code equals the group; nothing is
		// set until the answer arrives.
		assertEquals(2, request.requestCode);
		assertEquals(STORAGE[0], request.requestedPermissions[0]);
		assertNull(device.defaultSound(TYPE_NOTIFICATION));

		shadowOf(device.app).grantPermissions(STORAGE);
		answer(2, PackageManager.PERMISSION_GRANTED);
		assertEquals("Notifications/growl.wav notification", device.defaultSound(TYPE_NOTIFICATION));
	}

	@Test
	public void rationaleDialogRequestsAndEveryRefusalClearsThePendingItem() {
		// With the rationale flag on, an alarm choice shows an explanation first; each of the
		// three refusals below must drop the pending item.
		shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);

		device.choose(3, 2);
		assertTrue(Launcher.texts(dialog().getWindow().getDecorView()).contains("needs to save it to your storage"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		answer(3, PackageManager.PERMISSION_DENIED);
		assertPendingCleared();

		device.choose(3, 2);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertPendingCleared();

		device.choose(3, 2);
		// Cancelling bypasses press(), so the queue is pumped by hand here.
		dialog().cancel();
		device.launcher.pump();
		assertPendingCleared();

		device.choose(3, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		answer(3, PackageManager.PERMISSION_GRANTED);
		assertEquals("Alarms/snarl.wav alarm", device.defaultSound(TYPE_ALARM));
	}

	@Test
	public void writeSettingsScreenGoesOnOnlyWhenWritingIsNowAllowed() {
		shadowOf(device.app).grantPermissions(STORAGE);
		device.allowWriteSettings(false);

		device.choose(2, 0);
		assertTrue(Launcher.texts(dialog().getWindow().getDecorView()).contains("permission to change system settings"));
		press(DialogInterface.BUTTON_POSITIVE);
		// The settings intent carries the app's package URI and request code 50, which
		// returnFromSettings replays.
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
		assertEquals("package:com.evretec.bigcat.sounds", screen.intent.getDataString());
		assertEquals(50, screen.requestCode);
		returnFromSettings();
		// The first return, with writing still refused, clears the pending item, so allowing it
		// and returning again sets nothing.
		assertNull(device.defaultSound(TYPE_NOTIFICATION));
		device.allowWriteSettings(true);
		returnFromSettings();
		assertNull(device.defaultSound(TYPE_NOTIFICATION));

		// Only a fresh choice, with writing allowed before the return, sets the sound.
		device.allowWriteSettings(false);
		device.choose(2, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		device.allowWriteSettings(true);
		returnFromSettings();
		assertEquals("Notifications/roar.wav notification", device.defaultSound(TYPE_NOTIFICATION));
	}

	AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		return (AlertDialog) dialog;
	}

	void press(int button) {
		dialog().getButton(button).performClick();
		device.launcher.pump();
	}

	/** The system's answer to a storage request, delivered as the permission screen returns it. */
	void answer(int requestCode, int result) {
		// These extras mirror what the permission screen returns, so the activity's
		// permission-result callback runs as it would on a device.
		Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
		device.launcher.pump();
	}

	void returnFromSettings() {
		// Called directly with code 50 and no data; whether the item goes on depends on the
		// write-settings mode at that moment.
		activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
		device.launcher.pump();
	}

	/** A grant arriving now finds no pending item: the error toast, and no alarm set. */
	void assertPendingCleared() {
		// Reset so the toast read below must come from this grant.
		ShadowToast.reset();
		answer(3, PackageManager.PERMISSION_GRANTED);
		assertEquals("Could not get the selected sound.", ShadowToast.getTextOfLatestToast());
		assertNull(device.defaultSound(TYPE_ALARM));
	}
}
