package jp.co.obrilia.SmartScanUPLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmartScanUPTest {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	private String read(Activity activity, String name) throws Exception {
		return new String(Files.readAllBytes(activity.getFileStreamPath(name).toPath()));
	}

	// Job 3: the scanner's reads reach the barcode field; a second scan saves the first.
	@Test
	@Config(shadows = Scanner.class)
	public void scannerReadsLandInTheBarcodeField() throws Exception {
		Scanner.listening.clear();
		shadowOf(adapter).setEnabled(true);
		ActivityController<SmartScanUP> controller = Robolectric.buildActivity(SmartScanUP.class).setup();
		SmartScanUP main = controller.get();

		ShadowBluetoothServerSocket server = Shadow.extract(Scanner.listening.poll(5, TimeUnit.SECONDS));
		BluetoothSocket socket = server.deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
		OutputStream scanner = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
		scanner.write("4901234567890".getBytes());
		scanner.flush();
		Scanner.waitFor(() -> main.edtBarcode.getText().toString().equals("4901234567890"));
		scanner.write("4909876543210".getBytes());
		scanner.flush();
		Scanner.waitFor(() -> main.edtBarcode.getText().toString().equals("4909876543210"));
		assertEquals("4901234567890,1\n", read(main, "SCAN.DAT"));

		controller.pause().stop().destroy();
	}

	// Job 3: with Bluetooth off the screen asks to switch it on, and closes when refused.
	@Test
	public void bluetoothOffAsksAndARefusalCloses() {
		shadowOf(adapter).setEnabled(false);
		SmartScanUP main = Robolectric.buildActivity(SmartScanUP.class).setup().get();
		Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetoothが有効ではありません", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	// Job 8: 終了 and menu Exit close the main screen, Back does not.
	@Test
	public void exitClosesAndBackDoesNot() {
		SmartScanUP main = Robolectric.buildActivity(SmartScanUP.class).setup().get();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		main.findViewById(10).performClick();
		assertTrue(main.isFinishing());

		SmartScanUP other = Robolectric.buildActivity(SmartScanUP.class).setup().get();
		assertTrue(shadowOf(other).clickMenuItem(5));
		assertTrue(other.isFinishing());
	}

	// Job 9: the printer is picked from the device list, shown and saved.
	@Test
	public void printerPickedFromTheDeviceListIsShownAndSaved() {
		BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
		((ShadowBluetoothDevice) Shadow.extract(paired)).setName("Printer");
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		SmartScanUP main = Robolectric.buildActivity(SmartScanUP.class).setup().get();

		assertTrue(shadowOf(main).clickMenuItem(0));
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:DD:EE:FF")));
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, lv.getCount());
		assertEquals("Printer\n00:11:22:AA:BB:CC", lv.getItemAtPosition(0));

		shadowOf(lv).performItemClick(0);
		assertTrue(list.isFinishing());
		shadowOf(main).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.lblReceive.getText().toString().startsWith("Select Printer=00:11:22:AA:BB:CC"));
		assertEquals("00:11:22:AA:BB:CC", new DataFileClass(main).ReadDeviceInfo());
	}
}
