/*
 * Lets a test drive Main like a phone. The constructor stores settings and provides an
 * accelerometer. start builds Main and waits for its first audio write, read sends sensor events,
 * and idle and frames advance the main looper so the audio packet chain runs. Every AudioTrack
 * write reaches the listener, which appends the bytes to pcm and remembers the track. The listener
 * is added in the constructor and removed only in finish, so a Phone that is never finished keeps
 * collecting.
 */
package apl.Xan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * Does the phone's part for Main under Robolectric: its accelerometer, stored settings, sound
 * output and the surface's life. Used by the tests and by the start command (Launcher).
 */
class Phone {
	/**
	 * Holds every byte written so far; frame() reads it 4 bytes at a time.
	 */
	final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
	AudioTrack track;
	ActivityController<Main> controller;
	Main main;
	private Sensor accel;
	/**
	 * Sensor timestamp in nanoseconds, 20 ms further on for each reading.
	 */
	private long time;
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (audioTrack, data, format) -> {
		track = audioTrack;
		pcm.write(data, 0, data.length);
	};

	/** Stores "key=value,key=value" as the Settings screen would: booleans for the check boxes. */
	Phone(boolean withAccelerometer, String prefs) {
		// clear() first, so settings stored by an earlier Phone in the same test do not carry
		// over; keys not given fall back to the app's defaults.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context()).edit().clear();
		for (String pref : prefs.split(",")) {
			String[] kv = pref.split("=", 2);
			// Pieces without '=', including the single empty piece that "" splits into, are
			// skipped; the limit of 2 keeps any later '=' inside the value.
			if (kv.length < 2) continue;
			// Only these two keys are stored as booleans; every other value is stored as a string.
			if (kv[0].equals("ChgOrient") || kv[0].equals("DebugEnabled")) edit.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
			else edit.putString(kv[0], kv[1]);
		}
		edit.commit();
		if (withAccelerometer) {	// one accelerometer, shared by the Phones of a test
			// The sensor is added only if none exists, so a second Phone in the same test reuses
			// the first one's sensor instead of adding another.
			if (sensorManager().getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
				shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
			}
			accel = sensorManager().getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		}
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SensorManager sensorManager() {
		return (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Starts Main and waits until its driver thread has started the packet chain. */
	Phone start() throws InterruptedException {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		awaitPacket();
		return this;
	}

	void awaitPacket() throws InterruptedException {
		int size = pcm.size();
		// Each try sleeps 1 ms of real time and runs 5 ms of looper time, until pcm grows. After
		// 5000 tries it returns without failing, so callers check the frames themselves.
		for (int i = 0; i < 5000 && pcm.size() == size; i++) {
			Thread.sleep(1);
			idle(5);
		}
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Delivers one accelerometer reading to the registered listeners. */
	void read(float x, float y, float z) {
		// The first reading gets timestamp 20000000.
		time += 20_000_000L;
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accel).setValues(new float[] {x, y, z}).setTimestamp(time).build());
	}

	/** Lets the packet chain run for ms of main-looper time and returns the frames written. */
	int[] frames(long ms) {
		int from = pcm.size();
		idle(ms);
		byte[] b = pcm.toByteArray();
		// Counting from the size before idling returns only the frames written during this call; a
		// trailing partial frame is dropped by the division.
		int[] frames = new int[(b.length - from) / 4];
		for (int i = 0; i < frames.length; i++) frames[i] = frame(b, from + i * 4);
		return frames;
	}

	static int frame(byte[] b, int i) {
		// Bytes are read low byte first. The top byte is not masked, so it carries the sign; bytes
		// 01 00 FF FF give 0xFFFF0001.
		return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | b[i + 3] << 24;
	}

	SurfaceView view() {
		// The SurfaceView is taken as the first child of LinearLayout01 in Main's layout.
		return (SurfaceView) ((ViewGroup) main.findViewById(R.id.LinearLayout01)).getChildAt(0);
	}

	/** The surface appears or goes, as the phone would tell the GraphView. */
	void surface(boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view()).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (created) callback.surfaceCreated(holder);
			else callback.surfaceDestroyed(holder);
		}
	}

	/** Ends the surface and Main, as leaving the app would. */
	void finish() {
		// The surface is destroyed before the activity is torn down, the same order in which
		// leaving the app would bring them.
		surface(false);
		controller.pause().stop().destroy();
		ShadowAudioTrack.removeAudioDataListener(listener);
	}
}
