/*
 * Drives a Bluetooth LE body scale over GATT: it finds the standard time, user data, weight, body
 * composition and device information characteristics, a vendor 0xFFE0 pair and four firmware
 * update characteristics, then sends commands and firmware packets through them. Commands go out
 * one at a time through sendScaleCommand. pendingCommandBytes marks a command in flight, and
 * commandQueue holds later ones until a descriptor write, read result or notification arrives.
 * Firmware packets enter through writeData, wait in packetQueue and go out through sendOTAData.
 * GattCallback fills and clears the shared characteristic fields, builds the subscription list and
 * turns each GATT event into listener calls and queue advances.
 */
package scale.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import app.scale.bean.GattPacket;
import app.scale.bean.FirmwareData;
import scale.sdk.ble.util.ByteUtils;

import ble.core.gatt.base.BaseGattManager;
import ble.core.gatt.base.BaseListener;
import common.log.Logger;

import scale.ble.uuid.GattUuids;
import scale.ble.uuid.ScaleUuids;
import sdk.scale.device.wsp.command.WspCommander;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Connection state lives in public fields that GattCallback writes and the send methods read.
 * Until checkServices has run, every handle is null, and most send paths then skip the write or
 * log instead.
 */
public class ScaleBleManager extends BaseGattManager<ScaleBleManager.BleCallback> implements BleCommandSource {
    public String logTag = "ScaleWspBleManager";
    /* ── Command queue (processed one at a time) ───────────────── */
    public ConcurrentLinkedQueue<FirmwareData> commandQueue =
            new ConcurrentLinkedQueue<FirmwareData>();
    /**
     * Doubles as the busy marker for commands: enqueueCommand sends at once while it is null and
     * queues otherwise. sendScaleCommand sets it only for non-null data and clears it when nothing
     * could be started. runNextCommand clears it when the queue is empty.
     */
    public byte[] pendingCommandBytes;
    /**
     * Holds the last result code given to sendScaleCommand other than -1. Every write and read
     * result reports this value, whichever characteristic it came from.
     */
    public int pendingResultCode;
    /**
     * Set by checkServices and nulled by clearCharacteristics. requestLargeMtu is its only reader
     * here.
     */
    public BluetoothGatt connectedGatt;

    /* ── OTA packet queue ──────────────────────────────────────── */
    public ConcurrentLinkedQueue<GattPacket> packetQueue =
            new ConcurrentLinkedQueue<GattPacket>();
    /**
     * Non-null only while sendOTAData is inside its writeCharacteristic call, because it is
     * cleared as soon as that call returns. runNextOtaPacket returns early while it is set.
     */
    public byte[] pendingOtaBytes;

    /* ── MTU ────────────────────────────────────────────────────── */
    /** Payload size available for writes after the 3-byte ATT header is subtracted. */
    public int mtuSize = 20;

    /* ── OTA-specific characteristics ──────────────────────────── */
    public BluetoothGattCharacteristic otaCommandChar;
    /**
     * These three and otaCommandChar are looked up under ScaleUuids.otaServiceUuid. All four must
     * be found for onServicesDiscovered to receive true, and writeData maps each OTA UUID to one
     * of them.
     */
    public BluetoothGattCharacteristic otaDataChar;
    public BluetoothGattCharacteristic otaStatusChar;
    public BluetoothGattCharacteristic otaExtraChar;

    /**
     * The characteristic fields stay null until GattCallback.checkServices runs for a connection.
     */
    public ScaleBleManager(Context context) {
        super(context);
    }

    /* ── Service 0x1805: Current Time ──────────────────────────── */
    public BluetoothGattService currentTimeService;
    /**
     * Subscribed for notifications in buildOperations and written by the CURRENT_TIME command.
     */
    public BluetoothGattCharacteristic currentTime;          // 0x2A2B

    /* ── Service 0x181C: User Data ─────────────────────────────── */
    public BluetoothGattService userDataService;
    /**
     * Subscribed with an indication rather than a notification in buildOperations, and written by
     * the USER_CONTROL_POINT command.
     */
    public BluetoothGattCharacteristic userControlPoint;     // 0x2A9F
    public BluetoothGattCharacteristic userGender;           // 0x2A8C
    public BluetoothGattCharacteristic userHeight;           // 0x2A8E
    public BluetoothGattCharacteristic userBirthDate;        // 0x2A85
    public BluetoothGattCharacteristic userAge;              // 0x2A80
    /**
     * Optional for checkServices. Its command is the only one that also reports through
     * onVendorWriteResult.
     */
    public BluetoothGattCharacteristic userSettings;         // 0x2AFF

    /* ── Service 0x181D: Weight Scale ──────────────────────────── */
    public BluetoothGattService weightScaleService;
    /**
     * Enabled by the WEIGHT_MEASUREMENT command and turned off again by disableNotifications.
     */
    public BluetoothGattCharacteristic weightScaleMeasurement;  // 0x2A9D
    public BluetoothGattCharacteristic weightScaleFeature;      // 0x2A9E

    /* ── Service 0x181B: Body Composition ──────────────────────── */
    public BluetoothGattService bodyCompositionService;
    public BluetoothGattCharacteristic bodyCompositionMeasurement; // 0x2A9C
    public BluetoothGattCharacteristic bodyCompositionFeature;     // 0x2A9B

    /* ── Vendor Service 0xFFE0 ─────────────────────────────────── */
    public BluetoothGattService proprietaryService;
    /**
     * Taken from the Body Composition service first, then replaced from service 0xFFE0 when that
     * service exists.
     */
    public BluetoothGattCharacteristic vendorNotify; // 0xFFE1 — data / notifications
    public BluetoothGattCharacteristic vendorWrite;  // 0xFFE2 — commands

    /* ── Device Information Service 0x180A ─────────────────────── */
    public BluetoothGattService deviceInfoService;
    /**
     * Read by the SERIAL_NUMBER command; checkServices succeeds without it.
     */
    public BluetoothGattCharacteristic serialNumber; // 0x2A25

    /* ── 0xFFF1 / 0xFFF2 pair of the Current Time service ──────── */
    public BluetoothGattCharacteristic currentTimeExt;   // 0xFFF1, or vendorNotify when service 0xFFE0 is present
    public BluetoothGattCharacteristic currentTimeExt2;  // 0xFFF2, or vendorWrite when service 0xFFE0 is present

    /**
     * Advances the command pipeline. It sends the next queued command, which sets
     * pendingCommandBytes again when it carries data, or clears the busy marker when nothing
     * waits. GattCallback calls it after a descriptor write, a read result and every notification.
     * A write callback alone never starts the next command.
     */
    public final void runNextCommand() {
        if (!commandQueue.isEmpty()) {
            FirmwareData next = commandQueue.poll();
            sendScaleCommand(next.getName(), next.getData(), next.getVersion());
        } else {
            pendingCommandBytes = null;
        }
    }

    /**
     * Takes one packet per call. writeData drains the first packet right away, and later packets
     * go out as notifications arrive in onNotify.
     */
    public final void runNextOtaPacket() {
        // Holds back while a write is in progress inside sendOTAData.
        if (pendingOtaBytes != null) {
            return;
        }
        if (!packetQueue.isEmpty()) {
            GattPacket next = packetQueue.poll();
            sendOTAData(next.getCharacteristic(), next.getValue());
        } else {
            pendingOtaBytes = null;
        }
    }

    /* ── Callback interface ────────────────────────────────────── */
    public interface BleCallback extends BaseListener {
        /**
         * Called from checkServices before its result is returned, with true only when all four
         * OTA characteristics were found.
         */
        void onServicesDiscovered(boolean otaSupported);
        /**
         * Receives every notification after the command queue has advanced and before the next
         * firmware packet is sent.
         */
        void onCharacteristicChanged(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic);
        /**
         * Called for write completions and read results, always with pendingResultCode rather than
         * a code tied to the characteristic.
         */
        void onCharacteristicResult(BluetoothGattCharacteristic characteristic,
                                    int resultCode);
        /**
         * Receives the usable payload size, that is, the negotiated MTU minus 3, or 20 on failure.
         */
        void onMtuSizeChanged(int size);

        /**
         * Called only from the USER_SETTINGS case, with the boolean that writeCharacteristic
         * returned.
         */
        void onVendorWriteResult(boolean result);

        void onOtaComplete();
    }

    /**
     * Turns off the two measurement subscriptions that sendScaleCommand can enable. A
     * characteristic that discovery did not find is skipped.
     */
    public void disableNotifications() {
        if (weightScaleMeasurement != null) {
            disableNotify(weightScaleMeasurement);
        }
        if (bodyCompositionMeasurement != null) {
            disableNotify(bodyCompositionMeasurement);
        }
    }

    /**
     * Example: with nothing pending, a GENDER command carrying data goes straight to
     * sendScaleCommand and sets pendingCommandBytes. A HEIGHT command that arrives before the next
     * descriptor write, read result or notification is queued, and runNextCommand sends it later.
     */
    @Override
    public void enqueueCommand(FirmwareData command) {
        if (pendingCommandBytes == null) {
            sendScaleCommand(command.getName(), command.getData(), command.getVersion());
        } else {
            commandQueue.offer(command);
        }
    }

    /**
     * requestMtu exists only from API 21. 517 is the largest ATT MTU Android will request, and the
     * peer may grant less. connectedGatt is set only by checkServices, so calling this earlier
     * just logs.
     */
    public void requestLargeMtu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (connectedGatt != null) {
                connectedGatt.requestMtu(517);
            } else {
                Logger.log(logTag, "otaGatt为null");
            }
        } else {
            Logger.log(logTag, "requestMtu SDK_INT低于21");
        }
    }

    /**
     * Writes one firmware packet. bgc must not be null; writeData queues only packets whose
     * characteristic was found. If the write cannot be started, the packet is logged in hex and
     * dropped, with no retry.
     */
    public final void sendOTAData(BluetoothGattCharacteristic bgc, byte[] dataArray) {
        if (dataArray != null) {
            pendingOtaBytes = dataArray;
        }
        bgc.setValue(dataArray);
        final boolean writeResult = writeCharacteristic(bgc);
        pendingOtaBytes = null;
        if (!writeResult) {
            Logger.log(logTag, "sendOTAData发送命令时失败 -> " + ByteUtils.toHexString(dataArray));
        }
    }

    /**
     * The uuid string must be a full lowercase 128-bit UUID, because the String switch is
     * case-sensitive and throws on null. An unknown UUID leaves writeResult false, which clears
     * the pending state. The notify and read cases ignore dataArray.
     */
    public final void sendScaleCommand(String uuid, byte[] dataArray, int resultCode) {
        // A null dataArray, which the notify and read commands may pass, leaves the previous value
        // in place.
        if (dataArray != null) {
            pendingCommandBytes = dataArray;
        }
        // Stays false when the UUID matches no case or its characteristic was not found.
        boolean writeResult = false;
        switch (uuid) {
            // default runs only when no case label matches. Its place first in the switch does not
            // change matching.
            default:
                break;
            case WspCommander.USER_CONTROL_POINT:
                if (userControlPoint != null) {
                    userControlPoint.setValue(dataArray);
                    writeResult = writeCharacteristic(userControlPoint);
                }
                break;
            case WspCommander.GENDER:
                if (userGender != null) {
                    userGender.setValue(dataArray);
                    writeResult = writeCharacteristic(userGender);
                }
                break;
            case WspCommander.HEIGHT:
                if (userHeight != null) {
                    userHeight.setValue(dataArray);
                    writeResult = writeCharacteristic(userHeight);
                }
                break;
            case WspCommander.USER_SETTINGS:
                if (userSettings != null) {
                    userSettings.setValue(dataArray);
                    writeResult = writeCharacteristic(userSettings);
                    // Only the user settings write reports its outcome to the listener directly.
                    listener.onVendorWriteResult(writeResult);
                }
                break;
            case WspCommander.DATE_OF_BIRTH:
                if (userBirthDate != null) {
                    userBirthDate.setValue(dataArray);
                    writeResult = writeCharacteristic(userBirthDate);
                }
                break;
            case WspCommander.AGE:
                if (userAge != null) {
                    userAge.setValue(dataArray);
                    writeResult = writeCharacteristic(userAge);
                }
                break;

            case WspCommander.VENDOR_WRITE:
                if (vendorWrite != null) {
                    vendorWrite.setValue(dataArray);
                    writeResult = writeCharacteristic(vendorWrite);
                }
                break;
            case WspCommander.BODY_COMPOSITION_MEASUREMENT:
                if (bodyCompositionMeasurement != null) {
                    // For the two measurement cases, the result is whether enableNotify succeeded
                    // rather than whether a write started.
                    writeResult = enableNotify(bodyCompositionMeasurement);
                }
                break;
            case WspCommander.WEIGHT_MEASUREMENT:
                writeResult = enableNotify(weightScaleMeasurement);
                break;

            case WspCommander.WEIGHT_FEATURE:
                if (weightScaleFeature != null) {
                    // For read commands, onReadResult reports the value with pendingResultCode and
                    // then runs the next command.
                    writeResult = readCharacteristic(weightScaleFeature);
                }
                break;

            case WspCommander.BODY_COMPOSITION_FEATURE:
                if (bodyCompositionFeature != null) {
                    writeResult = readCharacteristic(bodyCompositionFeature);
                }
                break;

            case WspCommander.SERIAL_NUMBER:
                if (serialNumber != null) {
                    writeResult = readCharacteristic(serialNumber);
                }
                break;
            // Goes through currentTimeExt2, which checkServices points at vendorWrite when service
            // 0xFFE0 exists. In that case this string and VENDOR_WRITE reach the same
            // characteristic.
            case "0000fff2-0000-1000-8000-00805f9b34fb":
                if (currentTimeExt2!=null){
                    currentTimeExt2.setValue(dataArray);
                    writeResult = writeCharacteristic(currentTimeExt2);
                }
                break;

            case WspCommander.CURRENT_TIME:
                if (currentTime != null){
                    currentTime.setValue(dataArray);
                    writeResult = writeCharacteristic(currentTime);
                }
                break;
        }
        Logger.log(logTag, "sendResult=" + writeResult);
        // A command that never started gets no callback. If the busy marker stayed set,
        // enqueueCommand would queue every later command with nothing left to advance the queue.
        if (!writeResult) {
            pendingCommandBytes = null;
        }
        // -1 keeps the earlier code. Example: a command sent with 5 and then one sent with -1 both
        // have their callbacks reported with 5.
        if (-1 != resultCode) {
            pendingResultCode = resultCode;
        }
    }

    /**
     * Queues a write for one of the four firmware update characteristics, chosen by UUID, and
     * tries to send it at once. A UUID outside those four, or one whose characteristic was not
     * found at discovery, is logged and its data dropped.
     */
    public void writeData(UUID characteristic, byte[] data) {
        BluetoothGattCharacteristic bgc = null;
        if (ScaleUuids.otaCommandUuid.equals(characteristic)) {
            bgc = otaCommandChar;
        } else if (ScaleUuids.otaDataUuid.equals(characteristic)) {
            bgc = otaDataChar;
        } else if (ScaleUuids.otaStatusUuid.equals(characteristic)) {
            bgc = otaStatusChar;
        } else if (ScaleUuids.otaExtraUuid.equals(characteristic)) {
            bgc = otaExtraChar;
        }
        if (bgc != null) {
            GattPacket gp = new GattPacket();
            gp.setCharacteristic(bgc);
            gp.setValue(data);
            packetQueue.add(gp);
            runNextOtaPacket();
        } else {
            Logger.log(logTag, "writeData发送命令时bgc为null");
        }
    }


    /**
     * Hands BaseGattManager the single GattCallback created along with this manager.
     */
    @Override
    public CallbackHandler getHandler() {
        return gattCallback;
    }

    public CallbackHandler gattCallback = new GattCallback(this);

    /**
     * Handles GATT events for the owning manager. It fills and clears the owner's characteristic
     * fields and forwards results to owner.listener.
     */
    public class GattCallback extends CallbackHandler {
        public final ScaleBleManager owner;
        @Override
        public Queue<GattOperation> buildOperations(final BluetoothGatt gatt) {
            final Queue<GattOperation> operations = new LinkedList<>();
            if (owner.currentTime!=null){
                operations.add(GattOperation.notifyOf(owner.currentTime));
            }
            if (owner.userControlPoint!=null){
                operations.add(GattOperation.indicateOf(owner.userControlPoint));
            }

            if (owner.proprietaryService != null) {
                if (owner.vendorNotify != null) {
                    operations.add(GattOperation.notifyOf(owner.vendorNotify));
                }
            } else {
                if (owner.currentTimeExt != null) {
                    operations.add(GattOperation.notifyOf(owner.currentTimeExt));
                }
                if (owner.vendorNotify != null) {
                    operations.add(GattOperation.notifyOf(owner.vendorNotify));
                }
            }

            if (owner.otaCommandChar != null) {
                operations.add(GattOperation.notifyOf(owner.otaCommandChar));
            }
            if (owner.otaDataChar != null) {
                operations.add(GattOperation.notifyOf(owner.otaDataChar));
            }
            if (owner.otaStatusChar != null) {
                operations.add(GattOperation.notifyOf(owner.otaStatusChar));
            }
            if (owner.otaExtraChar != null) {
                operations.add(GattOperation.notifyOf(owner.otaExtraChar));
            }

            return operations;
        }

        @Override
        public void clearCharacteristics() {
            owner.currentTime = null;
            owner.userControlPoint = null;
            owner.userGender = null;
            owner.userHeight = null;
            owner.userBirthDate = null;
            owner.userAge = null;
            owner.userSettings = null;
            owner.weightScaleMeasurement = null;
            owner.weightScaleFeature = null;
            owner.bodyCompositionMeasurement = null;
            owner.bodyCompositionFeature = null;

            owner.currentTimeExt2 = null;
            owner.currentTimeExt = null;
            owner.vendorNotify = null;
            owner.vendorWrite = null;
            owner.serialNumber = null;

            owner.otaExtraChar = null;
            owner.otaStatusChar = null;
            owner.otaDataChar = null;
            owner.otaCommandChar = null;
            owner.connectedGatt = null;
        }

        @Override
        public boolean checkServices(final BluetoothGatt gatt) {
            owner.currentTimeService = gatt.getService(UUID.fromString("00001805-0000-1000-8000-00805f9b34fb"));
            if (owner.currentTimeService != null) {
                owner.currentTime = owner.currentTimeService.getCharacteristic(UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb"));

                owner.currentTimeExt = owner.currentTimeService.getCharacteristic(GattUuids.characteristicFff1);
                owner.currentTimeExt2 = owner.currentTimeService.getCharacteristic(GattUuids.characteristicFff2);
            }

            owner.userDataService = gatt.getService(UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb"));
            if (owner.userDataService != null) {
                owner.userControlPoint = owner.userDataService.getCharacteristic(UUID.fromString("00002a9f-0000-1000-8000-00805f9b34fb"));
                owner.userGender = owner.userDataService.getCharacteristic(UUID.fromString("00002a8c-0000-1000-8000-00805f9b34fb"));
                owner.userHeight = owner.userDataService.getCharacteristic(UUID.fromString("00002a8e-0000-1000-8000-00805f9b34fb"));
                owner.userBirthDate = owner.userDataService.getCharacteristic(UUID.fromString("00002a85-0000-1000-8000-00805f9b34fb"));
                owner.userAge = owner.userDataService.getCharacteristic(UUID.fromString("00002a80-0000-1000-8000-00805f9b34fb"));
                owner.userSettings = owner.userDataService.getCharacteristic(UUID.fromString("00002aff-0000-1000-8000-00805f9b34fb"));
            }

            owner.weightScaleService = gatt.getService(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"));
            if (owner.weightScaleService != null) {
                owner.weightScaleMeasurement = owner.weightScaleService.getCharacteristic(UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb"));
                owner.weightScaleFeature = owner.weightScaleService.getCharacteristic(UUID.fromString("00002a9e-0000-1000-8000-00805f9b34fb"));
            }

            owner.bodyCompositionService = gatt.getService(UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb"));
            if (owner.bodyCompositionService != null) {
                owner.bodyCompositionMeasurement = owner.bodyCompositionService.getCharacteristic(UUID.fromString("00002a9c-0000-1000-8000-00805f9b34fb"));
                owner.bodyCompositionFeature = owner.bodyCompositionService.getCharacteristic(UUID.fromString("00002a9b-0000-1000-8000-00805f9b34fb"));

                owner.vendorNotify = owner.bodyCompositionService.getCharacteristic(GattUuids.characteristicFfe1);
                owner.vendorWrite = owner.bodyCompositionService.getCharacteristic(GattUuids.characteristicFfe2);
            }

            owner.deviceInfoService = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
            if (owner.deviceInfoService != null) {
                owner.serialNumber = owner.deviceInfoService.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"));
            }

            owner.proprietaryService = gatt.getService(GattUuids.serviceFfe0);
            if (owner.proprietaryService != null) {
                owner.vendorNotify = owner.proprietaryService.getCharacteristic(GattUuids.characteristicFfe1);
                owner.vendorWrite = owner.proprietaryService.getCharacteristic(GattUuids.characteristicFfe2);

                owner.currentTimeExt = owner.vendorNotify;
                owner.currentTimeExt2 = owner.vendorWrite;
            }

            owner.connectedGatt = gatt;
            owner.otaCommandChar = owner.findCharacteristic(gatt, ScaleUuids.otaServiceUuid, ScaleUuids.otaCommandUuid);
            owner.otaDataChar = owner.findCharacteristic(gatt, ScaleUuids.otaServiceUuid, ScaleUuids.otaDataUuid);
            owner.otaStatusChar = owner.findCharacteristic(gatt, ScaleUuids.otaServiceUuid, ScaleUuids.otaStatusUuid);
            owner.otaExtraChar = owner.findCharacteristic(gatt, ScaleUuids.otaServiceUuid, ScaleUuids.otaExtraUuid);
            boolean isOTA = owner.otaCommandChar != null &&
                    owner.otaDataChar != null &&
                    owner.otaStatusChar != null &&
                    owner.otaExtraChar != null;

            owner.listener.onServicesDiscovered(isOTA );

            // Success needs every standard and vendor handle used by sendScaleCommand. userSettings,
            // serialNumber and the OTA characteristics are optional.
            return owner.currentTime != null &&
                    owner.userControlPoint != null &&
                    owner.userGender != null &&
                    owner.userHeight != null &&
                    owner.userBirthDate != null &&
                    owner.userAge != null &&
                    owner.weightScaleMeasurement != null &&
                    owner.weightScaleFeature != null &&
                    owner.bodyCompositionMeasurement != null &&
                    owner.bodyCompositionFeature != null &&
                    owner.currentTimeExt2 != null &&
                    owner.currentTimeExt != null &&
                    owner.vendorNotify != null &&
                    owner.vendorWrite != null;
        }

        @Override
        public void onWriteComplete(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Reports the result but does not advance the command queue, which waits for a
            // notification, read result or descriptor write.
            owner.listener.onCharacteristicResult(characteristic, owner.pendingResultCode);
        }

        @Override
        public void onWriteResult(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Reports the same way as onWriteComplete, using the last stored result code.
            owner.listener.onCharacteristicResult(characteristic, owner.pendingResultCode);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor) {
            // A completed descriptor write lets the next queued command go out.
            owner.runNextCommand();
        }

        @Override
        public void onReadResult(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Reporting before runNextCommand means this read is paired with the result code set
            // by its own command. The next command may overwrite that code.
            owner.listener.onCharacteristicResult(characteristic, owner.pendingResultCode);
            Logger.log(owner.logTag,"onCharacteristicRead,"+ ByteUtils.toHexString(characteristic.getValue()));
            owner.runNextCommand();
        }

        @Override
        public void onNotify(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Any notification, from any subscribed characteristic, advances both queues. The next
            // command goes out before the listener sees this value, and the next firmware packet
            // goes out after it.
            owner.runNextCommand();
            owner.listener.onCharacteristicChanged(gatt, characteristic);
            owner.runNextOtaPacket();
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            // Example: a granted MTU of 517 gives 514 bytes and 247 gives 244. Any failed status
            // falls back to 20, which is the 23-byte default ATT MTU minus the header.
            owner.mtuSize = BluetoothGatt.GATT_SUCCESS == status ? mtu - 3 : 20;
            owner.listener.onMtuSizeChanged(owner.mtuSize);
        }

        public GattCallback(ScaleBleManager owner) {
            this.owner=owner;
        }
    }
}
