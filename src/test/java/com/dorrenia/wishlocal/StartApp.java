package com.dorrenia.wishlocal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the real application against the server stand-in, from the manifest's launcher. Prints
 * the texts of the screen shown and writes its picture to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestCase {
	@Test
	public void start() throws Exception {
		Activity shown = launch(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		// A signed-out user is sent on to the login screen.
		Intent next = shadowOf(shown).getNextStartedActivity();
		if (next != null) {
			shown = launch(next);
		}
		settle(1000);

		View screen = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + shown.getClass().getSimpleName() + "\n" + visibleTexts(screen));
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws Exception {
		return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}
}
