package com.elrovex.gearbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests share: the phone's part (services, async tasks, the main looper) and gears to install. */
class TestGears {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/** Runs async tasks where they are started; what they post runs at idle(). */
	static void directTasks() {
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.call());
	}

	/** The first start as the user goes through it: the EULA's Agree. */
	static void install() {
		directTasks();
		Robolectric.buildActivity(InstallerActivity.class).setup();
		click(AlertDialog.BUTTON_POSITIVE);
	}

	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static String notificationText(int id) {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return String.valueOf(shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Hands the next started service its intent, as the phone would. */
	static Service runNextService() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedService();
		@SuppressWarnings("unchecked")
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		idle();
		return service;
	}

	/** The item of the gear list's long-press menu, for the gear at position. */
	static MenuItem contextItem(final int id, final int position) {
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getItemId")) return id;
						return new AdapterView.AdapterContextMenuInfo(null, position, 0);
					}
				});
	}

	/** Installs the cog through CogService, as the file browser starts it. */
	static void installCog(File cog) throws Exception {
		app().startService(new Intent(app(), CogService.class).setAction("com.elrovex.gearbox.INSTALL_COG").setData(Uri.fromFile(cog)));
		runNextService();
	}

	static File gearFolder(String name) {
		DbHelper db = new DbHelper(app()).open();
		Cursor c = db.fetchGears();
		String gearid = null;
		while (c.moveToNext()) {
			if (name.equals(c.getString(c.getColumnIndex("name")))) gearid = c.getString(c.getColumnIndex("gearid"));
		}
		c.close();
		db.close();
		return gearid == null ? null : Gear.getFolder(gearid);
	}

	static File cog(String fileName, String name, String regex, String script, String... entries) throws Exception {
		File cog = storage("cogs/" + fileName);
		cog.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cog));
		zip.putNextEntry(new ZipEntry("data.xml"));
		zip.write(("<gear><name>" + name + "</name><description>About " + name + "</description><regex>" + regex
				+ "</regex><version>1</version><onlineid>" + "</onlineid><settings><TextBox id=\"user\">bob</TextBox>"
				+ "<PassBox id=\"pass\">" + com.elrovex.crypt.Crypto.encryptString("secret") + "</PassBox></settings></gear>").getBytes("UTF-8"));
		if (script != null) {
			zip.putNextEntry(new ZipEntry("main.py"));
			zip.write(script.getBytes("UTF-8"));
		}
		for (String entry : entries) {
			zip.putNextEntry(new ZipEntry(entry));
		}
		zip.close();
		return cog;
	}
}
