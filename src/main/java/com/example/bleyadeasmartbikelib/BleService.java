/*
 * Runs as a bound Android service that finds a bike over Bluetooth LE by its advertised name,
 * connects to it, runs a key exchange, and then relays its data to the app. connectDevice stores
 * the target name and starts a scan, and handleScanResult connects on the first exact name match.
 * The GATT callback then chains the steps: it discovers services, reads the control
 * characteristic, writes back a 9-byte key, and enables the data notifications once a control
 * notification carries the accepted pattern. Incoming notifications are parsed into fault flags
 * and forwarded as local broadcasts with their raw bytes. The command setters write short frames
 * that start with 0x07. Static fields such as DeviceMacAddress, DeviceName and the fault counters
 * carry state between these asynchronous callbacks.
 */
package com.example.bleyadeasmartbikelib;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Clients bind to the service and reach it through LocalBinder. The adapter must exist before
 * connect is called: either initialize or connectDevice sets it, and connect returns false while
 * it is null.
 */
public class BleService extends Service {

	private final static String tag = BleService.class.getSimpleName();
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private String deviceAddress;
	private BluetoothGatt bluetoothGatt;
	/**
	 * Set to CONNECTING in connect and to DISCONNECTED when the link drops. It becomes CONNECTED
	 * only at the end of enableSmartBikeService, so an accepted key exchange alone does not change
	 * it.
	 */
	public int mConnectionState = STATE_DISCONNECTED;
	/**
	 * Overwritten by every scan result, including devices whose name does not match, and again
	 * when the key exchange succeeds.
	 */
	public BluetoothDevice mDevice = null;
	/**
	 * Becomes true only when a control notification carries the accepted three-byte pattern. On
	 * disconnect it decides whether ACTION_GATT_DISCONNECTED or ACTION_GATT_NOT_SMART_BIKE is
	 * sent, and it is cleared before a rescan.
	 */
	private boolean smartBikeFound = false;

	/**
	 * Holds the last value from a remote RSSI read that succeeded; failed reads leave it
	 * unchanged.
	 */
	private static int rssi;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	/**
	 * Expected in the colon-separated "XX:XX:XX:XX:XX:XX" form, because the key derivation cuts it
	 * at fixed offsets. It is set by connect and by handleScanResult.
	 */
	public static String DeviceMacAddress = null;
	/**
	 * While this is non-null, every disconnect starts a new scan for this name, so the service
	 * keeps reconnecting until a caller sets it back to null.
	 */
	public static String DeviceName = null;
	
	/**
	 * faultTotal is read from byte 14 of a 04 01 summary frame. faultCount counts the fault codes
	 * seen in the 04 02 detail frames that follow. Both are reset once the two numbers match, or
	 * when the next summary frame arrives.
	 */
	private static int faultTotal = 0;
	private static int faultCount = 0;

	private BluetoothGattService smartBikeService;
	private BluetoothGattService controlService;
	private BluetoothGattService selfCommandService;// 通讯服务
	private BluetoothGattService batteryService;
	private BluetoothGattService extraService;

	private BluetoothGattCharacteristic notifyCharacteristic; // 未使用
	private BluetoothGattCharacteristic dataCharacteristic;// 数据通知
	private BluetoothGattCharacteristic batteryCharacteristic;
	private BluetoothGattCharacteristic writeCharacteristic; // 未使用
	private BluetoothGattCharacteristic statusCharacteristic; // 未使用
	private BluetoothGattCharacteristic controlReadCharacteristic;// 连接加密
	private BluetoothGattCharacteristic controlNotifyCharacteristic;
	private BluetoothGattCharacteristic selfCommandCharacteristic;// 通讯数据与命令通知
	private BluetoothGattCharacteristic selfWriteCharacteristic;// 通讯数据写
	
	private static int spareCounter1;
	private static int spareCounter2;
	private static int spareCounter3;
	private static int packetsTransferred;
	private static long spareTimestamp;
	
	private static final int PACKET_SIZE = 20;
	private byte[] pendingData = null;
	private static ByteArrayInputStream dataStream;
	private int spareInt;
	
	/**
	 * All of these actions go out through LocalBroadcastManager, so only receivers registered in
	 * the same process get them.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.example.bleyadeasmartbikelib.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_NOT_SMART_BIKE = "com.example.bleyadeasmartbikelib.ACTION_GATT_NOT_SMART_BIKE";// 非智能车 断开连接
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bleyadeasmartbikelib.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bleyadeasmartbikelib.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_GATT_DATA_AVAILABLE = "com.example.bleyadeasmartbikelib.ACTION_GATT_DATA_AVAILABLE";
	public final static String ACTION_GATT_FAULT_AVAILABLE = "com.example.bleyadeasmartbikelib.ACTION_GATT_FAULT_AVAILABLE";
	public final static String ACTION_GATT_BATTERY_AVAILABLE = "com.example.bleyadeasmartbikelib.ACTION_GATT_BATTERY_AVAILABLE";
	public final static String ACTION_GATT_STATUS_AVAILABLE = "com.example.bleyadeasmartbikelib.ACTION_GATT_STATUS_AVAILABLE";
	public final static String EXTRA_DATA = "com.example.bleyadeasmartbikelib.EXTRA_DATA";// 车自身数据更新
	public final static String EXTRA_BATTERY = "com.example.bleyadeasmartbikelib.EXTRA_BATTERY";// 电池电量数据更新
	public final static String DEVICE_DOES_NOT_SUPPORT_BLE = "com.example.bleyadeasmartbikelib.DEVICE_DOES_NOT_SUPPORT_BLE";
	public final static String ACTION_GATT_SELF_COMMAND_AVAILABLE = "com.example.bleyadeasmartbikelib.ACTION_GATT_SELF_COMMAND_AVAILABLE";
	public final static String EXTRA_DATA_SELF_COMMAND = "com.example.bleyadeasmartbikelib.EXTRA_DATA_SELF_COMMAND";
	public final static String ACTION_GATT_HAS_TRANSED = "com.example.bleyadeasmartbikelib.ACTION_GATT_HAS_TRANSED";
	public final static String EXTRA_HAS_TRANSED_PACKETNUMBERS = "com.example.bleyadeasmartbikelib.EXTRA_HAS_TRANSED_PACKETNUMBERS";
	public final static String DISCOVER_DEVICE_SERVICE = "com.example.bleyadeasmartbikelib.discover_device_service";
	private final static UUID smartBikeServiceUuid = UUID.fromString("e7810b82-73ae-499d-8c15-faa9aef0c3f2");
	private final UUID writeCommandUuid = UUID.fromString("bef8e7da-9c21-4c9e-b632-bd58c1009f9f");// 写特征
	private final static UUID dataNotifyUuid = UUID.fromString("bef8e7db-9c21-4c9e-b632-bd58c1009f9f");
	private final static UUID controlServiceUuid = UUID.fromString("e7810b92-73ae-499d-8c15-faa9aef0c3f2");
	private final UUID controlReadUuid = UUID.fromString("bef8e7e0-9c21-4c9e-b632-bd58c1009f9f");// 读特征
	private final UUID controlNotifyUuid = UUID.fromString("bef8e7e1-9c21-4c9e-b632-bd58c1009f9f");
	private final static UUID selfCommandServiceUuid = UUID.fromString("e7810ba2-73ae-499d-8c15-faa9aef0c3f2");
	private final static UUID selfCommandUuid = UUID.fromString("bef8e7f0-9c21-4c9e-b632-bd58c1009f9f");//通知写数据返回结果并返回读取信息
	private final static UUID selfWriteUuid = UUID.fromString("bef8e7f1-9c21-4c9e-b632-bd58c1009f9f");//写
	/**
	 * Standard Bluetooth SIG Battery Service; its Battery Level characteristic follows.
	 */
	private final static UUID batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private final static UUID batteryLevelUuid = UUID
			.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
	 * to it is what makes the peripheral start sending notifications;
	 * setCharacteristicNotification alone only enables them on the phone side.
	 */
	private final static UUID clientConfigUuid = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Each fault field holds 0 or 1. The 04 01 frame clears them all and codes in 04 02 frames set
	 * them, with no per-flag clearing in between. The notification parser never touches status.
	 */
	private int status;// 非自行车故障故障
	private int electric;// 电源
	private int controller;// 控制器
	private int turnedHandle;// 转把
	private int brakeHandle;// 刹把
	private int atmosphereLamp;// 氛围灯
	private int nearLight;// 近光灯
	private int beam;// 远光灯
	private int drivingLamp;// 行车灯
	private int brakeLight;// 刹车灯
	private int frontLeftTurn;// 前左转向灯
	private int frontRightTurn;// 前右转向灯
	private int backLeftTurn;// 后左转向灯
	private int backRightTurn;// 后右转向灯
	private int horn;// 喇叭
	private int converter;// 转换器
	private int batteryOverCharge;// 电池过充保护
	private int elecChipHighTemperature;// 电子芯片过高温
	private int elecChipLowTemperature;// 电子芯片过低温
	private int btCommunication;// 蓝牙通信不可控
	private int gpsCommunication;// 卫星定位故障
	private int gsmNet;// GSM物联网可控
	private int radioFrequencyCommunication;// 射频通信可控
	private int centerControllerCommunication;// 中央控制器通信可控
	private int controllerCommunication;// 控制器通信不可控
	private int batteryCommunication;// 电池包通信不可控
	private int powerManager;// 动 力管理芯片

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getElectric() {
		return electric;
	}

	public void setElectric(int electric) {
		this.electric = electric;
	}

	public int getController() {
		return controller;
	}

	public void setController(int controller) {
		this.controller = controller;
	}

	public int getTurnedHandle() {
		return turnedHandle;
	}

	public void setTurnedHandle(int turnedHandle) {
		this.turnedHandle = turnedHandle;
	}

	public int getBrakeHandle() {
		return brakeHandle;
	}

	public void setBrakeHandle(int brakeHandle) {
		this.brakeHandle = brakeHandle;
	}

	public int getAtmosphereLamp() {
		return atmosphereLamp;
	}

	public void setAtmosphereLamp(int atmosphereLamp) {
		this.atmosphereLamp = atmosphereLamp;
	}

	public int getNearLight() {
		return nearLight;
	}

	public void setNearLight(int nearLight) {
		this.nearLight = nearLight;
	}

	public int getBeam() {
		return beam;
	}

	public void setBeam(int beam) {
		this.beam = beam;
	}

	public int getDrivingLamp() {
		return drivingLamp;
	}

	public void setDrivingLamp(int drivingLamp) {
		this.drivingLamp = drivingLamp;
	}

	public int getBrakeLight() {
		return brakeLight;
	}

	public void setBrakeLight(int brakeLight) {
		this.brakeLight = brakeLight;
	}

	public int getFrontLeftTurn() {
		return frontLeftTurn;
	}

	public void setFrontLeftTurn(int frontLeftTurn) {
		this.frontLeftTurn = frontLeftTurn;
	}

	public int getFrontRightTurn() {
		return frontRightTurn;
	}

	public void setFrontRightTurn(int frontRightTurn) {
		this.frontRightTurn = frontRightTurn;
	}

	public int getBackLeftTurn() {
		return backLeftTurn;
	}

	public void setBackLeftTurn(int backLeftTurn) {
		this.backLeftTurn = backLeftTurn;
	}

	public int getBackRightTurn() {
		return backRightTurn;
	}

	public void setBackRightTurn(int backRightTurn) {
		this.backRightTurn = backRightTurn;
	}

	public int getHorn() {
		return horn;
	}

	public void setHorn(int horn) {
		this.horn = horn;
	}

	public int getConverter() {
		return converter;
	}

	public void setConverter(int converter) {
		this.converter = converter;
	}

	public int getBatteryOverCharge() {
		return batteryOverCharge;
	}

	public void setBatteryOverCharge(int batteryOverCharge) {
		this.batteryOverCharge = batteryOverCharge;
	}

	public int getElecChipHighTemperature() {
		return elecChipHighTemperature;
	}

	public void setElecChipHighTemperature(int elecChipHighTemperature) {
		this.elecChipHighTemperature = elecChipHighTemperature;
	}

	public int getElecChipLowTemperature() {
		return elecChipLowTemperature;
	}

	public void setElecChipLowTemperature(int elecChipLowTemperature) {
		this.elecChipLowTemperature = elecChipLowTemperature;
	}

	public int getBtCommunication() {
		return btCommunication;
	}

	public void setBtCommunication(int btCommunication) {
		this.btCommunication = btCommunication;
	}

	public int getGpsCommunication() {
		return gpsCommunication;
	}

	public void setGpsCommunication(int gpsCommunication) {
		this.gpsCommunication = gpsCommunication;
	}

	public int getGsmNet() {
		return gsmNet;
	}

	public void setGsmNet(int gsmNet) {
		this.gsmNet = gsmNet;
	}

	public int getRadioFrequencyCommunication() {
		return radioFrequencyCommunication;
	}

	public void setRadioFrequencyCommunication(int radioFrequencyCommunication) {
		this.radioFrequencyCommunication = radioFrequencyCommunication;
	}

	public int getCenterControllerCommunication() {
		return centerControllerCommunication;
	}

	public void setCenterControllerCommunication(
			int centerControllerCommunication) {
		this.centerControllerCommunication = centerControllerCommunication;
	}

	public int getControllerCommunication() {
		return controllerCommunication;
	}

	public void setControllerCommunication(int controllerCommunication) {
		this.controllerCommunication = controllerCommunication;
	}

	public int getBatteryCommunication() {
		return batteryCommunication;
	}

	public void setBatteryCommunication(int batteryCommunication) {
		this.batteryCommunication = batteryCommunication;
	}

	public int getPowerManager() {
		return powerManager;
	}

	public void setPowerManager(int powerManager) {
		this.powerManager = powerManager;
	}

	/**
	 * Sends an intent that carries no extras; receivers learn only which action fired.
	 */
	private void broadcastAction(final String action) {// 广播
		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);// Intent
																		// 对象
	}

	private void broadcastIntent(final Intent intent) {// 广播
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Chooses the extra key from the characteristic UUID and sends the raw value bytes. For
	 * example, a battery notification arrives under EXTRA_BATTERY. A characteristic matching none
	 * of the three UUIDs produces no broadcast at all.
	 */
	private void broadcastCharacteristic(final String action,
			final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);

		if (dataNotifyUuid.equals(characteristic.getUuid())) {
			intent.putExtra(EXTRA_DATA, characteristic.getValue());// 读取通知数据及电池数据
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		if (batteryLevelUuid.equals(characteristic.getUuid())) {
			intent.putExtra(EXTRA_BATTERY,
					characteristic.getValue());
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		}
		if (selfCommandUuid.equals(characteristic.getUuid())) {
			intent.putExtra(EXTRA_DATA_SELF_COMMAND,
					characteristic.getValue());
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}

	}

	/**
	 * Hands back the service instance directly, which works only when the client binds from the
	 * same process.
	 */
	public class LocalBinder extends Binder {
		public BleService getService() {
			return BleService.this;

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Closes the GATT connection when the last client unbinds, so no connection outlives its
	 * users.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		close();// 断开连接
		return super.onUnbind(intent);
	}

	/**
	 * Caches the manager but fetches the adapter again on every call. It returns false on hardware
	 * without Bluetooth.
	 */
	public boolean initialize() {

		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true as soon as the attempt has started. The outcome arrives later through
	 * gattCallback.onConnectionStateChange.
	 */
	public boolean connect(final String address) {// 连接
		if (bluetoothAdapter == null || address == null) {
			return false;

		}
		final BluetoothDevice device = bluetoothAdapter
				.getRemoteDevice(address);

		if (device == null) {
			return false;

		}
		// Releases any earlier connection first, so the service only ever holds one BluetoothGatt.
		// With autoConnect set to false, connectGatt makes a direct attempt rather than waiting in
		// the background.
		close();
		bluetoothGatt = device.connectGatt(this, false, gattCallback);// 开始回调
		deviceAddress = address;
		DeviceMacAddress = address;
		// Resets the written-packet counter that onCharacteristicWrite reports for this
		// connection.
		packetsTransferred = 0;
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	/**
	 * Only asks for the link to drop. The GATT object is kept until close, and the disconnect
	 * callback then sends the broadcast and may start a rescan.
	 */
	public void disconnect() {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.disconnect();
	}

	/**
	 * Stops a running scan only; a GATT connection that is already in progress is left alone.
	 */
	public void cancelConnect() {
		if (bluetoothAdapter == null) {
			return;
		}
		bluetoothAdapter.stopLeScan(this.leScanCallback);
	}

	/**
	 * After close, this connection's callback gets no further events. That is why mConnectionState
	 * is not reset here and no disconnect broadcast follows.
	 */
	public void close() {

		if (bluetoothGatt == null) {
			return;
		}
		deviceAddress = null;
		bluetoothGatt.close();
		bluetoothGatt = null;

	}

	/**
	 * Uses reflection to call the non-public refresh method of BluetoothGatt, which clears the
	 * cached service table. Any failure is swallowed silently, including a missing method or a
	 * null bluetoothGatt.
	 */
	public void refreshDeviceCache() {
		try {
			final Method refresh = bluetoothGatt.getClass().getMethod(
					"refresh");
			if (refresh != null) {
				refresh.invoke(bluetoothGatt);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * The value arrives asynchronously in gattCallback.onCharacteristicRead.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {// 读取数据

		if (bluetoothAdapter == null || bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Looks up the data, self-command and battery services, then enables notifications on their
	 * characteristics one at a time. It is called after an accepted key exchange, and lazily by
	 * the command methods when their service field is still null.
	 */
	public void enableSmartBikeService() {// 蓝牙通信配置
		if (bluetoothGatt == null) {
			return;
		}
		this.smartBikeService = this.bluetoothGatt
				.getService(smartBikeServiceUuid);
		dataCharacteristic = smartBikeService
				.getCharacteristic(dataNotifyUuid);
		selfCommandService = this.bluetoothGatt
				.getService(selfCommandServiceUuid);
		selfCommandCharacteristic = selfCommandService
				.getCharacteristic(selfCommandUuid);
		selfWriteCharacteristic = selfCommandService
				.getCharacteristic(selfWriteUuid);
		if (dataCharacteristic != null) {
			bluetoothGatt.setCharacteristicNotification(dataCharacteristic,
					true);
			final BluetoothGattDescriptor descriptor = dataCharacteristic
					.getDescriptor(clientConfigUuid);
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(descriptor);
		}

		// Android allows only one GATT request in flight, and a descriptor write issued while
		// another is pending is rejected. The pauses give each write time to finish.
		try {
			Thread.sleep(200L);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		batteryService = this.bluetoothGatt.getService(batteryServiceUuid);
		batteryCharacteristic = batteryService
				.getCharacteristic(batteryLevelUuid);
		if (batteryCharacteristic != null) {
			bluetoothGatt.setCharacteristicNotification(batteryCharacteristic,
					true);
			final BluetoothGattDescriptor batteryDescriptor = batteryCharacteristic
					.getDescriptor(clientConfigUuid);
			batteryDescriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(batteryDescriptor);
		}

		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (selfCommandCharacteristic != null) {
			bluetoothGatt.setCharacteristicNotification(
					selfCommandCharacteristic, true);
			final BluetoothGattDescriptor selfCommandDescriptor = selfCommandCharacteristic
					.getDescriptor(clientConfigUuid);
			selfCommandDescriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(selfCommandDescriptor);
		}

		// This is the only place where the state becomes CONNECTED.
		mConnectionState = STATE_CONNECTED;
	}

	/**
	 * Looks the characteristic up again from the given service on every call. If it is missing,
	 * DEVICE_DOES_NOT_SUPPORT_BLE is broadcast instead of writing. The characteristic's existing
	 * write type is used.
	 */
	private void writeServiceCharacteristic(byte[] value,
			BluetoothGattService serviceFromGatt, UUID characteristicUuid) {
		if (bluetoothGatt == null) {
			return;
		}
		BluetoothGattCharacteristic characteristic = serviceFromGatt
				.getCharacteristic(characteristicUuid);

		if (characteristic == null) {
			broadcastAction(DEVICE_DOES_NOT_SUPPORT_BLE);
			return;
		}
		characteristic.setValue(value);
		bluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Returns null while no GATT connection exists.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (bluetoothGatt == null) {
			return null;
		}
		return bluetoothGatt.getServices();
	}
	
	/**
	 * Frame [0x07, 0x01, alarm]. The byte cast keeps only the low 8 bits, so an alarm of 300 is
	 * sent as 44 (300 - 256).
	 */
	public void setAlarm(int alarm) {//设置报警类型

		byte[] type = new byte[3];
		type[0] = (byte) 0x07;
		type[1] = (byte) 0x01;
		type[2] = (byte) alarm;
		
		if (smartBikeService == null) {
			enableSmartBikeService();
		}
		writeServiceCharacteristic(type, smartBikeService, writeCommandUuid);
	}

	/**
	 * The bytes do not follow the parameter order: the frame is [0x07, 0x02, atmosphereLamp,
	 * tailLamp, drivingLamp].
	 */
	public void setAmbientLight(int atmosphereLamp, int drivingLamp,
			int tailLamp) {//氛围灯、行车灯、尾灯

		byte[] type = new byte[5];
		type[0] = (byte) 0x07;
		type[1] = (byte) 0x02;
		type[2] = (byte) atmosphereLamp;
		type[3] = (byte) tailLamp;
		type[4] = (byte) drivingLamp;
		if (smartBikeService == null) {
			enableSmartBikeService();
		}
		writeServiceCharacteristic(type, smartBikeService, writeCommandUuid);
	}

	/**
	 * Frame [0x07, 0x03, voltage], with voltage cut to one byte.
	 */
	public void setVoltage(int voltage) {//设置电压

		byte[] type = new byte[3];
		type[0] = (byte) 0x07;
		type[1] = (byte) 0x03;
		type[2] = (byte) voltage;
		if (smartBikeService == null) {
			enableSmartBikeService();
		}
		writeServiceCharacteristic(type, smartBikeService, writeCommandUuid);
	}

	/**
	 * Frame [0x07, 0x04, gear], with gear cut to one byte.
	 */
	public void setGear(int gear) {// 设置档位

		byte[] type = new byte[3];
		type[0] = (byte) 0x07;
		type[1] = (byte) 0x04;
		type[2] = (byte) gear;
		if (smartBikeService == null) {
			enableSmartBikeService();
		}
		writeServiceCharacteristic(type, smartBikeService, writeCommandUuid);
	}

	/**
	 * Each argument is cut to one byte, so a millisecond value of 500 is sent as 244 (500 - 256).
	 */
	public void setTime(int second, int millisecond) {// 设置时间

		byte[] type = new byte[4];
		type[0] = (byte) 0x07;
		type[1] = (byte) 0x05;
		type[2] = (byte) second;
		type[3] = (byte) millisecond;
		if (smartBikeService == null) {
			enableSmartBikeService();
		}
		writeServiceCharacteristic(type, smartBikeService, writeCommandUuid);
	}

	/**
	 * Frame [0x07, 0x06, value], with value cut to one byte.
	 */
	public void setLightDelayTime(int value) {//设置灯光延时

		byte[] type = new byte[3];
		type[0] = (byte) 0x07;
		type[1] = (byte) 0x06;
		type[2] = (byte) value;
		if (smartBikeService == null) {
			enableSmartBikeService();
		}
		writeServiceCharacteristic(type, smartBikeService, writeCommandUuid);
	}

	/**
	 * Frame [0x07, 0x07, hour, minute].
	 */
	public void setLightOpen(int hour, int minute) {//开灯

		byte[] type = new byte[4];
		type[0] = (byte) 0x07;
		type[1] = (byte) 0x07;
		type[2] = (byte) hour;
		type[3] = (byte) minute;
		if (smartBikeService == null) {
			enableSmartBikeService();
		}
		writeServiceCharacteristic(type, smartBikeService, writeCommandUuid);
	}

	/**
	 * Frame [0x07, 0x08, hour, minute]; it has the same layout as setLightOpen with a different
	 * sub-command.
	 */
	public void setLightClose(int hour, int minute) {//关灯

		byte[] type = new byte[4];
		type[0] = (byte) 0x07;
		type[1] = (byte) 0x08;
		type[2] = (byte) hour;
		type[3] = (byte) minute;
		if (smartBikeService == null) {
			enableSmartBikeService();
		}
		writeServiceCharacteristic(type, smartBikeService, writeCommandUuid);
	}

	/**
	 * The 8-byte frame leaves exactly six bytes for the address. A shorter array leaves the
	 * trailing bytes zero, and a longer one throws ArrayIndexOutOfBoundsException.
	 */
	public void setMacAddress(byte[] macAddress) {//设置mac地址

		byte[] type = new byte[8];
		type[0] = (byte) 0x07;
		type[1] = (byte) 0x09;
		for (int i = 0; i < macAddress.length; i++) {
			type[2 + i] = macAddress[i];
		}
		if (smartBikeService == null) {
			enableSmartBikeService();
		}
		writeServiceCharacteristic(type, smartBikeService, writeCommandUuid);
	}

	/**
	 * Frame [0x07, 0x0a, sensitivity].
	 */
	public void setSensitivity(int sensitivity) {//设置灵敏度

		byte[] type = new byte[3];
		type[0] = (byte) 0x07;
		type[1] = (byte) 0x0a;
		type[2] = (byte) sensitivity;
		if (smartBikeService == null) {
			enableSmartBikeService();
		}
		writeServiceCharacteristic(type, smartBikeService, writeCommandUuid);
	}

	/**
	 * Frame [0x07, 0x10, command]. Any reply comes back as a data notification and is handled in
	 * onCharacteristicChanged.
	 */
	public void queryBikeState(int command) {//检测自行车状态

		byte[] type = new byte[3];
		type[0] = (byte) 0x07;
		type[1] = (byte) 0x10;
		type[2] = (byte) command;
		if (smartBikeService == null) {
			enableSmartBikeService();
		}
		writeServiceCharacteristic(type, smartBikeService, writeCommandUuid);
	}

	/**
	 * These callbacks run on a Bluetooth binder thread, not the main thread, so the sleeps inside
	 * them block that thread.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {

			// Discovery runs asynchronously; the result arrives in onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {

				bluetoothGatt.discoverServices();// 回调连接服务

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

				// The broadcast depends on whether the key exchange had succeeded, and a rescan
				// follows only when a target name is set.
				mConnectionState = STATE_DISCONNECTED;
				if (smartBikeFound) {
					broadcastAction(ACTION_GATT_DISCONNECTED);
				} else {
					broadcastAction(ACTION_GATT_NOT_SMART_BIKE);
				}
				if (DeviceName != null) {
					smartBikeFound = false;
					startScan();
				}
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BleService.rssi = rssi;
			}
		}

		// Keeps the link only if the control service is present with a notify characteristic. In
		// that case it reads the control characteristic, which starts the key exchange in
		// onCharacteristicRead, enables control notifications, and returns early. Otherwise the
		// loop ends and the device is dropped.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {//发现服务

			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> services = gatt.getServices();
				for (BluetoothGattService service : services) {
					if (service.getUuid().equals(controlServiceUuid)) {
						controlService = service;
						controlReadCharacteristic = controlService
								.getCharacteristic(controlReadUuid);
						controlNotifyCharacteristic = controlService
								.getCharacteristic(controlNotifyUuid);
						if (controlReadCharacteristic != null) {
							readCharacteristic(controlReadCharacteristic);
						}
						// Spaces the read request from the descriptor write that follows, since
						// only one GATT request may be outstanding.
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (controlNotifyCharacteristic != null) {
							bluetoothGatt
									.setCharacteristicNotification(
											controlNotifyCharacteristic, true);
							final BluetoothGattDescriptor descriptor = controlNotifyCharacteristic
									.getDescriptor(clientConfigUuid);
							descriptor
									.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							bluetoothGatt.writeDescriptor(descriptor);
							return;
						}
					} else if (service.getUuid().equals(selfCommandServiceUuid)) {
						// This is captured only if the self-command service appears before the
						// control service, because the control branch returns first.
						// enableSmartBikeService looks it up again in any case.
						selfCommandService = bluetoothGatt
								.getService(selfCommandServiceUuid);
						selfCommandCharacteristic = selfCommandService
								.getCharacteristic(selfCommandUuid);
						selfWriteCharacteristic = selfCommandService
								.getCharacteristic(selfWriteUuid);
					}
				}
				// Reached when no control service with a notify characteristic was found. The
				// disconnect then produces ACTION_GATT_NOT_SMART_BIKE, because smartBikeFound is
				// false.
				smartBikeFound = false;
				disconnect();
			}
		}

		// Derives the key written back to the control characteristic from the device's 3-byte
		// value, the local time and the bike's address.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			if (characteristic.getUuid().equals(controlReadUuid)
					&& status == BluetoothGatt.GATT_SUCCESS) {
				final int timeStamp;
				final int downKey;
				final int upKey;
				final int intTimeStamp;

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Packs bytes 0, 1 and 2 big-endian into a 24-bit number; device bytes 01 02 03
				// give 0x010203.
				intTimeStamp = (characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT8, 0) << 16)
						+ (characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8, 1) << 8)
						+ (characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8, 2) & 0xff);

				final Calendar date = Calendar.getInstance();

				// Because + binds tighter than |, this packs hour, minute and second into 24 bits
				// and then ORs in the device value. At 10:20:30 the time part is 0x0A141E, and OR
				// with 0x010203 gives 0x0B161F.
				timeStamp = (date.get(Calendar.HOUR_OF_DAY) << 16)
						+ (date.get(Calendar.MINUTE) << 8)
						+ (date.get(Calendar.SECOND) & 0xff) | intTimeStamp;

				// Relies on the colon-separated format: the offsets skip the colons. Pairs 12, 34,
				// 56 become the high number 0x123456, and the last three pairs become the low
				// number. Any other format throws here or in parseInt.
				final String deviceMacAddressHigh = DeviceMacAddress
						.substring(0, 2)
						+ DeviceMacAddress.substring(3, 5)
						+ DeviceMacAddress.substring(6, 8);
				final String deviceMacAddressLow = DeviceMacAddress.substring(9,
						11)
						+ DeviceMacAddress.substring(12, 14)
						+ DeviceMacAddress.substring(15, 17);

				final int deviceMacAddressHighInt = Integer.parseInt(
						deviceMacAddressHigh, 16);
				final int deviceMacAddressLowInt = Integer.parseInt(
						deviceMacAddressLow, 16);

				// XORs the combined value with each half of the address. With 0x0B161F and
				// 0x123456, downKey is 0x192249.
				downKey = timeStamp ^ deviceMacAddressHighInt;
				upKey = timeStamp ^ deviceMacAddressLowInt;

				// The key is nine bytes: timeStamp, downKey and upKey, each written as three
				// big-endian bytes.
				byte[] keyBytes = new byte[9];

				keyBytes[0] = (byte) ((timeStamp >> 16) & 0xff);
				keyBytes[1] = (byte) ((timeStamp >> 8) & 0xff);
				keyBytes[2] = (byte) (timeStamp & 0xff);

				keyBytes[3] = (byte) ((downKey >> 16) & 0xff);
				keyBytes[4] = (byte) ((downKey >> 8) & 0xff);
				keyBytes[5] = (byte) (downKey & 0xff);

				keyBytes[6] = (byte) ((upKey >> 16) & 0xff);
				keyBytes[7] = (byte) ((upKey >> 8) & 0xff);
				keyBytes[8] = (byte) (upKey & 0xff);
				controlReadCharacteristic.setValue(keyBytes);
				bluetoothGatt.writeCharacteristic(controlReadCharacteristic);
			}
		}

		// Counts successful writes to the self-write characteristic only and broadcasts the
		// running total. The total is reset only in connect.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {
				if(BleService.selfWriteUuid.equals(characteristic.getUuid())) {
					packetsTransferred++;
					Intent intent = new Intent(
							BleService.ACTION_GATT_HAS_TRANSED);
					intent.putExtra(BleService.EXTRA_HAS_TRANSED_PACKETNUMBERS,
							packetsTransferred);
					broadcastIntent(intent);
				}
			}
		}

		// Dispatches on the characteristic UUID. For the data and control characteristics, the
		// first header bytes choose how the value is handled.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			final UUID uuid = characteristic.getUuid();

			if (uuid.equals(dataNotifyUuid)) {

				final int headerOneByteValue = characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue();
				final int headerTwoByteValue = characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT8, 1).intValue();

				// A 04 01 summary frame starts a new fault report: it clears every flag, reads the
				// expected code count from byte 14, and forwards the frame as ordinary data.
				if (headerOneByteValue == 0x04 && headerTwoByteValue == 0x01) {

					setElectric(0);
					setController(0);
					setTurnedHandle(0);
					setBrakeHandle(0);
					setAtmosphereLamp(0);
					setNearLight(0);
					setBeam(0);
					setDrivingLamp(0);
					setBrakeLight(0);
					setFrontLeftTurn(0);
					setFrontRightTurn(0);
					setBackLeftTurn(0);
					setBackRightTurn(0);
					setHorn(0);
					setConverter(0);
					setBatteryOverCharge(0);
					setElecChipHighTemperature(0);
					setElecChipLowTemperature(0);
					setBtCommunication(0);
					setGpsCommunication(0);
					setGsmNet(0);
					setRadioFrequencyCommunication(0);
					setCenterControllerCommunication(0);
					setControllerCommunication(0);
					setBatteryCommunication(0);
					setPowerManager(0);

					faultTotal = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT8, 14);
					faultCount = 0;
					broadcastCharacteristic(ACTION_GATT_DATA_AVAILABLE,
							characteristic);

				} else if (headerOneByteValue == 0x04 && headerTwoByteValue == 0x02) {

					// In a 04 02 detail frame, each byte from index 2 onward is one fault code.
					// Several codes can set the same flag, and unknown codes are counted but set
					// nothing. For example, 04 02 0a 15 adds 2 to faultCount and sets electric and
					// turnedHandle.
					final int length = characteristic.getValue().length;

					for (int i = 2; i < length; i++) {
						faultCount++;
						switch (characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8, i)
								.intValue()) {

						case 0x0a:
						case 0x0b:
							setElectric(1);
							break;
						case 0x14:
						case 0x17:
							setController(1);
							break;
						case 0x15:
							setTurnedHandle(1);
							break;
						case 0x16:
							setBrakeHandle(1);
							break;
						case 0x1e:
							setAtmosphereLamp(1);
							break;
						case 0x1f:
							setNearLight(1);
							break;
						case 0x20:
							setBeam(1);
							break;
						case 0x21:
							setDrivingLamp(1);
							break;
						case 0x22:
							setBrakeLight(1);
							break;
						case 0x28:
							setFrontLeftTurn(1);
							break;
						case 0x29:
							setFrontRightTurn(1);
							break;
						case 0x2a:
							setBackLeftTurn(1);
							break;
						case 0x2b:
							setBackRightTurn(1);
							break;
						case 0x2c:
							setHorn(1);
							break;
						case 0x2d:
							setConverter(1);
							break;
						case 0x32:
						case 0x35:
							setBatteryOverCharge(1);
							break;
						case 0x33:
							setElecChipHighTemperature(1);
							break;
						case 0x34:
							setElecChipLowTemperature(1);
							break;
						case 0x3d:
							setBtCommunication(1);
							break;
						case 0x3e:
						case 0x45:
							setGpsCommunication(1);
							break;
						case 0x3f:
							setGsmNet(1);
							break;
						case 0x40:
							setRadioFrequencyCommunication(1);
							break;
						case 0x41:
							setCenterControllerCommunication(1);
							break;
						case 0x42:
						case 0x44:
							setControllerCommunication(1);
							break;
						case 0x43:
							setBatteryCommunication(1);
							break;
						case 0x46:
							setPowerManager(1);
							break;

						}
					}
					// The fault broadcast carries only the bytes of this last detail frame; the
					// complete picture is in the flag fields. If the count passes the total
					// without matching it, nothing is sent until the next summary frame resets
					// both counters.
					if (faultCount == faultTotal && faultTotal > 0) {
						broadcastCharacteristic(ACTION_GATT_FAULT_AVAILABLE,
								characteristic);
						faultCount = 0;
						faultTotal = 0;
					}
				} else {
					// Any other data frame is forwarded unchanged.
					broadcastCharacteristic(ACTION_GATT_DATA_AVAILABLE,
							characteristic);
				}
			} else if (uuid.equals(batteryLevelUuid)) {// 电池

				// The battery level value is forwarded raw under EXTRA_BATTERY.
				broadcastCharacteristic(ACTION_GATT_BATTERY_AVAILABLE,
						characteristic);
			} else if (uuid.equals(controlNotifyUuid)) {

				final int headerOneByteValue = characteristic
						.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
								0).intValue();
				final int headerTwoByteValue = characteristic
						.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
								1).intValue();
				final int headerThreeByteValue = characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT8, 2)
						.intValue();

				// The key exchange is accepted only on this exact three-byte header.
				// ACTION_GATT_CONNECTED is sent before enableSmartBikeService runs, so its
				// receivers may still see mConnectionState as CONNECTING for the roughly 400 ms of
				// sleeps. ACTION_GATT_SERVICES_DISCOVERED is sent after the state becomes
				// CONNECTED.
				if (headerOneByteValue == 0x5a && headerTwoByteValue == 0x96
						&& headerThreeByteValue == 0x00) {
					mDevice = BluetoothAdapter.getDefaultAdapter()
							.getRemoteDevice(DeviceMacAddress);
					smartBikeFound = true;
					broadcastAction(ACTION_GATT_CONNECTED);
					enableSmartBikeService();
					broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
				} else {
					// A mismatch only clears the flag; the link stays up until something else
					// disconnects it.
					smartBikeFound = false;
				}
			} else if (uuid.equals(selfCommandUuid)) {
				broadcastCharacteristic(ACTION_GATT_SELF_COMMAND_AVAILABLE,
						characteristic);
			}

		}

	};

	private final IBinder binder = new LocalBinder();
	/**
	 * Receives every advertisement the unfiltered scan sees and passes each one on for name
	 * matching.
	 */
	private LeScanCallback leScanCallback = new LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice bluetoothDevice, int rssi,
				byte[] scanRecord) {
			mDevice = bluetoothDevice;
			handleScanResult(bluetoothDevice, rssi);
		}
	};

	/**
	 * Fetches the adapter itself, so calling initialize first is not needed. Storing the name also
	 * turns on rescanning after every disconnect.
	 */
	@SuppressLint("InlinedApi")
	public void connectDevice(String deviceName) {

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			return;
		}
		DeviceName = deviceName;
		startScan();

	}

	/**
	 * Uses the unfiltered legacy scan, and bluetoothAdapter must already be set. Filtering happens
	 * by name in handleScanResult.
	 */
	private void startScan() {
		bluetoothAdapter.startLeScan(leScanCallback);
	}

	/**
	 * The match is exact and case-sensitive, and devices with no advertised name are skipped. The
	 * scan is stopped right after connect starts. Any exception is printed and dropped.
	 */
	private void handleScanResult(BluetoothDevice bluetoothDevice, int rssi) {

		try {
			String deviceName = bluetoothDevice.getName();
			if (null != deviceName) {
				if (deviceName.equals(DeviceName)) {
					DeviceMacAddress = bluetoothDevice.getAddress();
					connect(DeviceMacAddress);
					bluetoothAdapter.stopLeScan(leScanCallback);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses write-without-response. It does nothing until the characteristic has been found by
	 * discovery or by enableSmartBikeService.
	 */
	private void writeSelfCharacteristic(byte[] value) {
		if (selfWriteCharacteristic != null) {
			selfWriteCharacteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			selfWriteCharacteristic.setValue(value);
			bluetoothGatt.writeCharacteristic(selfWriteCharacteristic);
		}
	}

	/**
	 * Writes the bytes unchanged to the self-command notify characteristic through
	 * writeServiceCharacteristic, using that characteristic's existing write type. The service is
	 * looked up first if it is not known yet.
	 */
	public void selfWriteCommand(byte[] command) {
		if (selfCommandService == null) {
			enableSmartBikeService();
		}
		writeServiceCharacteristic(command, selfCommandService,
					selfCommandUuid);
	}

	/**
	 * Sends the data as one write with no splitting, so the caller sizes each packet. Each
	 * successful write raises the ACTION_GATT_HAS_TRANSED count.
	 */
	public void selfWriteData(byte[] data) {
			writeSelfCharacteristic(data);
	}

}
