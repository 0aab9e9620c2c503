/*
 * Checks the app's first state, its options menu and its crash handler. The first two tests start
 * the app through AppDriver on data source 0, and the Closing base tears it down after each test.
 * The crash test uses no app. It runs CustomExceptionHandler against a local HTTP server and a
 * temporary folder, with the default handler swapped in for the test.
 */
package com.zenrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;
import com.zenrevia.logic.common.CustomExceptionHandler;
import com.zenrevia.logic.common.Status;
import com.zenrevia.ui.AppPreferences;
import com.zenrevia.ui.HelpActivity;
import com.zenrevia.ui.PrivacyActivity;
import com.zenrevia.ui.UI;
import com.zenrevia.ui.ZenreVia;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends AppDriver.Closing {

	/**
	 * Gives each test a fresh empty folder, so the crash test can expect exactly one saved trace.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startsOnTheSpeedTabWithTheDialWaitingAndAcraInitialised() throws Exception {
		AppDriver app = new AppDriver(0);
		// Lets the main looper run for a while, so the dial shows its first status.
		app.runFor(300);

		assertEquals(3, app.activity.getTabHost().getTabWidget().getTabCount());
		assertEquals(0, app.activity.getTabHost().getCurrentTab());
		assertEquals(Status.Waiting, app.dial().getCurrentStatus());
		assertTrue(ACRA.getErrorReporter() != null);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);

		// closed, the screen refreshes no more
		Object ui = AppDriver.field(app.activity, ZenreVia.class, "ui");
		// The refresh handler and its runnable are private to UI, so they are read by reflection
		// before the app is closed.
		Handler refresh = (Handler) AppDriver.field(ui, UI.class, "updateUIHandler");
		Runnable update = (Runnable) AppDriver.field(ui, UI.class, "updateUIClass");
		AppDriver.closeAll();
		// Once the activity is destroyed, no refresh runnable may stay queued.
		assertFalse(refresh.hasCallbacks(update));
	}

	@Test
	public void menuOpensHelpPrivacyAndPreferencesAndQuitEnds() throws Exception {
		AppDriver app = new AppDriver(0);

		app.activity.onOptionsItemSelected(new RoboMenuItem(R.id.help));
		// getNextStartedActivity takes the next recorded intent off the queue, so each menu check
		// sees only the activity it just started.
		Intent help = shadowOf((Activity) app.activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertEquals(helpScreen.getString(R.string.help), helpScreen.getTitle());

		app.activity.onOptionsItemSelected(new RoboMenuItem(R.id.privacy));
		Intent privacy = shadowOf((Activity) app.activity).getNextStartedActivity();
		assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
		Robolectric.buildActivity(PrivacyActivity.class, privacy).setup();

		app.activity.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		Intent preferences = shadowOf((Activity) app.activity).getNextStartedActivity();
		assertEquals(AppPreferences.class.getName(), preferences.getComponent().getClassName());
		PreferenceActivity screen = Robolectric.buildActivity(AppPreferences.class, preferences).setup().get();
		// The summaries show the stored values with their units. Data source 0 shows as
		// Accelerometer.
		assertEquals("1200 lbs", screen.findPreference("carMass").getSummary());
		assertEquals("30 mph", screen.findPreference("minSpeedDifferenceGps").getSummary());
		assertEquals("Accelerometer", screen.findPreference("dataSourceType").getSummary());

		// Back on the main screen must not finish the activity. Only Quit does, and it also kills
		// the process, which ShadowProcess records.
		app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(app.activity.isFinishing());

		app.activity.onOptionsItemSelected(new RoboMenuItem(R.id.quit));
		assertTrue(app.activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void crashHandlerSavesTheTracePostsItAndHandsOn() throws Exception {
		AtomicReference<String> posted = new AtomicReference<String>();
		// Port 0 lets the system choose a free port. The URL built below reads that port back from
		// getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", exchange -> {
			// The body is stored still form-encoded, which is why the asserts below look for '+'
			// in place of a space.
			posted.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 means the reply has no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// This must be set before the handler is built, because its constructor captures the
		// current default. The lambda then records what is handed on.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
		try {
			// The folder does not exist yet, so writeToFile has to create it.
			File traces = new File(folder.getRoot(), "zenrevia");
			CustomExceptionHandler handler = new CustomExceptionHandler(traces.getPath(),
					"http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
			IllegalStateException crash = new IllegalStateException("dial broke");

			// The handler is called directly instead of letting the exception escape, so the test
			// thread keeps running.
			handler.uncaughtException(Thread.currentThread(), crash);

			File[] saved = traces.listFiles();
			assertEquals(1, saved.length);
			assertTrue(new String(Files.readAllBytes(saved[0].toPath())).contains("dial broke"));
			assertNotNull(posted.get());
			assertTrue(posted.get().contains("stacktrace=") && posted.get().contains("dial+broke"));
			assertEquals(crash, handedOn.get());
		} finally {
			// Restores the earlier default, so later tests keep their own handler.
			Thread.setDefaultUncaughtExceptionHandler(previous);
			server.stop(0);
		}
	}
}
