/*
 * Picks the first accelerometer and the first orientation sensor, registers this listener for
 * whichever of them exist while resumed, and hands each reading on as a three-float copy to
 * onAccelSensed or onOrientSensed, which are empty hooks a subclass may override. onCreate must
 * run before onResume and onPause because it sets sensorManager.
 */
package apl.Xan;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class MotionSens implements SensorEventListener {
	private SensorManager sensorManager;
	private Sensor accelerometer = null;
	private Sensor orientation = null;
	
	/**
	 * Returns false only when neither sensor type exists; both fields are reset first so a
	 * repeated call keeps no sensor from an earlier one.
	 */
	public boolean onCreate(Context tContext) {
		boolean bResult;
		accelerometer = null;
		orientation = null;
		sensorManager = (SensorManager)tContext.getSystemService(Context.SENSOR_SERVICE);  
		List<Sensor> ls = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (ls.size() > 0) {
			accelerometer = ls.get(0);
		}
		ls = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if (ls.size() > 0) {
			orientation = ls.get(0);
		}
		bResult = true;
		if (accelerometer == null && orientation == null) {
			bResult = false;
		}
		return(bResult);
	}

	public void onResume() {
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		if (orientation != null) {
			sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	public void onPause() {
		// One call unregisters this listener from every sensor it was registered for.
		sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// A new array per event, so the values passed on are held apart from the event object.
		float[] fSenseVal = new float[3];
		// Matched by reference against the sensors chosen in onCreate; events from any other
		// sensor are dropped.
		if (event.sensor == accelerometer) {
			fSenseVal[0] = event.values[0];
			fSenseVal[1] = event.values[1];
			fSenseVal[2] = event.values[2];
			onAccelSensed(fSenseVal);
		} else if (event.sensor == orientation) {
			fSenseVal[0] = event.values[0];
			fSenseVal[1] = event.values[1];
			fSenseVal[2] = event.values[2];
			onOrientSensed(fSenseVal);
		}
	}
	
	public void onAccelSensed(float[] fAccel) {
		
	}
	
	public void onOrientSensed(float[] fOrient) {
		
	}
	
}
