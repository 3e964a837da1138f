package com.priravex.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, the way a launcher does: the activity that the manifest
 * names as the launcher, against the stand-in server that the README starts first. It follows the
 * screens the app opens, lets each settle, then writes what the driver sees: the visible texts, and
 * a PNG of the window at target/screen.png. Not named like a test: run it with -Dtest=AppLauncher.
 */
@RunWith(AppLauncher.Host.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

	/** Robolectric, drawing with its native graphics where its native library serves this machine. */
	public static class Host extends RobolectricTestRunner {
		static final boolean NATIVE = Host.class.getClassLoader().getResource("native/"
				+ (System.getProperty("os.name").startsWith("Mac") ? "mac/" : System.getProperty("os.name").startsWith("Windows") ? "windows/" : "linux/")
				+ (System.getProperty("os.arch").matches("amd64|x86_64") ? "x86_64/" : "aarch64/")) != null;

		static {
			if (NATIVE) {
				System.setProperty("robolectric.graphicsMode", "NATIVE");
			}
		}

		public Host(Class<?> testClass) throws InitializationError {
			super(testClass);
		}
	}

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the installer grants a target SDK 22 app its permissions
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity top = start(intent);
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null) {
				top = start(next);
			}
		}
		System.out.println("Screen: " + top.getClass().getSimpleName());
		printTexts(top.getWindow().getDecorView());
		if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			System.out.println("Picture: none, Robolectric's native graphics has no library for this machine");
			return;
		}
		View root = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	private static Activity start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		return activity;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
