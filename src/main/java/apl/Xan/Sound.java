/*
 * Streams 16-bit stereo PCM at 45056 Hz through a single AudioTrack built with each instance.
 * write starts playback on demand, stopSound only pauses, and release stops the track and frees
 * it.
 */
package apl.Xan;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class Sound {
	
	/**
	 * Volume bounds are read once when the class loads and shared by all instances.
	 */
	private static float fMaxVol = AudioTrack.getMaxVolume();
	private static float fMinVol = AudioTrack.getMinVolume();
	
	public int iSampleRateInHz = 45056;						// 再生のサンプリングレート
	public int iChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;	// チャンネルタイプ(ステレオ)
	public int iAudioFormat = AudioFormat.ENCODING_PCM_16BIT;		// 音声フォーマット(PCM16bit)
	/**
	 * The smallest buffer AudioTrack accepts for this rate, channel setting and format, used as
	 * the track's buffer size.
	 */
	public int iBuffLength = AudioTrack.getMinBufferSize(	// バッファサイズを計算
			iSampleRateInHz, iChannelConfig, iAudioFormat); 
	AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 	// ストリームタイプ(音楽)
										iSampleRateInHz,				// サンプリングレート
										iChannelConfig,					// チャンネルタイプ
										iAudioFormat,					// 音声フォーマット
										iBuffLength,					// バッファサイズ
										AudioTrack.MODE_STREAM);		// ストリームモード
	
	public void setVolume(float fVolumeRate) {
		if (audioTrack != null) {
			// Linear map of the rate onto the volume range; with min 0 and max 1, a rate of 0.7
			// gives 0.7, and a rate of 1.5 is cut back to 1.0, since only the upper end is
			// clamped.
			float fSetVol = fMinVol + (fMaxVol - fMinVol) * fVolumeRate;
			if (fSetVol > fMaxVol) {
				fSetVol = fMaxVol;
			}
			audioTrack.setStereoVolume(fSetVol, fSetVol);		
		}
	}
	
	public void stopSound() {
		if (audioTrack != null) {
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.pause();								// 再生中なら一時停止
			}
		}
	}
	
	public void write(byte[] bSoundData, int iSoundDataIdx, int iLen) {
		if (audioTrack != null) {
			// A track paused by stopSound starts again on the next write.
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.play();									// 再生開始
			}
			// In stream mode this write can block until the track has room for the bytes.
			audioTrack.write(bSoundData, iSoundDataIdx, iLen);
		}
	}
	
	public void release() {
		if (audioTrack != null) {
			// Stopped before release, so the track cannot be used after this call.
			audioTrack.stop();
			audioTrack.release();									// リソースの解放
		}
	}
	
}
