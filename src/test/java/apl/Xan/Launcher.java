/*
 * Runs Main once under Robolectric outside the usual test run, fed from system properties, and
 * saves what it produced. main hands the nested Run class to JUnitCore, which boots Robolectric
 * with native graphics and the ShadowScreen shadow. Run drives a Phone through start, the surface,
 * the readings and finish. It then turns the PCM the Phone gathered into a WAV header plus data,
 * and the last posted screen bitmap into a PNG. The exit status is 0 only when the single test
 * passed, and each failure's stack trace goes to standard error.
 */
package apl.Xan;

import android.graphics.Bitmap;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs Main under Robolectric with the settings of -Dprefs (key=value,...) and
 * the accelerometer readings of -Dreadings (one "x y z" line a reading, one every 20 ms), then
 * writes the sound that reached the AudioTrack as target/xan.wav and the last screen as
 * target/xan.png.
 */
public class Launcher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = ShadowScreen.class)
	public static class Run {
		@Test
		public void run() throws Exception {
			// With the default "", no key is stored, so Main starts with its own default settings;
			// the toast or dialog that start produced is printed next.
			Phone phone = new Phone(true, System.getProperty("prefs", "")).start();
			if (ShadowToast.getLatestToast() != null) System.out.println(ShadowToast.getTextOfLatestToast());
			if (ShadowAlertDialog.getLatestAlertDialog() != null) {
				System.out.println(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			}
			// The surface is announced before any reading, so the drawing for each reading lands
			// on the ShadowScreen bitmap.
			phone.surface(true);
			// There is no default here: without -Dreadings, Paths.get gets null and throws, which
			// fails the run.
			for (String line : Files.readAllLines(Paths.get(System.getProperty("readings")))) {
				String[] xyz = line.trim().split("\\s+");
				// Lines with fewer than three fields, such as blank ones, are skipped, and extra
				// fields are ignored; a field that is not a number throws NumberFormatException.
				if (xyz.length < 3) continue;
				phone.read(Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2]));
				// 20 ms of main-looper time per reading matches the 20 ms timestamp step in
				// Phone.read, so the packet chain plays between readings.
				phone.idle(20);
			}
			ShadowScreen screen = Shadow.extract(phone.view());
			Bitmap shown = screen.getShown();
			// Polls every 50 ms, at most 100 times (about 5 s). Each post stores a new copy, so
			// the same object on two polls means nothing was posted in between.
			for (int i = 0; i < 100; i++) {	// until the drawing thread has drawn all readings
				Thread.sleep(50);
				if (shown == screen.getShown()) break;
				shown = screen.getShown();
			}
			phone.finish();

			File wav = new File("target/xan.wav");
			byte[] pcm = phone.pcm.toByteArray();
			int rate = phone.track.getSampleRate();
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
				out.writeBytes("RIFF");
				// The RIFF size counts everything after these 8 bytes: "WAVE" 4 + fmt chunk 24 +
				// data header 8 + data = 36 + data. reverseBytes makes the big-endian
				// DataOutputStream write little-endian.
				out.writeInt(Integer.reverseBytes(36 + pcm.length));
				out.writeBytes("WAVEfmt ");
				out.writeInt(Integer.reverseBytes(16));
				out.writeShort(Short.reverseBytes((short) 1));	// PCM
				out.writeShort(Short.reverseBytes((short) 2));	// stereo
				out.writeInt(Integer.reverseBytes(rate));
				// Byte rate is rate × 2 channels × 2 bytes, for example 44100 gives 176400; the
				// block align of 4 that follows is one stereo frame.
				out.writeInt(Integer.reverseBytes(rate * 4));
				out.writeShort(Short.reverseBytes((short) 4));
				out.writeShort(Short.reverseBytes((short) 16));
				out.writeBytes("data");
				out.writeInt(Integer.reverseBytes(pcm.length));
				out.write(pcm);
			}
			System.out.println(wav + ": " + wav.length() + " bytes");
			// When nothing was ever posted, only the WAV is written.
			if (shown == null) return;
			File png = new File("target/xan.png");
			try (OutputStream out = new FileOutputStream(png)) {
				shown.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(png + ": " + png.length() + " bytes, " + shown.getWidth() + "x" + shown.getHeight());
		}
	}
}
