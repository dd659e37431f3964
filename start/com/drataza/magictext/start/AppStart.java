/*
 * The start command (README): runs the app from its launcher under Robolectric and shows the
 * screen it reaches.
 */
package com.drataza.magictext.start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * NATIVE graphics mode makes Robolectric draw real pixels, so the PNG that snapshot writes
	 * shows the screen.
	 */
	@Test
	public void start() throws Exception {
		// launch returns the last activity of this app reached from the launcher.
		Activity activity = Launcher.launch();
		System.out.println(Launcher.screen(activity));
		System.out.println("Screen saved to " + Launcher.snapshot(activity, "start"));
	}
}
