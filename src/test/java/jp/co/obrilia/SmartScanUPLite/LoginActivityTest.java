/*
 * Checks that the package's launcher intent opens the login screen. It also checks the screen's
 * field settings and that its button 6 starts the main screen. A second test checks that the
 * on/off image draws whichever state was asked for last.
 */
package jp.co.obrilia.SmartScanUPLite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.text.InputFilter;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	// The launcher opens the login form, and ログイン opens the main screen.
	@Test
	public void launcherShowsLoginAndLoginOpensMainScreen() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

		assertEquals(InputType.TYPE_CLASS_NUMBER, login.edtUser.getInputType());
		// The password field's first filter caps input at 8 characters.
		assertEquals(8, ((InputFilter.LengthFilter) login.edtPass.getFilters()[0]).getMax());
		// The image and the user field sit in the same parent layout.
		assertEquals(login.iView.getParent(), login.edtUser.getParent());
		Button ent = login.findViewById(6);
		assertEquals("ログイン", ent.getText().toString());

		ent.performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SmartScanUP.class.getName(), next.getComponent().getClassName());
		// The main screen is built from the very intent the login started, as it would be after
		// launch.
		SmartScanUP main = Robolectric.buildActivity(SmartScanUP.class, next).setup().get();
		assertEquals("SmartScanUP Lite版 Ver1.1", main.getTitle().toString());
	}

	// The on/off image shows the one last asked for, on the next draw.
	@Test
	public void imageShowsOffThenOn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The centre pixel (24, 24) of a 48×48 bitmap is compared after each draw, first against
		// the off colour, then against the on colour.
		Bitmap shown = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		login.iView.drowOFF();
		login.iView.draw(new Canvas(shown));
		assertEquals(0xff9e9e9e, shown.getPixel(24, 24));
		login.iView.drowON();
		login.iView.draw(new Canvas(shown));
		assertEquals(0xff2e9e3a, shown.getPixel(24, 24));
	}
}
