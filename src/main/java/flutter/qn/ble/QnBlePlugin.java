/*
 * Wires the plugin into Flutter. onAttachedToEngine creates the flutter_qn_ble method channel and
 * the flutter_qn_ble_event event channel, and each activity attach builds a new QnBleHandler and
 * installs it on both. Engine attach must come first, because the activity methods use those
 * channels. A configuration-change detach drops the handler field, but the channels keep the old
 * handler until reattach replaces it with a fresh one whose flags and device list start empty.
 */
package flutter.qn.ble;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public class QnBlePlugin implements FlutterPlugin, ActivityAware {

    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    public FlutterPlugin.FlutterPluginBinding pluginBinding;
    public QnBleHandler handler;

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        this.handler = new QnBleHandler(activityPluginBinding.getActivity(), this.pluginBinding);
        methodChannel.setMethodCallHandler(handler);
        eventChannel.setStreamHandler(handler);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.pluginBinding = flutterPluginBinding;

        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_qn_ble");
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_qn_ble_event");
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.handler = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
        this.onAttachedToActivity(activityPluginBinding);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Removing both handlers stops method calls and event subscriptions from reaching the
        // handler once the engine detaches.
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
    }

    @Override
    public void onDetachedFromActivity() {
        this.onDetachedFromActivityForConfigChanges();
        // The activity is gone for good, so neither channel keeps the handler that holds it.
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
    }
}
