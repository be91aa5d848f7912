/*
 * Drives the app under Robolectric from the command line: main runs Session through JUnit, which
 * builds a Launcher, prints screen(), then applies each action through act() and prints the screen
 * again. The constructor makes every media data source report one second, queues AsyncTask work in
 * backgroundWork, and registers bind answers for two services before starting the launch activity.
 * pump() settles the app after each step: it idles the main looper, passes each started service
 * intent to deliver(), which keeps one instance per class in services, and drains backgroundWork
 * until a whole round finds nothing to do.
 */
package com.evretec.bigcat.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Starts the app under Robolectric the way a device's launcher does, and plays the system's part for
 * it: the activity named MAIN/LAUNCHER in the manifest is started, the services that it binds answer
 * with their own binders, every started service intent reaches one live instance of its service, and
 * IntentService work and AsyncTasks run to completion. MediaPlayer data sources last one second.
 *
 * <p>From the command line (see README) it prints what the screen shows, then does each action given
 * in the "actions" system property and prints the screen again: tap:N (a list row), long:N (a row's
 * context menu, printed), click:ID (a view, e.g. click:pause), menu:ID (an options item),
 * context:GROUP:N (a context item of that group for row N), allow / deny (the system's permission
 * request), ok / no / cancel (the dialog's buttons, or backing out of it), wait:MS, relaunch.
 */
public final class Launcher {

	/** Main loop of the command line: runs one session inside Robolectric. */
	public static void main(String[] args) {
		// Running Session through JUnit lets the Robolectric runner build the Android environment
		// before any app code runs.
		Result result = new JUnitCore().run(Session.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit status is 1 if the session failed and 0 otherwise, so scripts can check the
		// run.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The command-line session; not a test of the suite. */
	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void run() {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with storage
			Launcher launcher = start();
			System.out.println(launcher.screen());
			String actions = System.getProperty("actions", "").trim();
			// An empty or missing property gives no actions; otherwise the property is split on
			// whitespace or commas, so "tap:0, ok" gives "tap:0" and "ok".
			for (String action : actions.isEmpty() ? new String[0] : actions.split("[\\s,]+")) {
				System.out.println("> " + action);
				// act returns a new Launcher after relaunch, so the variable is replaced before
				// the next screen is printed.
				launcher = launcher.act(action);
				System.out.println(launcher.screen());
			}
		}
	}

	public final Activity activity;
	public final ActivityController<? extends Activity> controller;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One live instance per service class; deliver removes the entry once an unbound service stops
	 * itself, so its next start creates a fresh instance.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	/**
	 * Classes registered by answerBind; deliver never destroys these, because their binders stay
	 * handed out for the whole session.
	 */
	private final Set<Class<?>> boundClasses = new HashSet<>();
	/**
	 * Compared with filterEquals, so deliver can recognise a bind that Robolectric also lists
	 * among started services.
	 */
	private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
	/**
	 * Filled by the overridden AsyncTask executor; pump runs the work on the calling thread in
	 * first-in, first-out order.
	 */
	private final ArrayDeque<Runnable> backgroundWork = new ArrayDeque<>();
	/**
	 * One counter for all services, so every onStartCommand gets a distinct id, starting at 1.
	 */
	private int startId;

	public static Launcher start() {
		return start(null);
	}

	/** Starts the launcher activity; extras of extrasIntent, if any, go with the launch intent. */
	public static Launcher start(Intent extrasIntent) {
		return new Launcher(extrasIntent);
	}

	private Launcher(Intent extrasIntent) {
		// Every data source reports a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// AsyncTask work no longer runs by itself; it waits in backgroundWork until pump runs it.
		ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null) {
			throw new IllegalStateException("The manifest names no MAIN/LAUNCHER activity");
		}
		if (extrasIntent != null && extrasIntent.getExtras() != null) {
			launch.putExtras(extrasIntent.getExtras());
		}
		// Bind answers are registered before the activity is set up so that a bindService call
		// made during setup already finds them; each registration also creates its service.
		answerBind(new Intent("com.evretec.bigcat.sounds.soundboard.action.START", null, app, SoundboardService.class));
		answerBind(new Intent(app, AudioCacheService.class));

		try {
			Class<? extends Activity> activityClass =
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() runs create, start, postCreate, resume and visible, so the activity is on
			// screen before pump runs.
			controller = Robolectric.buildActivity(activityClass, launch).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		activity = controller.get();
		// Drains whatever the launch started or posted, so the first screen() sees a settled app.
		pump();
	}

	/** The live instance of a service class, created (onCreate) when there is none. */
	public <T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			// A new instance only gets onCreate here; onStartCommand comes from deliver and onBind
			// from answerBind.
			service = Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create().get();
			services.put(serviceClass, service);
		}
		return serviceClass.cast(service);
	}

	private void answerBind(Intent intent) {
		Class<? extends Service> serviceClass;
		try {
			// The intent must name its component explicitly, as both intents built by the
			// constructor do.
			serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		boundClasses.add(serviceClass);
		bindIntents.add(new Intent.FilterComparison(intent));
		// Robolectric returns this binder, and this component name, to any bindService call whose
		// intent matches.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
	}

	/** Runs posted work, started services, IntentService work and AsyncTasks until all is quiet. */
	public void pump() {
		// At most 1000 rounds, so work that keeps rescheduling itself ends in an exception instead
		// of an endless run.
		for (int round = 0; round < 1000; round++) {
			// Looper messages run first, because handlers often start services or schedule tasks
			// that the loops below then pick up.
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			Intent started;
			// A delivery may start further services; they are read from the same queue until it is
			// empty.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				deliver(started);
				busy = true;
			}
			Runnable work;
			while ((work = backgroundWork.poll()) != null) {
				work.run();
				busy = true;
			}
			// Quiet means one whole round found neither a started service nor background work;
			// messages posted by that work run at the start of the next round.
			if (!busy) {
				return;
			}
		}
		throw new IllegalStateException("The app never went quiet");
	}

	/** Moves the clock on by millis, pumping as it goes. */
	public void advance(long millis) {
		// Steps of 50 ms, with a pump after each, so delayed messages fire in time order and their
		// follow-up work settles: 120 ms runs as 50, 50 and 20. Zero or negative millis does
		// nothing.
		for (long step = 0; step < millis; step += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - step)));
			pump();
		}
	}

	private void deliver(Intent intent) {
		if (bindIntents.contains(new Intent.FilterComparison(intent))) {
			return; // Robolectric records a bind among the started services; a bind starts nothing
		}
		Class<? extends Service> serviceClass;
		try {
			serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Service service = service(serviceClass);
		// Pre-increment makes the first id 1, never 0.
		int id = ++startId;
		lastStartIds.put(serviceClass, id);
		service.onStartCommand(intent, 0, id);
		if (service instanceof IntentService) {
			// An IntentService passes the intent to its worker looper; idling that looper runs
			// onHandleIntent now, before the stop check below.
			shadowOf(workerLooper((IntentService) service)).idle();
		}
		// Only services without a binding are torn down, and only when they called stopSelf() or
		// stopSelf with this start's id; stopSelf with an older id leaves the service running.
		if (!boundClasses.contains(serviceClass)
				&& (shadowOf(service).isStoppedBySelf() || shadowOf(service).getStopSelfId() == id)) {
			services.remove(serviceClass);
			service.onDestroy();
		}
	}

	/**
	 * Drops the support library's local broadcast manager, and with it every receiver, as a new
	 * process starts without them. Robolectric keeps it from one test to the next.
	 */
	static void forgetBroadcastReceivers() {
		try {
			// Clearing the static singleton makes the next getInstance build a fresh manager with
			// no receivers registered.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The worker looper that an IntentService handles its intents on. */
	static Looper workerLooper(IntentService service) {
		try {
			// Reads the worker looper from IntentService's private field; a lookup failure
			// surfaces as IllegalStateException.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Does one command-line action and returns the launcher that shows the screen afterwards. */
	public Launcher act(String action) {
		// Parts are separated by colons: "context:3:7" gives group 3 and item 7.
		String[] part = action.split(":");
		RecyclerView list = activity.findViewById(R.id.recycler);
		if (part[0].equals("tap") || part[0].equals("long")) {
			// The row is scrolled to and laid out first, because findViewHolderForAdapterPosition
			// returns null for a row that has no view.
			list.scrollToPosition(Integer.parseInt(part[1]));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		switch (part[0]) {
			case "tap":
				list.findViewHolderForAdapterPosition(Integer.parseInt(part[1])).itemView.performClick();
				break;
			case "long":
				list.findViewHolderForAdapterPosition(Integer.parseInt(part[1])).itemView.performLongClick();
				break;
			case "click":
				// id() turns the name into an id resource, so "click:pause" targets R.id.pause.
				activity.findViewById(id(part[1])).performClick();
				break;
			case "menu":
				shadowOf(activity).clickMenuItem(id(part[1]));
				break;
			case "context":
				Dialog menuDialog = ShadowDialog.getLatestDialog();
				if (menuDialog != null && menuDialog.isShowing()) {
					menuDialog.dismiss(); // choosing an item closes the open context menu
				}
				// A RoboMenuItem carrying only the item id and the group id, so the activity's
				// handler sees just those two values.
				MenuItem item = new RoboMenuItem(Integer.parseInt(part[2]));
				((RoboMenuItem) item).setGroupId(Integer.parseInt(part[1]));
				activity.onContextItemSelected(item);
				break;
			case "allow":
			case "deny":
				// The user's answer to the system's permission request.
				ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
				// Every requested permission gets the same answer.
				int[] results = new int[request.requestedPermissions.length];
				java.util.Arrays.fill(results, part[0].equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
				if (part[0].equals("allow")) {
					// Granting on the application makes later permission checks agree with the
					// answer.
					shadowOf(app).grantPermissions(request.requestedPermissions);
				}
				Intent answer = new Intent()
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
				// Delivered through the activity's result dispatch in the same form the platform
				// uses, so the permission result callback runs with these names and results.
				shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
						request.requestCode, Activity.RESULT_OK, answer);
				break;
			case "ok":
			case "no":
				((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(part[0].equals("ok")
						? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
				break;
			case "cancel":
				// cancel() stands for backing out: the dialog's cancel listener runs, and neither
				// button is clicked.
				ShadowDialog.getLatestDialog().cancel();
				break;
			case "wait":
				// advance pumps on its own, so the return skips the final pump below.
				advance(Long.parseLong(part[1]));
				return this;
			case "relaunch":
				// The old activity is torn down and its work drained before start() builds a new
				// Launcher, which has its own service maps and so creates new service instances.
				controller.pause().stop().destroy();
				pump();
				return start();
			default:
				throw new IllegalArgumentException("Unknown action " + action);
		}
		pump();
		return this;
	}

	private int id(String name) {
		// getIdentifier returns 0 for an unknown name; that becomes an error naming the id.
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("No view id " + name);
		}
		return id;
	}

	/** A text dump of what the screen shows. */
	public String screen() {
		// Lets layout and short delayed messages run before any view is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		StringBuilder out = new StringBuilder();
		out.append("== ").append(activity.getTitle()).append(" ==\n");
		RecyclerView list = activity.findViewById(R.id.recycler);
		if (list != null && list.getAdapter() != null) {
			for (int n = 0; n < list.getAdapter().getItemCount(); n++) {
				RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(n);
				// A row counts as below when it has no view holder laid out on this screen.
				boolean below = holder == null;
				if (below) {
					// Not laid out on this screen size: bound off screen, as scrolling down would show it.
					holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(n));
					list.getAdapter().bindViewHolder(holder, n);
				}
				// A row is marked current when its view is activated or selected.
				out.append("  row ").append(n).append(": ").append(texts(holder.itemView))
						.append(holder.itemView.isActivated() || holder.itemView.isSelected() ? "  [current]" : "")
						.append(below ? "  (scroll down)" : "")
						.append('\n');
			}
		}
		StringBuilder controls = new StringBuilder();
		// Searches the whole window from the decor view, so buttons outside the content view are
		// listed as well.
		collectButtons(activity.getWindow().getDecorView(), controls);
		out.append("  controls:").append(controls).append('\n');
		out.append("  track: ").append(text(R.id.track_title)).append("  time: ").append(text(R.id.time_current)).append('\n');
		// Only services that are still live are reported; a destroyed one prints no sound line.
		for (Service service : services.values()) {
			if (service instanceof AudioService) {
				// What the device's speaker would give out.
				AudioService player = (AudioService) service;
				AudioItem item = player.getCurrentItem();
				out.append("  sound: ").append(player.isPlaying() ? "playing " : player.isPaused() ? "paused " : "stopped ")
						.append(item == null ? "" : item.title).append('\n');
			}
		}
		// kinds and types are parallel arrays: kinds[n] names types[n].
		String[] kinds = {"ringtone", "notification sound", "alarm sound"};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int n = 0; n < types.length; n++) {
			// The device's default sounds, as its settings show them.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[n]);
			if (sound != null) {
				out.append("  device ").append(kinds[n]).append(": ").append(displayName(sound)).append('\n');
			}
		}
		// The options menu is null until it has been created, and then no menu line is printed.
		Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu != null) {
			out.append("  menu:");
			for (int n = 0; n < menu.size(); n++) {
				out.append(" [").append(menu.getItem(n).getTitle()).append(']');
			}
			out.append('\n');
		}
		// Only the most recent dialog is checked, and only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("  dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
		}
		if (ShadowToast.getLatestToast() != null) {
			// Reports the latest toast that Robolectric recorded, even if it was shown before the
			// last action.
			out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return out.toString();
	}

	private String displayName(Uri uri) {
		try (Cursor cursor = app.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			// When the query gives no cursor or no row, the URI itself is printed.
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : uri.toString();
		}
	}

	private String text(int id) {
		TextView view = activity.findViewById(id);
		// A missing view prints as an empty string.
		return view == null ? "" : view.getText().toString();
	}

	private static void collectButtons(View view, StringBuilder out) {
		// A visible Button adds its text and ends the descent there; other views are searched
		// through their children.
		if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
			out.append(" [").append(((Button) view).getText()).append(']');
		} else if (view instanceof ViewGroup) {
			for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
				collectButtons(((ViewGroup) view).getChildAt(n), out);
			}
		}
	}

	/** The texts of the visible TextViews under view, joined with " | ". */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		appendTexts(view, out);
		return out.toString();
	}

	private static void appendTexts(View view, StringBuilder out) {
		// A view that is not visible hides its whole subtree from the dump.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts add nothing, so no stray separators appear; Buttons are TextViews and count
		// as text here too.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
				appendTexts(((ViewGroup) view).getChildAt(n), out);
			}
		}
	}
}
