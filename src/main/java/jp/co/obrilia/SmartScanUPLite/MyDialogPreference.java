/*
 * Concrete DialogPreference with no added behaviour, creatable from preference XML through its
 * two-argument constructor.
 */
package jp.co.obrilia.SmartScanUPLite;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class MyDialogPreference extends DialogPreference {

	public MyDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
