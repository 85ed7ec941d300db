/*
 * Settings screen inflated from the option preference XML that shows each setting's current value
 * as its summary. Summaries are filled in onStart and refreshed by onSharedPreferenceChanged. That
 * listener only receives changes between onResume and onPause, while it is registered. The screen
 * stays on from onStart until onDestroy, and the printer choice, stored as a code, is shown
 * through GetPrinterSelectStr.
 */
package jp.co.obrilia.SmartScanUPLite;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

public class OptionActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.option);
	}

	@Override
	public void onStart() {
		super.onStart();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// findPreference results are cast directly, so each key must exist in the XML with the
		// matching preference type.
		EditTextPreference edit_preference = (EditTextPreference) getPreferenceScreen().findPreference("file_code");
		edit_preference.setSummary(edit_preference.getText());
		ListPreference list_preference = (ListPreference) getPreferenceScreen().findPreference("prn_select");
		// The list stores a code, so the summary shows its label rather than the raw value.
		list_preference.setSummary(GetPrinterSelectStr(list_preference.getValue()));

		edit_preference = (EditTextPreference) getPreferenceScreen().findPreference("prn_title");
		edit_preference.setSummary(edit_preference.getText());
		edit_preference = (EditTextPreference) getPreferenceScreen().findPreference("prn_corp1");
		edit_preference.setSummary(edit_preference.getText());
		edit_preference = (EditTextPreference) getPreferenceScreen().findPreference("prn_corp2");
		edit_preference.setSummary(edit_preference.getText());
		edit_preference = (EditTextPreference) getPreferenceScreen().findPreference("prn_staff");
		edit_preference.setSummary(edit_preference.getText());
		edit_preference = (EditTextPreference) getPreferenceScreen().findPreference("prn_footer");
		edit_preference.setSummary(edit_preference.getText());

 	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so summaries update only while this screen is in
		// the foreground.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys not named here are ignored. Each branch repeats, for one key, the summary setup
		// done in onStart.
		if (key.equals("file_code")) {
			EditTextPreference edit_preference = (EditTextPreference) getPreferenceScreen()
					.findPreference(key);
			edit_preference.setSummary(edit_preference.getText());
		} else if (key.equals("prn_select")) {
			ListPreference list_preference = (ListPreference) getPreferenceScreen()
					.findPreference(key);
			list_preference.setSummary(GetPrinterSelectStr(list_preference
					.getValue()));
		} else if (key.equals("prn_title")) {
			EditTextPreference edit_preference = (EditTextPreference) getPreferenceScreen().findPreference(key);
			edit_preference.setSummary(edit_preference.getText());
		} else if (key.equals("prn_corp1")) {
			EditTextPreference edit_preference = (EditTextPreference) getPreferenceScreen().findPreference(key);
			edit_preference.setSummary(edit_preference.getText());			
		} else if (key.equals("prn_corp2")) {
			EditTextPreference edit_preference = (EditTextPreference) getPreferenceScreen().findPreference(key);
			edit_preference.setSummary(edit_preference.getText());			
		} else if (key.equals("prn_staff")) {
			EditTextPreference edit_preference = (EditTextPreference) getPreferenceScreen().findPreference(key);
			edit_preference.setSummary(edit_preference.getText());			
		} else if (key.equals("prn_footer")) {
			EditTextPreference edit_preference = (EditTextPreference) getPreferenceScreen().findPreference(key);
			edit_preference.setSummary(edit_preference.getText());		
		}
	}

	// リストからプリンタ名を取得する
	private String GetPrinterSelectStr(String key) {
		
		String str = "";
		
		// Codes "0", "1" and "2" give three fixed printer names, and any other value gives a
		// not-set label.
		if (key.equals("0")) {
			str = "東芝TEC";
		} else if (key.equals("1")) {
			str = "Davinci";
		} else if (key.equals("2")) {
			str = "SATO lapin";
		} else {
	 		str = "未設定";
		}
		
		return str;
	}

}
