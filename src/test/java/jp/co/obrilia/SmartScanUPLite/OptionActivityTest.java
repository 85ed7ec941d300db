/*
 * Opens the settings screen while a main screen is running. It checks that each preference shows
 * its value as its summary and that changes are copied into the main screen's private fields.
 */
package jp.co.obrilia.SmartScanUPLite;

import static org.junit.Assert.assertEquals;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionActivityTest {

	/**
	 * getDeclaredField looks only at fields declared on the object's own class, not inherited
	 * ones.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	// The options show their values as summaries, and a change reaches the main screen.
	@Test
	public void optionsShowSummariesAndChangesReachTheMainScreen() throws Exception {
		SmartScanUP main = Robolectric.buildActivity(SmartScanUP.class).setup().get();
		OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
		PreferenceScreen screen = option.getPreferenceScreen();

		assertEquals("0000", screen.findPreference("file_code").getSummary());
		ListPreference printer = (ListPreference) screen.findPreference("prn_select");
		assertEquals("東芝TEC", printer.getSummary());
		assertEquals("21", ((EditTextPreference) screen.findPreference("ftp_port")).getText());
		assertEquals(option.getString(R.string.app_ver_copyright),
				((MyDialogPreference) screen.getPreference(screen.getPreferenceCount() - 1)).getDialogMessage());

		printer.setValue("2");
		assertEquals("SATO lapin", printer.getSummary());
		// The main screen is already running, so its copy changes through its preference listener
		// as soon as the value is set.
		assertEquals("2", field(main, "prn_select"));
		EditTextPreference staff = (EditTextPreference) screen.findPreference("prn_staff");
		staff.setText("000002 鈴木");
		assertEquals("000002 鈴木", staff.getSummary());
		assertEquals("000002 鈴木", field(main, "prn_staff"));
		((EditTextPreference) screen.findPreference("ftp_host")).setText("127.0.0.1");
		assertEquals("127.0.0.1", field(main, "ftp_host"));
	}
}
