/*
 * Tests ServiceRestartWorker, which WorkManager runs, by writing the SharedPreferences entries
 * that the signer saves. The worker must start NativeSignerService with the unsealed key and the
 * saved relays only when service_enabled is true. Starting the service must enqueue the unique
 * work "service_restart_worker", and ACTION_STOP must cancel it. Each run first creates a Device,
 * so WorkManager is built fresh through the startup provider.
 */
package zenlania.dnn.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.ThreadPoolExecutor;

import zenlania.dnn.RelayFixture;
import zenlania.dnn.services.NativeSignerService;
import zenlania.dnn.stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class ServiceRestartWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void runWorker(boolean enabled) throws Exception {
        // Clears the WorkManager singletons and sets up the Keystore before
        // WorkManager.getInstance, so sealSavedKey and the worker see the same in-memory keys.
        new Device();
        app.getSharedPreferences("NativeSignerPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("service_enabled", enabled)
                .putString("saved_private_key", NativeSignerService.sealSavedKey(RelayFixture.SIGNER_KEY))
                .putString("saved_relays", "[\"ws://127.0.0.1:7447\"]")
                .apply();
        OneTimeWorkRequest request = OneTimeWorkRequest.from(ServiceRestartWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        // await keeps polling while the callback returns null and stops on the first non-null
        // value. Here that means until the work reaches a finished state.
        RelayFixture.await(() -> WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState().isFinished() ? true : null);
    }

    @Test
    public void restartsSignerFromSavedState() throws Exception {
        runWorker(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NativeSignerService.ACTION_START, started.getAction());
        assertEquals(RelayFixture.SIGNER_KEY, started.getStringExtra(NativeSignerService.EXTRA_PRIVATE_KEY));
        assertArrayEquals(new String[] {"ws://127.0.0.1:7447"}, started.getStringArrayExtra(NativeSignerService.EXTRA_RELAYS));
    }

    @Test
    public void startsNothingWhenSignerDisabled() throws Exception {
        runWorker(false);
        // service_enabled false is enough for nothing to start, even though a key and relays are
        // saved.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void signerSchedulesWorkAndStopCancelsIt() throws Exception {
        new Device();
        Intent start = new Intent(app, NativeSignerService.class).setAction(NativeSignerService.ACTION_START)
                .putExtra(NativeSignerService.EXTRA_PRIVATE_KEY, RelayFixture.SIGNER_KEY)
                .putExtra(NativeSignerService.EXTRA_RELAYS, new String[] {"ws://127.0.0.1:1"});
        ServiceController<NativeSignerService> controller = Robolectric.buildService(NativeSignerService.class, start).create().startCommand(0, 1);
        // workState waits until the unique work exists. A state that is not finished means the
        // work was enqueued and not cancelled.
        assertFalse(workState().isFinished());
        // The state saved for the restart holds the key encrypted.
        assertFalse(app.getSharedPreferences("NativeSignerPrefs", Context.MODE_PRIVATE).getString("saved_private_key", null).contains(RelayFixture.SIGNER_KEY));

        // Sends the stop as a second command on the same service, with start id 2.
        controller.withIntent(new Intent(app, NativeSignerService.class).setAction(NativeSignerService.ACTION_STOP)).startCommand(0, 2);
        assertEquals(WorkInfo.State.CANCELLED, workState());
        // The periodic work's first run, which found the service running, ends before the service.
        ThreadPoolExecutor workers = (ThreadPoolExecutor) WorkManagerImpl.getInstance(app).getConfiguration().getExecutor();
        // Waits until WorkManager's executor is idle and its queue is empty, so any start that a
        // run still in progress might have made would show up before the null check.
        RelayFixture.await(() -> workers.getActiveCount() == 0 && workers.getQueue().isEmpty() ? true : null);
        assertNull(shadowOf(app).getNextStartedService());
        controller.destroy();
    }

    /**
     * Polls until the unique work has at least one WorkInfo and returns the state of the first
     * one.
     */
    private WorkInfo.State workState() throws Exception {
        return RelayFixture.await(() -> {
            var infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("service_restart_worker").get();
            return infos.isEmpty() ? null : infos.get(0).getState();
        });
    }
}
