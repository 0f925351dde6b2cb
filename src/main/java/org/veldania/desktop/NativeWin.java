/*
 * Runs a native X11 desktop inside a full-screen landscape activity, passing Android lifecycle,
 * surface, clipboard and shutdown events to a native library through static JNI methods. On
 * creation it measures the real display size and the system bar heights, picks a target display
 * and hands these to native code. If a marker file under /data/local/tmp is missing, it launches a
 * separate installer app and finishes instead. Surface callbacks pass the drawing surface and
 * rotation to native code, and clipboard text crosses to the native side on focus gain and back on
 * pause.
 */
package org.veldania.desktop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;

public class NativeWin extends Activity implements SurfaceHolder.Callback {

	static {
		// The library is loaded when the class initialises, so it is present before any native
		// method below can be called.
		System.loadLibrary("nativewin-lib");
	}

	private SurfaceView surfaceView;

	public static native int nativewinSetSurface(Surface surface, int rotation);
	public static native void nativewinOnResume();
	public static native void nativewinOnPause();
	public static native void nativewinOnDestroy();
	public static native void nativewinDimension(int x11width, int x11height, int navbarheight, int statusbarheight, int displayID);
	public static native void nativewinX11enable();
	public static native void nativewinX11disable();
	public static native void nativewinShutdown();
	public static native void nativewinSetClip(String clip);
	public static native String nativewinGetClip();

	private static String logtag = "VeldaNia";

	/**
	 * Key and cursor state is reset on every focus gain; showcursor is set when focus is lost or
	 * native code rejects the surface.
	 */
	private int keyalt = 0;
	private int keyctl = 0;
	private int keyf1 = 0;
	private boolean showcursor = false;
	private ClipboardManager clipboard;

	/**
	 * Calls the native shutdown when the device broadcasts ACTION_SHUTDOWN; it is registered only
	 * at the end of onCreate, so the installer path leaves it unregistered, and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NativeWin.nativewinShutdown();
		}
	};

	/**
	 * Chosen by getDisplayID and passed to nativewinDimension; it stays 0 when displayManager is
	 * null.
	 */
	int displayID;
	DisplayManager displayManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		setFullScreen();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		SurfaceView surfaceView = findViewById(R.id.surfaceview);
		surfaceView.getHolder().addCallback(this);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
		getDisplayID();

		// Determine the current native size of the Android display

		Point size = new Point();
		// getRealSize includes the areas covered by system bars, so a 2400x1080 landscape panel
		// gives x11width 2400 and x11height 1080.
		getWindowManager().getDefaultDisplay().getRealSize(size);

		int x11height = size.y;
		int x11width  = size.x;

		int navbarheight = 0;
		// Bar heights are framework dimension resources looked up by name; an unknown name yields
		// identifier 0 and leaves the height at 0.
		int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			navbarheight = getResources().getDimensionPixelSize(resourceId);
		}

		int statusbarheight = 0;
		resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusbarheight = getResources().getDimensionPixelSize(resourceId);
		}

		// When this file is absent, onCreate returns before nativewinDimension, the clipboard
		// lookup and the receiver registration run.
		File wantinstall = new File("/data/local/tmp/mxwin/tmp/X11fakekey");
		if (wantinstall.exists() != true) {
			Log.d(logtag, "Starting VeldaNia installer.");
			launchinstaller();
			return;
		}

		nativewinDimension(x11width, x11height, navbarheight, statusbarheight, displayID);

		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		// Captured pointer events are reported as handled without any processing here.
		surfaceView.setOnCapturedPointerListener(new View.OnCapturedPointerListener() {
			@Override
			public boolean onCapturedPointer(View view, MotionEvent event) {
				return true;
			}
		});

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(shutdownReceiver, intentFilter);
	}

	/**
	 * Opens the installer package's launch activity if one exists, otherwise shows a toast; either
	 * way this activity then finishes.
	 */
	public void launchinstaller() {
		Context appContext = getApplicationContext();
		String pkgName="org.veldania.installer";

		Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(pkgName);
		if (launchIntent != null) {
			startActivity(launchIntent);
		} else {
			Toast.makeText(getApplicationContext(), "Cannot start " + pkgName, Toast.LENGTH_LONG).show();
		}

		Log.d(logtag, "Exiting Desktop.");
		finish();
	}

	private void setFullScreen() {
		// Sticky immersive mode hides both bars and lets a swipe reveal them only briefly;
		// onWindowFocusChanged reapplies it on each focus gain.
		getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN
							 | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							 | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							 | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							 | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							 | View.SYSTEM_UI_FLAG_LAYOUT_STABLE   );
	}

	// Picks the last active display with a non-zero ID (e.g. a secondary
	// screen); falls back to display ID 0 when there is none.
	public void getDisplayID() {
		if (displayManager !=  null) {
			Display usableDisplay = null;
			int id = 0;
			for(Display display : displayManager.getDisplays()) {
				if (display.getState() == Display.STATE_ON) {
					id = display.getDisplayId();
					if (id != Display.DEFAULT_DISPLAY)
						usableDisplay = display;
					Log.d(logtag, "Display ID " + id + " Name " + display.getName());
				}
			}
			if(usableDisplay != null) {
				displayID = usableDisplay.getDisplayId();
			} else {
				displayID = Display.DEFAULT_DISPLAY;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		if (focus) {
			// Pointer capture is requested 200 ms after focus arrives, because capture is granted
			// only to a view in a focused window.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SurfaceView surfaceView = findViewById(R.id.surfaceview);
					surfaceView.requestPointerCapture();
				}
			}, 200);

			keyalt = 0;
			keyctl = 0;
			keyf1 = 0;
			showcursor = false;

			setFullScreen();
			// Text from the first item of the Android clipboard, coerced to text, is pushed to
			// native code on every focus gain.
			ClipData clipdata = clipboard.getPrimaryClip();
			if (clipdata != null) {
				ClipData.Item item = clipdata.getItemAt(0);
				if (item!=null) {
					String pasteData = item.coerceToText(getApplicationContext()).toString();
					if (pasteData != null) {
						nativewinSetClip(pasteData);
					}
				}
			}
		} else {
			showcursor = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This repeats the marker check from onCreate; when the file is missing, the native resume
		// is skipped and the installer is launched.
		File wantinstall = new File("/data/local/tmp/mxwin/tmp/X11fakekey");
		if (wantinstall.exists() == true) {
			nativewinOnResume();
		} else {
			Log.d(logtag, "Did not call nativewinOnResume(), call Installer");
			launchinstaller();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		nativewinOnPause();
		// After the native pause, any non-null native clipboard text replaces the Android primary
		// clip as plain text.
		String clip = nativewinGetClip();
		if (clip != null) {
			ClipData clipdata = ClipData.newPlainText("X11 text", clip);
			clipboard.setPrimaryClip(clipdata);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// clipboard is set only on the path that registers the receiver.
		if (clipboard != null) {
			unregisterReceiver(shutdownReceiver);
		}
		nativewinOnDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true marks every key event as handled, so none reaches the default handling,
		// Back included.
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();

		// A non-zero result means native code rejected the surface; pointer capture is released so
		// the normal mouse pointer returns, and the toast asks for landscape.
		if (nativewinSetSurface(holder.getSurface(), rotation) != 0) {
			// set Android system back to normal mouse
			showcursor = true;
			SurfaceView surfaceView = findViewById(R.id.surfaceview);
			surfaceView.releasePointerCapture();

			Toast.makeText(getApplicationContext(), "Desktop has to run in landscape mode", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A null surface tells native code to stop using the old one before it is destroyed.
		nativewinSetSurface(null, 0);
	}
}
