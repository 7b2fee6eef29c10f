/*
 * Plays one of two sword-swing sound clips when the phone is swung, varying speed and volume with
 * the motion. onCreate loads both raw clips, creates the sound output and the control thread, and
 * sets up motion sensing. Each accelerometer reading is filtered; a sharp dip on the first or
 * second axis starts a clip, and later readings set playback rate and volume and feed either the
 * wall picture or, in debug mode, the ClsOscillo chart. A Handler created in onCreate fires every
 * 5 ms while enabled and writes 10 ms packets: resampled clip frames while playing, otherwise
 * silence at zero volume. The sensor code and the handler share bSoundPlay, bySoundData,
 * iSoundDataIdx and fSoundSpeedRate.
 */
package apl.Xan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class Main extends Activity {

	/**
	 * Points at whichever clip is playing; until the first swing it is null and the handler sends
	 * silence.
	 */
	private byte[] 				bySoundData = null;
	private byte[] 				bySoundData_katana1;
	private byte[] 				bySoundData_katana2;
	private boolean				bSoundPlay;
	/**
	 * Byte offset of the next frame to read from bySoundData.
	 */
	private int					iSoundDataIdx;

	private GraphView			mGraphView;
	private WallPicture			mWallPic = null;
	private ClsOscillo			mOscillo = null;

	private MySound				mSound;
	/**
	 * Frames per packet; at 44100 Hz that is 441 frames, or 1764 bytes in bySampData.
	 */
	private int					iWriteFrmLen;
	private byte[]				bySampData;
	/**
	 * Source frames consumed per output frame: 1 is normal speed, 2 skips every other frame, 0.5
	 * repeats each frame.
	 */
	private float				fSoundSpeedRate;
	private float				fSoundVolumeRate;
	/**
	 * True when bySampData may hold clip frames and must be zeroed before the next silent packet.
	 */
	private boolean				bDummySetFirst = true;
	
	private Random				mRnd = new Random();

	private taskThread			mTaskThread;

	private myMotionSens		motSens;
	private boolean				bMotSensExt;

	private float				fSenseRateX;
	private float				fSenseRateY;
	private boolean				bChgOrient;
	private boolean				bDebugEnabled;
	
	//************************************************************************
	// 開始
	//************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

		// 設定情報読み込み
		getSettingData();

        // 画面表示準備
        LinearLayout mLayout = findViewById(R.id.LinearLayout01);
        mGraphView = new GraphView(this);
        // The view's surface callbacks choose between the wall picture and the oscilloscope.
        mLayout.addView(mGraphView);

		// サウンドデータ読み込み
		bySoundData_katana1 = getSoundData(R.raw.katana1);
		bySoundData_katana2 = getSoundData(R.raw.katana2);

		// サウンド初期化
		mSound = new MySound();
		bSoundPlay = false;
		iSoundDataIdx = 0;
		fSoundSpeedRate = 1;
		// 送信パケットは毎回サウンドサンプリングレートの1/100とする（10ms分のデータ）
		iWriteFrmLen = mSound.iSampleRateInHz / 100;	// フレーム数（ステレオ２チャンネル、サンプリング２バイトなので１フレーム４バイト）
		// Four bytes per frame: two channels of two bytes each.
		bySampData = new byte[iWriteFrmLen*4];

		// サウンドドライブタスク初期化
		mTaskThread = new taskThread();
		// The thread starts idle; the handler stays off until onStart sets bTaskStart.
		mTaskThread.start();

		// モーションセンサ初期化
		motSens = new myMotionSens();
		// Returns whether a motion sensor exists; only then are onResume, onPause and init used.
		bMotSensExt = motSens.onCreate(this);
		if (bMotSensExt) {
			Toast.makeText(this, "振ると斬撃音発動！", Toast.LENGTH_LONG).show();
		} else {
            new AlertDialog.Builder(this)
            .setMessage("モーションセンサが無いっぽい")
            .show();
        }
    }

	//────────────────────────────────────────────────────────────────────
	// 設定情報読み込み
	//────────────────────────────────────────────────────────────────────
	private void getSettingData(){
		// 設定情報読み込み
		fSenseRateX = (float)(Settings.getSenseX(getBaseContext()) + 1) / 5;
		fSenseRateY = (float)(Settings.getSenseY(getBaseContext()) + 1) / 5;
		fSoundVolumeRate = (float)(Settings.getSoundVolume(getBaseContext())) / 9;
		bChgOrient = Settings.getChgOrient(getBaseContext());
		bDebugEnabled = Settings.getDebugEnabled(getBaseContext());
	}

	//************************************************************************
	// 途中復帰
	//************************************************************************
    public void onStart() {
    	// Settings are reread here, so values changed in the Settings activity apply on return.
    	super.onStart();

    	// 設定読み込み
		getSettingData();

    	//ハンドラタスク開始（未処理の停止は取り消す）
    	mTaskThread.bTaskStop = false;
    	mTaskThread.bTaskStart = true;
    	
    	// モーションセンサー再開
		if(bMotSensExt) motSens.onResume();
    }

	//************************************************************************
	// 中断
	//************************************************************************
    public void onStop(){
    	super.onStop();
    	// モーションセンサー中断
		if(bMotSensExt){
			// init clears the current swing and bFirstSet, so the filters are reseeded on the next
			// reading after resuming.
			motSens.init();
			motSens.onPause();
		}
    	// ハンドラタスク停止（未処理の開始は取り消す）
    	mTaskThread.bTaskStart = false;
    	mTaskThread.bTaskStop = true;
    }

	//************************************************************************
	// 終了時処理
	//************************************************************************
	@Override
	public void onDestroy() {
		super.onDestroy();

		// 割り込みフラグのクリア
		Thread.interrupted();
		// サウンドタスク終了
		mTaskThread.taskFinish();
		mTaskThread = null;
		// サウンドライブラリ解放
		mSound.release(); 
	}

	//************************************************************************
	// サウンドデータ読み込み
	//************************************************************************
	private byte[] getSoundData(int iId) {

		byte[] byDataBuff = null;
		try {
			Resources mRes = getResources();
			InputStream mIs = mRes.openRawResource(iId);
			// The buffer is sized as the stream minus the 44-byte header. The first read puts the
			// header at the start of the buffer, and the second overwrites it with the samples. On
			// IOException a dialog is shown and null is returned.
			byDataBuff = new byte[mIs.available()-44];	//--- ヘッダひっくるめたサイズで「44」
			mIs.read(byDataBuff, 0, 44);
			mIs.read(byDataBuff, 0, mIs.available());
			mIs.close();
		} catch (IOException e) {
	        new AlertDialog.Builder(this)
            	.setMessage("IOException")
            	.show();
	        e.printStackTrace();
		}

		return byDataBuff;
	}


	//************************************************************************
	// サウンドデータ送信
	//************************************************************************
	public void setSoundData() {

		//--- 送信フレーム
		int iFrmDstIdx = 0;
		// サウンドデータからの読み込みバイト
		float fFrmSrcIdx = 0;
		// スピードレート×送信フレームからサウンドデータ読み込みバイトを算出
		// （サウンドデータの最後まで読み込んだらストップ）
		int iMaxFrmLen = (bySoundData.length - iSoundDataIdx) / 4;
		while( iFrmDstIdx < iWriteFrmLen &&
			   (int)fFrmSrcIdx < iMaxFrmLen )
		{
			// The fractional source index is truncated: at rate 1.5, source frames 0, 1, 3, 4, 6
			// are taken in turn.
			int iSrcIdx = iSoundDataIdx + (int)fFrmSrcIdx * 4;
			int iDstIdx = iFrmDstIdx * 4;
			bySampData[iDstIdx+0] = bySoundData[iSrcIdx+0];
			bySampData[iDstIdx+1] = bySoundData[iSrcIdx+1];
			bySampData[iDstIdx+2] = bySoundData[iSrcIdx+2];
			bySampData[iDstIdx+3] = bySoundData[iSrcIdx+3];
			fFrmSrcIdx += fSoundSpeedRate;
			iFrmDstIdx ++;
		}

		// フレームを送信
		mSound.write(bySampData, 0, iFrmDstIdx * 4);
		// The packet now holds clip frames: the next silent packet clears it again.
		bDummySetFirst = true;

		// サウンドデータインデックスを進める
		iSoundDataIdx += (int)fFrmSrcIdx * 4;
	}

	/**
	 * Zeroes the packet only once after clip data was sent, then writes a full silent packet at
	 * volume 0 to keep the output fed.
	 */
	public void setSoundDataDummy() {
		if(bDummySetFirst){
			for(int iFrmDstIdx=0; iFrmDstIdx<iWriteFrmLen; iFrmDstIdx++) {
				int iDstIdx = iFrmDstIdx * 4;
				bySampData[iDstIdx+0] = 0;
				bySampData[iDstIdx+1] = 0;
				bySampData[iDstIdx+2] = 0;
				bySampData[iDstIdx+3] = 0;
			}
			bDummySetFirst = false;
		}
		mSound.setVolume(0);
		mSound.write(bySampData, 0, iWriteFrmLen * 4);
	}

	//************************************************************************
	// メニュー設定
	//************************************************************************

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Preparing the options menu starts the Settings activity directly; the result from super
    	// is passed through.
    	boolean ret = super.onPrepareOptionsMenu(menu);

        Intent intent = new Intent();
        intent.setClassName("apl.Xan", "apl.Xan.Settings");
        startActivity(intent);

        return ret;

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		boolean ret = true;

		// Only item id 1 opens Settings; any item returns true.
		switch(item.getItemId()){
		case 1:
			 // Launch Settings activity
			Intent intent = new Intent();
			intent.setClassName("apl.Xan", "apl.Xan.Settings");
			startActivity(intent);
			break;
		}
		return ret;
    }

	//************************************************************************
	// サービスクラス
	//************************************************************************

	//────────────────────────────────────────────────────────────────────
	// サウンドクラス拡張
	//────────────────────────────────────────────────────────────────────
	private class MySound extends Sound {
	}

	//────────────────────────────────────────────────────────────────────
	// モーションセンサー拡張＆音データドライブ拡張
	//────────────────────────────────────────────────────────────────────
	private class myMotionSens extends MotionSens {

		// ハイパス＆スマージング用加速度値
		private float[]			fAccLoPassVal = { 0, 0, 0 };
		/**
		 * Per-axis low-pass state and the smoothed high-pass value that drives detection.
		 */
		private float[]			fAccSmoothVal = { 0, 0, 0 };
		// 最初に音を鳴らすときの加速度
		private float[]			fFirstAccRate = new float[3];
		// 音が鳴っているときの壁画像の動き
		private float[]			fAccMoveRate = new float[3];
		/**
		 * Reused array passed to the wall picture on each reading.
		 */
		private float[]			fNowAccRate = new float[3];

		/**
		 * Consecutive readings with the speed rate below the stop limit.
		 */
		private int				iStopCount;					// スピードレートが低い状態の時のカウント
		private boolean			bFirstSet;					// 初期化フラグ
		/**
		 * Axis of the clip in progress, or -1 for none.
		 */
		private int				iNowAxis;					// 音を鳴らしている軸番号

		/**
		 * Reused on each reading and queued by reference into the oscilloscope.
		 */
		private int[]			iDebugBuf = new int[3];
		private int				iScanRateCount = 0;

		/**
		 * Called on stop; clearing bFirstSet makes the next reading reseed the filters.
		 */
		private void init() {
			bFirstSet = false;
			iNowAxis = -1;
			iStopCount = 0;
		}

		// センサー値通知
		@Override
		public void onAccelSensed(float[] fAccel) {

			// Swaps X and Y in the caller's array in place when the orientation setting is on.
			if (bChgOrient) {
				float fTmp = fAccel[0];
				fAccel[0] = fAccel[1];
				fAccel[1] = fTmp;
			}

			// 初回処理
			if (!bFirstSet) {
				// Seeding the low-pass with the first reading and the smoothing with 0 makes the
				// high-pass and the smoothed value start at 0 instead of the full sensor value.
				for (int i = 0; i < 3; i++) calcAccelInit(i, fAccel[i]);
				bFirstSet = true;
			}

			// 通常処理
			for (int i = 0; i < 3; i++) calcAccelProc(i, fAccel[i]);

			// センサー加速度の確認
			checkAccel();
		}

		// 加速度計算準備
		private void calcAccelInit(int iIdx, float fVal) {
			fAccLoPassVal[iIdx] = fVal;
			fAccSmoothVal[iIdx] = 0;
		}

		// 加速度計算（ローパス＆ハイパス＆スマージングフィルター使用）
		private void calcAccelProc(int iIdx, float fAccelIn) {

			// ローパスに設定
			fAccLoPassVal[iIdx] = fAccelIn * 0.1f + fAccLoPassVal[iIdx] * 0.9f;
			// ハイパス結果（現在のセンサー値からローパス結果を引く）
			float fAccHiPassVal = fAccelIn - fAccLoPassVal[iIdx];
			// スマージング処理
			// より小さい数値の方を採用する
			if (fAccSmoothVal[iIdx] > fAccHiPassVal)
					fAccSmoothVal[iIdx] = fAccHiPassVal;
			else	fAccSmoothVal[iIdx] = fAccSmoothVal[iIdx] * 0.5f + fAccHiPassVal * 0.5f;
		}

		// センサー加速度の確認
		private void checkAccel() {

			// 音実行フラグ
			boolean bSoundStart = false;

			// Axis 0 is checked first, so it wins when both axes cross in the same reading.
			if (!bSoundPlay) {		// 音が鳴っていない時だけ確認
				//── 縦方向の動き
				if (fAccSmoothVal[0] < -7 / fSenseRateX) {
					bySoundData = bySoundData_katana1;
					bSoundStart = true;
					iNowAxis = 0;				// 音を鳴らしている軸番号
					setWallPicFirst(iNowAxis);
				}
				//── 横方向の動き
				else if (fAccSmoothVal[1] < -9 / fSenseRateY) {
					bySoundData = bySoundData_katana2;
					bSoundStart = true;
					iNowAxis = 1;
					setWallPicFirst(iNowAxis);
				}

				// サウンド実行処理
				if (bSoundStart) {
					// Restarts the chosen clip from its start at normal speed.
					iSoundDataIdx = 0;
					fSoundSpeedRate = 1;
					iStopCount = 0;
				}

			}

			// ドップラー効果処理
			switch (iNowAxis) {
			case 0:
				// スピードレート
				fSoundSpeedRate = Math.abs(fAccSmoothVal[0]) / (6 * fSenseRateX);
				if (fSoundSpeedRate < 0.9f) {
					iStopCount ++;
					if (iStopCount >= 3) {
						iNowAxis = -1;
						// With bSoundPlay false the handler sends silence; the clip offset is left
						// as it is.
						bSoundPlay = false;
					}
				} else iStopCount = 0;
				break;
			case 1:
				fSoundSpeedRate = Math.abs(fAccSmoothVal[1]) / (8 * fSenseRateY) + 0.5f;
				if (fSoundSpeedRate < 0.7f) {
					iStopCount++;
					if (iStopCount >= 3) {
						iNowAxis = -1;
						bSoundPlay = false;
					}
				} else iStopCount = 0;
				break;
			}

			// The start flag takes effect only after the speed for this reading is computed.
			if(bSoundStart) bSoundPlay = true;
			
			// ボリューム設定処理
			setSoundVolume();

			// ＷＡＬＬ　ＰＩＣＴＵＲＥ　−　ＣＬＡＳＳ　ＢＧ
			setWallPicNext();

			// デバッグ
			setDebugView();			// デバッグ
		}

		// ボリューム設定
		private void setSoundVolume() {
			// Volume is the setting times the speed, capped at 1: speed 0.8 with setting 9 gives
			// 0.8.
			if(bSoundPlay){
				float fSetVol = 1;
				if(fSoundSpeedRate < 1) fSetVol = fSoundSpeedRate;
				mSound.setVolume(fSoundVolumeRate * fSetVol);
			}
		}

		// ＷＡＬＬ　ＰＩＣＴＵＲＥ　−　ＣＬＡＳＳ　ＢＧ（実行時に初回データ設定）
		private void setWallPicFirst(int iAxis){
			// Initial picture offsets come from both smoothed axes with per-axis divisors. The
			// same random value in [-0.1, 0.1) is added to both movement components.
			if(mWallPic != null){
				if(iAxis == 0){
					fFirstAccRate[0] = fAccSmoothVal[1] / 12;
					fFirstAccRate[1] = fAccSmoothVal[0] / 15;
					mWallPic.initData(fFirstAccRate);

					float fRnd = (mRnd.nextFloat() - 0.5f) * 0.2f;
					fAccMoveRate[0] = -fFirstAccRate[0] * 0.5f + fRnd;
					fAccMoveRate[1] = -fFirstAccRate[1] * 0.3f + fRnd;
				}
				else {
					fFirstAccRate[0] = fAccSmoothVal[1] / 20;
					fFirstAccRate[1] = fAccSmoothVal[0] / 10;
					mWallPic.initData(fFirstAccRate);

					float fRnd = (mRnd.nextFloat() - 0.5f) * 0.2f;
					fAccMoveRate[0] = -fFirstAccRate[0] * 0.3f + fRnd;
					fAccMoveRate[1] = -fFirstAccRate[1] * 0.2f + fRnd;
				}
			}
		}

		// ＷＡＬＬ　ＰＩＣＴＵＲＥ　−　ＣＬＡＳＳ　ＢＧ（実行時に位置情報設定）
		private void setWallPicNext(){
			// While playing, each reading sends the movement scaled by speed, with the speed
			// itself in the third element.
			if(mWallPic != null && bSoundPlay){
				fNowAccRate[0] = fAccMoveRate[0] * fSoundSpeedRate;
				fNowAccRate[1] = fAccMoveRate[1] * fSoundSpeedRate;
				fNowAccRate[2] = fSoundSpeedRate;
				mWallPic.putData(fNowAccRate);
			}
		}
		
		// デバッグ表示
		private void setDebugView() {
			// Shows the smoothed values, the speed and a reading count as text, and plots the
			// three smoothed values.
			if (bDebugEnabled && mOscillo != null) {
				iScanRateCount ++;
				mOscillo.setString("\nfAccSmoothVal[0]: " + fAccSmoothVal[0]
						+ "\nfAccSmoothVal[1]: " + fAccSmoothVal[1]
						+ "\nfAccSmoothVal[2]: " + fAccSmoothVal[2]
				       + "\nfSoundSpeedRate: " + fSoundSpeedRate
				       + "\niScanRateCount: " + iScanRateCount);
				// Scaled by 10 and truncated toward zero: 0.75 becomes 7 and -0.75 becomes -7.
				iDebugBuf[0] = (int)(fAccSmoothVal[0] * 10);
				iDebugBuf[1] = (int)(fAccSmoothVal[1] * 10);
				iDebugBuf[2] = (int)(fAccSmoothVal[2] * 10);
				mOscillo.putData(iDebugBuf);
			}
		}
		

	}

	//************************************************************************
	// クラス定義
	//************************************************************************
	// タスク処理スレッド
	private class taskThread extends Thread {
		/**
		 * The handler is built in the constructor on the thread running onCreate, so its messages
		 * are handled on that thread's Looper; taskThread only relays start and stop requests.
		 */
		private taskHandler	mTaskHandler;
		public volatile boolean bAlived;
		public volatile boolean bTaskStart;
		public volatile boolean bTaskStop;
		// コンストラクタ
		public taskThread() {
			mTaskHandler = new taskHandler();
			bAlived = true;
			bTaskStart = false;
			bTaskStop = false;
		}
		// スレッド終了
		public void taskFinish() {
			bAlived = false;
			while (this.isAlive());
		}
		// スレッド処理
		public void run(){
			while(bAlived){
				// Each flag is cleared before acting; within one pass a start is handled before a
				// stop.
				if(bTaskStart){
					bTaskStart = false;
					mTaskHandler.taskStart();
				}
				if(bTaskStop){
					bTaskStop = false;
					mTaskHandler.taskStop();
				}
			}
			// Stops the handler once the loop ends.
			mTaskHandler.taskStop();
			mTaskHandler = null;
		}
		//────────────────────────────────────────────────────
		// ハンドラ処理（定期送信）
		//────────────────────────────────────────────────────
		private class taskHandler extends Handler {
			volatile boolean bTaskEnabled;
			// コンストラクタ
			public taskHandler() {
				super();
				bTaskEnabled = false;
			}
			// 即時タスク起動
			public void taskStart() {
				// Drops any pending tick before queuing an immediate one, so only one tick chain
				// runs.
				removeMessages(0);
				bTaskEnabled = true;
				sendMessageDelayed(obtainMessage(0), 0);
			}
			// 次回タスク起動設定（５ｍｓ後に起動）
			public void taskNextStart() {
				removeMessages(0);
				sendMessageDelayed(obtainMessage(0), 5);
			}
			// タスク停止
			public void taskStop() {
				removeMessages(0);
				bTaskEnabled = false;
			}
			// デリゲート
			public void handleMessage(Message msg) {
				// サウンドデータ送信
				if (bTaskEnabled) {
					// The next tick is queued before the packet is written, so the 5 ms delay
					// counts from here.
					taskNextStart();

					// The inner else binds to the inner if: silence is sent when the clip has
					// ended or when nothing is playing or loaded.
					if(bSoundPlay && bySoundData != null)
						 if(iSoundDataIdx < bySoundData.length)
							 setSoundData();
						else setSoundDataDummy();
					else setSoundDataDummy();
				}
			}
		}
	}

	//────────────────────────────────────────────────────────────────────
	// コンポーネントクラス
	//────────────────────────────────────────────────────────────────────

	//************************************************************************
	// グラフ用サーフェス
	//************************************************************************
	class GraphView extends SurfaceView
						implements SurfaceHolder.Callback {

		public GraphView(Context context) {
			super(context);
			// Registers itself for surface callbacks so the renderer starts only once the surface
			// exists.
			setFocusable(true);
			getHolder().addCallback(this);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder,
								   int format,
								   int width,
								   int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The debug setting read at surface creation picks the renderer; the other stays null,
			// so the sensor code skips it.
			if(!bDebugEnabled){
				mWallPic = new WallPicture();
				mWallPic.Start(this);
			}
			else {
				mOscillo = new ClsOscillo();
				mOscillo.Start(this);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Stops whichever renderer exists and clears its reference so sensor readings stop
			// feeding it.
			if(mWallPic != null){
				mWallPic.Stop();
				mWallPic = null;
			}
			if(mOscillo != null){
				mOscillo.Stop();
				mOscillo = null;
			}
		}
	}

}
