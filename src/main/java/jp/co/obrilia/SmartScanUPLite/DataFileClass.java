/*
 * Keeps the app's product and scan data in private internal files. GOODS.DAT is loaded line by
 * line into a static list, and the lookup methods scan that list by the code in the first comma
 * field. SCAN.DAT collects appended scan records that can be counted, read, backed up to SCAN.BEF,
 * restored, deleted or dated. makeSendFile ties the two together: it reads every scan line and
 * writes one record per line to SEND.DAT. Helpers format dates, prices and tax, measure strings in
 * single- or double-width units, and store one setting in SharedPreferences. Lookups return their
 * default values until GetGoodsList has filled the list.
 */
package jp.co.obrilia.SmartScanUPLite;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DataFileClass {
	private Context context;
	/**
	 * Static, so every instance reads the same product lines. Each constructor call replaces it
	 * with an empty list, discarding whatever GetGoodsList loaded earlier.
	 */
	private static List goodsList;
	private Handler handler;
	/**
	 * Groups thousands with commas and shows no decimals, so 1234567 becomes "1,234,567".
	 */
	DecimalFormat priceFormat;

	// コンストラクタ
	public DataFileClass(Context con) {
		context = con;
		goodsList = new ArrayList();
		priceFormat = new DecimalFormat("###,###");
	}
	
	//同期   システム日付を取得する
	public String GetSysDate() {
        Calendar calendar = Calendar.getInstance();
        int y=calendar.get(Calendar.YEAR);          // システムの年を取得
        int m=calendar.get(Calendar.MONTH);         // システムの月を取得(0からスタートなので+1を足す)。
        int d=calendar.get(Calendar.DATE);          // システムの日を取得
        
        // Calendar.MONTH counts from zero, hence m+1: March (MONTH 2) is written as 03. The result
        // is yyyyMMdd in the device's default time zone.
        String now_date = String.format("%04d%02d%02d",y,m+1,d);
		return (now_date);
	}

	//同期   システム時間を取得する
	public String GetSysTime() {
        Calendar calendar = Calendar.getInstance();
        int hh = calendar.get(Calendar.HOUR_OF_DAY);
        int mm = calendar.get(Calendar.MINUTE);
        int ss = calendar.get(Calendar.SECOND);
	    
        // HOUR_OF_DAY runs 0 to 23, so 9:05:07 in the evening becomes "210507".
        String now_time = String.format("%02d%02d%02d",hh,mm,ss);
		return (now_time);
	}
	
	// 内部ファイルからデータを取得する
	public int GetGoodsList() {

		int rstCode = 0;
		String sData;
		int Kcount = 0;

		//-----------------
		// 商品データ取得
		//-----------------
		try {
			// The file is opened before clear(), so a missing file throws first, leaves any
			// previous list in place and returns 0.
			FileInputStream in = context.openFileInput("GOODS.DAT");
			// リスト初期化
			goodsList.clear();
			// リスト取得
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			// Each line is kept whole. The lookups later split it and read fields 0 to 5 as code,
			// item number, full name, name, short name and price.
			while (br.ready()) {
				sData = br.readLine();
				if (sData == null)
					break;
				goodsList.add(sData);
				Kcount++;
			}
			br.close();
			in.close();
			// Number of lines loaded, or 0 on any exception.
			rstCode = Kcount;
		} catch (Exception e) {
		}
		return rstCode;
	}

	// 商品リストから製品番号を取得する
	public String GetGoodsHinban(String jancd) {

		String name = "";
		int i;

		// Linear scan where the first line whose field 0 equals jancd wins, so a duplicate code
		// resolves to the earliest line. The limit -1 keeps empty trailing fields so the indexes
		// stay aligned. Returns "" when nothing matches.
		for (i = 0; i < goodsList.size(); i++) {
			String[] arr = String.valueOf(goodsList.get(i)).split(",", -1);
			if (arr[0].equals(jancd)) {
				name = arr[1];
				break;
			}
		}
		return name;

	}

	// 商品リストから商品名を取得する
	public String GetGoodsName(String jancd) {

		// Returned when no line matches, which includes the case where the list is empty because
		// GetGoodsList has not run.
		String name = "マスタ未登録";
		int i;

		for (i = 0; i < goodsList.size(); i++) {
			String[] arr = String.valueOf(goodsList.get(i)).split(",", -1);
			if (arr[0].equals(jancd)) {
				name = arr[3];
				break;
			}
		}
		return name;

	}
	
	// 商品リストからフル商品名を取得する
	public String GetGoodsFullName(String jancd) {

		String name = "マスタ未登録";
		int i;

		// Same first-match scan as GetGoodsName, but reading field 2.
		for (i = 0; i < goodsList.size(); i++) {
			String[] arr = String.valueOf(goodsList.get(i)).split(",", -1);
			if (arr[0].equals(jancd)) {
				name = arr[2];
				break;
			}
		}
		return name;

	}	
	
	// 商品リストから略商品名を取得する
	public String GetGoodsRName(String jancd) {

		String name = "マスタ未登録";
		int i;

		// Same first-match scan, reading field 4.
		for (i = 0; i < goodsList.size(); i++) {
			String[] arr = String.valueOf(goodsList.get(i)).split(",", -1);
			if (arr[0].equals(jancd)) {
				name = arr[4];
				break;
			}
		}
		return name;

	}	
	
	// 商品リストから定価を取得する
	public int GetGoodsPrice(String jancd) {

		int price = 0;
		int i;

		for (i = 0; i < goodsList.size(); i++) {
			// This split drops trailing empty fields, so a line with an empty price field has no
			// arr[5]. That throws inside the inner try and the price stays 0, as it does for a
			// non-numeric price.
			String[] arr = String.valueOf(goodsList.get(i)).split(",");
			if (arr[0].equals(jancd)) {				
				try {
					price = Integer.parseInt(arr[5]);
				} catch (Exception e2) {
				}
				break;
			}
		}
		return price;

	}
    
    // 指定数量をカンマ区切りの文字列に変換する
    public String IntToPriceStr(int iValue) {
    	return priceFormat.format(iValue);
    }
	
	// 税額を求める
	// 小数点以下は切り捨て
	public int CalcTaxValue(int iValue) {
		int iTax = 0;
		
	    double dTax=iValue;
	    // Five percent, rounded down: 1999 gives 99.95 and so 99. A negative amount rounds away
	    // from zero, so -10 gives -1.
	    dTax = dTax*0.05;
	    try {
	    	iTax=(int)Math.floor(dTax);
	    } catch (Exception e1) {
	    }
	     
	    return iTax;
	    
	}
	
	// 内税換算用の税額を求める
	public int CalcTaxValue2(int iValue) {
		int iTax = 0;
		
	    double dTax=iValue;
	    // Divides by 21 and rounds down: 1050 gives 50, and 1000 gives 47.6 and so 47.
	    dTax = dTax / 21;
	    
	    try {
	    	iTax=(int)Math.floor(dTax);
	    } catch (Exception e1) {
	    }
	     
	    return iTax;
	    
	}
	
	// スキャンデータを保存する
	public int AddBarcodeFile(byte[] w) {
		int rstCode = 0;
		
		try {
			OutputStream out = context.openFileOutput("SCAN.DAT", Context.MODE_APPEND);
			// The bytes are written exactly as given. The caller must end each record with a line
			// break, otherwise the next append continues the same line and the count does not
			// grow.
			out.write(w, 0, w.length);
			out.close();
			// Returns the file's total line count after the write, not the byte count. Returns 0
			// if opening or writing failed.
			rstCode = GetBarcodeListCount();

		} catch (Exception e) {
		}
		return rstCode;
	}

	// 内部ファイルのデータを読み取る
	public int GetBarcodeList(List sclist) {

		int rstCode = 0;
		String sData;
		int Kcount = 0;

		try {
			FileInputStream in = context.openFileInput("SCAN.DAT");
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			while (br.ready()) {
				sData = br.readLine();
				if (sData == null)
					break;
				// Appends to the caller's list without clearing it. If the file is missing, the
				// list is left as it was and 0 is returned.
				sclist.add(sData);
				Kcount++;
			}
			br.close();
			in.close();
			rstCode = Kcount;
		} catch (Exception e) {
		}
		return rstCode;
	}

	// スキャンデータの件数を取得する
	public int GetBarcodeListCount() {
		int rstCode = 0;
		String sData;
		int Kcount = 0;

		try {
			FileInputStream in = context.openFileInput("SCAN.DAT");
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			// Same read loop as GetBarcodeList but only counting, so both return the same number
			// for the same file.
			while (br.ready()) {
				sData = br.readLine();
				if (sData == null)
					break;
				Kcount++;
			}
			br.close();
			in.close();
			rstCode = Kcount;
		} catch (Exception e) {
		}
		return rstCode;
	}

	// スキャンデータを削除
	public void DelBarcodeFile() {
		try {
			context.deleteFile("SCAN.DAT");
		} catch (Exception e) {
		}
	}

	// スキャンデータをバックアップファイルに移動
	public void MoveBarcodeFile() {
		try {
			// Deleting the old backup first keeps only one generation; the rename below puts the
			// current scan file in its place.
			context.deleteFile("SCAN.BEF");
		} catch (Exception ex) {
			Log.e("debug", "debug DataFileClass.MoveBarcodeFile() ex="
					+ ex.toString());
		}

		try {
			File file = context.getFileStreamPath("SCAN.DAT");
			File file2 = context.getFileStreamPath("SCAN.BEF");
			// After the move SCAN.DAT is gone, so ChkBarcodeFile returns false until new scans are
			// appended.
			file.renameTo(file2);
		} catch (Exception ex) {
			Log.e("debug", "debug DataFileClass.MoveBarcodeFile() ex="
					+ ex.toString());
		}
	}

	// バックアップファイルを元に戻す
	public boolean RestoreBarcodeFile() {
		boolean bResult = false;

		try {
			File file = context.getFileStreamPath("SCAN.BEF");
			// Without a backup nothing is touched and false is returned, so the current scan file
			// is kept.
			if (!file.exists()) return bResult;
		} catch (Exception e) {
			return bResult;
		}

		try {
			context.deleteFile("SCAN.DAT");
		} catch (Exception ex) {
			Log.e("debug", "debug DataFileClass.RestoreBarcodeFile() ex="
					+ ex.toString());
		}

		try {
			File file = context.getFileStreamPath("SCAN.BEF");
			File file2 = context.getFileStreamPath("SCAN.DAT");
			// The current scan file was deleted above so the backup can take its name. The backup
			// no longer exists afterwards, so a second restore returns false.
			file.renameTo(file2);
		} catch (Exception ex) {
			Log.e("debug", "debug DataFileClass.RestoreBarcodeFile() ex="
					+ ex.toString());
		}
		bResult = true;

		return bResult;
	}

	// スキャンデータファイルがあるかチェックする
	public boolean ChkBarcodeFile() {

		boolean bResult = false;
		try {
			File file = context.getFileStreamPath("SCAN.DAT");
			bResult = file.exists();
		} catch (Exception ex) {
		}
		return bResult;
	}

	// スキャンデータファイルの更新日を取得する
	public String getBarcodeFileDate() {
		String datestr = "";
		try {
			File file = context.getFileStreamPath("SCAN.DAT");
			// lastModified is 0 for a missing file, so this yields the epoch in local time rather
			// than "". getYear counts from 1900 and getMonth from 0, hence the adjustments.
			long ldate = file.lastModified();
			Date d = new Date(ldate);
			datestr = String.format("%04d年%02d月%02d日 %02d:%02d",
					d.getYear() + 1900, d.getMonth() + 1, d.getDate(),
					d.getHours(), d.getMinutes());
		} catch (Exception ex) {
		}

		return datestr;
	}

	// スキャンデータファイルの更新日を取得する
	public String getBarcodeFileYMD() {
		String datestr = "";
		try {
			File file = context.getFileStreamPath("SCAN.DAT");
			long ldate = file.lastModified();
			Date d = new Date(ldate);
			// getYear() minus 100 gives two digits for years 2000 to 2099; for example, 124
			// becomes 24.
			datestr = String.format("%02d%02d%02d", d.getYear() - 100,
					d.getMonth() + 1, d.getDate());
		} catch (Exception ex) {
		}

		return datestr;
	}
	
	// スキャンデータファイルの更新日を取得する
	public String getBarcodeFileYYYYMMDD() {
		String datestr = "";
		try {
			File file = context.getFileStreamPath("SCAN.DAT");
			long ldate = file.lastModified();
			Date d = new Date(ldate);
			datestr = String.format("%04d%02d%02d", d.getYear() + 1900,
					d.getMonth() + 1, d.getDate());
		} catch (Exception ex) {
		}

		return datestr;
	}	
	
	// スキャンデータファイルの更新日時を取得する
	public String getBarcodeFileDateTime() {
		String datestr = "";
		try {
			File file = context.getFileStreamPath("SCAN.DAT");
			long ldate = file.lastModified();
			Date d = new Date(ldate);
			// Fourteen digits in the form yyyyMMddHHmmss, with hours from 0 to 23.
			datestr = String.format("%04d%02d%02d%02d%02d%02d", d.getYear() + 1900,
					d.getMonth() + 1, d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds() );
		} catch (Exception ex) {
		}
		return datestr;
	}	

	// 送信用ファイルを作成する
	public boolean makeSendFile(String denpyou) {
		boolean bResult = false;

		int i;
	    List list = new ArrayList();
		int count = 0;

		// 実績ファイルを読み込み
		count = GetBarcodeList(list);
		// With no scan lines, SEND.DAT is neither created nor changed.
		if (count == 0) {
			bResult = false;
			return bResult;
		}

		OutputStream out = null;
		try {
			// MODE_PRIVATE without append truncates, so each call rewrites SEND.DAT from scratch.
			out = context.openFileOutput("SEND.DAT",
					Context.MODE_PRIVATE);
			for (i = 0; i < count; i++) {
				String sNo = String.format("%03d", i + 1);
				String s = (String) list.get(i);
				String[] arr = s.split(",");
				String Jancd = arr[0];
				
				String Suryo;
				int iSuryo = 1;
				// Quantity defaults to 1 when the record has no second field or it is not a
				// number, as with a line holding just a code.
				try {
					iSuryo = Integer.parseInt(arr[1]);
				} catch (Exception e1) {
				}
				Suryo = String.format("%d", iSuryo);
				
				// 品番
				String sHinban = GetGoodsHinban(arr[0]);
				String sHinban20 = StrLeftB(sHinban, 20);
				int sHinban20b = LenB(sHinban20);
				if (sHinban20b < 20) {
					for (int s1 = 0; s1 < (20 - sHinban20b); s1++) {
						sHinban20 = sHinban20 + " ";
					}
				}
				
				// 名称
				String sName = GetGoodsName(arr[0]);
				String sName30 = StrLeftB(sName, 30);
				int sName30b = LenB(sName30);
				if (sName30b < 30) {
					for (int s1 = 0; s1 < (30 - sName30b); s1++) {
						sName30 = sName30 + " ";
					}
				}
				
				// 略名称
				String sRName = GetGoodsRName(arr[0]);
				String sRName25 = StrLeftB(sRName, 25);
				int sRName25b = LenB(sRName25);
				if (sRName25b < 25) {
					for (int s1 = 0; s1 < (25 - sRName25b); s1++) {
						sRName25 = sRName25 + " ";
					}
				}
				
				// 売価
				int iJodai = GetGoodsPrice(arr[0]);
				String sJodai = String.format("%d", iJodai);
				
				// 金額
				int iKingaku = iJodai * iSuryo;
				String sKingaku = String.format("%d", iKingaku);
				sKingaku = String.format("%09d", iKingaku);
				
				// 内税換算用   消費税額
				int iTax = CalcTaxValue2(iKingaku);
			    String sTax = String.format("%08d", iTax);
			    			    
				// Each written record is the scanned code, a comma and the quantity, ended with
				// CRLF.
				String sLine = "";
				sLine = sLine + Jancd + ",";
				
				// 商品コード1件毎に情報を追加する
				sLine += Suryo;
				fileWriteStr(out,sLine + "\r\n");
			}
			out.close();
			bResult = true;
		} catch (Exception e) {
			// On failure the stream is closed and false is returned; any lines already written
			// stay in the file.
			try {
				if (out != null) out.close();
			} catch (Exception e2) {
			}
		}
		return bResult;
	}

	// 文字列をファイルに書き込む
	private void fileWriteStr(OutputStream out, String s) throws IOException {
		// Encodes with the platform default charset.
		byte[] bline = s.getBytes();
		out.write(bline);
	}

	
	// 文字列長を求める
	public static int LenB(String str) {
	    int len=str.length();
	    int lenb=0;
	    for(int i=0;i<len;i++){
	        char c=str.charAt(i);
	        // Half-width katakana (U+FF61 to U+FF9F) count as 1, other chars below 256 count as 1,
	        // and everything else counts as 2. So "A" plus a full-width ア measures 3.
	        if(checkKana(c)) {
	        	lenb++;
	        } else {
	        	lenb+=(c<256 ? 1:2);
	        }
	    }
	    return lenb;
	}
	
	public static boolean checkKana( char target){
		return ('\uFF61' <= target && target <='\uFF9F');
	}
	
	public static boolean containsHalfWidthKana( String str){
	if (str==null)
		return false;
	for( char target : str.toCharArray())
		if (checkKana(target))
			return true;
	return false;
	}

	// 文字列の先頭から指定したサイズ文をまとめて返す
	public String StrLeftB(String s,int size) {

	    int sz = LenB(s);
	    String s2 = "";
	    String s3 = "";
	    
	    int size_count = 0;
	    
	    for (int i=0;i<s.length();i++) {
	    	
	    	s3 = s.substring(i,i+1);
	    	sz = LenB(s3);
	    	// If the next char would pass the limit, a space is added in its place and the scan
	    	// stops. For example, "あいう" with size 5 gives "あい " at width 5. Strings shorter than
	    	// the limit come back whole and unpadded.
	    	if ((size_count+sz) > size) {
	    		s2 = s2 + " ";
	    		break;
	    	}
	    	
	    	s2 = s2 + s3;
	    	size_count = size_count + sz;
	    	if (size_count >= size) {
	    		break;
	    	}
	    }
		return s2;
	}

	// 設定値を保存する
	public void SaveDeviceInfo(String sInfo) {

		try {
			SharedPreferences sp = context.getSharedPreferences("DeviceInfo",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();

			editor.putString("BTAddress", sInfo);
			// commit writes synchronously. ReadDeviceInfo reads the value back from the same
			// preference file and key.
			editor.commit();

		} catch (Exception e) {
		}
	}

	// 設定値を読み取る
	public String ReadDeviceInfo() {
		String sData = "";

		try {
			SharedPreferences data = context.getSharedPreferences("DeviceInfo",
					Context.MODE_PRIVATE);
			// Returns "" when nothing was saved or reading fails.
			sData = data.getString("BTAddress", "");
		} catch (Exception e) {
		}
		return sData;
	}
	
	public static void showToast(Context cont, String message)
	{
		Toast.makeText(cont, message, Toast.LENGTH_SHORT).show();
	}
}
