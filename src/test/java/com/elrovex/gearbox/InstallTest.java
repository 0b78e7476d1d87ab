package com.elrovex.gearbox;

import static com.elrovex.gearbox.TestGears.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

	@Test
	public void firstStartAgreeInstallsInterpreterAndOpensGearList() throws Exception {
		directTasks();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(InstallerActivity.class.getName(), next.getComponent().getClassName());
		InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class, next).setup().get();
		assertEquals("License agreement", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		click(AlertDialog.BUTTON_POSITIVE);

		File python = new File(app().getFilesDir(), "python/bin/python");
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(python.toPath())));
		Process run = new ProcessBuilder(python.getPath(), "-c", "print(6*7)").start();
		assertEquals("42", new String(run.getInputStream().readAllBytes()).trim());
		for (String folder : new String[] { "com.elrovex.gearbox/gears", "com.elrovex.gearbox/tmp", "com.elrovex.gearbox/saved",
				"Android/data/com.elrovex.gearbox/files/extras/tmp" }) {
			assertTrue(folder, storage(folder).isDirectory());
		}
		assertTrue(app().getSharedPreferences("com.elrovex.gearbox", 0).getBoolean("installed", false));
		assertEquals(MainActivity.class.getName(), shadowOf(installer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(installer.isFinishing());
	}

	@Test
	public void disagreeAsksToUninstallAndCloses() {
		InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();
		click(AlertDialog.BUTTON_NEGATIVE);
		Intent uninstall = shadowOf(installer).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.elrovex.gearbox", uninstall.getDataString());
		assertTrue(installer.isFinishing());
		assertFalse(app().getSharedPreferences("com.elrovex.gearbox", 0).getBoolean("installed", false));
	}

	@Test
	public void oldGearsInTheGearsFolderAreAddedOnYes() throws Exception {
		File old = storage("com.elrovex.gearbox/gears/old-gear");
		Utils.unzipFile(cog("clock.cog", "Clock", "what time is it", "print(1)").getPath(), old.getPath());
		install();
		assertEquals("Gears found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(old, gearFolder("Clock"));
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gearListShowsNameAndDescriptionAndMenuOpensRunning() throws Exception {
		install();
		installCog(cog("clock.cog", "Clock", "what time is it", "print(1)"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Clock", ((TextView) row.findViewById(R.id.gear_name)).getText().toString());
		assertEquals("About Clock", ((TextView) row.findViewById(R.id.gear_descrip)).getText().toString());

		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		MenuItem running = menu.findItem(R.id.running);
		assertEquals("Running", running.getTitle().toString());
		main.onOptionsItemSelected(running);
		assertEquals(RunningGearsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
