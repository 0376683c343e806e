/*
 * Launches MainActivity under Robolectric from a JUnit test and prints what a user would see. That
 * is the action bar title, then every visible non-empty text in screen order, then the same for a
 * dialog if one is showing. Only when Robolectric's graphics mode is NATIVE does it also draw the
 * decor view onto a white bitmap and save it as a PNG. In any other mode the method returns after
 * printing.
 */
package cz.brivimex.latexeditor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.brivimex.latexeditor.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, not a test: runs EditorApplication and MainActivity as the launcher would, prints
 * the visible texts of the screen top to bottom and, with native graphics, writes target/screen.png.
 * README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
		print(screen);
		// getLatestDialog returns null when no dialog has been created, hence the null check
		// before isShowing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog ==");
			print(dialog.getWindow().getDecorView());
		}
		if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode")))
			return;
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Filled white first, so areas the views leave transparent come out white in the PNG.
		bitmap.eraseColor(Color.WHITE);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static void print(View root) {
		List<TextView> texts = new ArrayList<TextView>();
		collect(root, texts);
		// Orders by top edge, then by left edge on ties: a view at (10, 40) comes before one at
		// (0, 60), and (0, 60) before (5, 60).
		texts.sort((a, b) -> {
			int[] pa = new int[2], pb = new int[2];
			a.getLocationOnScreen(pa);
			b.getLocationOnScreen(pb);
			return pa[1] != pb[1] ? pa[1] - pb[1] : pa[0] - pb[0];
		});
		for (TextView text : texts)
			System.out.println(text.getText());
	}

	private static void collect(View view, List<TextView> texts) {
		// Returns before visiting children, so nothing under a hidden view is collected.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add((TextView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
