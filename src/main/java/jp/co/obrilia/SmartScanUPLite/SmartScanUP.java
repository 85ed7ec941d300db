/*
 * Runs the main scan screen. Barcode and quantity pairs come from the keyboard or from a Bluetooth
 * scan service, and each pair is appended as a "code,qty" line through DataFileClass while a
 * running total is shown. The Send button makes a send file, asks for confirmation and uploads
 * that file by FTP on a worker thread. A similar worker can fetch a goods master into GOODS.DAT.
 * FTP, file-name and other settings are read from the default SharedPreferences in onCreate and
 * kept current by the change listener, and the worker threads read those fields when they run. The
 * shared handler receives scanner data and runs every UI update that starts off the main thread.
 */
package jp.co.obrilia.SmartScanUPLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * The activity is its own click listener for the buttons it creates and its own preference
 * listener, so the settings fields change in place while the screen is open.
 */
public class SmartScanUP extends Activity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Message codes for the handler. The handler shown here acts only on MSG_READ, where obj is
	 * the byte buffer and arg1 is the byte count.
	 */
	public static final int MSG_STATE_CHANGE = 1;
	public static final int MSG_READ = 2;
	public static final int MSG_WRITE = 3;
	
	/**
	 * Request codes passed to startActivityForResult and sorted again in onActivityResult.
	 * RQ_OPTION is shared by the option screen and the edit screen, and its result is ignored.
	 */
	private static final int RQ_CONNECT_DEVICE = 1;
	private static final int RQ_ENABLE_BT = 2;
	private static final int RQ_OPTION = 3;
	
	/**
	 * Stays null on a device without Bluetooth. onStart checks for null, so the screen then works
	 * by manual input only.
	 */
	private BluetoothAdapter btAdapter;
	private BTPrintService printService;
	private BTScanService scanService;
	
	public boolean bConnect;
	
	/**
	 * Set again in onStart. The worker threads and dialog callbacks use it to build progress
	 * dialogs and toasts.
	 */
	private Context context;

	//Files
	DataFileClass fileClass;
	
	//** Arguments *********
	private String file_code;
	//*********************
	// FTP info.
	private String ftp_host;
	/**
	 * Kept as strings exactly as stored. The port is parsed only when a transfer starts, so a
	 * non-numeric value fails inside the worker's try block and shows the failure toast.
	 */
	private String ftp_port;
	private String ftp_user;
	private String ftp_pass;
	private String ftp_path;
	
	/**
	 * Holds the number of stored barcode lines, taken from AddBarcodeFile after each entry or from
	 * GetBarcodeListCount in UpdateCount.
	 */
	private int TotalCount;
	/**
	 * Passed to makeSendFile when the send file is built. It defaults to "1000" in both onCreate
	 * and the listener.
	 */
	private String denpyou;
	
	// FTP file
	private String fileDateTime;
	
	// Printer Arg.
	private String prn_select;
	private String prn_title;
	private String prn_corp1;
	private String prn_corp2;
	private String prn_staff;
	private String prn_footer;
	
	// File Arg.
	private boolean check_file_code;
	/**
	 * Each flag adds one part to the uploaded file name in sendThread, in the order code, date,
	 * time.
	 */
	private boolean check_date;
	private boolean check_time;
	private boolean check_end_file;
	
	//** Views ************
	public TextView lblReceive;
	private TextView lblTotal, lblBarcode, lblNum, lblAccount, lblGoods;
	public EditText edtBarcode, edtNum;
	private Button btnEnt, btnSend, btnExit, btnEdit, btnAccount;
	/**
	 * Created on the UI thread when a transfer is confirmed, then dismissed by the worker thread
	 * when the transfer ends or fails.
	 */
	private ProgressDialog progressDialog;
	
	private static String DialogSelStr;
	
	
	//** Hnadlerです ***********
	private final Handler handler = new Handler() {
        // Runs on the main thread. This lets BTScanService hand over scanned bytes, and lets
        // worker threads post Runnables that touch views or show toasts.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_READ:
            	// バーコードスキャンデータの受け取り
            	byte[] readBuf = (byte[]) msg.obj;
            	// Keeps the count inside the buffer so the String constructor cannot go out of
            	// range. For example, arg1 = 20 with a 16-byte buffer gives 16, and a negative
            	// count gives 0.
            	int readLen = Math.max(0, Math.min(msg.arg1, readBuf.length));
            	// 終端ＮＵＬＬにする
            	if (readLen < readBuf.length) readBuf[readLen] = '\0';
            	String readMessage = new String(readBuf, 0, readLen);
            	String strBarcode = edtBarcode.getText().toString();
            	
            	// A code still waiting in the field is committed before the new scan replaces it,
            	// exactly as if ENT had been pressed. So each scan saves the previous one.
            	if (strBarcode.length() > 0)
            	{
            		// ファイルに書き込み(ENTボタン押下と同様)
            		String strNum = edtNum.getText().toString();
            		if (strNum.length() == 0)
            		{
            			// An empty quantity counts as one piece.
            			strNum = "1";
            		}
            		// Each stored line is "code,qty" plus a newline, for example "123,1\n".
            		// getBytes uses the platform default charset.
            		String strLine = strBarcode + "," + strNum+"\n";
            		byte[] bline = strLine.getBytes();
            		// The value returned from the append becomes the displayed total.
            		TotalCount = fileClass.AddBarcodeFile(bline);
            		lblTotal.setText("合計    " + String.valueOf(TotalCount));
            		
            		edtBarcode.setText("");
            		edtNum.setText("");
            	}
            	// The scanned text only fills the field. It is written to the file by the next
            	// scan or by ENT.
            	edtBarcode.setText(readMessage);
            	break;
            }
        }
    };
	//*********************
    private Runnable sendThread = new Runnable() {
    	// Uploads SEND.DAT, which makeSendFile wrote before the confirmation dialog. It connects,
    	// logs on, puts the file, then deletes the stored barcode data only if the put succeeded.
    	// Every outcome dismisses the progress dialog and posts a toast through the handler.
    	public void run() {
    		SimpleFtp Ftp = null;
    		try {
    			boolean bSend = false;
    			FileInputStream in = openFileInput("SEND.DAT");
        		// The whole send file is read into a single buffer sized by available().
        		byte[] readBytes = new byte[in.available()];
        		in.read(readBytes);
        		in.close();
        		
        		String fname = "SCAN";
        		
        		// Name parts are joined with underscores. With file_code "0000" and all three
        		// flags on, the name is SCAN_0000_<date>_<time>.DAT; with all flags off it is just
        		// SCAN.DAT.
        		if (check_file_code) fname += "_" + file_code;
        		if (check_date) fname += "_" + fileClass.GetSysDate();
        		if (check_time) fname += "_" + fileClass.GetSysTime();
        		fname += ".DAT";
        		
        		// The host name lookup may go to the network, which is one reason this runs off
        		// the UI thread. An unknown host or a bad port goes straight to the catch block.
        		Ftp = new SimpleFtp(InetAddress.getByName(ftp_host), Integer.parseInt(ftp_port), false);
        		
        		// Connect
    			if (Ftp.connect()) {
    				// Logon
    				Ftp.logon(ftp_user, ftp_pass);
    				// PUT
    				// check path
    				String path_str = ftp_path;
					// A trailing slash is added when missing: "in" becomes "in/" and "in/" stays
					// as it is. An empty path is skipped, which also avoids substring on an empty
					// string, and the file name is then used alone.
					if (ftp_path.length() > 0) {
						if (!path_str.substring(ftp_path.length()-1, ftp_path.length()).equals("/")) path_str += "/";
					}
    				// A rejected PUT is turned into an exception so the catch block disconnects
    				// and reports failure.
    				if (!Ftp.put(path_str + fname, readBytes)) throw new IOException("put");
    				// The dialog is dismissed from this worker thread, while the toast is posted
    				// so that it is shown on the main thread.
    				progressDialog.dismiss();
    				handler.post(new Runnable() {
    					public void run() {
    						showToast(context, "FTP送信OK");
    					}
    				});
    				
    				// This flag is set only after a successful PUT, so a refused connection or
    				// failed upload keeps the barcode data for another try.
    				bSend = true;
    				// Disconnect
    				Ftp.disconnect();
    			}
    			else
    			{
    				// connect() returned false, so no logon or upload was tried and the data
    				// stays.
    				progressDialog.dismiss();
    				handler.post(new Runnable() {
    					public void run() {
    						showToast(context, "FTPサーバーへ接続できません！");
    					}
    				});
    			}
    			
    			// delete barcodefile
				if (bSend) {
					// The barcode file is cleared only after a confirmed upload, and the total is
					// then re-read on the UI thread.
					fileClass.DelBarcodeFile();
					
					// カウント表示
					handler.post(new Runnable() {
    					public void run() {
    						UpdateCount();
    					}
					});
				} 
    			
    		}
    		catch (Exception e)
    		{
    			// The catch block disconnects whatever was opened. The dismiss is wrapped in its
    			// own try so a failure there cannot escape the thread.
    			if (Ftp != null) Ftp.disconnect();
    			try {
    				progressDialog.dismiss();
        			handler.post(new Runnable() {
        				public void run() {
        					showToast(context,"FTP送信に失敗しました！");
        				}
    				});
        		}
        		catch(Exception ex){}
    		}
    		
    	}
    };
    
    /**
     * Fetches goods.csv from the FTP path into GOODS.DAT in app storage, then reloads the goods
     * list, following the same connect, logon, transfer and report steps as sendThread.
     */
    private Runnable downloadThread = new Runnable() {
    	public void run() {
    		SimpleFtp Ftp = null;
    		try {
    			boolean bRecv = false;
    			// The output file is opened before the connection is made. Without append mode
    			// this empties any earlier GOODS.DAT even if the download then fails.
    			OutputStream out = openFileOutput("GOODS.DAT", Context.MODE_WORLD_WRITEABLE);
     			Ftp = new SimpleFtp(InetAddress.getByName(ftp_host), Integer.parseInt(ftp_port), false);
     			// Connect
     			if (Ftp.connect()) {
     				// Logon
     				Ftp.logon(ftp_user, ftp_pass);
    				// GET
     				String path_str = ftp_path;
				// Uses the same trailing-slash rule as the upload path, here folded into one
				// condition.
				if (ftp_path.length() > 0 && !path_str.substring(ftp_path.length()-1, ftp_path.length()).equals("/")) path_str += "/";
    				// The remote file is streamed into the open output, and a false result becomes
    				// an exception so the catch block runs.
    				if (!Ftp.get(path_str + "goods.csv", out)) throw new IOException("get");
    			    	    					
    				progressDialog.dismiss();
    				handler.post(new Runnable() {
    					public void run() {
    						showToast(context, "マスタダウンロードOK");
    					}
    				});
    				
    				bRecv = true;
    				// Disconnect
    				Ftp.disconnect();
    			}
    			else
    			{
    				progressDialog.dismiss();
    				handler.post(new Runnable() {
    					public void run() {
    						showToast(context, "FTPサーバーへ接続できません！");
    					}
    				});
    			}
    			
				// GOODS.DAT file => list
				if (bRecv) {
					// The in-memory goods list is rebuilt only after a successful download.
					fileClass.GetGoodsList();    			
    			}
    		}
    		catch (Exception e)
    		{
    			if (Ftp != null) Ftp.disconnect();
    			try {
    				progressDialog.dismiss();
        			handler.post(new Runnable() {
        				public void run() {
        					showToast(context,"マスタのダウンロードに失敗しました！");
        				}
    				});
        		}
        		catch(Exception ex){}
    		}
    		
    	}
    };
    	
// OnCreate	    
	public void onCreate(Bundle icicle) {
		// Builds the whole layout in code, then loads the settings, the stored line count and the
		// goods list, and finally gets the Bluetooth adapter. fileClass must exist before
		// UpdateCount and GetGoodsList run.
		super.onCreate(icicle);
		setTitle("SmartScanUP Lite版 Ver1.1");
        
		// activityを保持しておく
		context = this;
		
		// ＵＩのレイアウトとサイジングクラスの呼び出し
		ViewControlClass vc = new ViewControlClass(this);
		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.rgb(255,255,255));
        setContentView(layout);
        
		//スクリーン幅と横幅合わせ
		int sLRMarjin = vc.WindowWidth/10;
		// The side margin is one tenth of the window width, or none at 600 px and below. A 720 px
		// window gives a margin of 72, a quantity label of (720-144)/5 = 115 and a quantity field
		// of 576/4 = 144.
		if (vc.WindowWidth <= 600) sLRMarjin = 0;		
		
		int sTitleWidth = (vc.WindowWidth-sLRMarjin*2) / 5;
		int sEditWidth = (vc.WindowWidth-sLRMarjin*2) / 4;
		// This is the vertical gap between rows, for example 1280/20 = 64 px.
		int sHeightDistance = vc.WindowHeight/20;
		
		
		//RelativeLayoutのパラメータ
		RelativeLayout.LayoutParams param;
		RelativeLayout.LayoutParams param12 = createParam(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams param7;
		RelativeLayout.LayoutParams param8;
		RelativeLayout.LayoutParams param1;
		RelativeLayout.LayoutParams param2;
		RelativeLayout.LayoutParams param3;
		RelativeLayout.LayoutParams param4;
		RelativeLayout.LayoutParams param5;
		RelativeLayout.LayoutParams param6;
		RelativeLayout.LayoutParams param9;
		RelativeLayout.LayoutParams param10;
		RelativeLayout.LayoutParams param11;
		
		lblAccount = new TextView(this);
		// The view ids are the anchors named by the BELOW, RIGHT_OF and ALIGN rules further down,
		// so changing an id means changing the rules that use it.
		lblAccount.setId(12);
		lblAccount.setText("");
		lblAccount.setTextSize(20);
		lblAccount.setTextColor(Color.rgb(0, 0, 0));
		
		// param is the same object as param12, so setting the margin changes param12 too.
		param = param12;
		param.topMargin = 10;
		layout.addView(lblAccount, param);
		
        lblTotal = new TextView(this);
        lblTotal.setId(7);
        lblTotal.setText("合計");
        lblTotal.setTextSize(20);
        lblTotal.setTextColor(Color.rgb(0, 0, 0));
        param7 = createParam(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        param7.topMargin = sHeightDistance;
        param7.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.addView(lblTotal, param7);
		
		// lblTotalの右のButton
        btnEdit = new Button(this);
        btnEdit.setId(8);
        btnEdit.setTextSize(18);
        btnEdit.setText("編集...");
        btnEdit.setOnClickListener(this);
        param8 = createParam(vc.cbtnWidth, vc.btnHeight);
        // The button's top margin is the label's gap minus vc.btnOffset, so the button and the
        // total label start at nearly the same height.
        param8.topMargin = sHeightDistance - vc.btnOffset;
        param8.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param8.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);            
        layout.addView(btnEdit, param8);

        lblBarcode = new TextView(this);
        lblBarcode.setId(1);
        lblBarcode.setText("商品コード");
        lblBarcode.setTextSize(20);
        lblBarcode.setTextColor(Color.rgb(0, 0, 0));
        param1 = createParam(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        param1.topMargin = sHeightDistance;
        // The rows chain from the top: total (7), then the code label (1), code field (2), goods
        // label (3), the quantity/ENT row (4, 5, 6) and the log text (11).
        param1.addRule(RelativeLayout.BELOW, 7);            
        layout.addView(lblBarcode, param1);
        
        edtBarcode = new EditText(this);
        edtBarcode.setId(2);
        // The number input type limits only the keyboard. Scanner text is set directly through
        // setText in the handler.
        edtBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtBarcode.setText("", TextView.BufferType.NORMAL);
        param2 = createParam(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        param2.topMargin = sHeightDistance;
        param2.addRule(RelativeLayout.BELOW, 1);            
        layout.addView(edtBarcode, param2);

        lblGoods = new TextView(this);
        lblGoods.setId(3);
		lblGoods.setTextSize(20);
		lblGoods.setTextColor(Color.rgb(0, 0, 0));
        // The goods label has a fixed height of 80 px, unlike the wrap-content rows around it.
        param3 = createParam(LayoutParams.FILL_PARENT, 80);
        param3.addRule(RelativeLayout.BELOW, 2);            
        layout.addView(lblGoods, param3);
        
        lblNum = new TextView(this);
        lblNum.setId(4);
        lblNum.setText("数量");
		lblNum.setTextSize(20);
		lblNum.setTextColor(Color.rgb(0, 0, 0));
        param4 = createParam(sTitleWidth, LayoutParams.WRAP_CONTENT);
        param4.topMargin = sHeightDistance;
        param4.addRule(RelativeLayout.BELOW, 3);
        layout.addView(lblNum, param4);
		
        // The length filter allows at most three digits, so the quantity runs from 0 to 999.
        InputFilter[] NumFilter = {new InputFilter.LengthFilter(3)};
        edtNum = new EditText(this);
        edtNum.setId(5);
        edtNum.setFilters(NumFilter);
        edtNum.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtNum.setText("", TextView.BufferType.NORMAL);
        param5 = createParam(sEditWidth, LayoutParams.WRAP_CONTENT);
        param5.topMargin = sHeightDistance - vc.edtOffset;
        param5.addRule(RelativeLayout.BELOW, 3);
        param5.addRule(RelativeLayout.RIGHT_OF, 4);            
        layout.addView(edtNum, param5);
		        
        // ENTボタン
        btnEnt = new Button(this);
        btnEnt.setId(6);
        btnEnt.setTextSize(18);
        btnEnt.setText("ENT");
        btnEnt.setOnClickListener(this);
        param6 = createParam(vc.cbtnWidth, vc.btnHeight);
        param6.topMargin = sHeightDistance - vc.btnOffset;
        param6.addRule(RelativeLayout.BELOW, 3);
        // ENT's right edge is aligned with the code field's right edge.
        param6.addRule(RelativeLayout.ALIGN_RIGHT, 2);            
        layout.addView(btnEnt, param6);

        btnSend = new Button(this);
        btnSend.setId(9);
        btnSend.setTextSize(18);
        btnSend.setText("送信");
        btnSend.setOnClickListener(this);
        param9 = createParam(vc.cbtnWidth, vc.btnHeight);
        // For ALIGN_PARENT_BOTTOM, RelativeLayout only checks that the value is nonzero, so the 6
        // acts as a plain true rather than as an anchor.
        param9.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 6);
        param9.addRule(RelativeLayout.ALIGN_RIGHT, 2);            
        layout.addView(btnSend, param9);
        
        btnExit = new Button(this);
        btnExit.setId(10);
        btnExit.setTextSize(18);
        btnExit.setText("終了");
        btnExit.setOnClickListener(this);
        param10 = createParam(vc.cbtnWidth, vc.btnHeight);
        param10.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 6);
        // Exit sits at the bottom left edge of the code field and Send at its bottom right.
        param10.addRule(RelativeLayout.ALIGN_LEFT, 2);            
        layout.addView(btnExit, param10);
		
        lblReceive = new TextView(this);
        lblReceive.setId(11);
        lblReceive.setText("");
        lblReceive.setTextSize(20);
        lblReceive.setTextColor(Color.rgb(0, 0, 0));
        param11 = createParam(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        param11.topMargin = sHeightDistance;
        param11.addRule(RelativeLayout.BELOW, 6);            
        // The log view sits under the ENT row, and addText puts the newest line first.
        layout.addView(lblReceive, param11);
        
        // Class
		fileClass = new DataFileClass(this);
		
		// Each setting falls back to its default when the key is missing. Registering the listener
		// afterwards means later changes update these fields one by one. Any exception here is
		// swallowed.
		try {        	
			// 設定リフレッシュ
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			file_code = sp.getString("file_code", "0000");
			check_file_code = sp.getBoolean("check_file_code", true);
			check_date = sp.getBoolean("check_date", true);
			check_time = sp.getBoolean("check_time", true);
			check_end_file = sp.getBoolean("check_end_file", false);
			ftp_host = sp.getString("ftp_host", "");
			ftp_port = sp.getString("ftp_port", "21");
			ftp_user = sp.getString("ftp_user", "anonymous");
			ftp_pass = sp.getString("ftp_pass", "password");
			ftp_path = sp.getString("ftp_path", "");
			prn_select = sp.getString("prn_select", "0");
			prn_title = sp.getString("prn_title", "");
			prn_corp1 = sp.getString("prn_corp1", "");
			prn_corp2 = sp.getString("prn_corp2", "");
			prn_staff = sp.getString("prn_staff", "");
			prn_footer = sp.getString("prn_footer", "");		
			denpyou = sp.getString("denpyou","1000");
			
			// Listener登録
	        sp.registerOnSharedPreferenceChangeListener(this);			
		}catch(Exception e){}
		
		// ＴＯＴＡＬの行数を取得
		UpdateCount();
		
		// 商品マスタのロード
		fileClass.GetGoodsList();
		
        //BlueToothの初期化
		try
		{
			// getDefaultAdapter returns null when the device has no Bluetooth, and onStart handles
			// that case.
			btAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		catch (Exception e)
		{
			showToast(this, "Bluetoothの初期化に失敗しました");
		}
	}
	
	/**
	 * Only the field matching the changed key is reloaded. The defaults match onCreate except for
	 * the prn_ keys, where a missing value becomes "0" here.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("file_code")) {
			file_code = sharedPreferences.getString("file_code","0000");
		} else if (key.equals("check_file_code")) {
			check_file_code = sharedPreferences.getBoolean("check_file_code",true);
		} else if (key.equals("check_date")) {
			check_date = sharedPreferences.getBoolean("check_date",true);
		} else if (key.equals("check_time")) {
			check_time = sharedPreferences.getBoolean("check_time",true);
		} else if (key.equals("check_end_file")) {
			check_end_file = sharedPreferences.getBoolean("check_end_file",false);
		} else if (key.equals("ftp_host")) {
			ftp_host = sharedPreferences.getString("ftp_host","");
		} else if (key.equals("ftp_port")) {
			ftp_port = sharedPreferences.getString("ftp_port","21");
		} else if (key.equals("ftp_user")) {
			ftp_user = sharedPreferences.getString("ftp_user","anonymous");
		} else if (key.equals("ftp_pass")) {
			ftp_pass = sharedPreferences.getString("ftp_pass","password");
		} else if (key.equals("ftp_path")) {
			ftp_path = sharedPreferences.getString("ftp_path","");
		} else if (key.equals("prn_select")) {
			prn_select = sharedPreferences.getString("prn_select","0");
		} else if (key.equals("prn_title")) {
			prn_title = sharedPreferences.getString("prn_title","0");
		} else if (key.equals("prn_corp1")) {
			prn_corp1 = sharedPreferences.getString("prn_corp1","0");
		} else if (key.equals("prn_corp2")) {
			prn_corp2 = sharedPreferences.getString("prn_corp2","0");
		} else if (key.equals("prn_staff")) {
			prn_staff = sharedPreferences.getString("prn_staff","0");
		} else if (key.equals("prn_footer")) {
			prn_footer = sharedPreferences.getString("prn_footer","0");
		} else if (key.equals("denpyou")) {
			denpyou = sharedPreferences.getString("denpyou","1000");
		}
	}

	private RelativeLayout.LayoutParams createParam(int w, int h)
	{
		return new RelativeLayout.LayoutParams(w,h);
	}
	
	// BarcodedataFileの行数をカウントアップ
	public synchronized void UpdateCount() {
		// The total is recounted from the stored file. A failure to set the label is logged rather
		// than thrown.
		TotalCount =fileClass.GetBarcodeListCount();
		try
		{			
		    lblTotal.setText("合計    " + String.valueOf(TotalCount));
		}
		catch(Exception ex)
		{
			Log.e("debug","debug UpdateCount ex=" + ex.toString());
		}
	}

	@Override
	public void onStart() {
		// Keeps the screen on while this activity is visible. Then it either asks for Bluetooth to
		// be turned on or starts the scan service, and it refreshes the total, which may have
		// changed on the edit screen.
		super.onStart();
		
		context = this;

		// スリープしないように
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
		        // If BT is not on, request that it be enabled.
		        if (btAdapter == null) {
		        	// Bluetoothのない端末では手入力だけを使う
		        } else if (!btAdapter.isEnabled()) {
		            // The user's answer comes back to onActivityResult as RQ_ENABLE_BT.
		            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);	            
		            startActivityForResult(enableIntent, RQ_ENABLE_BT);		            
		            // Otherwise, setup the session
		        } else {
		            startScanService();
		        }
	            
		// The total is refreshed on every start, not only the first.
		UpdateCount();
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// Both services are stopped when the activity is destroyed, and each is null-checked
		// because it may never have been created.
		if (printService != null) printService.stop();
		if (scanService != null) scanService.stop();
		
		// スリープ復活
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
	}
	
	// 入力用のサービスstart()
	private void startScanService() {
		// The null check means repeated onStart calls or an enable result never start a second
		// service.
		if (scanService == null) {
			scanService = new BTScanService(this, handler);
			scanService.start();
		}
	}

	private void ensureDiscoverable() {
        // Asks for 300 seconds of discoverability, and only when the adapter is not already
        // connectable and discoverable.
        if (btAdapter != null && btAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
   		
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
        case RQ_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras()
                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                
                // The chosen address is logged on screen, then saved by fileClass.
                addText("Select Printer="+address);
                
                // Bluetooth接続履歴の保存
                fileClass.SaveDeviceInfo(address);
            }
            break;
        case RQ_ENABLE_BT:
            // If Bluetooth is refused, the toast is shown and the screen closes. If it is
            // accepted, the scan service starts.
            if (resultCode != Activity.RESULT_OK) {
            	Toast.makeText(this, "Bluetoothが有効ではありません", Toast.LENGTH_SHORT).show();
                finish();
            } else {
            	startScanService();
            }
            break;
        // Nothing is read back here. Changed settings arrive through onSharedPreferenceChanged
        // instead.
        case RQ_OPTION:
        	// オプション設定
        	break;
        } 
    }
	
	protected InputConnection getCurrentInputConnection() {
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Each item id given here is matched by a case in onOptionsItemSelected.
        menu.add(0, 1, 0, "検出可能").setIcon(android.R.drawable.ic_menu_call);
        menu.add(0, 2, 0, "Option");
        menu.add(0, 5, 0, "Exit");		        		        		      
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
			
        switch (item.getItemId()) {
        case 0:
        	
        	// Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, RQ_CONNECT_DEVICE);
            return true;
        case 1:
        	// 自分が接続可能にする
        	ensureDiscoverable();
        	return true;
        case 2:
        	// 設定画面の表示
        	Intent optionIntent = new Intent(this, OptionActivity.class);
        	startActivityForResult(optionIntent, RQ_OPTION);
        	return true;
        case 3:
        	// Confirming shows a spinner, then starts downloadThread, which dismisses the spinner
        	// when it finishes.
        	new AlertDialog.Builder(this)
        	.setMessage("商品マスタをダウンロードしますか？")
        	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
       		 	public void onClick(DialogInterface dialog, int which) {
       		 		dialog.dismiss();
       		 		progressDialog = new ProgressDialog(context);
                	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                	progressDialog.setMessage("ダウンロード中です...");
                	progressDialog.setCancelable(true);
                	progressDialog.show();
                	// スレッド開始
                	new Thread(downloadThread).start();
       		 	}
        	})
        	.setNegativeButton("No", new DialogInterface.OnClickListener() {
       		 	public void onClick(DialogInterface dialog, int which) {
       		 		dialog.dismiss();
                }
        	})
        	.setCancelable(true)
        	.show();   
        	
        	return true;
        case 4:
        	// Writes a fixed text, encoded as Shift-JIS, to faxdat.txt at the external storage
        	// root and logs each step with addText. Any exception is logged and not rethrown.
        	try {
        		// ディレクトリ作成
        		File dir = new File(Environment.getExternalStorageDirectory(),context.getPackageName());
        		dir.mkdirs();

                String fileFullPath = Environment.getExternalStorageDirectory().getAbsolutePath();

                fileFullPath += File.separator+"faxdat.txt";
                
                addText("File="+fileFullPath);
                
                addText("FAX FILE Open...");
                
                FileOutputStream out =
                	new FileOutputStream(fileFullPath);
                addText("FAX FILE Open OK");

        		// SJIS文字列に変換
        		byte bytes[] = "FAX TEXT OUT TEST".getBytes("Shift-JIS");
        		
        		// ファイル書き込み終了
        		out.write(bytes);
            	out.flush();
            	out.close();
            	addText("FAX FILE OK");
        	}
    		catch(Exception e){            		
    			addText("FAX FILE Exception");
    		}
    		
    		// Opens a mail app through a SENDTO intent with a subject and body. Failure to start
    		// it is only logged.
    		try {
    			Uri uri = Uri.parse("mailto:user@mail.example");
                 Intent intent = new Intent(Intent.ACTION_SENDTO, uri); 
                 intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
                 intent.putExtra(Intent.EXTRA_SUBJECT, "メール送信テスト"); 
                 intent.putExtra(Intent.EXTRA_TEXT, "メール本文"); 
                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                 startActivity(intent);
    		}
    		catch(Exception ec){
    			addText("Mail Intent Exception");
    		}
        	
            return true;
        case 5:
        	finish();
            return true;
        }
        // Ids that no case handles are reported as not consumed.
        return false;
    }
	
	/**
	 * Posting through the handler lets any thread add a line. The new text goes above the old
	 * text, separated by the system line separator.
	 */
	public void addText(final String text) {
	    handler.post(new Runnable() {
	    	public void run() {
	    		lblReceive.setText(text+System.getProperty("line.separator")+lblReceive.getText());
	    	}
	    });
	}
	
	@Override
	public void onClick(View v) {
				//***** ENTｼｮﾘ
        if (v == btnEnt)
        {    
        	// Saves the code and quantity the same way the scan handler does. An empty code does
        	// nothing, and the fields are cleared only after a successful append.
        	try
        	{
        		String strBarcode = edtBarcode.getText().toString();
        		
        		if (strBarcode.length() > 0)
        		{
        			// ファイルに書き込み
        			String strNum = edtNum.getText().toString();
        			
        			if (strNum.length() == 0)
        			{
        				strNum = "1";
        			}
        			String strLine = strBarcode + "," + strNum+"\n";
        		    byte[] bline = strLine.getBytes();
        		    TotalCount = fileClass.AddBarcodeFile(bline);                	    	                    	                    	                	    	
        			lblTotal.setText("合計    " + String.valueOf(TotalCount));
        			edtBarcode.setText("");
        			edtNum.setText("");
        		}
        	}
        	catch (Exception e)
        	{
        		addText("ENT error");
        	}
        	
        }
        //***** 送信ｼｮﾘ
        else if (v == btnSend)
        {
        	// When there is no saved data, a dialog says so and nothing is sent.
        	if (fileClass.ChkBarcodeFile())
        	{
        		fileDateTime = fileClass.getBarcodeFileDateTime();
	        	 // The send file is built before the user confirms, so pressing No still leaves a
	        	 // fresh SEND.DAT. A failure here uses the same failure toast as the upload.
	        	 if (!fileClass.makeSendFile(denpyou)) {
	        		 showToast(this, "FTP送信に失敗しました！");
	        		 return;
	        	 }
	        	 
	        	 // Dialog表示
		        	new AlertDialog.Builder(this)
		        	.setMessage("バーコードデータを送信しますか？")
		        	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		       		 	public void onClick(DialogInterface dialog, int which) {
		       		 		dialog.dismiss();
		       		 		// The spinner must exist before the thread starts, because sendThread
		       		 		// dismisses it.
		       		 		progressDialog = new ProgressDialog(context);
		                	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		                	progressDialog.setMessage("送信中です...");
		                	progressDialog.setCancelable(true);
		                	progressDialog.show();
		                	// スレッド開始
		                	new Thread(sendThread).start();	                	
		       		 	}
		        	})
		        	.setNegativeButton("No", new DialogInterface.OnClickListener() {
		       		 	public void onClick(DialogInterface dialog, int which) {
		       		 		dialog.dismiss();
		                }
		        	})
		        	.setCancelable(true)
		        	.show();
        	}
        	else
        	{
        		 showDialog("保存されたバーコードデータがありません");
        	}
        }        
        //***** 終了ｼｮﾘ
        else if (v == btnExit)
        {
        	finish();
        }
        //***** 編集ｼｮﾘ
        else if (v == btnEdit)
        {
			// 編集画面の表示
        	Intent editIntent = new Intent(this, DataEditActivity.class);
        	// The edit screen reuses RQ_OPTION and its result is ignored.
        	startActivityForResult(editIntent, RQ_OPTION);
        }
        //***** 顧客タブ選択
        else if (v == btnAccount)
        {
        	showToast(this,"顧客マスタが登録されていません！");
        }
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		
		 // Back key events never reach super.dispatchKeyEvent, so the activity's own back handling
		 // does not run. Down events are reported as unhandled and all other back events as
		 // handled.
		 if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		     return e.getAction() != KeyEvent.ACTION_DOWN;
		 }
		 return super.dispatchKeyEvent(e);
	}

	// Dialog表示
 	private void showDialog(String msg) {
 		// The only button just closes the message.
 		new AlertDialog.Builder(this)
 			.setMessage(msg)
 			.setNeutralButton("Yes", new DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dialog, int whichButton) {
 				}
 			})
 		.show();
 	}
 	
	/**
	 * Exceptions from building or showing the toast are swallowed, so a toast failure never breaks
	 * the calling flow.
	 */
	static public void showToast(final Context context, final String text) {
	    try
	    {
	    	Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	    }
	    catch(Exception e){}
	}

}
