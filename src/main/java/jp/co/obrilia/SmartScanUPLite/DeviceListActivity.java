/*
 * Lists Bluetooth devices for choosing a printer and returns the chosen one's address to the
 * caller as EXTRA_DEVICE_ADDRESS with RESULT_OK. Bonded devices are listed when the screen is
 * created. Devices found by discovery are added later through a broadcast receiver. Each row holds
 * the name and the address on two lines.
 */
package jp.co.obrilia.SmartScanUPLite;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// プリンタの選択画面：ペアリング済みと検出されたBluetoothデバイスを一覧し、選んだアドレスを返す
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter btAdapter;
	private ArrayAdapter<String> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("プリンタの選択");

		// 選ばずに戻った場合はキャンセル
		setResult(Activity.RESULT_CANCELED);

		ListView lv = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				btAdapter.cancelDiscovery();

				// 行の最後の17文字がMACアドレス
				String info = (String) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				// A row is the name, a newline, then the address; a colon-separated address of six
				// two-digit hex pairs is 17 characters, so the last 17 characters are the address
				// whatever the name's length.
				intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		setContentView(lv);

		// Registered before the adapter check, so onDestroy, which always unregisters, has a
		// receiver to remove even when the screen closes at once for lack of Bluetooth.
		registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		// ペアリング済みのデバイス
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			// Bluetoothのない端末では選べない
			finish();
			return;
		}
		for (BluetoothDevice device : btAdapter.getBondedDevices()) {
			addDevice(device);
		}
		// デバイスの検出開始
		btAdapter.startDiscovery();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (btAdapter != null) btAdapter.cancelDiscovery();
		unregisterReceiver(receiver);
	}

	private void addDevice(BluetoothDevice device) {
		String info = device.getName() + "\n" + device.getAddress();
		// A bonded device that discovery finds again gives the same text, so it is not listed
		// twice.
		if (mAdapter.getPosition(info) < 0) mAdapter.add(info);
	}

	// 検出されたデバイスを一覧に加える
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};
}
