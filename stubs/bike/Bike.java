// Stand-in for the smart e-bike's BLE peripheral: a device, not rebuilt. It runs on Robolectric's
// Bluetooth shadows and holds only what the example and the tests call: the four GATT services that
// BleService looks up, advertising to the running LE scans, the handshake key check and notifications.
package bike;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Bike {
	public static final UUID BIKE_SERVICE = UUID.fromString("e7810b82-73ae-499d-8c15-faa9aef0c3f2");
	public static final UUID WRITE_COMMAND = UUID.fromString("bef8e7da-9c21-4c9e-b632-bd58c1009f9f");
	public static final UUID DATA_NOTIFY = UUID.fromString("bef8e7db-9c21-4c9e-b632-bd58c1009f9f");
	public static final UUID CONTROL_SERVICE = UUID.fromString("e7810b92-73ae-499d-8c15-faa9aef0c3f2");
	public static final UUID CONTROL_READ = UUID.fromString("bef8e7e0-9c21-4c9e-b632-bd58c1009f9f");
	public static final UUID CONTROL_NOTIFY = UUID.fromString("bef8e7e1-9c21-4c9e-b632-bd58c1009f9f");
	public static final UUID SELF_COMMAND_SERVICE = UUID.fromString("e7810ba2-73ae-499d-8c15-faa9aef0c3f2");
	public static final UUID SELF_COMMAND = UUID.fromString("bef8e7f0-9c21-4c9e-b632-bd58c1009f9f");
	public static final UUID SELF_WRITE = UUID.fromString("bef8e7f1-9c21-4c9e-b632-bd58c1009f9f");
	public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** What the phone last wrote to each characteristic. */
	public final Map<UUID, byte[]> received = new HashMap<>();
	public final BluetoothDevice device;
	private final List<BluetoothGattService> services = new ArrayList<>();
	private final Set<UUID> notifying = new HashSet<>();
	private final long mac;
	private BluetoothGatt gatt;
	private BluetoothGattCallback phone;
	private int stamp;

	/** A bike without the services and characteristics named in missing. */
	public Bike(String name, String address, UUID... missing) {
		List<UUID> left = Arrays.asList(missing);
		addService(left, BIKE_SERVICE, WRITE_COMMAND, DATA_NOTIFY);
		addService(left, CONTROL_SERVICE, CONTROL_READ, CONTROL_NOTIFY);
		addService(left, SELF_COMMAND_SERVICE, SELF_COMMAND, SELF_WRITE);
		addService(left, BATTERY_SERVICE, BATTERY_LEVEL);
		mac = Long.parseLong(address.replace(":", ""), 16);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::connected);
	}

	private void addService(List<UUID> left, UUID uuid, UUID... characteristics) {
		if (left.contains(uuid)) {
			return;
		}
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID c : characteristics) {
			if (!left.contains(c)) {
				BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c,
						BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
								| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
								| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
						BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
				characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
						BluetoothGattDescriptor.PERMISSION_WRITE));
				service.addCharacteristic(characteristic);
			}
		}
		services.add(service);
	}

	/** Advertises the bike's name and MAC address to each LE scan that is running. */
	public void advertise() {
		for (LeScanCallback scan : new ArrayList<>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			// Every running scan gets a fixed signal strength of -60 and an empty scan record,
			// whereas a real BLE advertisement's scan record carries its advertising data.
			scan.onLeScan(device, -60, new byte[0]);
		}
	}

	private void connected(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		phone = shadow.getGattCallback();
		shadow.setGattCallback(new Link());
		services.forEach(shadow::addDiscoverableService);
		notifying.clear();
		stamp = (int) (System.nanoTime() & 0xffffff);
		BluetoothGattCharacteristic controlRead = characteristic(CONTROL_READ);
		if (controlRead != null) {
			controlRead.setValue(bytes(stamp >> 16, stamp >> 8, stamp));
		}
		new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
	}

	private BluetoothGattCharacteristic characteristic(UUID uuid) {
		for (BluetoothGattService service : services) {
			if (service.getCharacteristic(uuid) != null) {
				return service.getCharacteristic(uuid);
			}
		}
		return null;
	}

	/** Sends a notification of these bytes, if the phone switched notification on for that characteristic. */
	public void send(UUID uuid, int... bytes) {
		if (!notifying.contains(uuid)) {
			return;
		}
		byte[] value = bytes(bytes);
		BluetoothGattCharacteristic characteristic = characteristic(uuid);
		characteristic.setValue(value);
		phone.onCharacteristicChanged(gatt, characteristic, value);
	}

	public static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	private boolean keyIsRight(byte[] key) {
		if (key == null || key.length != 9) {
			return false;
		}
		int timeStamp = uint24(key, 0);
		return (timeStamp & stamp) == stamp && (uint24(key, 3) ^ timeStamp) == (int) (mac >> 24)
				&& (uint24(key, 6) ^ timeStamp) == (int) (mac & 0xffffff);
	}

	private static int uint24(byte[] bytes, int from) {
		return ((bytes[from] & 0xff) << 16) | ((bytes[from + 1] & 0xff) << 8) | (bytes[from + 2] & 0xff);
	}

	/** The bike's end of the link: it sees what the phone writes, then the phone's callback hears of it. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			phone.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			phone.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			phone.onCharacteristicRead(g, c, value, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			received.put(c.getUuid(), c.getValue());
			phone.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			UUID uuid = d.getCharacteristic().getUuid();
			if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				notifying.add(uuid);
			}
			phone.onDescriptorWrite(g, d, status);
			if (uuid.equals(CONTROL_NOTIFY)) {
				send(CONTROL_NOTIFY, 0x5a, 0x96, keyIsRight(received.get(CONTROL_READ)) ? 0x00 : 0x01);
			}
		}
	}
}
