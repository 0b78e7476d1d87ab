package com.elrovex.gearbox;

import static com.elrovex.gearbox.TestGears.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.python27.process.MyScriptProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RunningTest {
	private static final String SLEEPER = "import time\ntime.sleep(60)\n";
	private ScriptService service;

	@Before
	public void setUp() {
		install();
	}

	@After
	public void tearDown() {
		if (service != null) {
			for (MyScriptProcess process : service.mScriptProcesses) process.kill();
		}
	}

	private MainActivity gearList() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void tapGearRunsMainPyInItsFolderUntilItEnds() throws Exception {
		installCog(cog("w.cog", "Writer", "write", "import os, sys\nopen('out.txt', 'w').write(os.path.basename(sys.argv[0]) + ' ' + sys.argv[1])\n"));
		File out = new File(gearFolder("Writer"), "out.txt");
		shadowOf(gearList().getListView()).performItemClick(0);
		service = (ScriptService) runNextService();
		waitUntil(() -> shadowOf(service).isStoppedBySelf());
		assertEquals("main.py --foreground", new String(Files.readAllBytes(out.toPath())));
		assertTrue(service.mScriptProcesses.isEmpty());
	}

	@Test
	public void gearWithoutScriptSaysSo() throws Exception {
		installCog(cog("empty.cog", "Empty", "empty", null));
		shadowOf(gearList().getListView()).performItemClick(0);
		service = (ScriptService) runNextService();
		assertEquals("Script file was not found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void runningListShowsUptimeAndTapStopsAGear() throws Exception {
		installCog(cog("a.cog", "Alpha", "alpha", SLEEPER));
		installCog(cog("b.cog", "Beta", "beta", SLEEPER));
		ListView gears = gearList().getListView();
		shadowOf(gears).performItemClick(0);
		shadowOf(gears).performItemClick(1);
		ServiceController<ScriptService> controller = Robolectric.buildService(ScriptService.class, shadowOf(app()).getNextStartedService());
		controller.create().startCommand(0, 1).withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
		service = controller.get();
		idle();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ScriptService.class), service.onBind(null));

		ActivityController<RunningGearsActivity> screen = Robolectric.buildActivity(RunningGearsActivity.class).setup();
		RunningGearsActivity running = screen.get();
		idle();
		ListView list = running.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Alpha", text(list, 0, R.id.gear_name));
		assertEquals("Beta", text(list, 1, R.id.gear_name));
		String uptime = text(list, 0, R.id.gear_uptime);
		assertTrue(uptime, uptime.matches("0:00:0\\d"));
		Thread.sleep(1100);
		assertNotEquals(uptime, text(list, 0, R.id.gear_uptime));
		// Left and come back to, the screen stops its refresh and starts it again.
		screen.pause().stop();
		assertFalse(running.handler.hasCallbacks(running.refresh));
		screen.restart().resume();
		idle();
		assertTrue(running.handler.hasCallbacks(running.refresh));

		shadowOf(list).performItemClick(0);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Beta", text(list, 0, R.id.gear_name));
		assertFalse(shadowOf(service).isStoppedBySelf());
		shadowOf(list).performItemClick(0);
		waitUntil(() -> shadowOf(service).isStoppedBySelf());
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void spokenPhraseRunsTheGearWhoseRegexMatches() throws Exception {
		installCog(cog("lamp.cog", "Lamp", "lights? on", SLEEPER));
		installCog(cog("clock.cog", "Clock", "what time is it", SLEEPER));
		app().sendBroadcast(new Intent(app(), VoiceCommandReceiver.class).putExtra("spokenText", "lights on please"));
		idle();
		assertNull(shadowOf(app()).getNextStartedService());

		app().sendBroadcast(new Intent(app(), VoiceCommandReceiver.class).putExtra("spokenText", "light on"));
		idle();
		service = (ScriptService) runNextService();
		assertEquals(1, service.mScriptProcesses.size());
		assertEquals("Lamp", service.mScriptProcesses.get(0).getName());
		assertTrue(service.mScriptProcesses.get(0).isAlive());
	}

	@Test
	public void shutdownHookRunsOnceAfterNormalEndAndAfterKill() throws Exception {
		File folder = storage("work");
		folder.mkdirs();
		final AtomicInteger hooks = new AtomicInteger();
		Runnable hook = () -> hooks.incrementAndGet();
		// a megabyte of output first: the process must not block on it
		MyScriptProcess writer = MyScriptProcess.launchScript(null, "writer", null, null, hook, folder.getPath(), null,
				Arrays.asList("-c", "head -c 1000000 /dev/zero | tr '\\0' x; echo \"$GEAR\" > out.txt"),
				Collections.singletonMap("GEAR", "from env"), new File("/bin/sh"));
		waitUntil(() -> hooks.get() == 1);
		assertFalse(writer.isAlive());
		assertEquals("from env\n", new String(Files.readAllBytes(new File(folder, "out.txt").toPath())));

		MyScriptProcess sleeper = MyScriptProcess.launchScript(null, "sleeper", null, null, hook, folder.getPath(), null,
				Arrays.asList("-c", "exec sleep 60"), Collections.<String, String>emptyMap(), new File("/bin/sh"));
		assertTrue(sleeper.isAlive());
		sleeper.kill();
		waitUntil(() -> hooks.get() == 2);
		assertFalse(sleeper.isAlive());
		Thread.sleep(200);
		assertEquals(2, hooks.get());
	}
}
