package net.velvero.dromoris;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import stubs.StubServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as Android does: storage mounted, the launcher activity built and shown, the
 * licence accepted, the stand-in servers of stubs/servers listening. Draws the window to target/start.png and prints the visible text.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Asserts nothing. It only writes the picture and the text for a person to look at.
	 */
	@Test
	public void start() throws Exception {
		StubServer.start();
		Activity activity = TestSupport.start().get();
		View root = activity.getWindow().getDecorView().getRootView();
		// The bitmap has the window's size. NATIVE graphics makes draw() paint real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen drawn to " + png.getAbsolutePath());
		print(root);
	}

	private static void print(View view) {
		// Views that are not VISIBLE are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
