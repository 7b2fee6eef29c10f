/*
 * Draws a trail of line segments onto an offscreen bitmap that holds a gradient background and one
 * faint large character, copying the bitmap to a SurfaceView after each segment. Start needs the
 * view's final size; it builds the background and starts the drawing thread. Other threads call
 * initData to set the start point and putData to queue offsets, which the thread takes in batches
 * and draws from the last point. farBuf is the lock for both the queue and the current point, and
 * Stop waits until the thread has ended.
 */
package apl.Xan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

public class WallPicture implements Runnable {

	private SurfaceHolder mHolder;
	private Canvas mBGCanvas;
	private Canvas mSurfaceCanvas;
	private Bitmap mBGBitmap;
	private Rect mRectFull;
	private Paint mPaintLine1;
	private Paint mPaintLine2;
	private int iSurfaceWidth;
	private int iSurfaceHeight;
	private int iOldX;
	private int iOldY;
	/**
	 * Volatile so the drawing thread sees the change made by Stop.
	 */
	private volatile boolean bAlived;
	private Thread taskThread_Graph;
	private ArrayList<float[]> farBuf = new ArrayList<float[]>();

	public void Start(SurfaceView sfv) {
		mHolder = sfv.getHolder();
		iSurfaceWidth = sfv.getWidth();
		iSurfaceHeight = sfv.getHeight();
		iOldX = 0;
		iOldY = 0;
		// Used as both source and destination in refreshScreen, so the bitmap is copied one to
		// one.
		mRectFull = new Rect(0, 0, iSurfaceWidth - 1, iSurfaceHeight - 1);
		mPaintLine1 = new Paint();
		mPaintLine1.setColor(Color.WHITE);
		mPaintLine1.setAlpha(128);
		mPaintLine2 = new Paint();
		mPaintLine2.setColor(Color.BLACK);
		mPaintLine2.setAlpha(128);
		drawBG();
		
		bAlived = true;
		taskThread_Graph = new Thread(this);
		taskThread_Graph.start();
	}
	
	private void drawBG() {
		mBGBitmap = Bitmap.createBitmap(iSurfaceWidth, iSurfaceHeight, Bitmap.Config.ARGB_8888);
		mBGCanvas = new Canvas(mBGBitmap);
		LinearGradient mGr = new LinearGradient(
				0, 0, 0, iSurfaceHeight - 1, 
				new int[] {0xFFAAAAAA, 0xFFFFFFFF, 0xFF777777, 0xFF999999}, 
				null, Shader.TileMode.CLAMP );
		Paint mPaint = new Paint();
		mPaint.setShader(mGr);
		mBGCanvas.drawPaint(mPaint);
		mPaint.reset();
		mPaint.setColor(Color.BLUE);
		mPaint.setAlpha(20);
		mPaint.setAntiAlias(true);
		// Text size is the shorter side and the width-to-height ratio stretches it sideways; for
		// 480 by 800 the size is 480 and the scale 0.6.
		int iTextSize = Math.min(iSurfaceWidth, iSurfaceHeight);
		float fScaleX = (float) iSurfaceWidth / iSurfaceHeight;
		mPaint.setTextSize(iTextSize);
		mPaint.setTextScaleX(fScaleX);
		// Rotated ten degrees only for the text and turned back, so later lines are drawn
		// unrotated.
		mBGCanvas.rotate(10);
		String strKabe = "壁";
		mBGCanvas.drawText(strKabe, iSurfaceWidth / 2 - (iTextSize * fScaleX) / 2, iSurfaceHeight / 2 + iTextSize / 5, mPaint);
		mBGCanvas.rotate(-10);
		refreshScreen();
	}
	
    public void  Stop() {
		bAlived = false;
		// Spins until run returns; run checks bAlived only between batches, so the batch being
		// drawn is finished first.
		while (taskThread_Graph.isAlive()) {
		}
		synchronized (farBuf) {
			farBuf.clear();
		}
    }

	public void initData(float[] farData) {
		synchronized (farBuf) {
			farBuf.clear();
			// Maps -1..1 to pixels from the centre; for width 480 and farData[0] = 0.5, x = 240 +
			// 120 = 360. The array needs at least two elements.
			iOldX = iSurfaceWidth / 2 + (int) (iSurfaceWidth / 2 * farData[0]);
			iOldY = iSurfaceHeight / 2 + (int) (iSurfaceHeight / 2 * farData[1]);
		}
	}
	
	public void putData(float[] farData) {
		synchronized (farBuf) {
			// The array is queued by reference, so the caller should not change it afterwards.
			farBuf.add(farData);
		}
	}
	
	@Override
	public void run() {
		if (mHolder != null) {
			ArrayList<float[]> farTmpBuf = new ArrayList<float[]>();
			while(bAlived) {
				synchronized (farBuf) {
					// With nothing queued the loop spins, letting go of the lock on each pass so
					// putData can get in.
					if (farBuf.size() == 0) {
						continue;
					}
					// The copy and clear happen under the lock. DrawLine takes it again for each
					// segment, so putData waits for one segment at most, never for the whole batch.
					farTmpBuf = (ArrayList<float[]>) farBuf.clone();
					farBuf.clear();
				}
				for(int i = 0; i < farTmpBuf.size(); i++) {
					float[] farTmpData = farTmpBuf.get(i);
					DrawLine(farTmpData);
				}
			}
		}
	}

	private void DrawLine(float[] farData) {
		// farData is an offset from the previous point. With height 800 and farData[1] = -0.1, the
		// point moves up 40 pixels.
		// Under the lock, so that a start point set by initData meanwhile is not overwritten.
		synchronized (farBuf) {
			int iX = iOldX + (int) (iSurfaceWidth  / 2 * farData[0]);
			int iY = iOldY + (int) (iSurfaceHeight / 2 * farData[1]);
			// farData[2] is the stroke width; the white line is half as wide, the black one full
			// width and shifted one pixel right and up.
			mPaintLine1.setStrokeWidth(farData[2] / 2);
			mBGCanvas.drawLine(iOldX,     iOldY, iX,     iY, mPaintLine1);
			mPaintLine2.setStrokeWidth(farData[2]);
			mBGCanvas.drawLine(iOldX + 1, iOldY - 1, iX + 1, iY - 1, mPaintLine2);
			iOldX = iX;
			iOldY = iY;
		}
		refreshScreen();
	}
	
	/**
	 * Copies the whole bitmap to the surface and posts it only when the canvas was locked.
	 */
	private void refreshScreen() {
		mSurfaceCanvas = null;
		try {
			if (mHolder != null) {
				mSurfaceCanvas = mHolder.lockCanvas();
				// lockCanvas returns null when the surface is not available
				if (mSurfaceCanvas != null) {
					mSurfaceCanvas.drawBitmap(mBGBitmap, mRectFull, mRectFull, null);
				}
			}
		} finally {
			if (mHolder != null && mSurfaceCanvas != null) {
				mHolder.unlockCanvasAndPost(mSurfaceCanvas);
			}
		}
	}

}
