/*
 * Robolectric tests for gears that come from .cog files. They cover browsing to a cog and
 * installing it, installing through a VIEW intent after a confirmation dialog, refusing a cog with
 * an entry that points outside its folder, and saving edited settings with the password stored
 * encrypted. They also cover deleting a gear after confirmation. Each test starts from
 * TestGears.install(), and the static helpers of TestGears build the cogs, run the started
 * services and look up gear folders.
 */
package com.elrovex.gearbox;

import static com.elrovex.gearbox.TestGears.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elrovex.crypt.Crypto;

import java.io.File;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GearFilesTest {

	@Before
	public void setUp() {
		install();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Adapter items are Files and are matched by exact name; a missing name fails the test.
	 */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((File) list.getAdapter().getItem(i)).getName().equals(name)) return i;
		}
		throw new AssertionError(name + " is not listed");
	}

	@Test
	public void browseToCogAndTapItInstallsTheGear() throws Exception {
		File cog = cog("new/clock.cog", "Clock", "what time is it", "print(1)");
		// notes.txt sits beside the cog, so the browser must leave it out: the "new" folder shows
		// "1 Items" and opening it lists one row.
		new File(cog.getParentFile(), "notes.txt").createNewFile();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(0, main.get().getListView().getAdapter().getCount());

		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class).setup().get();
		ListView list = browser.getListView();
		// Walks down from the root by tapping each folder of the cog's parent path in turn, for
		// example "/a/b/new" becomes a, then b, then new.
		for (String folder : cog.getParent().substring(1).split("/")) {
			int position = position(list, folder);
			if (folder.equals("new")) assertEquals("1 Items", text(list.getAdapter().getView(position, null, list), R.id.file_subtitle));
			shadowOf(list).performItemClick(position);
		}
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("clock.cog", text(row, R.id.file_title));
		// A file row's subtitle is its size in Utils.getFileSizeString's format.
		assertEquals(Utils.getFileSizeString(cog.length()), text(row, R.id.file_subtitle));
		shadowOf(list).performItemClick(0);
		// Tapping the cog starts a service, and runNextService runs that start so the install
		// happens.
		runNextService();

		File gear = gearFolder("Clock");
		assertTrue(new File(gear, "main.py").exists());
		// The gear folder's name is expected to be 36 characters long.
		assertEquals(36, gear.getName().length());
		assertEquals("Gear installed.", notificationText(1));
		// The phone requeries a managed cursor when its activity comes back; Robolectric's shadow keeps them apart.
		for (android.database.Cursor managed : shadowOf(main.get()).getManagedCursors()) managed.requery();
		// With the managed cursors requeried, the main list now shows the installed gear's name in
		// its first row.
		assertEquals("Clock", text(main.get().getListView().getAdapter().getView(0, null, null), R.id.gear_name));

		// The folders go while one is shown: back still opens the one above, empty.
		Utils.deleteDir(storage("cogs"));
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Back goes to the parent of the deleted folder, even though that parent is gone as well,
		// and lists nothing.
		assertEquals(cog.getParentFile().getParent(), ((TextView) browser.findViewById(R.id.current_path)).getText().toString());
		assertEquals(0, list.getAdapter().getCount());
		// Pressing back up to 20 times either finishes the browser or stops at the root, and the
		// path shown must end as "/".
		for (int i = 0; i < 20 && !browser.isFinishing(); i++) browser.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("/", ((TextView) browser.findViewById(R.id.current_path)).getText().toString());
	}

	@Test
	public void cogWithEntryOutsideTheGearFolderIsRefused() throws Exception {
		// The extra "../x" entry must make the install fail as a whole: no gear is registered,
		// nothing is written beside the gears folder, and only one empty gear folder is left.
		installCog(cog("evil.cog", "Evil", "evil", "print(1)", "../x"));
		assertNull(gearFolder("Evil"));
		assertFalse(storage("com.elrovex.gearbox/gears/x").exists());
		File[] gears = storage("com.elrovex.gearbox/gears").listFiles();
		assertEquals(1, gears.length);
		assertEquals(0, gears[0].list().length);

		// The phone restarts the sticky service without an intent.
		CogService service = Robolectric.buildService(CogService.class).create().get();
		// A null intent with start id 2 must still make the service stop itself.
		service.onStartCommand(null, 0, 2);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void viewIntentAsksThenInstalls() throws Exception {
		File cog = cog("lamp.cog", "Lamp", "lights on", "print(1)");
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(cog));
		Robolectric.buildActivity(MainActivity.class, view).setup();
		// Declining the dialog must start no service; the second launch with the same intent
		// accepts it and installs the gear.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(app()).getNextStartedService());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
		assertEquals("Install gear", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		click(AlertDialog.BUTTON_POSITIVE);
		runNextService();
		assertNotNull(gearFolder("Lamp"));
	}

	@Test
	public void settingsAreSavedOnLeavingAndPassBoxIsStoredEncrypted() throws Exception {
		installCog(cog("mail.cog", "Mail", "read mail", "print(1)"));
		File gear = gearFolder("Mail");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The settings item for row 0 makes MainActivity start an intent, which is then used to
		// open the settings screen twice.
		main.onContextItemSelected(contextItem(R.id.settings, 0));
		Intent open = shadowOf(main).getNextStartedActivity();

		ActivityController<GearSettingsActivity> settings = Robolectric.buildActivity(GearSettingsActivity.class, open).setup();
		LinearLayout rows = (LinearLayout) settings.get().findViewById(R.id.settings_list);
		// The cog gives two settings, holding "bob" and "secret", and the second one is a password
		// field.
		assertEquals(2, rows.getChildCount());
		EditText user = (EditText) ((LinearLayout) rows.getChildAt(0)).getChildAt(1);
		EditText pass = (EditText) ((LinearLayout) rows.getChildAt(1)).getChildAt(1);
		assertEquals("bob", user.getText().toString());
		assertEquals("secret", pass.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pass.getInputType());
		((EditText) settings.get().findViewById(R.id.et_name)).setText("Post");
		((EditText) settings.get().findViewById(R.id.et_regex)).setText("read (mail|post)");
		// A password with XML special characters; pause, stop and destroy are what trigger the
		// save.
		pass.setText("n3w<pass>&");
		settings.pause().stop().destroy();

		HashMap<String, String> data = Gear.getXmlData(gear);
		assertEquals("Post", data.get("name"));
		// The stored value is the user followed by the encrypted password, and the plain password
		// must not appear in it.
		assertEquals("bob" + Crypto.encryptString("n3w<pass>&"), data.get("settings"));
		assertFalse(data.get("settings").contains("n3w"));
		// A renamed gear keeps its folder and is then found by its new name.
		assertEquals(gear, gearFolder("Post"));

		GearSettingsActivity again = Robolectric.buildActivity(GearSettingsActivity.class, open).setup().get();
		rows = (LinearLayout) again.findViewById(R.id.settings_list);
		// Reopening the screen shows the password decrypted back to what was typed.
		assertEquals("n3w<pass>&", ((EditText) ((LinearLayout) rows.getChildAt(1)).getChildAt(1)).getText().toString());
	}

	@Test
	public void deleteAsksThenRemovesFolderAndRow() throws Exception {
		installCog(cog("a.cog", "Alpha", "alpha", "print(1)"));
		installCog(cog("b.cog", "Beta", "beta", "print(1)"));
		File alpha = gearFolder("Alpha");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		main.onContextItemSelected(contextItem(R.id.delete, 0));
		// Declining keeps both the folder and both rows; accepting, after the confirmation naming
		// Alpha, removes Alpha's folder and its row while Beta stays.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(alpha.exists());
		assertEquals(2, list.getAdapter().getCount());

		main.onContextItemSelected(contextItem(R.id.delete, 0));
		assertEquals("Are you sure you want to delete Alpha?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(alpha.exists());
		assertNull(gearFolder("Alpha"));
		assertEquals(1, list.getAdapter().getCount());
		assertNotNull(gearFolder("Beta"));
	}
}
