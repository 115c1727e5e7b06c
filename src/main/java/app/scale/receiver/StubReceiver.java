package app.scale.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Accepts broadcasts and discards them. handleData does nothing either.
 */
public class StubReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }

    public void handleData(ScaleDevice device) {

    }
}
