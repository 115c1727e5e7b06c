/*
 * Drives ScaleBroadcastServiceManager with fake scan results from ScaleAdvertising and records, in
 * order, what it broadcasts locally. Each result for the bound MAC passes through BroadcastDecoder
 * and becomes connection states, real-time weights and a single measured-data result; other MACs
 * are ignored. Five seconds without a result from the bound scale tears the manager down, clearing
 * its static instance and its scan callback. The tests rely on setUp wiring the device, callback
 * and decoder before startScan, and on idling the main looper so posted broadcasts and timeouts
 * run.
 */
package ble.broadcast;

import static app.bluetooth.scan.ScaleAdvertising.advertise;
import static app.bluetooth.scan.ScaleAdvertising.record;
import static app.bluetooth.scan.ScaleAdvertising.weight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qingniu.scale.model.BleScaleData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.bluetooth.scan.ScaleAdvertising;
import app.broadcast.ScaleBroadcaster;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class ScaleBroadcastServiceManagerTest {
    static final String MAC = "AA:BB:CC:DD:EE:03";
    final Context context = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    ScaleBroadcastServiceManager manager;

    @Before
    public void setUp() throws Exception {
        ScaleAdvertising.resetScanner();
        IntentFilter filter = new IntentFilter("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ScaleMeasuredBean bean = intent.getParcelableExtra("com.qingniu.scale.constant.EXTRA_MEASURED_DATA");
                BleScaleData data = bean == null ? null : bean.getData();
                // Each broadcast becomes one string. Measured data wins over a weight extra, and
                // an intent with neither is read as a connection state, or -1 if that extra is
                // absent.
                events.add(data != null ? "data " + data.getWeight() + " bmi " + data.getBmi() + " fat " + (data.getBodyfat() > 0)
                        : intent.hasExtra("com.qingniu.scale.constant.EXTRA_WEIGHT")
                        ? "weight " + intent.getDoubleExtra("com.qingniu.scale.constant.EXTRA_WEIGHT", 0)
                        : "state " + intent.getIntExtra("com.qingniu.ble.EXTRA_CONNECTION_STATE", -1));
            }
        }, filter);

        ScaleDevice device = new ScaleDevice();
        device.setMac(MAC);
        device.setType(120);
        UserInfo user = new UserInfo();
        user.setHeight(170);
        user.setGender(1);
        // About 30 years back, counting 365-day years. With the 170 cm height this is the profile
        // the BMI values below are derived from.
        user.setBirthday(new Date(System.currentTimeMillis() - 30L * 365 * 86400000));
        // Nulling the static instance forces getInstance to build a new manager. Device, callback
        // and decoder are set before startScan so that results arriving afterwards find them in
        // place.
        ScaleBroadcastServiceManager.instance = null;
        manager = ScaleBroadcastServiceManager.getInstance(context);
        manager.device = device;
        manager.callback = new ScaleBroadcaster(MAC, context);
        manager.decoder = new BroadcastDecoder(device, user, manager);
        manager.startScan();
        // idle(0) runs whatever startScan posted to the main looper without advancing the clock.
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void send(String mac, double kg, int status) {
        // Only the MAC, weight and status change between calls; every other record field stays
        // fixed.
        advertise(mac, "QN-BS", record("QN-BS", 120, 0x0334, 0, weight(kg, 1, status, 500, 3)));
    }

    @Test
    public void boundScaleAdvertisementsBecomeWeightAndDataUntilTimeout() {
        send(MAC, 62.5, 0);
        // A different MAC adds nothing to the expected events.
        send("AA:BB:CC:DD:EE:09", 70, 0);
        send(MAC, 64.0, 0);
        // Two steady results (status 1) at 65.0 give one state 9 and one data event, and no weight
        // event for 65.0. The BMI is 65 / 1.70² = 22.49, which rounds to 22.5.
        send(MAC, 65.0, 1);
        send(MAC, 65.0, 1);
        // Five idle seconds after the last result trigger the timeout, which sends state 0, nulls
        // the instance and removes the scan callback.
        idle(5000);

        assertEquals(List.of("state 5", "state 1", "state 6", "weight 62.5", "weight 64.0", "state 9",
                "data 65.0 bmi 22.5 fat true", "state 0"), events);
        assertNull(ScaleBroadcastServiceManager.instance);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aSessionThatStartsSteadyIsMeasured() {
        // Starting steady skips state 6 and every weight event. Three results still give only one
        // data event, with BMI 68 / 2.89 = 23.53 shown as 23.5.
        send(MAC, 68.0, 1);
        send(MAC, 68.0, 1);
        send(MAC, 68.0, 1);
        idle(5000);
        assertEquals(List.of("state 5", "state 1", "state 9", "data 68.0 bmi 23.5 fat true", "state 0"), events);
    }

    @Test
    public void eachAdvertisementRearmsTheFiveSecondTimeout() {
        // The time of this result decides the timeout: the instance is still there 4999 ms after
        // it and gone 1 ms later, at 9000 ms in total.
        idle(4000);
        send(MAC, 62.5, 0);
        idle(4999);
        assertSame(manager, ScaleBroadcastServiceManager.instance);
        idle(1);
        assertNull(ScaleBroadcastServiceManager.instance);
    }
}
