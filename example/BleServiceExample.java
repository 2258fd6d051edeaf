// The example: an app's session with BleService, on Robolectric, against the bike stand-in in stubs/.
// Run it with: mvn -q test -Dtest=BleServiceExample
import static bike.Bike.bytes;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import bike.Bike;
import com.example.bleyadeasmartbikelib.BleService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleServiceExample {
	/**
	 * Removed from action and extra names wherever it appears, so printed names are short; a name
	 * without it prints unchanged.
	 */
	private static final String PREFIX = "com.example.bleyadeasmartbikelib.";

	/**
	 * Each byte becomes a space and two lowercase hex digits, a negative byte counted as unsigned:
	 * {7, 4, 2} prints " 07 04 02", (byte) 0xc8 prints " c8", and an empty array gives "".
	 */
	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format(" %02x", b));
		}
		return text.toString();
	}

	@Test
	public void session() {
		// The LocalBinder returns the created service itself, so the example calls its methods
		// directly on the test thread.
		BleService service = ((BleService.LocalBinder) Robolectric.buildService(BleService.class).create().get()
				.onBind(new Intent())).getService();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { BleService.ACTION_GATT_CONNECTED, BleService.ACTION_GATT_NOT_SMART_BIKE,
				BleService.ACTION_GATT_DISCONNECTED, BleService.ACTION_GATT_SERVICES_DISCOVERED,
				BleService.ACTION_GATT_DATA_AVAILABLE, BleService.ACTION_GATT_FAULT_AVAILABLE,
				BleService.ACTION_GATT_BATTERY_AVAILABLE, BleService.DEVICE_DOES_NOT_SUPPORT_BLE,
				BleService.ACTION_GATT_SELF_COMMAND_AVAILABLE, BleService.ACTION_GATT_HAS_TRANSED }) {
			filter.addAction(action);
		}
		// Each listed broadcast prints its short action, then every extra, byte arrays through hex
		// and other values as strings.
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StringBuilder line = new StringBuilder("broadcast " + intent.getAction().replace(PREFIX, ""));
				if (intent.getExtras() != null) {
					for (String key : intent.getExtras().keySet()) {
						Object value = intent.getExtras().get(key);
						line.append(" " + key.replace(PREFIX, "") + ":"
								+ (value instanceof byte[] ? hex((byte[]) value) : " " + value));
					}
				}
				System.out.println(line);
			}
		}, filter);

		// advertise reaches only LE scans already running, so connectDevice must come before it.
		Bike bike = new Bike("e-bike", "C8:FD:19:4A:2B:6E");
		System.out.println("connectDevice(\"e-bike\"); the bike advertises");
		service.connectDevice("e-bike");
		bike.advertise();
		// The bike's connection and the local broadcasts are posted to the main looper, so the
		// connection, handshake and their broadcasts happen only when it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("handshake key the bike checked:" + hex(bike.received.get(Bike.CONTROL_READ)));

		System.out.println("the bike sends a data frame, a fault report of 2 faults, its battery level and a reply");
		bike.send(Bike.DATA_NOTIFY, 0x01, 0x10, 0x25, 0x00);
		// A fault report: this header ends with the code count, 2, and the next frame carries the
		// two codes, which completes it.
		bike.send(Bike.DATA_NOTIFY, 0x04, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2);
		bike.send(Bike.DATA_NOTIFY, 0x04, 0x02, 0x0a, 0x20);
		bike.send(Bike.BATTERY_LEVEL, 76);
		bike.send(Bike.SELF_COMMAND, 0x81, 0x01);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("fault flags: electric=" + service.getElectric() + " controller=" + service.getController()
				+ " beam=" + service.getBeam() + " horn=" + service.getHorn());

		service.setGear(2);
		// received keeps only the last value per characteristic, so each print shows the call just
		// before it; by the tests, setAmbientLight(1, 1, 0) goes out as 07 02 01 00 01.
		System.out.println("setGear(2): the bike received" + hex(bike.received.get(Bike.WRITE_COMMAND)));
		service.setAmbientLight(1, 1, 0);
		System.out.println("setAmbientLight(1, 1, 0): the bike received" + hex(bike.received.get(Bike.WRITE_COMMAND)));
		service.selfWriteCommand(bytes(0x01, 0x02));
		System.out.println("selfWriteCommand: the bike received" + hex(bike.received.get(Bike.SELF_COMMAND)));
		service.selfWriteData(bytes(0x10, 0x20, 0x30));
		System.out.println("selfWriteData: the bike received" + hex(bike.received.get(Bike.SELF_WRITE)));
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("disconnect()");
		service.disconnect();
		// Idling delivers the DISCONNECTED broadcast.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
