/*
 * Checks what reaches the screen, using ShadowScreen so that drawing on a SurfaceView leaves a
 * bitmap to inspect. Tests on Main create the surface after start, feed readings and poll the last
 * posted bitmap. The wall tests drive WallPicture directly on a bare view. The oscilloscope tests
 * give ClsOscillo a custom holder that records bitmap copies as source and destination rectangles
 * and text as line plus baseline, and a semaphore counts posts so a test can wait for a given
 * number of frames.
 */
package apl.Xan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowScreen.class)
public class ScreenTest {
	private Phone phone;

	@After
	public void finish() {
		if (phone != null) phone.finish();
	}

	/** Waits for the drawing thread until the shown screen passes the check. */
	private Bitmap await(Predicate<Bitmap> check) throws InterruptedException {
		return await(phone.view(), check);
	}

	/**
	 * Polls every 10 ms, at most 500 times (about 5 s), before failing. A null bitmap means
	 * nothing has been posted yet.
	 */
	private static Bitmap await(SurfaceView view, Predicate<Bitmap> check) throws InterruptedException {
		ShadowScreen screen = Shadow.extract(view);
		for (int i = 0; i < 500; i++) {
			Bitmap shown = screen.getShown();
			if (shown != null && check.test(shown)) return shown;
			Thread.sleep(10);
		}
		throw new AssertionError("the screen never showed it");
	}

	private static long count(Bitmap bitmap, Rect area, IntPredicate pixel) {
		int[] pixels = new int[area.width() * area.height()];
		// The area is read row by row with a stride of its own width, so pixels holds exactly
		// width × height values.
		bitmap.getPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height());
		return Arrays.stream(pixels).filter(pixel).count();
	}

	/** Green traces anywhere, and dark debug text in the upper left. */
	private static boolean tracesAndText(Bitmap shown) {
		Rect all = new Rect(0, 0, shown.getWidth(), shown.getHeight());
		// A trace pixel has green above 200 and red below 100. The text check needs more than 50
		// pixels with red below 0x90 inside 16..200 × 30..150.
		return count(shown, all, pixel -> Color.green(pixel) > 200 && Color.red(pixel) < 100) > 0
				&& count(shown, new Rect(16, 30, 200, 150), pixel -> Color.red(pixel) < 0x90) > 50;
	}

	@Test
	public void swingDrawsTrailOverWallBackground() throws Exception {
		phone = new Phone(true, "").start();
		phone.surface(true);
		// Whatever the first post shows is taken as the wall; its corner must be grey 0xFFAAAAAA.
		Bitmap wall = await(shown -> true);
		assertEquals(0xFFAAAAAA, wall.getPixel(0, 0));
		phone.read(0, 0, 9.8f);
		phone.read(-30, 0, 9.8f);
		phone.read(-30, 0, 9.8f);
		// Passes as soon as any later post differs from the wall.
		await(shown -> !shown.sameAs(wall));
	}

	@Test
	public void wallTrailRunsFromItsStartPointUnrotated() throws Exception {
		SurfaceView view = new SurfaceView(Phone.context());
		// ShadowScreen sizes its bitmap from the view at the first lockCanvas, so the 200×100
		// layout must come before Start.
		view.layout(0, 0, 200, 100);
		WallPicture picture = new WallPicture();
		picture.Start(view);
		Bitmap wall = await(view, shown -> true);
		picture.initData(new float[] {0, 0});			// the centre: 100,50
		picture.putData(new float[] {0.5f, 0, 10});		// 50 px to the right
		// (125, 49) lies between the start at (100, 50) and the point 50 px to the right; only
		// that one pixel is required to change.
		await(view, shown -> shown.getPixel(125, 49) != wall.getPixel(125, 49));
		picture.Stop();
	}

	@Test
	public void debugModeDrawsReadingsAsTracesWithText() throws Exception {
		phone = new Phone(true, "DebugEnabled=true").start();
		phone.surface(true);
		for (int i = 0; i < 5; i++) phone.read(0, 0, 9.8f);
		await(ScreenTest::tracesAndText);
	}

	@Test
	public void changedSettingsTakeEffectOnRestart() throws Exception {
		phone = new Phone(true, "").start();
		PreferenceManager.getDefaultSharedPreferences(Phone.context()).edit().putString("SenseX", "9")
				.putBoolean("ChgOrient", true).putBoolean("DebugEnabled", true).commit();
		// The settings were written after Main started, and the test expects them to act only
		// after this pause-to-resume cycle.
		phone.controller.pause().stop().restart().start().resume();
		phone.awaitPacket();
		phone.surface(true);
		phone.read(0, 0, 9.8f);
		phone.read(0, -5, 9.8f);	// onto X: -4.5 < -7 / 2
		// Steps {0, 1} are the slow stepping that SenseX 9 gives on the X axis.
		assertArrayEquals(new int[] {0, 1}, MainTest.steps(phone.frames(5), R.raw.katana1));
		await(ScreenTest::tracesAndText);
	}

	// ClsOscillo on a surface that records what is drawn on it
	private final List<String> drawn = new ArrayList<>();
	/**
	 * Released once per unlockCanvasAndPost, so tryAcquire(n) waits for n posts.
	 */
	private final Semaphore posts = new Semaphore(0);

	private ClsOscillo oscillo() {
		int width = 100;
		// The bitmap and the layout share the 100×90 size, so the surface ClsOscillo draws on
		// matches the view.
		Bitmap bitmap = Bitmap.createBitmap(width, 90, Bitmap.Config.ARGB_8888);
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				drawn.clear();
				// Bitmap and text draws are recorded instead of painted; any other draw still
				// paints onto bitmap.
				return new Canvas(bitmap) {
					@Override
					public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint paint) {
						drawn.add(src.toShortString() + ">" + dst.toShortString());
					}

					@Override
					public void drawText(String text, float x, float y, Paint paint) {
						drawn.add(text + "@" + (int) y);
					}
				};
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				posts.release();
			}
		};
		// getHolder is overridden so that ClsOscillo gets the recording holder rather than the
		// shadow's.
		SurfaceView view = new SurfaceView(Phone.context()) {
			@Override
			public SurfaceHolder getHolder() {
				return holder;
			}
		};
		view.layout(0, 0, width, 90);
		ClsOscillo oscillo = new ClsOscillo();
		oscillo.Start(view);
		return oscillo;
	}

	@Test
	public void oscilloCopiesTheWindowInTwoPiecesAcrossTheWrap() throws Exception {
		ClsOscillo oscillo = oscillo();
		for (int i = 0; i < 60; i++) oscillo.putData(new int[3]);
		// One post is expected per putData, so this waits up to 5 s for all 60.
		assertTrue(posts.tryAcquire(60, 5, TimeUnit.SECONDS));
		oscillo.Stop();
		// the 60th post shows columns 118..200 of the 200 wide scroll bitmap, then 0..18
		assertEquals(List.of("[0,0][18,90]>[82,0][100,90]", "[118,0][200,90]>[0,0][82,90]"), drawn);
	}

	@Test
	public void oscilloBreaksTextAtNewlinesAndTheSurfaceWidth() throws Exception {
		ClsOscillo oscillo = oscillo();
		String alphabet = "abcdefghijklmnopqrstuvwxyz";
		oscillo.setString("\nab\n" + alphabet + "\n");
		oscillo.putData(new int[3]);
		assertTrue(posts.tryAcquire(1, 5, TimeUnit.SECONDS));
		oscillo.Stop();
		// "ab" must be the second recorded draw, at baseline 48.
		assertEquals("ab@48", drawn.get(1));
		StringBuilder rest = new StringBuilder();
		for (int i = 2; i < drawn.size(); i++) {
			// Each later entry sits 24 px below the one before it.
			assertTrue(drawn.get(i).endsWith("@" + (48 + 24 * (i - 1))));
			rest.append(drawn.get(i), 0, drawn.get(i).indexOf('@'));
		}
		// More than three entries means the alphabet took at least two lines in the 100 px width.
		// Joining those lines must give the alphabet back, so no letter is lost or repeated at a
		// break.
		assertTrue(drawn.size() > 3);
		assertEquals(alphabet, rest.toString());
	}
}
