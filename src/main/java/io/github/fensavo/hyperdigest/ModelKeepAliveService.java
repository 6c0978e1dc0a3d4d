/*
 * Bindable service whose create, bind and rebind callbacks ask InferenceProvider to start a model
 * preload if preloading is enabled. Bind and rebind also mark the system server as active. The
 * binder it returns has no methods and only serves as the connection handle.
 */
package io.github.fensavo.hyperdigest;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public final class ModelKeepAliveService extends Service {
    private static final String TAG = "LocalAiNotif";
    private final Binder mBinder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        DiagnosticLog.i(TAG, "ModelKeepAliveService created");
        InferenceProvider.triggerPreloadIfEnabled();
    }

    @Override
    public IBinder onBind(Intent intent) {
        InferenceProvider.markSystemServerActive();
        InferenceProvider.triggerPreloadIfEnabled();
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        InferenceProvider.markSystemServerActive();
        InferenceProvider.triggerPreloadIfEnabled();
    }

    @Override
    public void onDestroy() {
        DiagnosticLog.i(TAG, "ModelKeepAliveService destroyed");
        super.onDestroy();
    }
}
