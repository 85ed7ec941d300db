/*
 * Derives view sizes from the device: the Android release string, the default display's pixel size
 * and its density. The constructor first sets fixed defaults and swaps in other values when the
 * release starts with "2". It then overwrites most text sizes and offsets using the screen width
 * and density. Callers read the public fields after construction.
 */
package jp.co.obrilia.SmartScanUPLite;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ViewControlClass {

	private Context context;

	public String OSVer;	//OSバージョン
	public int iOSVer;		//OSバージョン

	public int WindowHeight;	//デバイス縦サイズ
	public int WindowWidth;		//デバイス横サイズ

	public float WindowDpiX;	//デバイスDPI
	public float WindowDpiY;	//デバイスDPI

	public float lblTextSize = 28;			//テキスト
	public float lblSubTextSize = 22;		//下部文字テキスト
	public int lblWidth = 160;				//初期値
	public int lblHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	public int lblTitleTopMargin = -40;		//上部にバーを表示する場合のバーの位置調整分

	public float btnTextSize = 28;			//テキスト
	public int btnWidth = ViewGroup.LayoutParams.FILL_PARENT;
	public int btnHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	public int btnTopMargin = 30;		//上部ボタンのマージン
	public int btnLeftMarjin = 50;		//上部ボタンのマージン
	public int btnRightMarjin = 50;		//上部ボタンのマージン
	public int btnOffset = 7;			//ボトムボタンの大きさ調整
	public int rbtnOffset = 3;			//ボトムボタンの大きさ調整
	public int iButtonHeight;			//ボトムボタンの大きさ調整

	public int cbtnBottom = 10;			//選択ボタンのマージン
	public int cbtnLeft = 10;			//選択ボタンの大きさ調整
	public int cbtnRight = 10;			//選択ボタンの大きさ調整
	public int cbtnHeight = 56;			//選択ボタンの大きさ調整
	public int cbtnWidth = 120;			//選択ボタンの大きさ調整

	public float edtTextSize = 28;			//テキスト
	public int edtHeight = ViewGroup.LayoutParams.WRAP_CONTENT;				//初期値
	public int iEditTextHeight;
	public int edtOffset = 5;				//テキストボックスの大きさ調整

	public int iTextHeight;
	public int spnOffset = 4;				//スピナーの大きさ調整

	public int wLeftMarjin = 10;

	public ViewControlClass(Context _context) {
		context = _context;
		//OSバージョンよりマージンや文字の大きさを変更
		OSVer = android.os.Build.VERSION.RELEASE;
		iOSVer = 2;
		try {
			// The major version is parsed, so "4.4.2" gives 4 and "10" gives 10. A non-digit keeps
			// the default of 2.
			iOSVer = Integer.parseInt(OSVer.split("\\.")[0]);
		} catch (Exception ex) {
		}

		// From this branch, only cbtnBottom, cbtnLeft, cbtnRight and cbtnHeight survive; the
		// display-based steps below overwrite every other value set here.
		if ((OSVer.substring(0, 1)).equals("2")) {
			lblTextSize = 20;		//テキスト
			btnTextSize = 22;		//テキスト
			edtTextSize = 20;		//テキスト
			btnOffset = 12;
			edtOffset = 13;
			rbtnOffset = 15;
			spnOffset = 15;
			cbtnBottom = 0;
			cbtnLeft = 0;
			cbtnRight = 0;
			cbtnHeight = 36;
		}

		//画面の大きさをOSを問わずに取得
		WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		WindowHeight = disp.getHeight();
		WindowWidth = disp.getWidth();

		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		WindowDpiX = metrics.xdpi;
		WindowDpiY = metrics.ydpi;

		// Integer division, so a 720-pixel-wide screen gives a left margin of 72.
		wLeftMarjin =  WindowWidth/10 ;
        // The integer division by 25 happens before the density division: 720 / 25 = 28, then 28 /
        // 2.0 = 14, and since 14 < 20 the size becomes 16. Edit and label text then copy this
        // value, and the sub-label is 70% of it.
        btnTextSize = (int) (WindowWidth / 25 / metrics.density);
        if(btnTextSize < 20){
        	btnTextSize += 2;
        }
        edtTextSize = btnTextSize;
        lblTextSize = btnTextSize;
        lblSubTextSize = (float) (lblTextSize * 0.7);
        cbtnWidth = WindowWidth / 4;
        // These offsets scale with density, so 10 at density 2.0 gives 20.
        rbtnOffset =(int)(10 * metrics.density);
        spnOffset = (int)(12 * metrics.density);
        edtOffset = (int)(10 * metrics.density);
        btnOffset = (int)(10 * metrics.density);
        // With a text size of 16, buttons and edit boxes get a height of 48 and labels get 32.
        iButtonHeight = (int)btnTextSize * 3;
        iEditTextHeight = (int) edtTextSize * 3;
        iTextHeight = (int)lblTextSize * 2;
	}
}
