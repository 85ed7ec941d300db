/*
 * Drives the main screen under Robolectric. It covers hand entry into SCAN.DAT, reads from a
 * Bluetooth scanner, the requests to enable Bluetooth and become discoverable, and the printer
 * pick. It also covers the FAX/mail test, exit, and the FTP upload and master download against
 * TestFtpServer. read, enter and answerYes are shared with the other screen tests. The scanner
 * tests use the Scanner shadow, whose queue yields each server socket BTScanService listens on.
 */
package jp.co.obrilia.SmartScanUPLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmartScanUPTest {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	static String read(Activity activity, String name) throws Exception {
		// Reads an app-private file from getFileStreamPath, where SCAN.DAT, SCAN.BEF and SEND.DAT
		// are checked.
		return new String(Files.readAllBytes(activity.getFileStreamPath(name).toPath()));
	}

	// ENT appends barcode,qty to SCAN.DAT (quantity 1 when empty); no barcode, no line.
	@Test
	public void entAppendsTheBarcodeAndItsQuantity() throws Exception {
		SmartScanUP main = Robolectric.buildActivity(SmartScanUP.class).setup().get();
		enter(main, "4901234567890", "3");
		// An empty quantity is stored as 1, and each ENT clears both fields.
		enter(main, "4909876543210", "");
		assertEquals("", main.edtBarcode.getText().toString());
		assertEquals("", main.edtNum.getText().toString());
		// A quantity with no barcode writes nothing; the total in label 7 shows 2, the count of
		// saved lines, not the quantities 3 and 1 added.
		enter(main, "", "5");
		assertEquals("4901234567890,3\n4909876543210,1\n", read(main, "SCAN.DAT"));
		assertEquals("合計    2", ((TextView) main.findViewById(7)).getText().toString());
	}

	// A scanner connects to the server socket that BTScanService listens on; what it sends is read.
	private OutputStream connectScanner() throws Exception {
		// Waits up to 5 s for the service's thread to open its listening socket.
		ShadowBluetoothServerSocket server = Shadow.extract(Scanner.listening.poll(5, TimeUnit.SECONDS));
		BluetoothSocket socket = server.deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
		// The feeder is the input side of the accepted socket, so what the test writes is what the
		// service reads.
		return ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
	}

	private void scan(OutputStream scanner, String barcode) throws Exception {
		scanner.write(barcode.getBytes());
		// Flushed so the bytes reach the reading thread at once.
		scanner.flush();
	}

	// The scanner's reads reach the barcode field; a second scan saves the first.
	@Test
	@Config(shadows = Scanner.class)
	public void scannerReadsLandInTheBarcodeField() throws Exception {
		// The queue is static, so sockets left by earlier tests are cleared first.
		Scanner.listening.clear();
		shadowOf(adapter).setEnabled(true);
		ActivityController<SmartScanUP> controller = Robolectric.buildActivity(SmartScanUP.class).setup();
		SmartScanUP main = controller.get();

		OutputStream scanner = connectScanner();
		scan(scanner, "4901234567890");
		Scanner.waitFor(() -> main.edtBarcode.getText().toString().equals("4901234567890"));
		scan(scanner, "4909876543210");
		Scanner.waitFor(() -> main.edtBarcode.getText().toString().equals("4909876543210"));
		// The first barcode was saved with quantity 1 because the quantity field was empty.
		assertEquals("4901234567890,1\n", read(main, "SCAN.DAT"));

		// after a disconnect it listens again; once the screen is gone a scanner is no longer read
		scanner.close();
		// Closing the scanner's stream ends the service's read; a new server socket in the queue
		// shows it listens again.
		Scanner.waitFor(() -> !Scanner.listening.isEmpty());
		// Destroying the screen is what stops the service; the socket left in the queue is
		// connected to afterwards.
		controller.pause().stop().destroy();
		scan(connectScanner(), "1");
		// No condition can be waited for when checking that a read never arrives, so the test
		// sleeps, then runs the looper once for anything posted meanwhile.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4909876543210", main.edtBarcode.getText().toString());
	}

	// With Bluetooth off the screen asks to switch it on, and closes when refused; once on, it listens.
	@Test
	@Config(shadows = Scanner.class)
	public void bluetoothOffAsksAndARefusalCloses() throws Exception {
		Scanner.listening.clear();
		// With Bluetooth off, creating the screen starts ACTION_REQUEST_ENABLE for a result.
		shadowOf(adapter).setEnabled(false);
		SmartScanUP main = Robolectric.buildActivity(SmartScanUP.class).setup().get();
		Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetoothが有効ではありません", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());

		SmartScanUP accepted = Robolectric.buildActivity(SmartScanUP.class).setup().get();
		ask = shadowOf(accepted).getNextStartedActivityForResult().intent;
		// Enabled before the OK result is delivered, so the screen can start listening when it
		// handles the result.
		shadowOf(adapter).setEnabled(true);
		shadowOf(accepted).receiveResult(ask, Activity.RESULT_OK, null);
		scan(connectScanner(), "4901234567890");
		Scanner.waitFor(() -> accepted.edtBarcode.getText().toString().equals("4901234567890"));
	}

	// Without Bluetooth the screen still starts and takes barcodes by hand.
	@Test
	public void withoutBluetoothHandEntryStillWorks() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		SmartScanUP main = Robolectric.buildActivity(SmartScanUP.class).setup().get();
		// Menu item 1 is still handled when there is no adapter.
		assertTrue(shadowOf(main).clickMenuItem(1));
		// The device list closes at once when there is no adapter.
		assertTrue(Robolectric.buildActivity(DeviceListActivity.class).setup().get().isFinishing());
		enter(main, "4901234567890", "2");
		assertEquals("4901234567890,2\n", read(main, "SCAN.DAT"));
	}

	// Menu 検出可能 asks for 300 s of discoverability unless the device already is.
	@Test
	public void discoverableMenuAsksUnlessDiscoverable() {
		shadowOf(adapter).setEnabled(true);
		// Connectable but not discoverable, so menu item 1 must ask.
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		SmartScanUP main = Robolectric.buildActivity(SmartScanUP.class).setup().get();
		assertTrue(shadowOf(main).clickMenuItem(1));
		Intent ask = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
		assertEquals(300, ask.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		shadowOf(main).clickMenuItem(1);
		// Already discoverable, so no activity is started.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	// The FAX/mail test writes faxdat.txt in Shift-JIS and opens a mailto: intent.
	@Test
	public void faxMailTestWritesTheFileAndOpensMail() throws Exception {
		SmartScanUP main = Robolectric.buildActivity(SmartScanUP.class).setup().get();
		assertTrue(shadowOf(main).clickMenuItem(4));
		// The file is written at the root of external storage.
		File fax = new File(Environment.getExternalStorageDirectory(), "faxdat.txt");
		assertEquals("FAX TEXT OUT TEST", new String(Files.readAllBytes(fax.toPath()), "Shift-JIS"));
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:user@mail.example", mail.getDataString());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.lblReceive.getText().toString().startsWith("FAX FILE OK"));
	}

	// 終了 and menu Exit close the main screen, Back does not.
	@Test
	public void exitClosesAndBackDoesNot() {
		SmartScanUP main = Robolectric.buildActivity(SmartScanUP.class).setup().get();
		// Back is swallowed; only button 10 and menu item 5 close the screen.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		main.findViewById(10).performClick();
		assertTrue(main.isFinishing());

		SmartScanUP other = Robolectric.buildActivity(SmartScanUP.class).setup().get();
		assertTrue(shadowOf(other).clickMenuItem(5));
		assertTrue(other.isFinishing());
	}

	// The printer is picked from the device list, shown and saved.
	@Test
	public void printerPickedFromTheDeviceListIsShownAndSaved() {
		BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
		((ShadowBluetoothDevice) Shadow.extract(paired)).setName("Printer");
		// The bonded list holds one named device and a second arrives by an ACTION_FOUND
		// broadcast, so the list should show two rows with the bonded one first.
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		SmartScanUP main = Robolectric.buildActivity(SmartScanUP.class).setup().get();

		assertTrue(shadowOf(main).clickMenuItem(0));
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:DD:EE:FF")));
		// The broadcast reaches the device list's receiver when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		// The device list sets a ListView built in code with no id as its content, so it is found
		// as the content view's only child.
		ListView lv = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, lv.getCount());
		assertEquals("Printer\n00:11:22:AA:BB:CC", lv.getItemAtPosition(0));

		shadowOf(lv).performItemClick(0);
		assertTrue(list.isFinishing());
		// The list's result code and intent are handed back by hand as the result of the pick
		// request.
		shadowOf(main).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.lblReceive.getText().toString().startsWith("Select Printer=00:11:22:AA:BB:CC"));
		// The chosen address is also saved where DataFileClass.ReadDeviceInfo reads it.
		assertEquals("00:11:22:AA:BB:CC", new DataFileClass(main).ReadDeviceInfo());
	}

	// The FTP settings, made while the main screen runs, reach it through its preference listener.
	private void useServer(SmartScanUP main, TestFtpServer server, String path) {
		// file_code 0042 reappears in the uploaded file's name, and ftp_path picks the server
		// folder.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString("ftp_host", "127.0.0.1").putString("ftp_port", String.valueOf(server.port))
				.putString("ftp_user", "clerk").putString("ftp_pass", "secret").putString("ftp_path", path)
				.putString("file_code", "0042").putBoolean("check_time", false).commit();
	}

	/**
	 * Fills both fields and presses ENT, button 6.
	 */
	static void enter(SmartScanUP main, String barcode, String qty) {
		main.edtBarcode.setText(barcode);
		main.edtNum.setText(qty);
		main.findViewById(6).performClick();
	}

	static void answerYes() {
		// Presses OK on the latest dialog, then runs the looper so anything it posts is handled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 送信 uploads SEND.DAT by FTP and clears the scans; refused or without a server the scans stay.
	@Test
	public void sendUploadsTheScansByFtp() throws Exception {
		TestFtpServer server = new TestFtpServer();
		try {
			// a goods master line whose last fields are empty
			Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "GOODS.DAT").toPath(),
					"4901234567890,HB-1,緑茶 500ml,お茶,,\n".getBytes("UTF-8"));
			// The upload below is still expected to succeed with this master line.
			SmartScanUP main = Robolectric.buildActivity(SmartScanUP.class).setup().get();
			// With no SCAN.DAT, send (button 9) only shows a message.
			main.findViewById(9).performClick();
			assertEquals("保存されたバーコードデータがありません",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

			useServer(main, server, "up");
			// The upload goes into ftp_path "up", which is created in the server root first.
			new File(server.root, "up").mkdir();
			enter(main, "4901234567890", "3");
			main.findViewById(9).performClick();
			answerYes();
			TextView total = main.findViewById(7);
			// The upload runs on a background thread; the total dropping to 0 marks the scans as
			// cleared.
			Scanner.waitFor(() -> total.getText().toString().equals("合計    0"));
			assertEquals("FTP送信OK", ShadowToast.getTextOfLatestToast());
			assertFalse(main.getFileStreamPath("SCAN.DAT").exists());
			File[] sent = new File(server.root, "up").listFiles();
			assertEquals(1, sent.length);
			// The name is SCAN_, then file_code 0042, then eight digits.
			assertTrue(sent[0].getName(), sent[0].getName().matches("SCAN_0042_\\d{8}\\.DAT"));
			// SEND.DAT holds the scan lines with CRLF line ends, where SCAN.DAT had newlines.
			assertEquals("4901234567890,3\r\n", read(main, "SEND.DAT"));
			// the server stores the ASCII-mode upload with its own line ends
			assertEquals(Collections.singletonList("4901234567890,3"), Files.readAllLines(sent[0].toPath()));

			// A wrong password makes logon fail, and the scan, stored with quantity 1, stays in
			// SCAN.DAT.
			PreferenceManager.getDefaultSharedPreferences(main).edit().putString("ftp_pass", "wrong").commit();
			enter(main, "4901234567890", "");
			main.findViewById(9).performClick();
			answerYes();
			Scanner.waitFor(() -> "FTP送信に失敗しました！".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("4901234567890,1\n", read(main, "SCAN.DAT"));

			// With the server stopped the connect itself fails, which gives a different toast from
			// a failed logon.
			server.stop();
			main.findViewById(9).performClick();
			answerYes();
			Scanner.waitFor(() -> "FTPサーバーへ接続できません！".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("4901234567890,1\n", read(main, "SCAN.DAT"));
		} finally {
			server.stop();
		}
	}

	// The goods master comes down by FTP into GOODS.DAT and the goods list.
	@Test
	public void masterDownloadFillsTheGoodsList() throws Exception {
		TestFtpServer server = new TestFtpServer();
		try {
			// With ftp_path empty, the download reads goods.csv from the server root.
			Files.write(new File(server.root, "goods.csv").toPath(),
					"4901234567890,HB-1,緑茶 500ml,お茶,茶,150\n".getBytes("UTF-8"));
			SmartScanUP main = Robolectric.buildActivity(SmartScanUP.class).setup().get();
			useServer(main, server, "");
			assertTrue(shadowOf(main).clickMenuItem(3));
			assertEquals("商品マスタをダウンロードしますか？",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			answerYes();
			// In a master line, GetGoodsName returns the 4th field (お茶), GetGoodsFullName the 3rd
			// (緑茶 500ml) and GetGoodsPrice the 6th (150).
			Scanner.waitFor(() -> main.fileClass.GetGoodsName("4901234567890").equals("お茶"));
			assertEquals(150, main.fileClass.GetGoodsPrice("4901234567890"));
			assertEquals("緑茶 500ml", main.fileClass.GetGoodsFullName("4901234567890"));

			// A wrong password gives the download failure toast.
			PreferenceManager.getDefaultSharedPreferences(main).edit().putString("ftp_pass", "wrong").commit();
			shadowOf(main).clickMenuItem(3);
			answerYes();
			Scanner.waitFor(() -> "マスタのダウンロードに失敗しました！".equals(ShadowToast.getTextOfLatestToast()));

			// A stopped server gives the connect failure toast instead.
			server.stop();
			shadowOf(main).clickMenuItem(3);
			answerYes();
			Scanner.waitFor(() -> "FTPサーバーへ接続できません！".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.stop();
		}
	}
}
