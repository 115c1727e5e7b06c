/*
 * Checks that AdvertiseManager, running under Robolectric with Bluetooth enabled through the
 * adapter shadow, advertises one service UUID built from a MAC, a code and a number. A repeat
 * request with the same arguments keeps the same AdvertiseData, and stopping clears the
 * advertiser's requests.
 */
package ble.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.List;

import app.bluetooth.util.BleChecker;
import scale.ble.protocol.ProtocolSession;
import scale.sdk.ble.util.ByteUtils;

@RunWith(RobolectricTestRunner.class)
public class AdvertiseManagerTest {

    @Test
    public void advertisesTheBuiltUuidOnceUntilStopped() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BleChecker.getBluetoothAdapter(context);
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        // Replacing the holder's instance gives every run a fresh singleton, so a lastData left by
        // an earlier test cannot satisfy the sameness check below.
        AdvertiseManager.InstanceHolder.instance = new AdvertiseManager();
        AdvertiseManager manager = AdvertiseManager.getInstance(new ProtocolSession() {
            public void start() {
            }

            public void stop() {
            }
        });

        assertTrue(manager.startAdvertise(context, "AA:BB:CC:DD:EE:01", "0334", 1));
        AdvertiseData sent = manager.lastData;
        assertEquals(List.of(new ParcelUuid(ByteUtils.buildUuid("AA:BB:CC:DD:EE:01", "0334", 1))), sent.getServiceUuids());
        assertEquals(1, advertiser.getAdvertisementRequestCount());

        // A repeat with identical arguments still answers true, and assertSame shows that no new
        // AdvertiseData was built for it.
        assertTrue(manager.startAdvertise(context, "AA:BB:CC:DD:EE:01", "0334", 1));
        assertSame(sent, manager.lastData);

        assertTrue(manager.stopAdvertise(context));
        // The shadow counts active advertisement requests, so stopping takes the count from 1 back
        // to 0.
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }
}
