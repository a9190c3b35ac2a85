/*
 * Gives every Robolectric test a running StandInServer before it starts. Afterwards it drains
 * pending work, stops the server and drops the shared Database, so the next test opens a new one.
 * settle is the sync point tests call after anything that fetches. It pumps the main looper until
 * the AsyncTask pool and the looper have stayed idle for three checks in a row.
 */
package com.norlaren.codex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norlaren.codex.db.Database;
import com.norlaren.codex.stubs.StandInServer;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test against a fresh stand-in server and a fresh database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String API = "http://novels.example/wp-json/reader";

	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	@After
	public void stopServer() throws Exception {
		// Draining comes first, so no task still running reaches the server after it stops or the
		// database after it closes.
		settle();
		server.stop();
		// The singleton field is private, so reflection is the only way to close and clear it.
		Database db = ReflectionHelpers.getStaticField(Database.class, "instance");
		if (db != null) {
			db.close();
			ReflectionHelpers.setStaticField(Database.class, "instance", null);
		}
	}

	/**
	 * Waits until the background tasks are done and the main looper has run what they posted.
	 */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Requiring three idle checks in a row, 10 ms apart, catches a task that posts new work
		// just after a check. At most 1000 rounds, about ten seconds, are allowed before the test
		// fails.
		int quiet = 0;
		for (int i = 0; i < 1000 && quiet < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle();
			quiet = idle ? quiet + 1 : 0;
			Thread.sleep(10);
		}
		if (quiet < 3) {
			fail("background work did not finish");
		}
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
