package jp.co.obrilia.SmartScanUPLite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.os.Looper;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Test helpers: Robolectric's adapter shadow that also hands over each listening server socket. */
@Implements(BluetoothAdapter.class)
public class Scanner extends ShadowBluetoothAdapter {
	static final BlockingQueue<BluetoothServerSocket> listening = new LinkedBlockingQueue<>();

	@Implementation
	@Override
	protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
		BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
		listening.add(server);
		return server;
	}

	/** Runs the main looper until the condition holds, for work that a background thread posts. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
