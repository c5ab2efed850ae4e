/*
 * Reads the enable flag, saved key and relay list from the NativeSignerPrefs preferences. Only
 * when all three are present and no instance exists does it send the same ACTION_START intent with
 * key and relay extras that the plugin's start sends. Every path returns success, so WorkManager
 * does not retry a run, and the next scheduled run checks again.
 */
package zenlania.dnn.workers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import zenlania.dnn.services.NativeSignerService;

/**
 * Periodic work that NativeSignerService schedules: starts the signer again from the state that
 * startSigner saved when the signer is enabled and no service instance is running.
 */
public class ServiceRestartWorker extends Worker {

    private static final String TAG = "ServiceRestartWorker";

    public ServiceRestartWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("NativeSignerPrefs", Context.MODE_PRIVATE);
        String savedKey = prefs.getString("saved_private_key", null);
        // The stored key is passed through openSavedKey first. If that yields null, the worker
        // treats the signer as not enabled.
        String privateKey = savedKey != null ? NativeSignerService.openSavedKey(savedKey) : null;
        String relaysJson = prefs.getString("saved_relays", null);
        if (!prefs.getBoolean("service_enabled", false) || privateKey == null || relaysJson == null) {
            Log.d(TAG, "Signer not enabled, nothing to restart");
            return Result.success();
        }
        // A live instance means nothing is restarted, which avoids sending a second start to a
        // running signer.
        if (NativeSignerService.getInstance() != null) {
            Log.d(TAG, "Signer service running");
            return Result.success();
        }
        Intent intent = new Intent(context, NativeSignerService.class);
        intent.setAction(NativeSignerService.ACTION_START);
        intent.putExtra(NativeSignerService.EXTRA_PRIVATE_KEY, privateKey);
        // The relays are saved as a JSON array of strings and turned back here into the String[]
        // extra the service reads.
        intent.putExtra(NativeSignerService.EXTRA_RELAYS, new Gson().fromJson(relaysJson, String[].class));
        ContextCompat.startForegroundService(context, intent);
        Log.d(TAG, "Restarted signer service");
        return Result.success();
    }
}
