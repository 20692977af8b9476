// Stand-in for the support library's LocalBroadcastManager, which Maven Central does not serve:
// delivers broadcasts in-process, on the main thread, to the receivers whose filter has the action.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<BroadcastReceiver, IntentFilter>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registering the same receiver again replaces its filter, whereas the support library
        // keeps every registration.
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public void sendBroadcast(final Intent intent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<BroadcastReceiver, IntentFilter> targets;
                synchronized (LocalBroadcastManager.this) {
                    targets = new LinkedHashMap<BroadcastReceiver, IntentFilter>(receivers);
                }
                for (Map.Entry<BroadcastReceiver, IntentFilter> target : targets.entrySet()) {
                    // Only the action is checked, whereas the support library matches the whole
                    // filter, including type, data and categories.
                    if (target.getValue().hasAction(intent.getAction())) {
                        target.getKey().onReceive(context, intent);
                    }
                }
            }
        });
    }
}
