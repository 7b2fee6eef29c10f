/*
 * Shows the preference screen from R.xml.settings and offers static readers of the same default
 * shared preferences. Numeric settings are stored as strings and parsed, so a stored value that is
 * not a whole number makes Integer.parseInt throw NumberFormatException.
 */
package apl.Xan;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Settings extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	/**
	 * Yields 4 when SenseX has never been saved.
	 */
	public static int getSenseX(Context context){
		return(Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(context).getString("SenseX","4")));
	}
	
	public static int getSenseY(Context context){
		return(Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(context).getString("SenseY","4")));
	}

	public static boolean getChgOrient(Context context){
		return PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean("ChgOrient", false);
	}

	/**
	 * Yields 7 when SoundVolume has never been saved.
	 */
	public static int getSoundVolume(Context context){
		return(Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(context).getString("SoundVolume","7")));
	}

	public static boolean getDebugEnabled(Context context){
		return PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean("DebugEnabled", false);
	}
	
}
