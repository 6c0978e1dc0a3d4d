/*
 * Shows and toggles the reduce-interruptions setting held by the HyperSettingsUi provider as a
 * Quick Settings tile. Tile state lives in volatile fields fed from three sources: the provider's
 * config, read on add and on each start of listening; ACTION_STATE_CHANGED broadcasts received
 * while listening; and the optimistic value set on click. Provider calls run on one background
 * executor, and each result is posted to the main looper, where applyConfig and renderTile update
 * the fields and redraw the tile.
 */
package io.github.fensavo.hyperdigest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReduceInterruptionsTileService extends TileService {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs provider reads and writes one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean active;
    private volatile boolean lockScreenOnly;
    private volatile boolean modelReady;
    /**
     * Blocks further clicks while a set-config call is in flight; it is cleared only on the main
     * thread after the result is handled.
     */
    private volatile boolean busy;
    private boolean receiverRegistered;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ReduceInterruptions.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
            // Missing extras read as false, so a broadcast without them shows the tile as inactive
            // with no lock-screen limit.
            active = intent.getBooleanExtra(ReduceInterruptions.EXTRA_ACTIVE, false);
            lockScreenOnly = intent.getBooleanExtra(ReduceInterruptions.EXTRA_LOCK_SCREEN_ONLY, false);
            renderTile();
        }
    };

    @Override public void onTileAdded() {
        super.onTileAdded();
        refreshFromProvider();
    }

    @Override public void onStartListening() {
        super.onStartListening();
        // The flag prevents a second registration if listening starts again without a stop.
        // RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver.
        if (!receiverRegistered) {
            registerReceiver(stateReceiver, new IntentFilter(ReduceInterruptions.ACTION_STATE_CHANGED),
                    Context.RECEIVER_EXPORTED);
            receiverRegistered = true;
        }
        // Renders the cached state at once, and the provider read that follows may then correct
        // it.
        renderTile();
        refreshFromProvider();
    }

    @Override public void onStopListening() {
        if (receiverRegistered) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here.
            try { unregisterReceiver(stateReceiver); } catch (IllegalArgumentException ignored) {}
            receiverRegistered = false;
        }
        super.onStopListening();
    }

    @Override public void onClick() {
        super.onClick();
        if (busy) return;
        // Optimistic update: the tile flips at once. A null result restores the previous value.
        // Otherwise the returned config replaces all fields through applyConfig.
        boolean target = !active;
        busy = true;
        active = target;
        renderTile();
        executor.execute(() -> {
            Bundle extras = new Bundle();
            extras.putBoolean("reduce_interruptions_enabled", target);
            Bundle result = HyperSettingsUi.callSetConfig(this, extras);
            mainHandler.post(() -> {
                if (result != null) applyConfig(result);
                else {
                    active = !target;
                    renderTile();
                }
                busy = false;
            });
        });
    }

    @Override public void onDestroy() {
        // Queued tasks that have not started are dropped.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void refreshFromProvider() {
        executor.execute(() -> {
            Bundle result = null;
            try {
                // Runtime failures from the provider leave result null, and then only the cached
                // state is re-rendered.
                result = getContentResolver().call(HyperSettingsUi.PROVIDER,
                        "get_config", null, null);
            } catch (RuntimeException ignored) {}
            Bundle config = result;
            mainHandler.post(() -> {
                if (config != null) applyConfig(config);
                else renderTile();
            });
        });
    }

    private void applyConfig(Bundle config) {
        active = config.getBoolean("reduce_interruptions_enabled", false);
        lockScreenOnly = config.getBoolean("reduce_lock_screen_only", false);
        // A missing model_ready falls back to ModelCatalog.isModelDirValid on model_path or a
        // fixed default directory. Java evaluates that fallback argument even when the key is
        // present, and here it runs on the main thread.
        String modelDir = config.getString("model_path",
                "/data/user/0/io.github.fensavo.hyperdigest/files/models/qwen3.5-2b-mnn");
        modelReady = config.getBoolean("model_ready",
                ModelCatalog.isModelDirValid(new File(modelDir)));
        renderTile();
    }

    /**
     * Does nothing until the tile is bound. The subtitle depends first on modelReady, then on
     * active, then on lockScreenOnly, which gives five cases. Each render builds a new icon
     * bitmap.
     */
    private void renderTile() {
        Tile tile = getQsTile();
        if (tile == null) return;
        tile.setLabel("\u51cf\u5c11\u5e72\u6270");
        tile.setIcon(ReduceInterruptions.createTileIcon(this));
        tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        if (!modelReady) {
            tile.setSubtitle(active ? "\u672a\u4e0b\u8f7d\u6a21\u578b\uff0c\u5f53\u524d\u7b49\u540c\u52ff\u6270" : "\u672a\u4e0b\u8f7d\u6a21\u578b");
        } else if (active) {
            tile.setSubtitle(lockScreenOnly ? "\u4ec5\u9501\u5c4f\u751f\u6548" : "\u653e\u884c\u91cd\u8981\u901a\u77e5");
        } else {
            tile.setSubtitle("\u5df2\u5173\u95ed");
        }
        tile.updateTile();
    }
}
