/*
 * Stand-in for the phone's screen, not part of the app: a Robolectric shadow of SurfaceView.
 * Robolectric's own holder returns null from lockCanvas, so nothing drawn on a surface would show.
 * This holder's lockCanvas returns a Canvas over a bitmap of the view's size, and each
 * unlockCanvasAndPost keeps a copy of that bitmap as the shown screen.
 */
package apl.Xan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowScreen extends ShadowSurfaceView {

	@RealObject
	private SurfaceView realView;
	private final Screen screen = new Screen();

	@Implementation
	protected SurfaceHolder getHolder() {
		return screen;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return screen;
	}

	/** The last posted screen, or null before the first post. */
	public synchronized Bitmap getShown() {
		return screen.shown;
	}

	private class Screen extends FakeSurfaceHolder {
		private Bitmap drawing;
		private Bitmap shown;

		@Override
		public Canvas lockCanvas() {
			if (drawing == null) {
				// The bitmap takes the view's size at the first lockCanvas and is reused, so a
				// later resize does not change it.
				drawing = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
			}
			return new Canvas(drawing);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (ShadowScreen.this) {
				shown = drawing.copy(Bitmap.Config.ARGB_8888, false);
			}
		}
	}
}
