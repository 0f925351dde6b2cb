/*
 * Launches the activity named by the package's launcher intent and drives it through a full
 * lifecycle, printing every log line to standard output. If the activity finishes during create,
 * the latest toast is printed and the activity is destroyed. Otherwise it resumes and gains focus,
 * runs 200 ms of main-looper time, gets surface-created and surface-changed calls on each
 * callback, and is then paused, stopped and destroyed.
 */
package org.veldania.desktop;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The start: Robolectric as the Android host launches NativeWin from the manifest's launcher entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Start {
	@Test
	public void start() throws Exception {
		// Every log line, including the native ones, goes to standard output, so a run shows the
		// whole exchange.
		ShadowLog.stream = System.out;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("org.veldania.desktop");
		// The class comes from the manifest's launcher entry; asSubclass throws if it is not an
		// Activity.
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> host = Robolectric.buildActivity(main, launch).create();
		Activity activity = host.get();
		// As Android does, an activity that finishes in onCreate goes straight to onDestroy.
		if (activity.isFinishing()) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast() + "; finishing: true");
			host.destroy();
			return;
		}
		host.start().postCreate(null).resume().visible().windowFocusChanged(true);
		// Runs the tasks posted for the next 200 ms of looper time, such as ones delayed after
		// focus.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
		SurfaceView view = activity.findViewById(R.id.surfaceview);
		// Created comes before changed, the same order the platform uses.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
			callback.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
		}
		host.pause().stop().destroy();
	}
}
