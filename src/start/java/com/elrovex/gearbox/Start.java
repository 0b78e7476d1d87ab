/*
 * Runs the app in Robolectric from a terminal and drives it with typed commands. run() makes
 * AsyncTask work execute inline, opens MainActivity as the launcher would, and then loops:
 * command() acts on the top screen or the open dialog, and settle() processes the effects.
 * settle() idles the main looper, creates and starts requested services, builds requested
 * activities, tears down finishing screens and then calls show(). show() prints only what changed
 * since the last print, using the shown* fields. The screens list is the back stack, and services
 * holds one controller per service class. main() lets the test run as a normal program.
 */
package com.elrovex.gearbox;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric as the phone's launcher would, on a fresh install, and lets a person use it
 * from the terminal: it prints each screen, then takes a command a line (type "help").
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Activities in the order they were opened, with the last one as the top screen; open() pushes
	 * onto it and settle() removes the ones that are finishing.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Keyed by service class name, so a repeated start reuses the same service object as the phone
	 * would, until the service stops itself.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Notification id mapped to the last text printed for it, so an unchanged notification isn't
	 * printed again after each command.
	 */
	private final Map<Integer, String> shownNotifications = new HashMap<Integer, String>();
	/**
	 * The dialog already printed; it is reset to null once no dialog is showing, so the same
	 * dialog is printed again if it comes back later.
	 */
	private AlertDialog shownDialog;
	private String shownToast;

	public static void main(String[] args) {
		// JUnitCore runs the single test method run(); the exit status is 0 only if it passed, and
		// any failure's stack trace is printed first.
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// Background work then runs on the calling thread at execute time, so its results are in
		// place before settle() prints the screen.
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
		settle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		System.out.print("> ");
		// Ends on "quit" or at the end of input; a RuntimeException from one command is printed
		// and the loop goes on, while checked exceptions end the test.
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			try {
				command(line.trim());
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
			System.out.print("> ");
		}
	}

	private void command(String line) throws Exception {
		// Splits off only the first word: "type et_name hello world" gives "type" and "et_name
		// hello world".
		String[] words = line.split(" ", 2);
		String rest = words.length > 1 ? words[1] : "";
		Activity top = top();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An open dialog gets the line first: a number clicks that list item, "back" cancels it,
		// and otherwise a button whose text matches the line, ignoring case, is clicked. Only an
		// unanswered line falls through to the screen commands below, so "back" closes the dialog,
		// not the activity.
		if (dialog != null && dialog.isShowing()) {
			boolean answered = line.matches("\\d+") || line.equals("back");
			if (line.equals("back")) dialog.cancel();
			if (line.matches("\\d+")) shadowOf(dialog).clickOnItem(Integer.parseInt(line));
			for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
				Button b = dialog.getButton(button);
				if (!answered && b != null && b.getText().toString().equalsIgnoreCase(line)) {
					b.performClick();
					answered = true;
				}
			}
			if (answered) {
				settle();
				return;
			}
		}
		if (words[0].equals("tap")) {
			ListView list = ((ListActivity) top).getListView();
			// A number is taken as the row position. Otherwise, the first row whose trimmed
			// collected text starts with rest is chosen; if none matches, the position stays -1.
			int position = rest.matches("\\d+") ? Integer.parseInt(rest) : -1;
			for (int i = 0; position < 0 && i < list.getAdapter().getCount(); i++) {
				StringBuilder texts = new StringBuilder();
				collect(list.getAdapter().getView(i, null, list), texts);
				if (texts.toString().trim().startsWith(rest)) position = i;
			}
			shadowOf(list).performItemClick(position);
		} else if (words[0].equals("scroll")) {
			ListView list = ((ListActivity) top).getListView();
			// Selecting the last row is how the search screen is asked for its next page, as
			// HubTest does.
			list.setSelection(list.getCount() - 1);
		} else if (words[0].equals("hold")) {
			String[] parts = rest.split(" ", 2);
			// "hold 2 Delete" passes the gear_item entry titled Delete with a context info of
			// position 2 and id 0; the target view is null.
			top.onContextItemSelected(item(top, R.menu.gear_item, parts[1], new AdapterView.AdapterContextMenuInfo(null, Integer.parseInt(parts[0]), 0)));
		} else if (words[0].equals("menu")) {
			top.onOptionsItemSelected(item(top, R.menu.main, rest, null));
		} else if (words[0].equals("click")) {
			// An unknown id name gives 0, so findViewById returns null and the resulting
			// NullPointerException is printed by the loop in run().
			top.findViewById(id(rest)).performClick();
		} else if (words[0].equals("type")) {
			String[] parts = rest.split(" ", 2);
			// With no text after the name, the field is cleared.
			field(top, parts[0]).setText(parts.length > 1 ? parts[1] : "");
		} else if (words[0].equals("back")) {
			// A back press is sent as a key down followed by a key up, the same pair a hardware
			// key produces.
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (words[0].equals("view")) {
			// Opens MainActivity with a VIEW intent for a file URI, as a file manager would when a
			// .cog file is opened.
			open(new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(new java.io.File(rest))).setClass(app, MainActivity.class));
		} else if (words[0].equals("say")) {
			app.sendBroadcast(new Intent(app, VoiceCommandReceiver.class).putExtra("spokenText", rest));
		} else if (words[0].equals("account")) {
			shadowOf(AccountManager.get(app)).addAccount(new Account(rest, "com.google"));
		} else if (words[0].equals("wait")) {
			// Sleeps for real time and also advances the main looper's clock in 100 ms steps, so
			// both other threads and delayed posts make progress; "wait 2" gives about 20 steps.
			for (long end = System.currentTimeMillis() + Long.parseLong(rest) * 1000; System.currentTimeMillis() < end;) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			}
		} else {
			System.out.println("Commands: a dialog's button or item number; tap N or tap <row's first text> (list row); scroll (to the list's last row); hold N Settings|Upload|Delete;"
					+ " menu Running; click <view id> (rl_newgear, searchIcon, view_back); type <view id or setting> <text>;"
					+ " back; view <.cog file> (opens it with the app); say <phrase>; account <name> (adds a com.google account); wait <seconds>; quit");
			// Help is printed without calling settle, so the screen is not printed again.
			return;
		}
		settle();
	}

	/** What the phone does after a touch: runs what was posted, starts services and screens, closes finished ones. */
	private void settle() {
		// Each round handles at most one started service or activity, or closes the finished
		// screens, and then idles again. The loop stops early in a round that changes nothing, and
		// the limit of 20 rounds ends a chain that never stops starting things.
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				service(intent.getComponent().getClassName(), intent).startCommand(0, 1);
				continue;
			}
			intent = shadowOf(app).getNextStartedActivity();
			// An intent without a component, which would be meant for another app, can't be built
			// here, so it is only printed.
			if (intent != null && intent.getComponent() != null) {
				open(intent);
				continue;
			}
			if (intent != null) System.out.println("(the app asks the phone for " + intent + ")");
			boolean closed = false;
			// Screens are scanned from the top down. Only a screen that was on top (i equals the
			// size after removal) is paused and stopped, and the one below it is brought back
			// through restart, start and resume. Screens lower in the stack are just destroyed.
			for (int i = screens.size() - 1; i >= 0; i--) {
				if (!screens.get(i).get().isFinishing()) continue;
				ActivityController<? extends Activity> screen = screens.remove(i);
				if (i == screens.size()) {
					screen.pause().stop();
					if (i > 0) {
						screens.get(i - 1).restart().start().resume();
						// the phone requeries a managed cursor when its screen comes back; Robolectric's shadow keeps them apart
						for (android.database.Cursor managed : shadowOf(top()).getManagedCursors()) managed.requery();
					}
				}
				screen.destroy();
				closed = true;
			}
			// Closing the last screen ends the program with status 0, as if the app had left.
			if (screens.isEmpty()) {
				System.out.println("(the app has closed)");
				System.exit(0);
			}
			if (!closed) break;
		}
		// The loop walks a copy because it removes entries during iteration; forgetting a
		// self-stopped service means the next start creates a fresh one.
		for (ServiceController<? extends Service> s : new ArrayList<ServiceController<? extends Service>>(services.values())) {
			if (shadowOf(s.get()).isStoppedBySelf()) {
				services.values().remove(s);
				s.destroy();
			}
		}
		show();
	}

	private ServiceController<? extends Service> service(String name, Intent intent) {
		ServiceController<? extends Service> s = services.get(name);
		if (s == null) {
			try {
				// The service is created only once per class name; its onBind result is registered
				// so that a bindService for that class gets this same service's binder.
				s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, s);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, s.get().getClass()), new ComponentName(app, name), s.get().onBind(intent));
		}
		// withIntent sets the intent that the next startCommand hands to the service.
		return s.withIntent(intent);
	}

	private void open(Intent intent) {
		// Makes sure ScriptService exists and its binder is registered before RunningGearsActivity
		// is built.
		if (intent.getComponent().getClassName().equals(RunningGearsActivity.class.getName())) service(ScriptService.class.getName(), intent);
		// The old top is paused and stopped as on the phone, and setup() takes the new screen
		// through create, start and resume.
		if (!screens.isEmpty()) screens.get(screens.size() - 1).pause().stop();
		screens.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
	}

	private Class<? extends Activity> activityClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private Activity top() {
		return screens.get(screens.size() - 1).get();
	}

	private int id(String name) {
		// This gives 0 when the app has no id of that name, which field() uses to fall back to
		// setting names.
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/** An EditText by its id, or a gear setting's field by the setting's name. */
	private EditText field(Activity top, String name) {
		// Each settings_list row holds the label TextView first and the EditText second; the label
		// must match exactly.
		if (id(name) != 0) return (EditText) top.findViewById(id(name));
		ViewGroup settings = (ViewGroup) top.findViewById(R.id.settings_list);
		for (int i = 0; i < settings.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) settings.getChildAt(i);
			if (((TextView) row.getChildAt(0)).getText().toString().equals(name)) return (EditText) row.getChildAt(1);
		}
		throw new IllegalArgumentException("no field " + name);
	}

	/** The item of the app's own menu resource whose title is given, as the phone hands it to the activity. */
	private MenuItem item(Activity top, int menuRes, String title, final ContextMenu.ContextMenuInfo info) {
		// Inflates into a PopupMenu's Menu to get real items. The proxy answers getMenuInfo with
		// the given info, as context items have it, and passes every other call through to the
		// real item.
		Menu menu = new PopupMenu(top, new View(top)).getMenu();
		top.getMenuInflater().inflate(menuRes, menu);
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equalsIgnoreCase(title)) {
				return (MenuItem) java.lang.reflect.Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
						(proxy, method, args) -> method.getName().equals("getMenuInfo") ? info : method.invoke(item, args));
			}
		}
		throw new IllegalArgumentException("no menu item " + title);
	}

	private void show() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification n : nm.getActiveNotifications()) {
			CharSequence text = n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
			// put returns the previous text, so a notification is printed the first time it
			// appears and whenever its text changes.
			if (!String.valueOf(text).equals(shownNotifications.put(n.getId(), String.valueOf(text)))) System.out.println("[notification] " + text);
		}
		String toast = ShadowToast.getTextOfLatestToast();
		// A toast is printed only when its text differs from the last one printed, so the same
		// text twice in a row prints once.
		if (toast != null && ShadowToast.getLatestToast() != null && !toast.equals(shownToast)) System.out.println("[toast] " + toast);
		shownToast = toast;
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// While a dialog shows, only the dialog is printed, and only once; the screen under it is
		// not printed again.
		if (dialog != null && dialog.isShowing()) {
			if (dialog != shownDialog) {
				System.out.println("== dialog: " + shadowOf(dialog).getTitle());
				if (shadowOf(dialog).getMessage() != null) System.out.println(shadowOf(dialog).getMessage());
				CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
				for (int i = 0; items != null && i < items.length; i++) System.out.println("  " + i + ": " + items[i]);
				for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
					if (dialog.getButton(button) != null && dialog.getButton(button).getText().length() > 0) System.out.println("  [" + dialog.getButton(button).getText() + "]");
				}
				shownDialog = dialog;
			}
			return;
		}
		shownDialog = null;
		Activity top = top();
		System.out.println("== " + top.getClass().getSimpleName());
		// The content view tree is printed here; list rows are printed separately with their
		// positions, because print() skips ListViews.
		print(top.getWindow().getDecorView().findViewById(android.R.id.content));
		if (top instanceof ListActivity) {
			ListView list = ((ListActivity) top).getListView();
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list);
				StringBuilder texts = new StringBuilder();
				collect(row, texts);
				System.out.println("  " + i + ":" + texts);
			}
		}
	}

	private void print(View view) {
		// A ListView, or a view that isn't visible, is skipped along with all of its children.
		if (view instanceof ListView || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			// Only the app's own ids, whose top byte is 0x7f, get a name prefix: for example
			// 0x7f0a0012 >>> 24 is 0x7f, while framework ids and unset ids are printed bare.
			String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? app.getResources().getResourceEntryName(view.getId()) + ": " : "";
			System.out.println("  " + name + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}

	private static void collect(View view, StringBuilder texts) {
		// Gathers each TextView's text depth-first, each one prefixed by a space, which is why the
		// tap command trims before matching.
		if (view instanceof TextView) texts.append(' ').append(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
