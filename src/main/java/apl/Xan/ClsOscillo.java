/*
 * Draws a scrolling chart of three traces onto a SurfaceView from its own thread. Start sizes an
 * off-screen scroll bitmap at twice the surface width, paints a gradient backdrop with faint text,
 * and launches the thread. putData queues int arrays from any thread under a lock on the queue.
 * The run loop drains the queue; for each sample, DrawLine extends every trace 2 pixels on the
 * scroll bitmap, and DrawSurface copies a surface-wide window of that bitmap to the screen and
 * overlays the text given to setString. Stop clears the flag, waits for the thread to end and
 * empties the queue.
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

public class ClsOscillo  implements Runnable {

	private SurfaceHolder						mHolder;										// 表示サーフェス
	/**
	 * Written by Start and Stop on the caller's thread and read by the run loop, hence volatile.
	 */
	private volatile boolean					isAttached;										// スレッド管理フラグ
	private Thread								taskThread_Graph;								// 描画用スレッド

	private int									iSurfaceWidth;									// スクリーン幅
	private int									iSurfaceHeight;									// スクリーン高さ

	/**
	 * Left edge of the window copied to the screen; it advances 2 px per sample and wraps at
	 * iScrollWidth. iScrollY stays 0 here.
	 */
	private int									iScrollX;										// スクロール位置X
	private int									iScrollY;										// スクロール位置Y
	private int									iScrollWidth;									// スクロール画面幅
	private int									iScrollHeight;									// スクロール画面高さ

	/**
	 * Untouched backdrop; DrawLine copies strips from it to erase old trace pixels at the same
	 * coordinates.
	 */
	private Bitmap								mBGBitmap;										// 表示画面のバックグランド描画用ビットマップ
	private Canvas								mBGCanvas;										// 表示画面のバックグランド描画用キャンバス
	private Bitmap 								mScrollBitmap;									// スクロール描画用Bitmapオブジェクト
	private Canvas 								mScrollCanvas;									// スクロール描画用Canvasオブジェクト

	private Paint 								mPaint1;										// ペイントクラス
	private Paint 								mPaint2;										// ペイントクラス
	private String 								sStr;											// 表示文字列

	private final int							iArraySize = 3;
	/**
	 * Divisor applied to each raw sample; with 4, a value of 40 puts the trace 10 px below its
	 * baseline because canvas y grows downward.
	 */
	private int									iRateY = 4;
	private int[]								iarBaseLine = new int[iArraySize];
	private int									iX_index = 0;
	private int									iOldX = 0;
	private int[]								iarOldY = new int[iArraySize];
	/**
	 * Pending samples, guarded by synchronizing on the list itself.
	 */
	private ArrayList<int[]>					iarBuf = new ArrayList<int[]>();

	//************************************************************************
	// パラメータ設定
	//************************************************************************
	public void Start(SurfaceView sfv) {
		// オブジェクト設定
		mHolder = sfv.getHolder();
		
		// 表示関連設定
		iSurfaceWidth = sfv.getWidth();
		iSurfaceHeight = sfv.getHeight();
		// A double-width bitmap lets the window slide across it and wrap.
		iScrollWidth = iSurfaceWidth*2;
		iScrollHeight = iSurfaceHeight;
		iScrollX = iScrollY = 0;
		sStr = null;
		// The pen starts one surface width ahead of iScrollX, and both advance 2 px and wrap at
		// the same width, so the newest segment enters at the right edge of the window.
		iX_index = iSurfaceWidth;
		iOldX = iX_index;
		for(int i=0; i<iArraySize; i++){
			// Splits the height into three equal bands and centres each trace in its band; height
			// 300 gives baselines 50, 150 and 250.
			iarBaseLine[i] = iSurfaceHeight / iArraySize * i + iSurfaceHeight/iArraySize/2;
			iarOldY[i] = iarBaseLine[i];
		}
		
		// スクロール用ビットマップ初期化
		mScrollBitmap = Bitmap.createBitmap(iScrollWidth, iScrollHeight, Bitmap.Config.ARGB_8888);
		mScrollCanvas = new Canvas(mScrollBitmap);

		// 背景用ビットアップ初期化
		mBGBitmap = Bitmap.createBitmap(iScrollWidth, iScrollHeight, Bitmap.Config.ARGB_8888);
		mBGCanvas = new Canvas(mBGBitmap);

		// バックグランド表示データ設定
		drawBG();

		// ペイント設定
		mPaint1 = new Paint();
		mPaint1.setColor(Color.GREEN);
		mPaint1.setStrokeWidth(1);
		mPaint2 = new Paint();
		mPaint2.setColor(Color.BLACK);
		// Half-transparent black for the overlay text.
		mPaint2.setAlpha(128);
		mPaint2.setAntiAlias(false);
		mPaint2.setTextSize(24);

		// スレッド始動
		isAttached = true;
		taskThread_Graph = new Thread(this);
		taskThread_Graph.start();
	}

	//────────────────────────────────────────────────────────────────────
	// バックグランド表示準備
	//────────────────────────────────────────────────────────────────────
	private void drawBG(){

		// ベースとなる背景色をグラデーションで作成
		LinearGradient gr = new LinearGradient(0, 0, 0, iScrollHeight-1, 
				new int[]{0xffaaaaaa, 0xffffffff, 0xff777777, 0xff999999},
				null, Shader.TileMode.CLAMP);
		// ペイント設定
		Paint mPaint = new Paint();
		mPaint.setShader(gr);
		mBGCanvas.drawPaint(mPaint);

		// 背景に文字列を表示
		mPaint.reset();
		mPaint.setColor(Color.YELLOW);
		mPaint.setAlpha(40);
		mPaint.setAntiAlias(true);
		String sStrTmp = "Ｄｅｂｕｇ　Ｍｏｄｅ　Ｎｏｗ．";
		// Text size is 1.2 times the smaller dimension; the horizontal scale divides the width by
		// characters times size to spread the string across the bitmap. The baseline sits a third
		// of the size below the middle.
		int iTextSize = (int)(Math.min(iScrollWidth, iScrollHeight) * 1.2f);
		float fScaleX = (float)iScrollWidth / (sStrTmp.length() * iTextSize);
		mPaint.setTextSize(iTextSize);
		mPaint.setTextScaleX(fScaleX);
		mBGCanvas.drawText(sStrTmp, 0, iScrollHeight/2 + iTextSize/3, mPaint);

		// 画面サイズ分をスクロース画面に描画
		Rect src = new Rect(           0, 0, iSurfaceWidth-1, iSurfaceHeight-1);
		mScrollCanvas.drawBitmap(mBGBitmap, src, src, null);

	}

	//────────────────────────────────────────────────────────────────────
	// スレッド停止
	//────────────────────────────────────────────────────────────────────
	public void Stop() {
		// スレッド停止
		isAttached = false;

		// スレッド終了待ち
		while(taskThread_Graph.isAlive());
		
		// バッファクリア
		synchronized(iarBuf){
			// Emptying the queue keeps a later Start from replaying old samples.
			iarBuf.clear();
		}
	}
	
	/**
	 * The array is queued by reference. Its length sets how many traces DrawLine draws and must
	 * not exceed iArraySize.
	 */
	public void putData(int[] iData){
		synchronized(iarBuf){
			iarBuf.add(iData);
		}
	}

	//────────────────────────────────────────────────────────────────────
	// スレッド処理
	//────────────────────────────────────────────────────────────────────
	public void run() {
		// Returns at once if Start has not yet supplied the holder.
		if(mHolder == null) return;

		ArrayList<int[]> iarTmpBuf = new ArrayList<int[]>();

		while (isAttached)
        {
			synchronized(iarBuf){
				// An empty queue just loops again; leaving the synchronized block on each pass
				// lets putData get in.
				if(iarBuf.size() == 0) continue;
				// バッファのコピー
				iarTmpBuf = (ArrayList<int[]>) iarBuf.clone();
				// バッファのクリア
				iarBuf.clear();
			}
			
			// バッファの描画処理
			for(int i=0; i<iarTmpBuf.size(); i++){
				int[] iarTmpData = iarTmpBuf.get(i);
				DrawLine(iarTmpData);
				// Each sample is posted on its own, so the display scrolls 2 px per sample rather
				// than per batch.
				DrawSurface();
			}

		}
    }

	//────────────────────────────────────────────────────────────────────
	// スクロール画面に描画
	//────────────────────────────────────────────────────────────────────
	private void DrawLine(int[] iarData){

		iX_index += 2;
		// Erases the strip between the previous and new pen positions with the same rectangle from
		// the backdrop.
		Rect src = new Rect(iOldX, 0, iX_index, iSurfaceHeight);
		mScrollCanvas.drawBitmap(mBGBitmap, src, src, null);	// 背景クリア

		for(int i=0; i<iarData.length; i++){
			// Example: sample -40 on baseline 150 gives y = -10 + 150 = 140.
			int iY = iarData[i] /iRateY + iarBaseLine[i];
			mScrollCanvas.drawLine(iOldX, iarOldY[i], iX_index, iY, mPaint1);
			iarOldY[i] = iY;
		}
		iOldX = iX_index;
		
		// At the right edge the pen wraps: with width 1440, x 1440 becomes 0 and the old x is
		// reset to 0. iarOldY keeps its values, so the next segment starts at the left edge at the
		// last height.
		if(iX_index >= iScrollWidth) {
			iX_index -= iScrollWidth;
			iOldX = 0;
		}

	}

	//────────────────────────────────────────────────────────────────────
	// 表示画面に描画
	//────────────────────────────────────────────────────────────────────
	private void DrawSurface(){
		Canvas surfaceCanvas = null;

		try {
			surfaceCanvas = mHolder.lockCanvas();

			// The window fits inside the bitmap, so one copy fills the screen.
			if ( (iScrollX + iSurfaceWidth) <= iScrollWidth ){
				// スクロール範囲内（ふつう）
				Rect src = new Rect(iScrollX, iScrollY, iScrollX+iSurfaceWidth, iScrollY+iSurfaceHeight);
				Rect dst = new Rect(0, 0, iSurfaceWidth, iSurfaceHeight);
				surfaceCanvas.drawBitmap(mScrollBitmap, src, dst, null);
			}
			else {
				// スクロール範囲を超える（分割描画）
				int iDivWidth_R = iScrollX + iSurfaceWidth - iScrollWidth;
				int iDivWidth_L = iSurfaceWidth - iDivWidth_R;
				// 右側
				Rect src = new Rect(   0, iScrollY, iDivWidth_R, iScrollY+iSurfaceHeight);
				Rect dst = new Rect(iDivWidth_L, 0, iDivWidth_L + iDivWidth_R, iSurfaceHeight);
				surfaceCanvas.drawBitmap(mScrollBitmap, src, dst, null);
				// 左側
				Rect src1 = new Rect(iScrollX, iScrollY, iScrollX+iDivWidth_L, iScrollY+iSurfaceHeight);
				Rect dst1 = new Rect(      0,        0, iDivWidth_L, iSurfaceHeight);
				surfaceCanvas.drawBitmap(mScrollBitmap, src1, dst1, null);
			}

			// スクロール
			iScrollX += 2;
			if(iScrollX >= iScrollWidth) iScrollX -= iScrollWidth;

			// 文字列設定
			DrawString(surfaceCanvas);

		} finally {
			// The finally block posts the locked canvas even if drawing throws, so the surface is
			// not left locked.
			if (surfaceCanvas != null){
				mHolder.unlockCanvasAndPost(surfaceCanvas);
			}
		}
	}
	
	//────────────────────────────────────────────────────────────────────
	// 文字表示
	//────────────────────────────────────────────────────────────────────
	public void setString(String sCstStr){
		// A null argument throws NullPointerException from substring.
		sStr = sCstStr.substring(0);
	}

	/**
	 * Each line ends at the first '\n' or after as many characters as breakText fits in the
	 * surface width. Lines are drawn at x 16, starting at y equal to the text size and stepping by
	 * it. A leading '\n' yields an empty line: with size 24, "\nab" draws "ab" at y 48.
	 */
	private void DrawString(Canvas surfaceCanvas){
		// 文字列設定
		if(sStr != null){
			int textSize = (int)mPaint2.getTextSize();
			int iLineY = textSize;
			int iCurIdx = 0;
			// \nごとに改行して文字列設定を繰り返す
			while(iCurIdx < sStr.length()){
				String mesureString = sStr.substring(iCurIdx);
				// Number of leading characters whose measured width fits within the surface width.
				int iScrWIdx = mPaint2.breakText(mesureString, true, iSurfaceWidth, null);
				int iLFIdx = mesureString.indexOf("\n",0);
				int iLineBreakIdx;
				if(iLFIdx == -1) iLineBreakIdx = iScrWIdx;
				else iLineBreakIdx = Math.min(iLFIdx, iScrWIdx);
				if(iLineBreakIdx != 0){
					String line = sStr.substring(iCurIdx, iCurIdx+iLineBreakIdx);
					surfaceCanvas.drawText(line, 16, iLineY, mPaint2);
				}
				iLineY += textSize;
				iCurIdx += iLineBreakIdx;
				// The newline is skipped only when the break happened at it, not when the width
				// cut the line first.
				if(iLFIdx != -1 && iLineBreakIdx == iLFIdx) iCurIdx ++;	// \nを読み飛ばす
			}
		}
	}

}
