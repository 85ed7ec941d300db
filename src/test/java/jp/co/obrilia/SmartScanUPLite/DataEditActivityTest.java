/*
 * Tests the scan-edit screen that the main screen's button 8 opens: its rows, deleting a row with
 * save or cancel, and the delete-all and restore menu. Setup enters two scans, the second with an
 * empty quantity. It keeps the started intent, so each open() builds a fresh screen on the same
 * SCAN.DAT.
 */
package jp.co.obrilia.SmartScanUPLite;

import static jp.co.obrilia.SmartScanUPLite.SmartScanUPTest.answerYes;
import static jp.co.obrilia.SmartScanUPLite.SmartScanUPTest.enter;
import static jp.co.obrilia.SmartScanUPLite.SmartScanUPTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataEditActivityTest {
	private SmartScanUP main;
	private Intent edit;

	@Before
	public void scan() {
		main = Robolectric.buildActivity(SmartScanUP.class).setup().get();
		enter(main, "4901234567890", "3");
		enter(main, "4909876543210", "");
		main.findViewById(8).performClick();
		edit = shadowOf(main).getNextStartedActivityForResult().intent;
	}

	private DataEditActivity open() {
		return Robolectric.buildActivity(DataEditActivity.class, edit).setup().get();
	}

	private void deleteRow(DataEditActivity screen, int row) {
		// Clicking a row asks before deleting it; answerYes confirms and runs the main looper.
		shadowOf((ListView) screen.findViewById(1)).performItemClick(row);
		answerYes();
	}

	// Rows, deletion with 保存 or ｷｬﾝｾﾙ, and a Back key that does not close the screen.
	@Test
	public void deletedRowsAreSavedOrDiscarded() throws Exception {
		DataEditActivity screen = open();
		ListView lv = screen.findViewById(1);
		assertEquals("1 4901234567890 数量:3\n", lv.getItemAtPosition(0));
		// The empty quantity was stored as 1.
		assertEquals("2 4909876543210 数量:1\n", lv.getItemAtPosition(1));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back is swallowed, so only the buttons and menu close the screen.
		assertFalse(screen.isFinishing());

		deleteRow(screen, 0);
		assertEquals(1, lv.getCount());
		// Button 3 throws the deletion away: afterwards SCAN.DAT still has both rows.
		screen.findViewById(3).performClick();
		answerYes();
		assertTrue(screen.isFinishing());
		assertEquals("4901234567890,3\n4909876543210,1\n", read(main, "SCAN.DAT"));

		screen = open();
		deleteRow(screen, 0);
		// Button 2 saves: the old contents go to SCAN.BEF, and SCAN.DAT keeps the remaining row,
		// written with a carriage return as its line end.
		screen.findViewById(2).performClick();
		answerYes();
		assertTrue(screen.isFinishing());
		assertEquals("4901234567890,3\n4909876543210,1\n", read(main, "SCAN.BEF"));
		assertEquals("4909876543210,1\r", read(main, "SCAN.DAT"));
	}

	// 全削除 keeps a backup that リストア puts back; with no backup リストア keeps the scans.
	@Test
	public void deleteAllAndRestore() throws Exception {
		DataEditActivity screen = open();
		shadowOf(screen).clickMenuItem(0);
		answerYes();
		assertTrue(screen.isFinishing());
		// Menu item 0 removes SCAN.DAT.
		assertFalse(main.getFileStreamPath("SCAN.DAT").exists());

		screen = open();
		shadowOf(screen).clickMenuItem(1);
		answerYes();
		assertEquals("データをリストアしました！", ShadowToast.getTextOfLatestToast());
		assertEquals("4901234567890,3\n4909876543210,1\n", read(main, "SCAN.DAT"));

		screen = open();
		shadowOf(screen).clickMenuItem(1);
		answerYes();
		// The first restore leaves no backup behind, so a second restore finds none and leaves
		// SCAN.DAT as it is.
		assertEquals("バックアップファイルがありません！", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals("4901234567890,3\n4909876543210,1\n", read(main, "SCAN.DAT"));
	}
}
