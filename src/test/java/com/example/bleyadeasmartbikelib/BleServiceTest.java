package com.example.bleyadeasmartbikelib;

import static bike.Bike.bytes;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import bike.Bike;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
	private static final String MAC = "C8:FD:19:4A:2B:6E";
	/**
	 * Every intent the receiver got, in arrival order; tests clear it to start a fresh window.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private BleService service;

	@Before
	public void bind() {
		// The LocalBinder hands back the created service itself, so tests call its methods and
		// read fields such as mConnectionState directly.
		service = ((BleService.LocalBinder) Robolectric.buildService(BleService.class).create().get()
				.onBind(new Intent())).getService();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { BleService.ACTION_GATT_CONNECTED, BleService.ACTION_GATT_NOT_SMART_BIKE,
				BleService.ACTION_GATT_DISCONNECTED, BleService.ACTION_GATT_SERVICES_DISCOVERED,
				BleService.ACTION_GATT_DATA_AVAILABLE, BleService.ACTION_GATT_FAULT_AVAILABLE,
				BleService.ACTION_GATT_BATTERY_AVAILABLE, BleService.DEVICE_DOES_NOT_SUPPORT_BLE,
				BleService.ACTION_GATT_SELF_COMMAND_AVAILABLE, BleService.ACTION_GATT_HAS_TRANSED }) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
		// DeviceName and DeviceMacAddress are static, so they are cleared before each test to keep
		// one test's values out of the next.
		BleService.DeviceName = null;
		BleService.DeviceMacAddress = null;
	}

	@After
	public void unregister() {
		LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
	}

	private List<String> actions() {
		// LocalBroadcastManager.sendBroadcast delivers later through the main looper, and the bike
		// posts its connection there too, so idling first is what makes the list complete.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private Intent last(String action) {
		// actions() runs before broadcasts.size() is read, so the index counts broadcasts
		// delivered by that idle; with no broadcast at all, get(-1) throws and the test fails.
		assertEquals(action, actions().get(broadcasts.size() - 1));
		return broadcasts.get(broadcasts.size() - 1);
	}

	/**
	 * Builds a bike without the given services or characteristics, requires CONNECTED then
	 * SERVICES_DISCOVERED, and clears the list.
	 */
	private Bike connected(UUID... missing) {
		Bike bike = new Bike("bike", MAC, missing);
		service.connectDevice("bike");
		bike.advertise();
		assertEquals(List.of(BleService.ACTION_GATT_CONNECTED, BleService.ACTION_GATT_SERVICES_DISCOVERED), actions());
		broadcasts.clear();
		return bike;
	}

	private Bike connectedWithWrongKey() {
		Bike bike = new Bike("bike", MAC);
		service.connectDevice("bike");
		bike.advertise();
		// This lands before actions() idles the looper, when the posted connection and the
		// handshake run.
		BleService.DeviceMacAddress = "00:11:22:33:44:55"; // the key is made for another bike
		assertEquals(List.of(), actions());
		return bike;
	}

	@Test
	public void bindReturnsTheServiceAndUnbindClosesTheConnection() {
		connected();
		assertNotNull(service.getSupportedGattServices());
		// onUnbind is expected to close the connection, so the service list goes from present to
		// null.
		service.onUnbind(new Intent());
		assertNull(service.getSupportedGattServices());
		service.setGear(3); // no connection: nothing is written
	}

	@Test
	public void connectDeviceFindsTheBikeByNameAndPassesTheHandshake() {
		Bike bike = new Bike("bike", MAC);
		service.connectDevice("bike");
		// A bike with another name advertising first gets no broadcast, so matching goes by the
		// name given to connectDevice.
		new Bike("other", "11:22:33:44:55:66").advertise();
		assertEquals(List.of(), actions());
		bike.advertise();
		assertEquals(List.of(BleService.ACTION_GATT_CONNECTED, BleService.ACTION_GATT_SERVICES_DISCOVERED), actions());
		assertEquals(MAC, BleService.DeviceMacAddress);
		assertEquals(MAC, service.mDevice.getAddress());
		assertEquals(BleService.STATE_CONNECTED, service.mConnectionState);
		// No LE scan callback is left once connected, so the scan was stopped after the match.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void handshakeErrorPathsLeaveTheDeviceUnconnected() {
		// Without CONTROL_SERVICE the handshake cannot run; the service is expected to report
		// NOT_SMART_BIKE and stay disconnected.
		Bike plain = new Bike("plain", "11:22:33:44:55:66", Bike.CONTROL_SERVICE);
		service.connectDevice("plain");
		plain.advertise();
		assertEquals(List.of(BleService.ACTION_GATT_NOT_SMART_BIKE), actions());
		assertEquals(BleService.STATE_DISCONNECTED, service.mConnectionState);

		broadcasts.clear();
		connectedWithWrongKey();
		// After a rejected key the state only has to differ from STATE_CONNECTED.
		assertNotEquals(BleService.STATE_CONNECTED, service.mConnectionState);
	}

	@Test
	public void connectByAddressPassesTheHandshake() {
		// Creating the bike installs its connection interceptor on the device at MAC; connect by
		// address needs no advertisement.
		new Bike("bike", MAC);
		// connect fails before initialize and for a null address, then succeeds once initialize
		// has returned true.
		assertFalse(service.connect(MAC));
		assertTrue(service.initialize());
		assertFalse(service.connect(null));
		assertTrue(service.connect(MAC));
		assertEquals(List.of(BleService.ACTION_GATT_CONNECTED, BleService.ACTION_GATT_SERVICES_DISCOVERED), actions());
		assertEquals(BleService.STATE_CONNECTED, service.mConnectionState);
	}

	@Test
	public void dataFrameIsBroadcastWithItsBytes() {
		// A frame that is not a fault report is broadcast with its bytes unchanged under
		// EXTRA_DATA.
		connected().send(Bike.DATA_NOTIFY, 0x01, 0x02, 0x03);
		assertArrayEquals(bytes(0x01, 0x02, 0x03),
				last(BleService.ACTION_GATT_DATA_AVAILABLE).getByteArrayExtra(BleService.EXTRA_DATA));
	}

	@Test
	public void faultReportSetsFlagsAndIsBroadcastOnceComplete() {
		Bike bike = connected();
		service.setHorn(1);
		// The header (0x04 0x01, twelve zero bytes, then the code count 3) clears flags set
		// before, as the horn shows, and is itself broadcast as data.
		bike.send(Bike.DATA_NOTIFY, 0x04, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3);
		assertEquals(0, service.getHorn());
		assertEquals(List.of(BleService.ACTION_GATT_DATA_AVAILABLE), actions());
		// Code frames add no DATA_AVAILABLE broadcast, and with two of three codes in no fault
		// broadcast comes either.
		bike.send(Bike.DATA_NOTIFY, 0x04, 0x02, 0x0b, 0x46);
		assertEquals(List.of(BleService.ACTION_GATT_DATA_AVAILABLE), actions()); // 2 of 3 codes
		// The third code completes the count, so FAULT_AVAILABLE goes out carrying only this last
		// frame's bytes, not the whole report.
		bike.send(Bike.DATA_NOTIFY, 0x04, 0x02, 0x2c);
		assertArrayEquals(bytes(0x04, 0x02, 0x2c),
				last(BleService.ACTION_GATT_FAULT_AVAILABLE).getByteArrayExtra(BleService.EXTRA_DATA));
		// The three codes set these three flags to 1; beam stays 0.
		assertEquals(1, service.getElectric());
		assertEquals(1, service.getPowerManager());
		assertEquals(1, service.getHorn());
		assertEquals(0, service.getBeam());

		broadcasts.clear();
		// A count of 0 makes the empty code frame complete the report at once, yet no fault
		// broadcast is expected, and electric, set by the previous report, is cleared.
		bike.send(Bike.DATA_NOTIFY, 0x04, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		bike.send(Bike.DATA_NOTIFY, 0x04, 0x02);
		assertEquals(List.of(BleService.ACTION_GATT_DATA_AVAILABLE), actions()); // no faults: no report
		assertEquals(0, service.getElectric());
	}

	@Test
	public void batteryLevelIsBroadcast() {
		// The battery level comes in its own broadcast under EXTRA_BATTERY, not EXTRA_DATA.
		connected().send(Bike.BATTERY_LEVEL, 80);
		assertArrayEquals(bytes(80),
				last(BleService.ACTION_GATT_BATTERY_AVAILABLE).getByteArrayExtra(BleService.EXTRA_BATTERY));
	}

	@Test
	public void settingsAndStateQueryWriteTheirFrames() {
		Bike bike = connected();
		// Each setting is written to WRITE_COMMAND as 0x07, a sub-command byte, then the
		// arguments; received keeps only the last write, so each assertion follows its own call.
		service.setAlarm(1);
		assertArrayEquals(bytes(0x07, 0x01, 1), bike.received.get(Bike.WRITE_COMMAND));
		service.setAmbientLight(1, 2, 3);
		// setAmbientLight swaps its last two arguments: (1, 2, 3) goes out as 1, 3, 2.
		assertArrayEquals(bytes(0x07, 0x02, 1, 3, 2), bike.received.get(Bike.WRITE_COMMAND));
		service.setVoltage(48);
		assertArrayEquals(bytes(0x07, 0x03, 48), bike.received.get(Bike.WRITE_COMMAND));
		service.setGear(3);
		assertArrayEquals(bytes(0x07, 0x04, 3), bike.received.get(Bike.WRITE_COMMAND));
		service.setTime(30, 5);
		assertArrayEquals(bytes(0x07, 0x05, 30, 5), bike.received.get(Bike.WRITE_COMMAND));
		service.setLightDelayTime(10);
		assertArrayEquals(bytes(0x07, 0x06, 10), bike.received.get(Bike.WRITE_COMMAND));
		service.setLightOpen(19, 30);
		assertArrayEquals(bytes(0x07, 0x07, 19, 30), bike.received.get(Bike.WRITE_COMMAND));
		service.setLightClose(6, 15);
		assertArrayEquals(bytes(0x07, 0x08, 6, 15), bike.received.get(Bike.WRITE_COMMAND));
		service.setMacAddress(bytes(0xc8, 0xfd, 0x19, 0x4a, 0x2b, 0x6e));
		assertArrayEquals(bytes(0x07, 0x09, 0xc8, 0xfd, 0x19, 0x4a, 0x2b, 0x6e), bike.received.get(Bike.WRITE_COMMAND));
		service.setSensitivity(2);
		assertArrayEquals(bytes(0x07, 0x0a, 2), bike.received.get(Bike.WRITE_COMMAND));
		service.queryBikeState(1);
		assertArrayEquals(bytes(0x07, 0x10, 1), bike.received.get(Bike.WRITE_COMMAND));
	}

	@Test
	public void commandBeforeTheBikeServiceIsEnabledEnablesItAndIsWritten() {
		service.setGear(3); // no connection yet: nothing is written
		// Neither call yields a broadcast: connectedWithWrongKey asserts an empty list, which
		// includes these.
		service.selfWriteCommand(bytes(0x01));
		Bike bike = connectedWithWrongKey();
		// The service never reached STATE_CONNECTED, yet the write reaches the bike.
		service.setGear(3);
		assertArrayEquals(bytes(0x07, 0x04, 3), bike.received.get(Bike.WRITE_COMMAND));
		// Bike.send delivers only once the phone enabled notification on DATA_NOTIFY, so this
		// broadcast shows the command path switched it on.
		bike.send(Bike.DATA_NOTIFY, 0x01, 0x02);
		assertEquals(List.of(BleService.ACTION_GATT_DATA_AVAILABLE), actions());
	}

	@Test
	public void commandToABikeServiceWithoutWriteCommandIsNotSupported() {
		// Without WRITE_COMMAND the handshake still passes; a command then reports
		// DEVICE_DOES_NOT_SUPPORT_BLE instead of writing.
		connected(Bike.WRITE_COMMAND);
		service.setGear(3);
		assertEquals(List.of(BleService.DEVICE_DOES_NOT_SUPPORT_BLE), actions());
	}

	@Test
	public void selfCommandIsWrittenAndItsAnswersBroadcast() {
		Bike bike = connected();
		service.selfWriteCommand(bytes(0x01, 0x02));
		assertArrayEquals(bytes(0x01, 0x02), bike.received.get(Bike.SELF_COMMAND));
		// A notification from SELF_COMMAND comes back under its own action and extra, not as data.
		bike.send(Bike.SELF_COMMAND, 0x81, 0x00);
		assertArrayEquals(bytes(0x81, 0x00), last(BleService.ACTION_GATT_SELF_COMMAND_AVAILABLE)
				.getByteArrayExtra(BleService.EXTRA_DATA_SELF_COMMAND));
	}

	@Test
	public void selfDataIsWrittenAndItsPacketsCounted() {
		// Without a connection nothing is written and no packet count is broadcast.
		service.selfWriteData(bytes(0x00));
		assertEquals(List.of(), actions());

		Bike bike = connected();
		service.selfWriteData(bytes(0x01, 0x02));
		service.selfWriteData(bytes(0x03));
		// The count covers writes on this connection: two after 0x01 0x02 and 0x03; the default 0
		// would show an absent extra.
		assertEquals(2, last(BleService.ACTION_GATT_HAS_TRANSED).getIntExtra(BleService.EXTRA_HAS_TRANSED_PACKETNUMBERS, 0));
		assertArrayEquals(bytes(0x03), bike.received.get(Bike.SELF_WRITE));

		service.disconnect();
		bike.advertise();
		actions(); // connected again
		service.selfWriteData(bytes(0x04)); // a new connection counts from one
		assertEquals(1, last(BleService.ACTION_GATT_HAS_TRANSED).getIntExtra(BleService.EXTRA_HAS_TRANSED_PACKETNUMBERS, 0));
	}

	@Test
	public void disconnectBroadcastsAndReconnectsWhenTheBikeIsSeenAgain() {
		Bike bike = connected();
		service.disconnect();
		assertEquals(List.of(BleService.ACTION_GATT_DISCONNECTED), actions());
		assertEquals(BleService.STATE_DISCONNECTED, service.mConnectionState);
		// The list was not cleared, so DISCONNECTED stays first; the advertisement then brings a
		// full reconnect, so a scan runs again after disconnect.
		bike.advertise();
		assertEquals(List.of(BleService.ACTION_GATT_DISCONNECTED, BleService.ACTION_GATT_CONNECTED,
				BleService.ACTION_GATT_SERVICES_DISCOVERED), actions());
		// get(0) is the client from the first connection; the reconnect made a new one.
		assertTrue(shadowOf(shadowOf(bike.device).getBluetoothGatts().get(0)).isClosed()); // the old client is let go
	}

	@Test
	public void cancelConnectStopsTheScan() {
		Bike bike = new Bike("bike", MAC);
		service.connectDevice("bike");
		// cancelConnect right after connectDevice leaves no scan for the later advertisement to
		// reach, so nothing connects.
		service.cancelConnect();
		bike.advertise();
		assertEquals(List.of(), actions());
		assertEquals(BleService.STATE_DISCONNECTED, service.mConnectionState);
	}

	@Test
	public void gattServicesAreListedAndRead() {
		// Before any connection there is no service list, and refreshDeviceCache is expected to
		// return without throwing.
		assertNull(service.getSupportedGattServices());
		service.refreshDeviceCache();
		Bike bike = connected();
		Map<UUID, BluetoothGattService> services = new HashMap<>();
		for (BluetoothGattService gattService : service.getSupportedGattServices()) {
			services.put(gattService.getUuid(), gattService);
		}
		assertEquals(Set.of(Bike.BIKE_SERVICE, Bike.CONTROL_SERVICE, Bike.SELF_COMMAND_SERVICE, Bike.BATTERY_SERVICE),
				services.keySet());
		// received is cleared so the check below can only pass on a write that follows this read.
		bike.received.clear();
		service.readCharacteristic(services.get(Bike.CONTROL_SERVICE).getCharacteristic(Bike.CONTROL_READ));
		assertNotNull(bike.received.get(Bike.CONTROL_READ)); // the read stamp is answered with a key
		service.refreshDeviceCache();
	}
}
