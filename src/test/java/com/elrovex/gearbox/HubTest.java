/*
 * Robolectric tests for uploading gears to a hub and searching it. A local GearHub server is
 * reached through the standard http.proxyHost and http.proxyPort properties, so the app's HTTP
 * requests go to it. setUp adds a Google account, installs the Mail and Lamp gears and opens
 * MainActivity. tearDown stops the hub and clears the proxy, so later tests make no proxied
 * requests.
 */
package com.elrovex.gearbox;

import static com.elrovex.gearbox.TestGears.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;
import android.widget.ListView;

import com.elrovex.crypt.Crypto;

import gearhub.GearHub;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HubTest {
	private GearHub hub;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		install();
		// The hub's real port is read back through getPort for the proxy setting.
		hub = new GearHub(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(hub.getPort()));
		shadowOf(AccountManager.get(app())).addAccount(new Account("me@example.com", "com.google"));
		installCog(cog("mail.cog", "Mail", "read mail", "print(1)"));
		installCog(cog("lamp.cog", "Lamp", "lights on", "print(1)"));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		hub.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Picks Upload from a row's context menu and runs the service this starts.
	 */
	private void upload(int position) throws Exception {
		main.onContextItemSelected(contextItem(R.id.upload, position));
		runNextService();
	}

	@Test
	public void uploadAsksForAccountThenPacksPostsAndKeepsTheOnlineId() throws Exception {
		File gear = gearFolder("Mail");
		main.onContextItemSelected(contextItem(R.id.upload, 0));
		// With no account chosen yet, the app shows a dialog instead of starting a service;
		// picking item 0 chooses the account.
		assertNull(shadowOf(app()).getNextStartedService());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		runNextService();
		assertEquals("Gear uploaded.", notificationText(2));
		String onlineid = Gear.getXmlData(gear).get("onlineid");
		// A successful upload stores a 13-character online id and leaves the local settings as
		// they were.
		assertEquals(13, onlineid.length());
		assertEquals("bob" + Crypto.encryptString("secret"), Gear.getXmlData(gear).get("settings"));

		File sent = storage("sent");
		// The copy packed for sending has its settings and online id emptied but still holds the
		// code.
		Utils.unzipFile(storage("com.elrovex.gearbox/saved/" + gear.getName() + ".cog").getPath(), sent.getPath());
		HashMap<String, String> sentData = Gear.getXmlData(sent);
		assertEquals("Mail", sentData.get("name"));
		assertEquals("", sentData.get("settings"));
		assertEquals("", sentData.get("onlineid"));
		assertTrue(new File(sent, "main.py").exists());

		upload(0);
		// Uploading again keeps the same online id.
		assertEquals(onlineid, Gear.getXmlData(gear).get("onlineid"));

		// A gear whose data.xml has no onlineid can't have its settings cleared: nothing is packed or sent.
		File lamp = gearFolder("Lamp");
		File data = new File(lamp, "data.xml");
		// Removes the onlineid element from Lamp's data.xml, so the upload must fail and leave no
		// packed cog.
		Files.write(data.toPath(), new String(Files.readAllBytes(data.toPath()), "UTF-8").replace("<onlineid></onlineid>", "").getBytes("UTF-8"));
		upload(1);
		assertEquals("Gear upload failed.", notificationText(2));
		assertFalse(storage("com.elrovex.gearbox/saved/" + lamp.getName() + ".cog").exists());

		hub.stop();
		// With the hub stopped, the upload fails and the stored online id stays unchanged.
		upload(0);
		assertEquals("Gear upload failed.", notificationText(2));
		assertEquals(onlineid, Gear.getXmlData(gear).get("onlineid"));
	}

	@Test
	public void searchListsHubGearsAndTapInstallsOne() throws Exception {
		// A stored account lets uploads skip the account dialog; uploading Lamp twice still leaves
		// two gears on the hub.
		app().getSharedPreferences("com.elrovex.gearbox", 0).edit().putString("userAccount", "me@example.com").commit();
		upload(0);
		upload(1);
		upload(1);
		List<Runnable> asked = new ArrayList<Runnable>();
		// Tasks are collected instead of run, so the test decides when the first page arrives; a
		// tap on the loading row before that starts nothing.
		ShadowPausedAsyncTask.overrideExecutor(asked::add);
		SearchOnlineActivity search = Robolectric.buildActivity(SearchOnlineActivity.class).setup().get();
		ListView list = search.getListView();
		shadowOf(list).performItemClick(0); // the loading row, while the first page is on its way
		asked.remove(0).run();
		idle();
		assertNull(shadowOf(app()).getNextStartedService());
		directTasks();
		assertEquals(2, search.gears.size());
		assertEquals("Mail", search.gears.get(0).name);
		assertEquals("About Lamp", search.gears.get(1).description);

		// Tapping installs the hub's Lamp as a third gear in the database.
		shadowOf(list).performItemClick(1); // the hub's gear id "2"
		idle();
		runNextService();
		DbHelper db = new DbHelper(app()).open();
		Cursor c = db.fetchGears();
		assertEquals(3, c.getCount());
		c.moveToLast();
		assertEquals("Lamp", c.getString(c.getColumnIndex("name")));
		c.close();
		db.close();

		// With the hub out of reach the screen asks once, not again at each layout.
		hub.stop();
		// With the hub down, the screen queues exactly one request, and no further ones follow
		// from layout.
		ShadowPausedAsyncTask.overrideExecutor(asked::add);
		Robolectric.buildActivity(SearchOnlineActivity.class).setup();
		asked.remove(0).run();
		idle();
		assertEquals(0, asked.size());
	}

	@Test
	public void searchLoadsTheNextPageAtTheBottomUntilTheHubEndsIt() throws Exception {
		// Eleven gears are uploaded in total: the first page shows 10, selecting the last row adds
		// the 11th, and selecting it again adds nothing once the hub has no more.
		for (int i = 3; i <= 11; i++) installCog(cog("gear" + i + ".cog", "Gear" + i, "gear " + i, "print(1)"));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		app().getSharedPreferences("com.elrovex.gearbox", 0).edit().putString("userAccount", "me@example.com").commit();
		for (int i = 0; i < 11; i++) upload(i);
		SearchOnlineActivity search = Robolectric.buildActivity(SearchOnlineActivity.class).setup().get();
		idle();
		ListView list = search.getListView();
		assertEquals(10, search.getListAdapter().getCount());

		list.setSelection(list.getCount() - 1);
		idle();
		assertEquals(11, search.getListAdapter().getCount());
		assertEquals("Gear11", search.gears.get(10).name);

		list.setSelection(list.getCount() - 1);
		idle();
		assertEquals(11, search.getListAdapter().getCount());
	}
}
