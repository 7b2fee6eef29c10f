/*
 * Checks Main's sound and sensor behaviour through Phone. Each test starts Main with stored
 * settings, feeds accelerometer readings and reads back the 4-byte frames written to the
 * AudioTrack. Frames are matched to their positions in the raw katana clips to measure how fast a
 * clip is stepped through, and all-zero frames count as silence. The @After hook finishes any
 * Phone that is still running, so its audio listener and thread do not outlive the test.
 */
package apl.Xan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private Phone phone;

	@After
	public void finish() {
		if (phone != null && !phone.main.isDestroyed()) phone.finish();
	}

	/** Main with the given settings after a still reading and one swing reading. */
	private Phone swing(String prefs, float x, float y) throws Exception {
		// Every swing finishes the previous Phone and starts a fresh Main, so a test can swing
		// several times without earlier readings carrying over.
		if (phone != null) phone.finish();
		phone = new Phone(true, prefs).start();
		phone.read(0, 0, 9.8f);
		phone.read(x, y, 9.8f);
		return phone;
	}

	/** Where each frame stands in the clip, or -1. */
	static int[] indices(int[] frames, int clip) throws Exception {
		Map<Integer, Integer> index = new HashMap<>();
		try (InputStream in = Phone.context().getResources().openRawResource(clip)) {
			byte[] wav = in.readAllBytes();
			// 44 skips the WAV header and each frame is 4 bytes; a 54112-byte clip gives (54112 −
			// 44) / 4 = 13517 frames. Walking from the last frame down means a repeated frame
			// value keeps its earliest index.
			for (int i = (wav.length - 44) / 4 - 1; i >= 0; i--) index.put(Phone.frame(wav, 44 + i * 4), i);
		}
		// Frames that are not in the clip map to -1.
		return Arrays.stream(frames).map(frame -> index.getOrDefault(frame, -1)).toArray();
	}

	/** The steps between the clip frames that were played one after the other. */
	static int[] steps(int[] frames, int clip) throws Exception {
		int[] at = indices(frames, clip);
		// Playback must begin at the clip's first frame.
		assertEquals(0, at[0]);
		TreeSet<Integer> steps = new TreeSet<>();
		// The TreeSet keeps each step once, sorted, so {4, 5} means every step was 4 or 5; a
		// repeated frame gives a step of 0.
		for (int i = 1; i < at.length; i++) steps.add(at[i] - at[i - 1]);
		return steps.stream().mapToInt(Integer::intValue).toArray();
	}

	static boolean silent(int[] frames) {
		// An empty array does not count as silent, so a test cannot pass when nothing was written
		// at all.
		return frames.length > 0 && Arrays.stream(frames).allMatch(frame -> frame == 0);
	}

	@Test
	public void startShowsToastRegistersListenerAndSendsSilence() throws Exception {
		phone = new Phone(true, "").start();
		assertEquals("振ると斬撃音発動！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(Phone.sensorManager()).getListeners().size());
		int[] frames = phone.frames(100);
		// 100 ms of looper time must yield at least 19 × 450 = 8550 frames.
		assertTrue(frames.length >= 19 * 450);
		assertTrue(silent(frames));
	}

	@Test
	public void startWithoutSensorShowsDialog() throws Exception {
		phone = new Phone(false, "").start();
		assertEquals("モーションセンサが無いっぽい", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void verticalSwingPlaysKatana1SidewaysKatana2AtTheSwingsSpeed() throws Exception {
		// smoothed -27: 27 / 6 = 4.5 source frames a frame on X, 27 / 8 + 0.5 = 3.875 on Y
		assertArrayEquals(new int[] {4, 5}, steps(swing("", -30, 0).frames(5), R.raw.katana1));
		assertArrayEquals(new int[] {3, 4}, steps(swing("", 0, -30).frames(5), R.raw.katana2));
	}

	@Test
	public void thresholdsPerAxisScaleWithSensitivity() throws Exception {
		// The first swing reading v is smoothed to 0.9 v.
		assertTrue(silent(swing("", -7.5f, 0).frames(5)));
		assertFalse(silent(swing("", -8, 0).frames(5)));
		assertTrue(silent(swing("", 0, -9.5f).frames(5)));
		assertFalse(silent(swing("", 0, -10.5f).frames(5)));
		assertFalse(silent(swing("SenseX=9", -4, 0).frames(5)));	// -7 / 2
		assertTrue(silent(swing("SenseY=0", 0, -30).frames(5)));	// -9 / 0.2
	}

	@Test
	public void slowSwingRepeatsFramesAndGoesOnInTheNextPacket() throws Exception {
		// SenseX 9: -3.6 / 12 = 0.3 source frames a frame
		int[] frames = swing("SenseX=9", -4, 0).frames(10);
		assertEquals(900, frames.length);
		assertArrayEquals(new int[] {0, 1}, steps(frames, R.raw.katana1));
		// At 0.3 source frames per frame, frame 899 should sit near clip index 0.3 × 899 ≈ 269.7,
		// within 1.
		assertEquals(0.3 * 899, indices(frames, R.raw.katana1)[899], 1);
	}

	@Test
	public void threeSlowReadingsInARowStopTheClip() throws Exception {
		swing("", -30, 0);
		phone.read(0, 0, 9.8f);	// speed 2
		phone.read(0, 0, 9.8f);	// 0.81
		phone.read(0, 0, 9.8f);	// 0.22
		assertFalse(silent(phone.frames(5)));
		phone.read(0, 0, 9.8f);
		assertTrue(silent(phone.frames(20)));
	}

	@Test
	public void silenceFollowsTheEndOfTheClip() throws Exception {
		int[] frames = swing("", -30, 0).frames(100);
		// 13517 clip frames at speed 4.5 give 3004 frames
		assertTrue(Arrays.stream(indices(Arrays.copyOf(frames, 3000), R.raw.katana1)).allMatch(i -> i >= 0));
		assertTrue(silent(Arrays.copyOfRange(frames, 3004, frames.length)));
	}

	@Test
	public void stopPausesStartResumesAndDestroyEndsThreadAndTrack() throws Exception {
		phone = new Phone(true, "").start();
		phone.controller.pause().stop();
		assertTrue(shadowOf(Phone.sensorManager()).getListeners().isEmpty());
		// A packet may still be in flight when paused, so this waits, for at most about 1000
		// polls, until a 5 ms slice writes nothing. A full 100 ms must then write nothing too.
		for (int i = 0; i < 1000 && phone.frames(5).length > 0; i++) Thread.sleep(1);
		assertEquals(0, phone.frames(100).length);

		phone.controller.restart().start().resume();
		assertEquals(1, shadowOf(Phone.sensorManager()).getListeners().size());
		// After resume, this waits for the first new write before frames are read.
		phone.awaitPacket();
		assertTrue(phone.frames(20).length > 0);

		phone.finish();
		// The thread is recognised only by its class name, Main$taskThread.
		assertTrue(Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getName().equals("apl.Xan.Main$taskThread")));
		// track is the last AudioTrack that wrote through the listener.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, phone.track.getState());
	}
}
