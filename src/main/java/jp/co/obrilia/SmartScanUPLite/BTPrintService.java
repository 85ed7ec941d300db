/*
 * Sends a sales receipt to a Bluetooth printer over an RFCOMM socket, in one of three command
 * formats picked by the prn_select preference. BTPrintService keeps a single job slot: print()
 * fills it with a new PrintThread only when it is empty, stop() closes the running job's socket
 * and empties it, and the thread empties it itself when it ends; all three do this under the
 * service's monitor. The thread reads the receipt's header text from the default SharedPreferences
 * and connects. It turns each "code,quantity" entry into lines using names and prices from
 * DataFileClass and writes them through the chosen format's command helpers, then waits and closes
 * the socket. Toasts from the job are posted through the Handler passed in, since the job runs on
 * its own thread.
 */
package jp.co.obrilia.SmartScanUPLite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BTPrintService {

  static final String NAME = "BluetoothEx";
  /**
   * UUID given to createRfcommSocketToServiceRecord in run(); connect() succeeds only if the
   * printer offers a service under this UUID.
   */
  static final UUID MY_UUID =
          UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  /**
   * Null when getDefaultAdapter throws, and also on a device without Bluetooth; run() checks it
   * only before cancelDiscovery, and after that a null adapter leaves device and socket null so
   * the job ends in run()'s outer catch.
   */
  private BluetoothAdapter adapter;
  private Handler handler;
  /**
   * The one job slot, read and written only under this object's monitor (print, stop and the end
   * of run), so at most one PrintThread is registered at a time; a stopped thread may still be
   * winding down while a new one runs.
   */
  private PrintThread printThread;
  private Context context;

  /**
   * Shared by every job for goods names, prices, tax, price text and file dates.
   */
  DataFileClass fileClass;

  public BTPrintService(Context context, Handler handler) {
    try {
      // A failure shows its toast directly rather than through the handler, because handler is not
      // yet assigned at this point.
      adapter = BluetoothAdapter.getDefaultAdapter();
    } catch (Exception e) {
      // Bluetooth initialize failed
      showToast(context,"Bluetoothの初期化に失敗しました(code=2)");
    }
    this.handler = handler;
    this.context = context;

    fileClass = new DataFileClass(context);
    // The goods list is loaded once, on the caller's thread, before any job can look up names or
    // prices.
    fileClass.GetGoodsList();
  }

  /**
   * address is the Bluetooth hardware address for getRemoteDevice, p_list holds "code,quantity"
   * strings, and a null denpyou makes the thread fall back to the "denpyou" preference. A call
   * while a job is registered only posts a busy toast; the request is dropped, not queued.
   */
  public synchronized void print(String address, List p_list, String denpyou) {
    if (printThread!=null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          showToast(context, "現在、印刷中です...");
        }
      });
    } else {
      // The slot is filled before start(), so any print() that gets the lock next already sees
      // this job.
      printThread = new PrintThread(address, p_list, denpyou);
      printThread.start();
    }
  }

  /**
   * Closing the socket makes the job's blocked connect or writes fail; the slot is emptied at once
   * so print() can start another job, and the check at the end of run() then keeps the old thread
   * from clearing the new one.
   */
  public synchronized void stop() {
    if (printThread != null) {
      printThread.cancel();
      printThread = null;
    }
  }

  /**
   * Toast.makeText throws on a thread without a Looper; any exception is dropped, so the message
   * is simply not shown.
   */
  private void showToast(Context context,String string) {
    try {
      Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      ;
    }
  }

  /**
   * One print job. Every command helper below writes to output, so they work only while run()
   * holds an open connection.
   */
  private class PrintThread extends Thread {
    private String address;
    private BluetoothDevice device;
    /**
     * Set in run() and closed either there or by cancel() from another thread.
     */
    private BluetoothSocket socket;
    private OutputStream output;
    private InputStream input;
    private List list;
    private String prn_select;
    private String prn_title;
    private String prn_corp1;
    private String prn_corp2;
    private String prn_staff;
    private String prn_footer;
    private String prn_denpyou;

    /**
     * Settings are read once, here, so changes during a job don't affect it. Missing keys take the
     * defaults shown; prn_select defaults to "2", the SATO branch. The "denpyou" setting is used
     * only when no receipt number is passed.
     */
    public PrintThread(String address, List p_list, String denpyou) {
      // If reading a preference throws, the fields after it stay null; a null prn_select, for
      // example, makes run() throw at its first equals and end in the outer catch.
      try {
        this.address = address;
        list = p_list;
        prn_denpyou = denpyou;
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);
        prn_select = sp.getString("prn_select", "2");
        prn_title = sp.getString("prn_title", "売上伝票");
        prn_corp1 = sp.getString("prn_corp1", "サンプル商会");
        prn_corp2 = sp.getString("prn_corp2", "Tel 00-0000-0000");
        prn_staff = sp.getString("prn_staff", "000001 山田花子");
        prn_footer = sp.getString("prn_footer", "");
        if (prn_denpyou == null) prn_denpyou = sp.getString("denpyou", "2000");
      } catch (Exception e) {
        // error
      }
    }

    /**
     * Connects, prints one receipt in the format chosen by prn_select, then closes. A prn_select
     * other than "0", "1" or "2" connects, writes nothing, waits and closes.
     */
    public void run() {
      // Discovery is cancelled first because a running discovery slows down an RFCOMM connect.
      if (adapter != null) adapter.cancelDiscovery();

      Log.e("debug","debug prn_select="+prn_select);
      try {
        // getRemoteDevice throws for a malformed address; that, or a null adapter, leaves device
        // null, and the next step then leaves socket null.
        device = adapter.getRemoteDevice(address);
        Log.e("debug","debug address="+address);
        Log.e("debug","debug device="+device.getName());
      } catch (Exception e) {
        ;
      }
      try {
        socket = device.createRfcommSocketToServiceRecord(MY_UUID);
        Log.e("debug","debug socket="+socket.toString());

      } catch (Exception e) {
        ;
      }
      // An exception from connect (a null socket when the device or socket could not be made) or
      // from fetching the streams lands in the outer catch. That catch posts "connect NG" and
      // closes the socket. Most later writes swallow their own errors.
      try {
        // connect() blocks until the link is made or fails; the streams are fetched only after it
        // succeeds, and every writer below needs them.
        socket.connect();
        handler.post(new Runnable() {
          @Override
          public void run() {
            showToast(context, "Printer connect OK");
          }
        });
        input = socket.getInputStream();
        output = socket.getOutputStream();

        // テクプリンタ印字処理
        if(prn_select.equals("0")) {
          // Format "0": raw escape commands, each setting applying to the text written after it.
          // The mode command goes first, then ESC H with "000", size code 0x00 and left alignment
          // for the shop line, right alignment for the second line, then size code 0x30 and
          // centring for the title.
          TecWriteCommand("M;1");
          ESC_H(0);
          ESC_FS(1);
          ESC_a("L");
          TecWriteStr("ご購入店 "+prn_corp1);
          TecWriteStr("\n");
          ESC_a("R");
          TecWriteStr(prn_corp2);
          TecWriteStr("\n");
          TecWriteStr("\n");
          ESC_a("C");
          ESC_FS(2);
          TecWriteStr(prn_title);
          TecWriteStr("\n");
          TecWriteStr("\n");
          ESC_a("L");
          ESC_FS(1);

          try {
            // 日付
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence the + 1; for 5 March the string ends in
            // "/03/05".
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            String date_str = String.format("%04d/%02d/%02d", year, month, day);
            TecWriteStr("お買上げ日 " + date_str  +"\n");
          } catch (Exception e) {
            // 日付取得エラー
          }

          TecWriteStr("販　売　員 "+prn_staff);
          TecWriteStr("\n");
          TecWriteStr("\n");

          TecWriteStr("商品名");
          ESC_a("R");
          TecWriteStr("数量\n");
          ESC_a("L");

          TecWriteStr("--------------------------------\n");
          int total = 0;
          // Each entry is "code,quantity". A quantity that does not parse adds nothing to total
          // but is still printed as written: "1234,3" adds 3, "1234,x" prints x and adds 0. This
          // format prints no prices.
          for(int i = 0; i < list.size(); i++) {
            String barcode = (String) list.get(i);
            String[] split = barcode.split(",");
            // 商品コードから商品名を取得する
            String name = fileClass.GetGoodsName(split[0]);
            // 数量
            try {
              total += Integer.parseInt(split[1]);
            } catch (Exception e) {
              ;
            }
            // Alignment is switched inside each line so the name sits left and the quantity right
            // before the newline ends it.
            ESC_a("L");
            TecWriteStr(name);
            ESC_a("R");
            TecWriteStr(split[1]);
            TecWriteStr("\n");
          }
          ESC_a("L");
          TecWriteStr("--------------------------------\n");
          TecWriteStr("合計");
          ESC_a("R");
          TecWriteStr(String.valueOf(total));
          TecWriteStr("\n");
          TecWriteStr("\n");
          TecWriteStr("\n");
          TecWriteStr("\n");
          TecWriteStr("\n");
          TecWriteStr("\n");
          TecWriteStr("\n");
        }
        else if (prn_select.equals("1")) {
          // ダビンチ印字処理
          DavCheck();
          // Format "1": lines end in "\r\n" and are sent as page jobs by DavListPrint. DavCheck
          // first sends a status request and waits for a reply, so a printer that never answers
          // holds the job here.
          List plist = new ArrayList();
          plist.add("ご購入店 "+prn_corp1+"\r\n");

          String strPad = "";
          // Right-aligns corp2 in 28 columns by counting chars, not printed width: a 10-char value
          // gets 18 spaces, one of 28 or more gets none, and a full-width char counts as one.
          for(int i = 0; i< 28 - prn_corp2.length(); i++) strPad = strPad+" ";
          plist.add(strPad+prn_corp2+"\r\n");
          plist.add("\r\n");
          DavListPrint(plist,"24");
          plist.clear();

          strPad = "";
          // A 4-char title gets 4 leading spaces; the header block is sent as its own job at size
          // "48", the body later at "24".
          for(int i = 0; i< 8 - prn_title.length(); i++) strPad = strPad+" ";
          plist.add(strPad+prn_title+"\r\n");
          plist.add("\r\n");
          plist.add("\r\n");
          DavListPrint(plist,"48");
          plist.clear();

          plist.add(fileClass.getBarcodeFileDate()+"\r\n");
          plist.add("販売員　　　"+prn_staff+"\r\n");
          plist.add("----------------------------\r\n");
          int total_price = 0;
          int total_num = 0;
          for(int i = 0; i < list.size(); i++) {
            String barcode = (String) list.get(i);
            String[] split = barcode.split(",");
            // 商品コードから商品名を取得する
            String name = fileClass.GetGoodsName(split[0]);
            int price = fileClass.GetGoodsPrice(split[0]);
            // iNum stays 1 when the quantity is missing or not a number, so such an entry counts
            // as one unit.
            int iNum = 1;
            try {
              iNum = Integer.parseInt(split[1]);
            } catch(Exception e) {
              ;
            }
            // Example: price 150 and quantity 3 give g_price 450. total_num counts units, so
            // entries of 3 and 2 make 5, not 2.
            int g_price = price * iNum;
            total_price = total_price + g_price;
            total_num = total_num + iNum;
            // Each item takes three entries: running number (from 1) with the code, the indented
            // name, and unit price times quantity with the line amount right-aligned.
            String no_str = String.format("%d", i+1);
            plist.add(no_str + " " + split[0]+"\r\n");
            plist.add("  " + name+"\r\n");
            String tanka = "  @"+fileClass.IntToPriceStr(price)+"×"+
              String.valueOf(iNum)+"個";
            String goukei = fileClass.IntToPriceStr(g_price);
            // Pads to 26 columns: a 12-char tanka and a 5-char goukei get 9 spaces. A negative
            // psize skips the loop, so an overlong line is printed unpadded.
            int psize = 26 - (tanka.length() + goukei.length());
            strPad = "";
            for(int pi = 0; pi < psize; pi++) strPad = strPad+" ";
            plist.add(tanka+strPad+goukei+"\r\n");
          }
          // %03d zero-fills the unit count: 5 units give 小計(005); 1000 or more print in full.
          String shoukei = "小計"+String.format("(%03d)",total_num);
          String shoukei2 = fileClass.IntToPriceStr(total_price);
          int ssize = 26 - (shoukei.length() + shoukei2.length());
          strPad = "";
          for(int si = 0; si < ssize; si++) strPad = strPad+" ";
          plist.add(shoukei+strPad+shoukei2+"\r\n");

          plist.add("----------------------------\r\n");

          String goukei = "合　　計";
          String goukei2 = "￥"+fileClass.IntToPriceStr(total_price);
          // The total, tax and tax-included lines pad to 23 columns instead of 26.
          int gsize = 23 - (goukei.length() + goukei2.length());
          strPad = "";
          for(int gi = 0; gi < gsize; gi++) strPad = strPad+" ";
          plist.add(goukei+strPad+goukei2+"\r\n");

          int iTax = fileClass.CalcTaxValue(total_price);
          String zei = "消費税等(5.0%)";
          String zei2 = "￥"+fileClass.IntToPriceStr(iTax);
          int zsize = 23 - (zei.length() + zei2.length());
          strPad = "";
          for(int zi = 0; zi < zsize; zi++) strPad = strPad+" ";
          plist.add(zei+strPad+zei2+"\r\n");

          int iTaxPrice = total_price;
          String zgoukei = "税込合計";
          String zgoukei2 = "￥"+fileClass.IntToPriceStr(iTaxPrice);
          int tsize = 23 - (zgoukei.length() + zgoukei2.length());
          strPad = "";
          for(int ti = 0; ti < tsize; ti++) strPad = strPad+" ";
          plist.add(zgoukei+strPad+zgoukei2+"\r\n");
          plist.add("\r\n");
          plist.add("\r\n");

          // 有効期限
          Calendar calendar = Calendar.getInstance();
          // One month from today; Calendar clamps the day, so 31 January gives the last day of
          // February.
          calendar.add(Calendar.MONTH, 1);
          int year = calendar.get(Calendar.YEAR);
          int month = calendar.get(Calendar.MONTH) + 1;
          int day = calendar.get(Calendar.DATE);
          String date_str = String.format("%04d年%02d月%02d日", year, month, day);
          plist.add("有効期限　　："+date_str+"\r\n");

          // お渡し日
          calendar = Calendar.getInstance();
          // A fresh instance is needed because the previous one was moved a month ahead.
          year = calendar.get(Calendar.YEAR);
          month = calendar.get(Calendar.MONTH) + 1;
          day = calendar.get(Calendar.DATE);
          date_str = String.format("%04d年%02d月%02d日", year, month, day);
          plist.add("お渡し予定日："+date_str+"\r\n");

          plist.add("999999 佐藤次郎  9999999999/99\r\n");
          plist.add("ﾚｼｰﾄNo."+prn_denpyou+"\r\n");
          plist.add("\r\n");
          // The inquiry number is the value of getBarcodeFileYYYYMMDD, the fixed digits "000102"
          // and the receipt number; with an 8-char date and denpyou "2000" it is 18 chars. It is
          // printed as text and then as a barcode.
          String toiawase = fileClass.getBarcodeFileYYYYMMDD()+"000102"+prn_denpyou;
          plist.add("お問合せ番号：\r\n");
          plist.add("  "+toiawase+"\r\n");
          plist.add("\r\n");
          // The body holds 18 entries plus 3 per item, so a single item already makes 21 and
          // DavListPrint splits it into jobs of 20 and 1.
          DavListPrint(plist,"24");
          DavWriteBarcode(toiawase);

        }
        else if (prn_select.equals("2")) {
          // SATO印字処理
          List plist = new ArrayList();
          // Format "2": entries carry no line endings because SatoListPrint sends CR after each
          // one. corp2 is right-aligned in 26 columns; the header list is printed as its own page
          // before the body.
          plist.add("ご購入店 "+prn_corp1);

          String strPad = "";
          for(int i = 0; i< 26 - prn_corp2.length(); i++) strPad = strPad+" ";
          plist.add(strPad+prn_corp2);
          plist.add(" ");
          strPad = "";
          // A 4-char title gets 5 - 4 = 1 leading space.
          for(int i = 0; i< 5 - prn_title.length(); i++) strPad = strPad+" ";
          plist.add(strPad+prn_title);
          plist.add(" ");
          SatoListPrint(plist);
          plist.clear();

          plist.add(fileClass.getBarcodeFileDate());
          plist.add("販売員　　　"+prn_staff);
          plist.add("---------------------------");
          int total_price = 0;
          int total_num = 0;
          for(int i = 0; i < list.size(); i++) {
            String barcode = (String) list.get(i);
            String[] split = barcode.split(",");
            // 商品コードから商品名を取得する
            String name = fileClass.GetGoodsName(split[0]);
            int price = fileClass.GetGoodsPrice(split[0]);
            int iNum = 1;
            try {
              iNum = Integer.parseInt(split[1]);
            } catch(Exception e) {
              ;
            }
            int g_price = price * iNum;
            total_price = total_price + g_price;
            total_num = total_num + iNum;
            String no_str = String.format("%d", i+1);
            plist.add(no_str + " " + split[0]);
            plist.add("  " + name);
            String tanka = "  @"+fileClass.IntToPriceStr(price)+"×"+
              String.valueOf(iNum)+"個";
            String goukei = fileClass.IntToPriceStr(g_price);
            // Same item layout as format "1" but padded to 25 columns.
            int psize = 25 - (tanka.length() + goukei.length());
            strPad = "";
            for(int pi = 0; pi < psize; pi++) strPad = strPad+" ";
            plist.add(tanka+strPad+goukei);
          }
          String shoukei = "小計"+String.format("(%03d)",total_num);
          String shoukei2 = fileClass.IntToPriceStr(total_price);
          int ssize = 25 - (shoukei.length() + shoukei2.length());
          strPad = "";
          for(int si = 0; si < ssize; si++) strPad = strPad+" ";
          plist.add(shoukei+strPad+shoukei2);

          plist.add("---------------------------");

          String goukei = "合　　計";
          String goukei2 = "￥"+fileClass.IntToPriceStr(total_price);
          int gsize = 23 - (goukei.length() + goukei2.length());
          strPad = "";
          for(int gi = 0; gi < gsize; gi++) strPad = strPad+" ";
          plist.add(goukei+strPad+goukei2);

          int iTax = fileClass.CalcTaxValue(total_price);
          String zei = "消費税等(5.0%)";
          String zei2 = "￥"+fileClass.IntToPriceStr(iTax);
          int zsize = 23 - (zei.length() + zei2.length());
          strPad = "";
          for(int zi = 0; zi < zsize; zi++) strPad = strPad+" ";
          plist.add(zei+strPad+zei2);

          int iTaxPrice = total_price;
          String zgoukei = "税込合計";
          String zgoukei2 = "￥"+fileClass.IntToPriceStr(iTaxPrice);
          int tsize = 23 - (zgoukei.length() + zgoukei2.length());
          strPad = "";
          for(int ti = 0; ti < tsize; ti++) strPad = strPad+" ";
          plist.add(zgoukei+strPad+zgoukei2);

          plist.add(" ");
          plist.add(" ");
          plist.add("ﾚｼｰﾄNo."+prn_denpyou);
          plist.add(" ");

          // The body holds 12 entries plus 3 per item, so 10 items make 42, printed as pages of 40
          // and 2.
          SatoListPrint(plist);
        }

        // スレッドを少し休ませる
        try {
          // Gives the printer two seconds to take in the written data before the socket is closed.
          sleep(2000);
        } catch (Exception e) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              showToast(context, "Sleep error");
            }
          });
        }
        try {
          socket.close();
          handler.post(new Runnable() {
            @Override
            public void run() {
              showToast(context, "Printer closed");
            }
          });
        } catch (IOException e) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              showToast(context, "Printer close error");
            }
          });
        }
      } catch (Exception e) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            showToast(context, "Printer connect NG");
          }
        });
        // socket is null when no device or socket could be made; close then throws and the
        // exception is ignored.
        try {
          socket.close();
        } catch (Exception ee) {
          ;
        }
      }
      // Clear the slot under the service lock, the same lock print() and stop() hold, so the next
      // print() can start a new job. It is reached after both a finished job and a failed connect,
      // and clears the slot only while it still holds this job, not one started after stop().
      synchronized (BTPrintService.this) {
        if (printThread == this) printThread = null;
      }
    }

    /**
     * Writes raw bytes; an IOException is dropped.
     */
    public void write(byte[] buffer) {
      try {
        output.write(buffer);
      } catch (IOException e) {
        ;
      }
    }

    /**
     * Called by stop() from another thread; closing a BluetoothSocket aborts a blocked connect or
     * stream call in run(), which then ends through its catch blocks.
     */
    public void cancel() {
      try {
        socket.close();
      } catch (IOException e) {
        ;
      }
    }

    /**
     * Shadows the outer showToast for code inside the thread, with the same behaviour.
     */
    private void showToast(Context context,String string) {
      try {
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
      } catch (Exception e) {
        ;
      }
    }

    // ESC H 用意
    public boolean ESC_H(int head) {
      // Sends ESC 'H' (two of the three array bytes), then head as three zero-filled digits, so 0
      // gives "000". Returns true only if the digits were written.
      boolean ret = false;
      byte[] cntl = new byte[3];
      cntl[0] = 0x1b;
      cntl[1] = 'H';
      String h = String.format("%03d",head);

      try{
        output.write(cntl, 0, 2);
        ret = TecWriteStr(h);
      } catch (Exception e) {
        ;
      }
      return ret;
    }
    // ESC a 用意
    public boolean ESC_a(String align) {
      // Sends ESC 'a' and a digit: "R" gives '2', "C" gives '1', and any other value keeps '0'.
      // Returns false if the write throws.
      boolean ret = true;
      byte[] cntl = {0x1b, 'a', '0'};
      if(align == "R")
        cntl[2] = '2';
      else if(align == "C")
        cntl[2] = '1';

      try{
        output.write(cntl, 0, 3);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    // ESC ! n 用意
    public boolean ESC_FS(int n) {
      // Sends ESC '!' with 0x30 for n = 2, 0x60 for n = 3, and 0x00 for any other n, including 1.
      boolean ret = true;
      byte[] cntl = {0x1b, '!', 0x00};
      if(n == 2)
        cntl[2] = 0x30; // 倍の大きさ
      else if(n == 3)
        cntl[2] = 0x60; //全角文字の縦横
      try{
        output.write(cntl, 0, 3);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }

    // テクプリンタ印刷
    public boolean TecWriteStr(String src) {
      // Encodes src as Shift_JIS before writing, so a full-width char takes more than one byte; an
      // encoding or write error returns false instead of throwing.
      boolean ret = false;
      try {
        byte[] bytes = src.getBytes("SJIS");
        output.write(bytes);
        ret = true;
      } catch (Exception ee) {
        ;
      }
      return ret;
    }
    /**
     * Frames src as ESC, its Shift_JIS bytes, then '\n' and a 0 byte: "M;1" goes out as ESC M;1 LF
     * NUL.
     */
    public boolean TecWriteCommand(String src) {
      boolean ret = true;
      byte[] cntl = {0x1b, '\n', 0x00};
      try {
        byte[] bytes = src.getBytes("SJIS");
        output.write(cntl, 0, 1);
        output.write(bytes);
        output.write(cntl, 1, 2);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    /**
     * Sends GS 'k', a one-char type code, the data and a final 0 byte; "QR" first sends the model
     * and size commands. An empty src or an unknown type returns false without writing.
     */
    public boolean TecWriteBarcode(String type, String src) {
      boolean ret = false;
      byte[] qrsize = { 0x1d, 'w' ,0x04, '\0'}; // QR size 4
      byte[] qrmodel = { 0x1d, 'r' ,0x32, '\0'}; // QR model2
      byte[] cntl = { 0x1d, 'k' ,'\0'};
      String type_code;
      String code_str; // チェックコードを除くテクプリンタ用

      if(src.length() == 0) return ret;

      if(type.equals("JAN8"))
        type_code = "0";
      else if(type.equals("ITF"))
        type_code = "2";
      else if(type.equals("CODE39"))
        type_code = "3";
      else if(type.equals("NW7"))
        type_code = "4";
      else if(type.equals("JAN13"))
        type_code = "5";
      else if(type.equals("CODE128"))
        type_code = "9";
      else if(type.equals("QR"))
        type_code = "T";
      else
        return ret;
      // For JAN8, JAN13 and CODE128 the last character of src is dropped, so "49012345" is sent as
      // "4901234"; other types send src unchanged.
      if(type_code.equals("0") || type_code.equals("5") || type_code.equals("9"))
        code_str = src.substring(0, src.length() - 1);
      else
        code_str = src;
      try {
        if(type.equals("QR")) {
          output.write(qrmodel, 0, 4);
          output.write(qrsize, 0, 4);
        }
        output.write(cntl, 0, 2);
        TecWriteStr(type_code);
        TecWriteStr(code_str);
        output.write(cntl, 2, 1);
        ret = true;
      } catch (Exception e) {
        ;
      }
      return ret;
    }

    // ダビンチ印刷
    public boolean DavWriteCommand(String src) {
      // Writes src as Shift_JIS bytes and returns false only if encoding or writing throws; both
      // format "1" and format "2" send their text through it.
      boolean ret = true;
      try {
        byte[] bytes = src.getBytes("SJIS");
        output.write(bytes);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }

    /**
     * Sends ESC 'S' and blocks on a single read of up to 1024 bytes. The reply is not examined, so
     * the result says only whether both calls finished without an exception.
     */
    public boolean DavCheck() {
      boolean ret = true;
      byte[] cntl = {
              0x1b, 'S'
      };
      byte[] buf = new byte[1024];
      try {
        output.write(cntl);
      } catch (Exception e) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            showToast(context, "status write error");
          }
        });
        return false;
      }

      try {
        input.read(buf);
      } catch (Exception e) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            showToast(context, "status read error");
          }
        });
        ret = false;
      }
      return ret;
    }
    /**
     * Every job below is framed by DavStart and DavEnd, with DEF, START, FONT, the body and END
     * between them.
     */
    public void DavStart()
    {
      DavWriteCommand("JOB\r\n");
    }
    public void DavEnd()
    {
      DavWriteCommand("JOBE\r\n");
    }

    /**
     * Prints one string as its own job with a fixed page height of 50. fsize "22" and "24" pick
     * fixed fonts; any other value is placed as given into WD and LG.
     */
    public void DavStrPrint(String string,String fsize) {
      int LenH = 50;
      DavStart();
      DavWriteCommand("DEF MK=3,DK=8,MD=1,PW=384,PH="+Integer.toString(LenH)+"\r\n");
      DavWriteCommand("START\r\n");
      if( fsize.equals("22") ) {
        DavWriteCommand("FONT TP=4\r\n");
      }
      else if( fsize.equals("24") ) {
        DavWriteCommand("FONT TP=6\r\n");
      }
      else {
        DavWriteCommand("FONT TP=7,WD="+fsize+",LG="+fsize+"\r\n");
      }
      DavWriteCommand("TEXT X=1,Y=1,L=1\r\n");
      DavWriteCommand(string);
      DavWriteCommand("END\r\n");
      DavEnd();
    }

    public boolean DavListPrint(List list,String fsize) {
      // Up to 20 entries go out as one job whose height is 30 per entry plus 30, so 5 entries give
      // PH=180. Entry i is placed at Y = i*30; an empty entry writes no TEXT but keeps its row, so
      // the rows below don't move up.
      if(list.size() <= 20) {
        // 1枚で印刷可能な場合
        int LenH = list.size() * 30 + 30;
        DavStart();
        DavWriteCommand("DEF MK=3,DK=8,MD=1,PW=384,PH="+Integer.toString(LenH)+"\r\n");
        DavWriteCommand("START\r\n");
        if( fsize.equals("22") ) {
          DavWriteCommand("FONT TP=4\r\n");
        }
        else if( fsize.equals("24") ) {
          DavWriteCommand("FONT TP=6\r\n");
        }
        else {
          DavWriteCommand("FONT TP=7,WD="+fsize+",LG="+fsize+"\r\n");
        }
        // 印字行分ループ
        for(int i=0; i<list.size(); i++) {
          int iY = 0*30+i*30;
          String  string = (String) list.get(i);

          if(!string.equals("")) {
            DavWriteCommand("TEXT X=1,Y="+Integer.toString(iY)+",L=1\r\n");
            DavWriteCommand(string);
          }
        }
        DavWriteCommand("END\r\n");
        DavEnd();
      }
      else { // 複数枚
        // Longer lists become one job per 20 entries: 45 entries give jobs of 20, 20 and 5 with
        // heights 630, 630 and 180. In this path each line is placed at X=10 and gets an added
        // "\r\n".
        for(int ilp1 = 0; ilp1 < list.size(); ilp1 = ilp1 + 20) {
          int PrnCount = list.size() - ilp1;
          if(PrnCount > 20) PrnCount = 20;
          int LenH = PrnCount * 30 + 30;
          DavStart();
          DavWriteCommand("DEF MK=3,DK=8,MD=1,PW=384,PH="+Integer.toString(LenH)+"\r\n");
          DavWriteCommand("START\r\n");
          if( fsize.equals("22") ) {
            DavWriteCommand("FONT TP=4\r\n");
          }
          else if( fsize.equals("24") ) {
            DavWriteCommand("FONT TP=6\r\n");
          }
          else {
            DavWriteCommand("FONT TP=7,WD="+fsize+",LG="+fsize+"\r\n");
          }

          // 分割後のページ内印字処理
          for(int ilp2 = 0; ilp2 < PrnCount; ilp2++) {
            int iY = 0*30+ilp2*30;
            String  string = (String) list.get(ilp1+ilp2);

            if(!string.equals("")) {
              DavWriteCommand("TEXT X=10,Y="+Integer.toString(iY)+",L=1\r\n");
              DavWriteCommand(string+"\r\n");
            }
          }
          DavWriteCommand("END\r\n");
          DavEnd();
        }

      }
      return(true);
    }

    /**
     * Prints string as a barcode in its own job of height 200; the barcode type and height
     * settings are fixed.
     */
    public void DavWriteBarcode(String string) {
      int LenH = 200;
      DavStart();
      DavWriteCommand("DEF MK=3,DK=8,MD=1,PW=384,PH="+Integer.toString(LenH)+"\r\n");
      DavWriteCommand("START\r\n");
      DavWriteCommand("BCD X=10,Y=1,TP=5,HT=80,HR=0\r\n");
      DavWriteCommand(string+"\r\n");

      DavWriteCommand("END\r\n");
      DavEnd();
    }

    // サトープリンタ印刷
    public boolean SatoWriteCommand(String src) {
      // Same as DavWriteCommand; used here for the numeric fields of SATO_A1 and the setup string
      // of SATO_Init.
      boolean ret = true;
      try {
        byte[] bytes = src.getBytes("SJIS");
        output.write(bytes);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    /**
     * Writes ESC 'A' (the first two bytes); SatoListPrint opens every page with it and ends each
     * page with SATO_Z.
     */
    public boolean SATO_A() {
      boolean ret = true;
      byte[] cntl = {0x1b, 'A', 0x00};
      try {
        output.write(cntl, 0, 2);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    // 終了
    public boolean SATO_Z() {
      boolean ret = true;
      byte[] cntl = {0x1b, 'Z', 0x00};
      try {
        output.write(cntl, 0, 2);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    /**
     * Sends all three bytes, ESC 'z' '0', unlike the two-byte helpers around it.
     */
    public boolean SATO_ZO() {
      boolean ret = true;
      byte[] cntl = {0x1b, 'z', '0'};
      try {
        output.write(cntl, 0, 3);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    /**
     * 0x45 is 'E', so this sends ESC E; SatoListPrint follows it with "5".
     */
    public boolean SATO_E() {
      boolean ret = true;
      byte[] cntl = {0x1b, 0x45, 0x00};
      try {
        output.write(cntl, 0, 2);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    /**
     * SATO_L, SATO_D, SATO_Q and SATO_J each send ESC and one letter; the trailing 0 in each array
     * is not sent.
     */
    public boolean SATO_L() {
      boolean ret = true;
      byte[] cntl = {0x1b, 'L', 0x00};
      try {
        output.write(cntl, 0, 2);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    public boolean SATO_D() {
      boolean ret = true;
      byte[] cntl = {0x1b, 'D', 0x00};
      try {
        output.write(cntl, 0, 2);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    public boolean SATO_Q() {
      boolean ret = true;
      byte[] cntl = {0x1b, 'Q', 0x00};
      try {
        output.write(cntl, 0, 2);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    public boolean SATO_J() {
      boolean ret = true;
      byte[] cntl = {0x1b, 'J', 0x00};
      try {
        output.write(cntl, 0, 2);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    // 用紙サイズ指定
    public boolean SATO_A1(int w, int h) {
      // Height is written before width, each as four zero-filled digits: SATO_A1(384, 180) sends
      // ESC A 1, "0180", "0384". SatoWriteCommand catches its own errors, so ret turns false only
      // when the first write throws.
      boolean ret = true;
      byte[] cntl = {0x1b, 'A', '1'};
      String strW = String.format("%04d", w);
      String strH = String.format("%04d", h);
      try {
        output.write(cntl, 0, 3);
        SatoWriteCommand(strH);
        SatoWriteCommand(strW);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    /**
     * SATO_X20, SATO_X21 and SATO_X22 send four bytes: ESC 'X' '2' and a digit.
     */
    public boolean SATO_X20() {
      boolean ret = true;
      byte[] cntl = {0x1b, 'X', '2', '0'};
      try {
        output.write(cntl, 0, 4);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    public boolean SATO_X21() {
      boolean ret = true;
      byte[] cntl = {0x1b, 'X', '2', '1'};
      try {
        output.write(cntl, 0, 4);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }

    public boolean SATO_X22() {
      boolean ret = true;
      byte[] cntl = {0x1b, 'X', '2', '2'};

      try {
        output.write(cntl, 0, 4);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }

    /**
     * Sends ESC 'O' 'A'; the fourth array byte is not sent.
     */
    public boolean SATO_OA() {
      boolean ret = true;
      byte[] cntl = {0x1b, 'O', 'A', 0x00};
      try {
        output.write(cntl, 0, 3);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    // 文字サイズ
    public boolean SATO_K1() {
      // Sends ESC 'K' '1' 'D'; SatoListPrint uses the '2' variant.
      boolean ret = true;
      byte[] cntl = {0x1b, 'K', '1', 'D'};

      try {
        output.write(cntl, 0, 4);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    public boolean SATO_K2() {
      boolean ret = true;
      byte[] cntl = {0x1b, 'K', '2', 'D'};

      try {
        output.write(cntl, 0, 4);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }

    /**
     * Sends ESC 'P' 'G' then a fixed setup string; SatoListPrint calls it right after SATO_A on
     * every page.
     */
    public boolean SATO_Init() {
      boolean ret = true;
      byte[] cntl = {0x1b, 'P', 'G', 0x00};
      try {
        output.write(cntl, 0, 3);
        SatoWriteCommand("33A1010012800384+000+000+00+00+00000100");
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }

    /**
     * SatoListPrint writes this single 0x0D byte after each entry to end the printed line.
     */
    public boolean SATO_CR() {
      boolean ret = true;
      byte[] cntl = {0x0d, 0x00};
      try {
        output.write(cntl, 0, 1);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }
    public boolean SATO_FF() {
      boolean ret = true;
      byte[] cntl = {0x0c, 0x00};
      try {
        output.write(cntl, 0, 1);
      } catch (Exception e) {
        ret = false;
      }
      return ret;
    }

    // サトー印字処理サブルーチン
    public boolean SatoListPrint(List list) {
      // An empty list writes nothing. Up to 40 entries form one page of height 30 per entry plus
      // 30, so 5 entries give 180. A page is ESC A, setup, size, ESC E with "5", ESC K2D, two
      // blank rows, one entry per CR, then ESC Z.
      if(list.size() == 0) return(true);
      if(list.size() <= 40) { // 1枚で印刷可能な場合
        int LenH = list.size() * 30 + 30;
        SATO_A();
        SATO_Init();
        SATO_A1(384, LenH);
        SATO_E();
        SatoWriteCommand("5");
        SATO_K2();
        SatoWriteCommand(" ");
        SATO_CR();
        SatoWriteCommand(" ");
        SATO_CR();
        // 印字行分ループ
        for(int i=0; i<list.size(); i++) {
          String string = (String) list.get(i);
          // Entries go out through DavWriteCommand as Shift_JIS bytes, with CR as their only line
          // ending.
          DavWriteCommand(string);
          SATO_CR();
        }
        SATO_Z();
      }
      else { // 複数枚
        // Longer lists become pages of 40: 90 entries give pages of 40, 40 and 10 with heights
        // 1230, 1230 and 330. Only the first page gets the two blank rows, and those rows are not
        // counted in LenH.
        for(int ilp1 = 0; ilp1 < list.size(); ilp1 = ilp1 + 40) {
          int PrnCount = list.size() - ilp1;
          if(PrnCount > 40) PrnCount = 40;
          int LenH = PrnCount * 30 + 30;
          SATO_A();
          SATO_Init();
          SATO_A1(384, LenH);
          SATO_E();
          SatoWriteCommand("5");
          SATO_K2();
          if(ilp1 == 0) {
            SatoWriteCommand(" ");
            SATO_CR();
            SatoWriteCommand(" ");
            SATO_CR();
          }

          // ページ内印字処理
          for(int ilp2 = 0; ilp2 < PrnCount; ilp2++) {
            String string = (String) list.get(ilp1+ilp2);
            DavWriteCommand(string);
            SATO_CR();
          }
          SATO_Z();
        }
      }
      return(true);
    }

  }

}
