/*
 * The app's start under Robolectric, its host here: registers the provider stand-ins of stubs/,
 * starts the web API stand-in on a loopback port,
 * makes intents that nothing resolves throw as on a device, starts the manifest's MAIN/LAUNCHER
 * activity and follows the activities of this app that each one starts. It prints the screen's
 * visible texts and saves a PNG of it.
 */
package com.drataza.magictext.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.telephony.SmsManager;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drataza.magictext.stubs.Providers;
import com.drataza.magictext.stubs.WebApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Every method is static and works on RuntimeEnvironment's application. launch may be called more
 * than once in a test, which repeats Providers.register and WebApi.start.
 */
public class Launcher {

	/** Starts the app as the phone's launcher does and returns the activity then on screen. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Providers.register();
		WebApi.start();
		// With this on, starting an intent that no activity resolves throws
		// ActivityNotFoundException, as on a device, instead of only being recorded.
		shadowOf(app).checkActivities(true);
		// A phone sends SMS.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		// ... on its SIM's subscription; Robolectric has no SMS service to ask which one that is.
		java.lang.reflect.Field subId = SmsManager.class.getDeclaredField("mSubId");
		// getDeclaredField throws NoSuchFieldException when the platform class has no mSubId, and
		// launch fails there.
		subId.setAccessible(true);
		subId.setInt(SmsManager.getDefault(), 1);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// resolveActivity gives null when the manifest has no MAIN/LAUNCHER activity, and the next
		// line then throws NullPointerException.
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(app, info.activityInfo.name);
		// follow returns the activity finally reached when the launcher activity starts another
		// one of this app during its setup.
		return follow(start(main));
	}

	/** Starts an activity of this app with its intent. */
	public static Activity start(Intent intent) throws Exception {
		// The intent must name a component whose class extends Activity; otherwise getComponent
		// gives null, or asSubclass throws ClassCastException.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start, post-create, resume and visible before
		// it is returned.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Follows the activities of this app started since, and returns the last one. */
	public static Activity follow(Activity activity) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLooper.idleMainLooper();
		Intent next;
		// Each activity started here may queue further intents, so the loop drains the queue until
		// it is empty. Intents without a component, or for another package, are dropped and leave
		// the current activity. Example: launcher A starts B, and B starts a browser; B is
		// returned.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				activity = start(next);
			}
		}
		return activity;
	}

	/** The activity's name and its visible texts, then those of the dialog on top, if any. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder("[" + activity.getClass().getSimpleName() + "] " + activity.getTitle() + "\n");
		texts(activity.getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("[dialog]\n");
			texts(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		// An invisible or gone view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append("  ").append(((TextView) view).getText()).append("\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** Draws the activity's window into target/screens/name.png. */
	public static File snapshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The window is measured and laid out at a fixed 480 by 800 before drawing, because draw
		// needs a laid-out tree.
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory the run started in.
		File dir = new File(System.getProperty("user.dir"), "target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
