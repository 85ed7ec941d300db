/*
 * Drives BTPrintService under Robolectric against one printer socket and checks the receipt bytes
 * for printer types 0, 1 and 2, chosen by the prn_select preference. Setup writes a two-item goods
 * master and the receipt header preferences. Each test calls print() with two scans, quantities 3
 * and 2, and receipt number 1234. It then reads what the print thread wrote to the socket.
 */
package jp.co.obrilia.SmartScanUPLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BTPrintServiceTest {
	private static final String ADDRESS = "00:11:22:AA:BB:CC";
	/**
	 * Each entry is barcode,quantity and matches a GOODS.DAT line below, whose last field (150 and
	 * 100) is the unit price shown on priced receipts.
	 */
	private static final List<String> SCANS = Arrays.asList("4901234567890,3", "4909876543210,2");
	private final Context context = RuntimeEnvironment.getApplication();
	private BTPrintService service;
	private ShadowBluetoothSocket printer;

	@Before
	public void goodsAndSettings() throws Exception {
		Files.write(context.getFileStreamPath("GOODS.DAT").toPath(),
				"4901234567890,HB-1,緑茶 500ml,お茶,茶,150\n4909876543210,HB-2,ほうじ茶 500ml,ほうじ茶,焙,100\n".getBytes("UTF-8"));
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("prn_title", "売上伝票").putString("prn_corp1", "駅前店").putString("prn_corp2", "Tel 03-1234-5678")
				.putString("prn_staff", "000001 山田").putString("denpyou", "9999").commit();
		service = new BTPrintService(context, new Handler(Looper.getMainLooper()));
		// the printer's socket, which Robolectric hands to every createRfcommSocketToServiceRecord
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		printer = Shadow.extract(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
	}

	private void start(String prnSelect) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prn_select", prnSelect).commit();
		service.print(ADDRESS, SCANS, "1234");
	}

	private String receipt(String statusAnswer) throws Exception {
		InputStream sink = printer.getOutputStreamSink();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Printer type 1 first sends two bytes, the status request, so those are read before the
		// answer is fed; reading the whole output first would leave both sides waiting.
		if (statusAnswer != null) {
			out.write(sink.read());
			out.write(sink.read());
			printer.getInputStreamFeeder().write(statusAnswer.getBytes());
			printer.getInputStreamFeeder().flush();
		}
		// read as the print thread writes; the pipe reports a dead writer once the job has ended
		byte[] buf = new byte[1024];
		try {
			for (int n; (n = sink.read(buf)) != -1; ) out.write(buf, 0, n);
		} catch (IOException jobEnded) {
		}
		// Decoded as Shift-JIS so the Japanese text can be compared with the expected strings.
		return new String(out.toByteArray(), "SJIS");
	}

	// TEC: Shift-JIS text between ESC commands; a second print() while one runs starts nothing.
	@Test
	public void tecReceiptAndOneJobAtATime() throws Exception {
		start("0");
		// This second call comes while the first job is still running, so it should only post the
		// busy toast; idle() below runs that toast on the main looper.
		service.print(ADDRESS, SCANS, "1234");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("現在、印刷中です..."));
		String receipt = receipt(null);
		assertTrue(receipt, receipt.startsWith("\u001bM;1\n\0\u001bH000\u001b!\0\u001ba0ご購入店 駅前店\n\u001ba2Tel 03-1234-5678\n\n"
				+ "\u001ba1\u001b!0売上伝票\n\n\u001ba0\u001b!\0お買上げ日 "));
		// The figure after 合計 is 5, the quantities 3 and 2 added.
		assertTrue(receipt, receipt.contains("販　売　員 000001 山田\n\n商品名\u001ba2数量\n\u001ba0--------------------------------\n"
				+ "\u001ba0お茶\u001ba23\n\u001ba0ほうじ茶\u001ba22\n\u001ba0--------------------------------\n合計\u001ba25\n"));
		// split gives one more part than there are separators, so one header gives two parts and a
		// count of 1; a second job would make it 2.
		assertEquals(1, receipt.split("ご購入店").length - 1);
	}

	// Davinci: the status request is answered, then JOB ... JOBE with prices and totals.
	@Test
	public void davinciReceipt() throws Exception {
		start("1");
		String receipt = receipt("\0");
		assertTrue(receipt, receipt.startsWith("\u001bSJOB\r\nDEF MK=3,DK=8,MD=1,PW=384,PH=120\r\nSTART\r\nFONT TP=6\r\n"
				+ "TEXT X=1,Y=0,L=1\r\nご購入店 駅前店\r\nTEXT X=1,Y=30,L=1\r\n            Tel 03-1234-5678\r\n"));
		assertTrue(receipt, receipt.contains("FONT TP=7,WD=48,LG=48\r\nTEXT X=1,Y=0,L=1\r\n    売上伝票\r\n"));
		assertTrue(receipt, receipt.contains("TEXT X=10,Y=90,L=1\r\n1 4901234567890\r\n\r\nTEXT X=10,Y=120,L=1\r\n  お茶\r\n\r\n"
				+ "TEXT X=10,Y=150,L=1\r\n  @150×3個              450\r\n\r\n"));
		assertTrue(receipt, receipt.contains("  @100×2個              200\r\n"));
		// The subtotal 650 is 450 plus 200, from 150×3 and 100×2.
		assertTrue(receipt, receipt.contains("小計(005)                650\r\n"));
		assertTrue(receipt, receipt.contains("合　　計               ￥650\r\n"));
		// 650 at 5.0% is 32.5, and the receipt shows 32.
		assertTrue(receipt, receipt.contains("消費税等(5.0%)          ￥32\r\n"));
		assertTrue(receipt, receipt.contains("ﾚｼｰﾄNo.1234\r\n\r\nEND\r\nJOBE\r\n"));
		// A second JOB ... JOBE block prints a barcode whose data ends in the receipt number 1234
		// passed to print().
		assertTrue(receipt, receipt.matches("(?s).*PH=200\r\nSTART\r\nBCD X=10,Y=1,TP=5,HT=80,HR=0\r\n\\d{8}0001021234\r\nEND\r\nJOBE\r\n"));
	}

	// SATO: ESC A ... ESC Z blocks with prices, totals and the receipt number.
	@Test
	public void satoReceipt() throws Exception {
		start("2");
		String receipt = receipt(null);
		assertTrue(receipt, receipt.startsWith("\u001bA\u001bPG33A1010012800384+000+000+00+00+00000100\u001bA101800384\u001bE5\u001bK2D \r \r"
				+ "ご購入店 駅前店\r          Tel 03-1234-5678\r \r 売上伝票\r \r\u001bZ\u001bA"));
		assertTrue(receipt, receipt.contains("1 4901234567890\r  お茶\r  @150×3個             450\r"
				+ "2 4909876543210\r  ほうじ茶\r  @100×2個             200\r小計(005)               650\r"));
		assertTrue(receipt, receipt.contains("合　　計               ￥650\r消費税等(5.0%)          ￥32\r"));
		// Type 2 sends no status request, which is why receipt(null) reads everything at once.
		assertTrue(receipt, receipt.endsWith("ﾚｼｰﾄNo.1234\r \r\u001bZ"));
	}

	// A printer that can't be reached, or no Bluetooth at all, ends the job with a toast and frees its slot.
	@Test
	public void failedConnectFreesTheSlot() throws Exception {
		// An address that does not parse makes the connect fail; the type 2 print that follows
		// still has to go through, which shows the failed job let go of the one-job-at-a-time
		// slot.
		service.print("not an address", SCANS, "1234");
		Scanner.waitFor(() -> "Printer connect NG".equals(ShadowToast.getTextOfLatestToast()));
		start("2");
		assertTrue(receipt(null).endsWith("ﾚｼｰﾄNo.1234\r \r\u001bZ"));
		// Waits until the job reports its socket closed before Bluetooth is made unsupported
		// below.
		Scanner.waitFor(() -> "Printer closed".equals(ShadowToast.getTextOfLatestToast()));

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// A new service is built after Bluetooth is made unsupported; its print is expected to end
		// in the same connect NG toast.
		new BTPrintService(context, new Handler(Looper.getMainLooper())).print(ADDRESS, SCANS, "1234");
		Scanner.waitFor(() -> "Printer connect NG".equals(ShadowToast.getTextOfLatestToast()));
	}
}
