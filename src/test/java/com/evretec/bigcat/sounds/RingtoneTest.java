/*
 * Exercises setting a row's sound as ringtone, notification or alarm. choose builds a row's
 * context menu and selects the entry whose group matches, and the activity hands the item to
 * SetRingtoneService, which stores a copy in MediaStore and makes it that type's default. Results
 * are read back through RingtoneManager's default URI and a MediaStore query. The service's local
 * RINGTONE_SET and ERROR broadcasts are collected in replies, so each test checks both the outcome
 * and the reply. Refusals that stop before the service show a toast and broadcast nothing.
 */
package com.evretec.bigcat.sounds;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Setting a sound from a row's context menu, through SetRingtoneService, and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	static final String SET = "com.evretec.bigcat.sounds.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.evretec.bigcat.sounds.SetRingtoneService.ERROR";

	/**
	 * RingtonePermissionTest reads app and launcher from its own instance of this class.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Actions of the local broadcasts received since start, in arrival order.
	 */
	final List<String> replies = new ArrayList<>();
	Launcher launcher;

	/** A device with mounted storage, storage granted and settings writable, as a user who allowed both. */
	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage granted and settings writable, a choice runs straight through;
		// RingtonePermissionTest undoes these after calling start.
		allowWriteSettings(true);
		launcher = Launcher.start();
		IntentFilter filter = new IntentFilter(SET);
		filter.addAction(ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent.getAction());
			}
		}, filter);
	}

	@Test
	public void contextMenuSetsTheRowsSoundAsDefaultRingtone() throws IOException {
		// Row 0 lists the three types in group order 1, 2, 3, which choose relies on.
		assertEquals("[Set as ringtone, Set as notification sound, Set as alarm sound]", titles(contextMenu(0)));

		// Group 1 on row 0, the Lion roar row, so the ringtone must be roar.wav under Ringtones,
		// with its bytes unchanged.
		choose(1, 0);

		assertEquals("Ringtones/roar.wav ringtone", defaultSound(TYPE_RINGTONE));
		assertArrayEquals(asset("roar.wav"), defaultBytes(TYPE_RINGTONE));
		assertEquals("[" + SET + "]", replies.toString());
	}

	@Test
	public void setAudioAsRefusesWithItsToasts() {
		// Each refusal here is checked only by its toast; the asserts at the end prove that none
		// set a default or broadcast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(2, 0);
		assertEquals("No storage is available to save the notification sound.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Playlist playlist = ReflectionHelpers.getField(launcher.activity, "playlist");
		// Appended at index 4, the row that context:3:4 targets with an alarm choice.
		playlist.items.add(new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.Source.STREAM));
		launcher.act("context:3:4");
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

		// With no phone, the ringtone entry leaves the menu, yet a direct group-1 choice still
		// gives its own toast.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals("[Set as notification sound, Set as alarm sound]", titles(contextMenu(0)));
		launcher.act("context:1:0");
		assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());

		// Row 99 is past the list's end; after that, with the playlist field nulled, the same kind
		// of choice reports that there is no list.
		launcher.act("context:2:99");
		assertEquals("Could not get the selected sound.", ShadowToast.getTextOfLatestToast());
		ReflectionHelpers.setField(launcher.activity, "playlist", null);
		launcher.act("context:2:0");
		assertEquals("There is no sound list.", ShadowToast.getTextOfLatestToast());

		assertNull(defaultSound(TYPE_RINGTONE));
		assertNull(defaultSound(TYPE_NOTIFICATION));
		assertNull(defaultSound(TYPE_ALARM));
		assertEquals("[]", replies.toString());
	}

	@Test
	public void serviceCopiesAFileItemAndReportsErrorWhenACopyOrInsertFails() throws IOException {
		// The FILE item's exact bytes, not those of any asset, must reach MediaStore.
		java.io.File file = new java.io.File(app.getFilesDir(), "recorded.wav");
		java.nio.file.Files.write(file.toPath(), new byte[]{'R', 'I', 'F', 'F', 1, 2, 3});

		setBy(new AudioItem(file.getPath(), "Recorded", "", AudioItem.Source.FILE), TYPE_ALARM);
		assertEquals("Alarms/recorded.wav alarm", defaultSound(TYPE_ALARM));
		assertArrayEquals(new byte[]{'R', 'I', 'F', 'F', 1, 2, 3}, defaultBytes(TYPE_ALARM));

		// Four failing calls: a missing file, a missing asset, no item at all and the .xyz file.
		// Each must send ERROR and leave the notification default unset.
		setBy(new AudioItem(file.getPath() + ".gone", "Gone", "", AudioItem.Source.FILE), TYPE_NOTIFICATION);
		setBy(new AudioItem("gone.wav", "Gone", "", AudioItem.Source.ASSET), TYPE_NOTIFICATION);
		setBy(null, TYPE_NOTIFICATION);
		java.io.File unknownType = new java.io.File(app.getFilesDir(), "clip.xyz");
		java.nio.file.Files.write(unknownType.toPath(), new byte[]{1});
		setBy(new AudioItem(unknownType.getPath(), "Clip", "", AudioItem.Source.FILE), TYPE_NOTIFICATION);
		assertNull(defaultSound(TYPE_NOTIFICATION));
		assertEquals("[" + SET + ", " + ERROR + ", " + ERROR + ", " + ERROR + ", " + ERROR + "]", replies.toString());
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this uid and package to ALLOWED or ERRORED; the
	 * permission tests switch it between a choice and its return.
	 */
	void allowWriteSettings(boolean allowed) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The context menu a long press on the row opens, as the row builds it. */
	ContextMenuBuilder contextMenu(int row) {
		RecyclerView list = launcher.activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(launcher.activity);
		// The row must already be laid out by the RecyclerView, or no holder is found.
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		return menu;
	}

	static String titles(ContextMenuBuilder menu) {
		List<CharSequence> titles = new ArrayList<>();
		for (int n = 0; n < menu.size(); n++) {
			titles.add(menu.getItem(n).getTitle());
		}
		return titles.toString();
	}

	/** Chooses the entry of that group in the row's context menu. */
	void choose(int group, int row) {
		ContextMenuBuilder menu = contextMenu(row);
		// Every item of the group is selected; with one entry per group, that is one call, or none
		// when the entry is absent, as with group 1 on a phoneless device.
		for (int n = 0; n < menu.size(); n++) {
			if (menu.getItem(n).getGroupId() == group) {
				launcher.activity.onContextItemSelected(menu.getItem(n));
			}
		}
		// Pumping lets the service and its broadcasts finish before the caller asserts.
		launcher.pump();
	}

	void setBy(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		// The extras a selection passes: the item, the default folder and the RingtoneManager
		// type. A null item is sent as is.
		intent.putExtra("com.evretec.bigcat.sounds.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.evretec.bigcat.sounds.SetRingtoneService.AUDIO_FOLDER", Playlist.DEFAULT_FOLDER);
		intent.putExtra("com.evretec.bigcat.sounds.SetRingtoneService.RINGTONE_TYPE", type);
		app.startService(intent);
		launcher.pump();
	}

	/** The default of a type as MediaStore holds it: folder/name and the type flags set, or null. */
	String defaultSound(int type) {
		// Null means no default of that type was set, which the refusal checks rely on.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		if (uri == null) return null;
		try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
			// Gives folder/name, then the set flags, e.g. "Ringtones/roar.wav ringtone" when only
			// IS_RINGTONE is 1.
			row.moveToFirst();
			return row.getString(0) + "/" + row.getString(1) + (row.getInt(2) == 1 ? " ringtone" : "")
					+ (row.getInt(3) == 1 ? " notification" : "") + (row.getInt(4) == 1 ? " alarm" : "");
		}
	}

	byte[] defaultBytes(int type) throws IOException {
		try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
			return in.readAllBytes();
		}
	}

	byte[] asset(String name) throws IOException {
		// Assets sit under sounds/, so roar.wav is read from sounds/roar.wav for comparison.
		try (InputStream in = app.getAssets().open("sounds/" + name)) {
			return in.readAllBytes();
		}
	}
}
