/*
 * Tests NativeWin under Robolectric, mainly by reading the messages logged under the
 * "nativewin-lib" tag, and also by checking toasts, started activities, window flags, the
 * clipboard and key handling. Before each test a marker file is created, so the activity starts
 * the desktop; the tests that delete it check that the user is sent to the installer instead.
 * natives() returns the logged messages in order, and several assertions count on the dimension
 * and resume lines coming first. surfaceChanged calls the callbacks that the activity registered
 * on the surface view, just as a platform surface change would.
 */
package org.veldania.desktop;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of NativeWin, read from the lines that the stand-in for nativewin-lib logs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class NativeWinTest {
	/**
	 * The activity starts the desktop only while this file exists; setup creates it and the
	 * installer tests delete it.
	 */
	private static final File MARKER = new File("/data/local/tmp/mxwin/tmp/X11fakekey");
	/**
	 * Package that the activity opens when the marker is missing; its name also appears in the
	 * failure toast.
	 */
	private static final String INSTALLER = "org.veldania.installer";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs before each test, so every test begins with the marker in place; mkdirs comes first
	 * because createNewFile fails when the parent folders are absent.
	 */
	@Before
	public void installed() throws IOException {
		MARKER.getParentFile().mkdirs();
		MARKER.createNewFile();
	}

	/**
	 * Gives the message text of every line logged under the native tag, in logging order, so tests
	 * can compare whole sequences or single positions.
	 */
	private static List<String> natives() {
		return ShadowLog.getLogsForTag("nativewin-lib").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	/**
	 * Calls surfaceChanged on each registered callback with the view's current size, and returns
	 * the view so a caller can go on to destroy the surface.
	 */
	private static SurfaceView surfaceChanged(NativeWin activity) {
		SurfaceView view = activity.findViewById(R.id.surfaceview);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
		}
		return view;
	}

	// Start the desktop
	@Test
	public void startHandsRealSizeBarsAndDisplayToNative() {
		// setup runs create, start, postCreate, resume and visible, so the log holds the dimension
		// line and then the resume line.
		NativeWin activity = Robolectric.buildActivity(NativeWin.class).setup().get();

		// The last field of the dimension line is the chosen display; with only the default
		// display it is 0.
		assertEquals(List.of("nativewinDimension 470 320 48 24 0", "nativewinOnResume"), natives());
		assertFalse(activity.isFinishing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	// Choose the display: the last one that is on, other than 0; with none, 0 (above)
	@Test
	public void lastSecondaryDisplayThatIsOnIsChosen() {
		// Three extra displays: the first two stay on and the third is switched off, so the choice
		// has to skip the off one and take the second, not the first.
		ShadowDisplayManager.addDisplay("");
		int chosen = ShadowDisplayManager.addDisplay("");
		int off = ShadowDisplayManager.addDisplay("");
		DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
		shadowOf(displays.getDisplay(off)).setState(Display.STATE_OFF);

		Robolectric.buildActivity(NativeWin.class).setup();

		// Only the display field differs from the default case.
		assertEquals("nativewinDimension 470 320 48 24 " + chosen, natives().get(0));
	}

	// Send the user to the installer
	@Test
	public void withoutMarkerMissingInstallerIsToldAndActivityFinishes() {
		MARKER.delete();

		// Only create runs, because the activity finishes there.
		NativeWin activity = Robolectric.buildActivity(NativeWin.class).create().get();

		assertTrue(activity.isFinishing());
		// No launcher entry for the installer is registered in this test, so starting it fails and
		// a toast names the package.
		assertEquals("Cannot start " + INSTALLER, ShadowToast.getTextOfLatestToast());
		// Leaving early must not reach the native side at all.
		assertEquals(List.of(), natives());
	}

	@Test
	public void withoutMarkerInstalledInstallerIsStarted() {
		MARKER.delete();
		// Registers a launcher activity for the installer so that the package manager can resolve
		// the start.
		ComponentName main = new ComponentName(INSTALLER, INSTALLER + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		NativeWin activity = Robolectric.buildActivity(NativeWin.class).create().get();

		// The started intent targets the registered entry, and no toast is shown because the start
		// worked.
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
		assertTrue(activity.isFinishing());
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(List.of(), natives());
	}

	@Test
	public void markerGoneBeforeLaterResumeSendsToInstaller() {
		// The marker is there for the first resume and is removed while paused; clearing the log
		// leaves only the lines from the second resume.
		ActivityController<NativeWin> controller = Robolectric.buildActivity(NativeWin.class).setup().pause();
		MARKER.delete();
		ShadowLog.clear();

		controller.resume();

		assertTrue(controller.get().isFinishing());
		assertEquals("Cannot start " + INSTALLER, ShadowToast.getTextOfLatestToast());
		// The marker is checked again on every resume, so a missing one skips the native resume
		// call.
		assertFalse(natives().contains("nativewinOnResume"));
	}

	// Hand over the drawing surface
	@Test
	public void landscapeSurfaceIsAcceptedAndDestroyedOneDetached() {
		NativeWin activity = Robolectric.buildActivity(NativeWin.class).setup().get();

		SurfaceView view = surfaceChanged(activity);
		// The surface is destroyed through the first registered callback only.
		shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceDestroyed(view.getHolder());

		List<String> lines = natives();
		// Positions 2 and 3 come after the dimension and resume lines: one set-surface line from
		// the change and one from the destroy.
		assertEquals(List.of("nativewinSetSurface null 1 -> 0", "nativewinSetSurface null 0 -> 0"), lines.subList(2, 4));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	@Config(qualifiers = "port")
	public void portraitSurfaceIsRejected() {
		NativeWin activity = Robolectric.buildActivity(NativeWin.class).setup().get();

		surfaceChanged(activity);

		// The set-surface line is again third, but in portrait its result field differs and a
		// toast replaces the desktop.
		assertEquals("nativewinSetSurface null 0 -> 1", natives().get(2));
		assertEquals("Desktop has to run in landscape mode", ShadowToast.getTextOfLatestToast());
	}

	// Follow the lifecycle
	@Test
	public void lifecycleReachesNative() {
		// The filter keeps only the lifecycle calls, which shows that stop sends nothing to the
		// native side.
		Robolectric.buildActivity(NativeWin.class).setup().pause().stop().destroy();

		List<String> lifecycle = natives().stream().filter(line -> line.startsWith("nativewinOn")).collect(Collectors.toList());
		assertEquals(List.of("nativewinOnResume", "nativewinOnPause", "nativewinOnDestroy"), lifecycle);
	}

	// Share the clipboard
	@Test
	public void clipboardTextCrossesBothWays() {
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The Android clipboard holds text before the activity starts.
		clipboard.setPrimaryClip(ClipData.newPlainText("android", "copied on Android"));
		ActivityController<NativeWin> controller = Robolectric.buildActivity(NativeWin.class).setup();

		// Gaining focus passes the current clipboard text to the native side.
		controller.windowFocusChanged(true);
		// Clearing before pause proves that the clip found afterwards, labelled "X11 text", was
		// written back by the activity when it paused.
		clipboard.clearPrimaryClip();
		controller.pause();

		assertTrue(natives().contains("nativewinSetClip copied on Android"));
		assertEquals("X11 text", clipboard.getPrimaryClip().getDescription().getLabel());
		assertEquals("copied on Android", clipboard.getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void emptyClipboardSendsNothing() {
		// With no primary clip, gaining focus logs no set-clip line.
		Robolectric.buildActivity(NativeWin.class).setup().windowFocusChanged(true);

		assertTrue(natives().stream().noneMatch(line -> line.startsWith("nativewinSetClip")));
	}

	// Shut down with the device
	@Test
	public void shutdownBroadcastReachesNative() {
		Robolectric.buildActivity(NativeWin.class).setup();

		// The broadcast is queued on the main looper, and idle delivers it to the receiver that
		// the activity registered.
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(natives().contains("nativewinShutdown"));
	}

	// Keep input for the desktop (Robolectric has no input channel to show pointer capture)
	@Test
	public void focusGainRestoresFullScreen() {
		ActivityController<NativeWin> controller = Robolectric.buildActivity(NativeWin.class).setup();
		View decor = controller.get().getWindow().getDecorView();
		// Clearing the flags first shows that gaining focus sets them again.
		decor.setSystemUiVisibility(0);

		controller.windowFocusChanged(true);

		int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// Only the three flags are masked, so other visibility bits do not matter.
		assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
	}

	@Test
	public void everyKeyIsConsumedBackIncluded() {
		NativeWin activity = Robolectric.buildActivity(NativeWin.class).setup().get();

		// Back is consumed on both press and release, so the activity does not finish; an ordinary
		// key is consumed too.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(activity.isFinishing());
	}
}
