package jp.co.obrilia.SmartScanUPLite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Waits for a Bluetooth barcode scanner on the serial port profile and hands every read to the
 * main screen's handler as SmartScanUP.MSG_READ (arg1 = byte count, obj = the bytes read). After
 * the scanner disconnects it listens again, until stop().
 */
public class BTScanService {

  private BluetoothAdapter adapter;
  private Handler handler;
  private AcceptThread acceptThread;

  public BTScanService(Context context, Handler handler) {
    adapter = BluetoothAdapter.getDefaultAdapter();
    this.handler = handler;
  }

  public synchronized void start() {
    if (acceptThread == null) {
      acceptThread = new AcceptThread();
      acceptThread.start();
    }
  }

  public synchronized void stop() {
    if (acceptThread != null) {
      acceptThread.cancel();
      acceptThread = null;
    }
  }

  /**
   * Listens, accepts one scanner, reads from it until it goes away, then listens again.
   */
  private class AcceptThread extends Thread {
    private volatile boolean running = true;
    private BluetoothServerSocket serverSocket;
    private BluetoothSocket socket;

    public void run() {
      while (running) {
        try {
          // the serial port profile, as the printer is reached in BTPrintService
          serverSocket = adapter.listenUsingRfcommWithServiceRecord(BTPrintService.NAME,
                  BTPrintService.MY_UUID);
        } catch (IOException e) {
          Log.e("debug", "debug BTScanService listen ex=" + e.toString());
          return;
        }
        try {
          socket = serverSocket.accept();
          serverSocket.close();
          InputStream input = socket.getInputStream();
          byte[] buffer = new byte[1024];
          int bytes;
          while (running && (bytes = input.read(buffer)) != -1) {
            handler.obtainMessage(SmartScanUP.MSG_READ, bytes, -1,
                    Arrays.copyOf(buffer, bytes)).sendToTarget();
          }
        } catch (IOException e) {
          // the scanner went away, or stop() closed the sockets
        }
        close();
      }
    }

    private void close() {
      try {
        if (serverSocket != null) serverSocket.close();
        if (socket != null) socket.close();
      } catch (IOException e) {
        ;
      }
    }

    /**
     * Closing the sockets ends a blocking accept or read; the interrupt does the same for streams
     * that ignore a close from another thread.
     */
    public void cancel() {
      running = false;
      close();
      interrupt();
    }
  }
}
