/*
 * Runs QnBlePlugin inside Robolectric the way an engine would. It attaches the plugin to one
 * messenger and a live activity, listens on the "flutter_qn_ble_event" channel, then sends method
 * calls on "flutter_qn_ble" one at a time and prints what comes back. Each call drains the main
 * looper before returning, so replies posted there are printed under their own call. The second
 * init is the one step that waits: it polls the "QnBleHandler" log until a line containing " code"
 * appears.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import flutter.qn.ble.QnBlePlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Starts the plugin as the Flutter engine would and sends it a few method calls through its
 * channel, printing each call, its result and each event. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /**
     * Shared by the plugin's channels and this test; listen and invokeMethod below reach whatever
     * handlers the plugin registered on it.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();

    @Test
    public void run() throws Exception {
        // setup() drives the activity through create, start and resume, so the plugin binds to a
        // running activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A phone with Bluetooth LE, switched on.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        QnBlePlugin plugin = new QnBlePlugin();
        // The engine attach comes before the activity attach, the same order Flutter uses.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger));
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
        // Subscribed before any call, so events caused by a call are printed between that call's
        // lines.
        messenger.listen("flutter_qn_ble_event", null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                System.out.println("  event: " + event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("  event error: " + errorCode + " " + errorMessage);
            }

            @Override
            public void endOfStream() {
                System.out.println("  end of events");
            }
        });

        // Sent without an appId, so the output shows the plugin's answer to missing arguments.
        call("init", new HashMap<>());
        Map<String, Object> init = new HashMap<>();
        init.put("appId", "example-app");
        // Log entries already present are skipped, so only a line written for this init counts.
        int logged = ShadowLog.getLogsForTag("QnBleHandler").size();
        call("init", init);
        // The init file is read off the main thread; the handler logs the licence check's answer.
        for (int i = 0; i < 50 && initAnswer(logged) == null; i++) {
            Thread.sleep(100);
        }
        System.out.println("  log: " + initAnswer(logged));
        call("startScan", null);
        call("connect", new HashMap<>());
        call("getVersion", null);
        call("destroy", null);
    }

    private void call(String method, Object arguments) {
        System.out.println("call " + method + " " + (arguments == null ? "" : arguments));
        messenger.invokeMethod("flutter_qn_ble", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("  result: " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("  error: " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println("  result: not implemented");
            }
        });
        // Runs the tasks posted to the main looper, so replies delivered there are printed before
        // the next call starts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first "QnBleHandler" message from index from onward that contains " code", or
     * null when there is none.
     */
    private static String initAnswer(int from) {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("QnBleHandler");
        for (int i = from; i < logs.size(); i++) {
            if (logs.get(i).msg.contains(" code")) {
                return logs.get(i).msg;
            }
        }
        return null;
    }
}
