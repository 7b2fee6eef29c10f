/*
 * Checks the Settings getters before and after the preference screen changes them. With nothing
 * stored, the getters must give 4, 4, 7, false and false. The options menu of a started Main must
 * start Settings. Setting each preference on that screen must then be read back by the getters
 * from the shared default preferences.
 */
package apl.Xan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void menuOpensSettingsWhoseChoicesTheGettersReturn() throws Exception {
		Context context = Phone.context();
		assertEquals(4, Settings.getSenseX(context));
		assertEquals(4, Settings.getSenseY(context));
		assertEquals(7, Settings.getSoundVolume(context));
		assertFalse(Settings.getChgOrient(context));
		assertFalse(Settings.getDebugEnabled(context));

		Phone phone = new Phone(true, "").start();
		phone.main.openOptionsMenu();
		Intent intent = shadowOf(phone.main).getNextStartedActivity();
		// Main is finished before Settings is built, which removes its audio listener.
		phone.finish();
		assertEquals("apl.Xan.Settings", intent.getComponent().getClassName());

		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		String[] levels = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
		for (String key : new String[] {"SenseX", "SenseY", "SoundVolume"}) {
			// Each of the three lists must offer the levels 0 to 9 as string values.
			assertArrayEquals(levels, ((ListPreference) settings.findPreference(key)).getEntryValues());
		}
		((ListPreference) settings.findPreference("SenseX")).setValue("9");
		((ListPreference) settings.findPreference("SenseY")).setValue("0");
		((ListPreference) settings.findPreference("SoundVolume")).setValue("3");
		((CheckBoxPreference) settings.findPreference("ChgOrient")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("DebugEnabled")).setChecked(true);
		assertEquals(9, Settings.getSenseX(context));
		assertEquals(0, Settings.getSenseY(context));
		assertEquals(3, Settings.getSoundVolume(context));
		assertTrue(Settings.getChgOrient(context));
		assertTrue(Settings.getDebugEnabled(context));
	}
}
