package zenlania.dnn.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import zenlania.dnn.MainActivity;
import zenlania.dnn.R;
import zenlania.dnn.nostr.NostrCrypto;
import zenlania.dnn.nostr.NostrEvent;
import zenlania.dnn.workers.ServiceRestartWorker;

/**
 * Native NIP-46 Remote Signer Service
 * 
 * This service runs as a FOREGROUND SERVICE and handles NIP-46 signing
 * requests directly in native code, NOT in JavaScript WebView.
 * 
 * COMMUNICATION:
 * - JS -> Native: Start service with private key
 * - Native -> JS: Deliver request queue for UI approval
 * - Native -> Native: Sign and encrypt results directly
 * 
 * SILENT AUDIO (Anti-Doze):
 * To aggressively prevent doze mode and maximize socket uptime,
 * the service can play a silent audio track. This is OPT-IN and
 * disabled by default.
 */
public class NativeSignerService extends Service {
    
    private static final String TAG = "NativeSignerService";
    
    // Interface for callbacks to JS
    public interface SignerCallback {
        void onRequestReceived(String requestId, String method, String params, String senderPubkey);
        void onRequestAutoApproved(String requestId, String method);
        void onError(String error);
    }
    
    // Singleton instance
    private static NativeSignerService instance;
    private SignerCallback callback;
    
    public static NativeSignerService getInstance() {
        return instance;
    }
    
    public void setCallback(SignerCallback cb) {
        this.callback = cb;
    }
    
    // ========== Foreground State (avoid duplicate processing) ==========
    private boolean isAppInForeground = false;
    
    /**
     * Set app foreground state. When true, NativeSignerService will NOT
     * process NIP-46 requests (JS handles them currently).
     * When false, NativeSignerService handles all NIP-46 requests.
     */
    public void setAppForeground(boolean isInForeground) {
        // This is read by the relay threads without synchronization.
        this.isAppInForeground = isInForeground;
        Log.d(TAG, "📱 App foreground state: " + (isInForeground ? "FOREGROUND (JS handles)" : "BACKGROUND (Native handles)"));
    }
    
    // ========== Wallet Lock State ==========
    // When wallet is LOCKED, JS can't sign anyway, so Native MUST handle UPV2.
    // When wallet is UNLOCKED, we defer to JS to avoid double-signing.
    private boolean isWalletUnlocked = false;
    
    /**
     * Set wallet unlock state. This is critical for UPV2 decisions:
     * - Locked wallet → Native MUST handle (JS can't sign)
     * - Unlocked wallet → Defer to JS
     */
    public void setWalletUnlocked(boolean isUnlocked) {
        this.isWalletUnlocked = isUnlocked;
        Log.d(TAG, "🔐 Wallet state: " + (isUnlocked ? "UNLOCKED (JS can handle)" : "LOCKED (Native takes over UPV2)"));
    }
    
    /**
     * Check if Native should handle this request.
     * Returns true if wallet is locked OR app is in background.
     */
    private boolean shouldNativeHandle() {
        // Native takes the request unless the app is in the foreground with the wallet unlocked.
        // Foreground+unlocked gives false, so JS handles it. Foreground+locked,
        // background+unlocked and background+locked all give true.
        return !isAppInForeground || !isWalletUnlocked;
    }
    
    // ========== Silent Audio for Maximum Doze Prevention ==========
    private MediaPlayer mediaPlayer;
    private volatile boolean isSilentAudioPlaying = false;
    private Runnable mediaPlayerWatchdog;
    // Note: mainHandler already declared below
    private static final String PREF_SILENT_AUDIO_ENABLED = "silent_audio_enabled";
    private static final long MEDIA_PLAYER_CHECK_INTERVAL = 60000; // Check every 60 seconds
    
    public boolean isSilentAudioPlaying() {
        return isSilentAudioPlaying;
    }
    
    /**
     * Start playing silent audio to prevent Doze mode.
     * User must opt-in to this feature via settings or signer onboarding.
     */
    public void startSilentAudio() {
        if (isSilentAudioPlaying) {
            Log.d(TAG, "🔊 Silent audio already playing");
            return;
        }
        
        // Save preference for restart
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The preference is set before the attempt, so it stays true even if playback fails.
        // onCreate will then try again.
        prefs.edit().putBoolean(PREF_SILENT_AUDIO_ENABLED, true).apply();
        
        AssetFileDescriptor afd = null;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            );
            
            // Use resources from service context
            afd = getResources().openRawResourceFd(R.raw.silence);
            
            mediaPlayer.setDataSource(
                afd.getFileDescriptor(),
                afd.getStartOffset(),
                afd.getLength()
            );
            // Volume 0 keeps the stream playing without audible output.
            mediaPlayer.setVolume(0f, 0f); // Mute
            // Use setLooping instead of manual onCompletion restart
            mediaPlayer.setLooping(true);
            
            // Also add onCompletion as backup for edge cases
            mediaPlayer.setOnCompletionListener(mp -> {
                try {
                    // setLooping(true) means completion should not fire. This path only restarts
                    // when looping has been lost.
                    if (isSilentAudioPlaying && !mp.isLooping()) {
                        Log.d(TAG, "🔊 Audio completed, restarting (looping backup)");
                        mp.seekTo(0);
                        mp.start();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in onCompletion, will restart via watchdog", e);
                }
            });
            
            // Add error listener to handle MediaPlayer errors
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "❌ MediaPlayer error: what=" + what + ", extra=" + extra + " - will restart via watchdog");
                // Don't try to recover here, let watchdog handle it
                return true;
            });
            
            mediaPlayer.prepare();
            mediaPlayer.start();
            
            // The flag is set only after start() succeeds. The guard above and the watchdog both
            // rely on it.
            isSilentAudioPlaying = true;
            
            Log.d(TAG, "🔊 Silent audio PLAYING via MediaPlayer (looping: " + mediaPlayer.isLooping() + 
                      ", playing: " + mediaPlayer.isPlaying() + ", duration: " + mediaPlayer.getDuration() + "ms)");
            updateNotification("Listening • Anti-Doze active 🔊");
            
            // Start watchdog to ensure MediaPlayer stays alive
            startMediaPlayerWatchdog();
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to start silent audio", e);
            isSilentAudioPlaying = false;
            // On failure the player is released and nulled, so the flag and the field agree that
            // nothing is playing.
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Exception ignored) {}
                mediaPlayer = null;
            }
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (Exception e) {
                    Log.w(TAG, "Error closing AssetFileDescriptor", e);
                }
            }
        }
    }
    
    /**
     * Watchdog to ensure MediaPlayer stays alive indefinitely.
     * Runs in main thread and checks every 60 seconds.
     */
    private void startMediaPlayerWatchdog() {
        // Stop existing watchdog if any
        if (mediaPlayerWatchdog != null) {
            // Only one watchdog is queued at a time. Restarting cancels the pending run first.
            mainHandler.removeCallbacks(mediaPlayerWatchdog);
        }
        
        mediaPlayerWatchdog = new Runnable() {
            @Override
            public void run() {
                if (mainHandler == null) {
                    Log.w(TAG, "🔊 Watchdog: Handler is null, stopping");
                    return;
                }
                
                if (!isSilentAudioPlaying) {
                    Log.d(TAG, "🔊 Watchdog: Audio disabled, stopping watchdog");
                    return;
                }
                
                // Check MediaPlayer state
                boolean isPlaying = false;
                boolean needsRestart = false;
                
                try {
                    if (mediaPlayer != null) {
                        isPlaying = mediaPlayer.isPlaying();
                    } else {
                        needsRestart = true;
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "🔊 Watchdog: MediaPlayer in illegal state", e);
                    needsRestart = true;
                } catch (Exception e) {
                    Log.e(TAG, "🔊 Watchdog: Error checking MediaPlayer state", e);
                    needsRestart = true;
                }
                
                // A stopped player is treated the same as a dead one.
                if (needsRestart || !isPlaying) {
                    Log.w(TAG, "⚠️ MediaPlayer died or in error state! Restarting...");
                    // Cleanup old instance
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.reset();
                        } catch (Exception e) {
                            Log.w(TAG, "Error resetting MediaPlayer", e);
                        }
                        try {
                            mediaPlayer.release();
                        } catch (Exception e) {
                            Log.w(TAG, "Error releasing MediaPlayer", e);
                        }
                        mediaPlayer = null;
                    }
                    // The flag is cleared first so startSilentAudio's already-playing guard does
                    // not return early. startSilentAudio then schedules a fresh watchdog. If it
                    // fails, no watchdog remains.
                    isSilentAudioPlaying = false;
                    // Restart
                    startSilentAudio();
                } else {
                    Log.d(TAG, "🔊 MediaPlayer watchdog: still playing");
                    // Schedule next check only if handler is valid
                    if (mainHandler != null) {
                        // The watchdog reschedules itself only on the healthy path. The restart
                        // path relies on startSilentAudio to start a new one.
                        mainHandler.postDelayed(this, MEDIA_PLAYER_CHECK_INTERVAL);
                    }
                }
            }
        };
        
        // Start after first interval
        mainHandler.postDelayed(mediaPlayerWatchdog, MEDIA_PLAYER_CHECK_INTERVAL);
        Log.d(TAG, "🔊 MediaPlayer watchdog started (check every " + 
              (MEDIA_PLAYER_CHECK_INTERVAL/1000) + "s)");
    }
    
    /**
     * Stop watchdog timer
     */
    private void stopMediaPlayerWatchdog() {
        if (mediaPlayerWatchdog != null) {
            mainHandler.removeCallbacks(mediaPlayerWatchdog);
            mediaPlayerWatchdog = null;
            Log.d(TAG, "🔊 MediaPlayer watchdog stopped");
        }
    }
    
    /**
     * Stop silent audio to restore battery optimization.
     */
    public void stopSilentAudio() {
        if (!isSilentAudioPlaying) {
            Log.d(TAG, "🔇 Silent audio not playing");
            return;
        }
        
        // Save preference
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_SILENT_AUDIO_ENABLED, false).apply();
        
        // The flag is cleared before the player is stopped, so the completion listener and a
        // pending watchdog run both see audio as disabled.
        isSilentAudioPlaying = false;
        
        // Stop watchdog before releasing MediaPlayer
        stopMediaPlayerWatchdog();
        
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, "Error stopping MediaPlayer", e);
            }
            mediaPlayer = null;
        }
        
        Log.d(TAG, "🔇 Silent audio stopped");
        updateNotification("Listening for requests");
    }
    
    // ========== WorkManager Integration ==========
    
    /** Work name for the restart worker */
    private static final String RESTART_WORK_NAME = "service_restart_worker";
    
    /**
     * Schedule a WorkManager job to restart this service if it gets killed.
     */
    private void scheduleRestartWorker() {
        try {
            // 15 minutes is the smallest period WorkManager accepts for periodic work.
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                ServiceRestartWorker.class,
                15, TimeUnit.MINUTES // WorkManager minimum interval
            ).build();
            
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                RESTART_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP, // Don't replace existing work
                workRequest
            );
            
            Log.d(TAG, "⏰ Scheduled restart worker (every 15 min)");
        } catch (Exception e) {
            Log.e(TAG, "Failed to schedule restart worker", e);
        }
    }
    
    /**
     * Cancel the restart worker when service is explicitly stopped.
     */
    private void cancelRestartWorker() {
        try {
            WorkManager.getInstance(this).cancelUniqueWork(RESTART_WORK_NAME);
            Log.d(TAG, "⏰ Cancelled restart worker");
        } catch (Exception e) {
            Log.e(TAG, "Failed to cancel restart worker", e);
        }
    }
    
    // The saved private key is encrypted under an AES key that stays in the Android Keystore
    private static final String SAVED_KEY_ALIAS = "native_signer_saved_key";
    
    /**
     * Encrypts the private key for the restart state with AES-GCM. Returns "iv:ciphertext" in
     * Base64, or null (nothing saved) when the Keystore fails.
     */
    public static String sealSavedKey(String privateKey) {
        try {
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(SAVED_KEY_ALIAS)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(SAVED_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
                generator.generateKey();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(SAVED_KEY_ALIAS, null));
            byte[] sealed = cipher.doFinal(privateKey.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Failed to encrypt the saved key", e);
            return null;
        }
    }
    
    /**
     * Decrypts what sealSavedKey returned, or returns null.
     */
    public static String openSavedKey(String saved) {
        try {
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            String[] parts = saved.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(SAVED_KEY_ALIAS, null),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Failed to decrypt the saved key", e);
            return null;
        }
    }
    
    // Preferences for session persistence and blocklists
    private static final String PREFS_NAME = "NativeSignerPrefs";
    private static final String PREF_BLOCKED_KINDS = "blockedKinds_";
    private static final String PREF_AUTO_APPROVE_ALL = "autoApproveAll_";
    private static final String PREF_KNOWN_SENDER = "knownSender_"; // Senders user has explicitly approved
    
    // UPV2 SharedPreferences keys
    private static final String PREF_UPV2_LOGIN_PK = "upv2_login_pk_";
    private static final String PREF_UPV2_CHALLENGES = "upv2_challenges"; // JSON map of nonce -> challenge details
    
    // ========== Reconnection Timer ==========
    private java.util.Timer reconnectTimer;
    private static final long RECONNECT_INTERVAL = 61_000; // Check connections every 61 seconds
    private static final long SUBSCRIPTION_REFRESH_INTERVAL = 60_000;
    private Runnable subscriptionRefreshRunnable;
    
    // ========== Network Callback ==========
    private android.net.ConnectivityManager connectivityManager;
    private android.net.ConnectivityManager.NetworkCallback networkCallback;
    
    // Service state
    private String privateKey;
    private String publicKey;
    private String[] relayUrls;
    private Map<String, WebSocket> relayConnections = new ConcurrentHashMap<>();
    private Set<String> connectingRelays = ConcurrentHashMap.newKeySet(); // relays whose socket is not open yet
    private Map<String, String> relaySubscriptionIds = new ConcurrentHashMap<>(); // relayUrl -> subscriptionId
    private Set<String> processedEventIds = ConcurrentHashMap.newKeySet(); // added to from each relay's socket thread
    private static final int MAX_PROCESSED_IDS = 500;
    private Map<String, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    private Gson gson = new Gson();
    private boolean isRunning = false;
    private OkHttpClient httpClient;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private Handler mainHandler;
    // Track when each relay last sent a message (for connection health monitoring)
    private Map<String, Long> relayLastMessageTime = new ConcurrentHashMap<>();
    
    // Constants
    public static final String ACTION_START = "com.freakoverse.zenlania.action.START_SIGNER";
    public static final String ACTION_STOP = "com.freakoverse.zenlania.action.STOP_SIGNER";
    public static final String ACTION_APPROVE = "com.freakoverse.zenlania.action.APPROVE_REQUEST";
    public static final String ACTION_REJECT = "com.freakoverse.zenlania.action.REJECT_REQUEST";
    
    public static final String EXTRA_PRIVATE_KEY = "privateKey";
    public static final String EXTRA_RELAYS = "relays";
    public static final String EXTRA_REQUEST_ID = "requestId";
    
    private static final String CHANNEL_ID = "zenlania_signer_channel";
    private static final int NOTIFICATION_ID = 1;
    
    /**
     * Pending request structure
     */
    public static class PendingRequest {
        /**
         * Everything needed to answer the request later: where it came from, who sent it, and the
         * NIP-46 id to echo back.
         */
        public String relayUrl;
        public String eventId;       // Event ID for encryption reference
        public String senderPubkey;
        public String requestId;     // NIP-46 request ID (for response)
        public String method;
        public JsonArray params;
        public long timestamp;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null; // No binding
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this; // Set singleton
        mainHandler = new Handler(Looper.getMainLooper());
        // A read timeout of 0 lets an idle relay socket stay open indefinitely. The 30-second
        // pings keep NAT and relay idle timers from dropping it and surface dead links as
        // onFailure.
        httpClient = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS) // Infinite for WebSockets
            .pingInterval(30, TimeUnit.SECONDS) // Heartbeat for resilience
            .build();
        
        createNotificationChannel();
        acquireLocks();
        
        // Load persisted UPV2 challenges
        loadPendingChallenges();
        
        // Check if silent audio should be restored
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs.getBoolean(PREF_SILENT_AUDIO_ENABLED, false)) {
            Log.d(TAG, "🔊 Restoring silent audio from preference");
            startSilentAudio();
        }
        
        Log.d(TAG, "NativeSignerService created");
    }
    
    @Override
    public void onDestroy() {
        Log.d(TAG, "NativeSignerService onDestroy");
        isRunning = false;
        
        // Stop reconnection timer
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        
        // Unregister network callback
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering network callback", e);
            }
        }
        
        // Close all WebSocket connections
        for (WebSocket ws : relayConnections.values()) {
            try {
                ws.close(1000, "Service stopping");
            } catch (Exception e) {
                Log.e(TAG, "Error closing WebSocket", e);
            }
        }
        relayConnections.clear();
        
        // Release the silent track and its watchdog; the preference stays, so onCreate plays it again
        isSilentAudioPlaying = false;
        stopMediaPlayerWatchdog();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        
        // Release locks
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        
        instance = null; // Clear singleton
        Log.d(TAG, "NativeSignerService destroyed");
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates a START_STICKY service. isRunning is
        // false on a fresh instance, and nothing reconnects from here.
        if (intent == null) {
            // Service restarted by system
            return START_STICKY;
        }
        
        String action = intent.getAction();
        
        if (ACTION_STOP.equals(action)) {
            Log.d(TAG, "Stopping signer service");
            stopSigner();
            return START_NOT_STICKY;
        }
        
        if (ACTION_APPROVE.equals(action)) {
            String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
            if (requestId != null) {
                approveRequest(requestId);
            }
            return START_STICKY;
        }
        
        if (ACTION_REJECT.equals(action)) {
            String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
            if (requestId != null) {
                rejectRequest(requestId, "User rejected");
            }
            return START_STICKY;
        }
        
        // Any unrecognized intent also starts the signer while it is not running, provided it
        // carries a key and relays.
        if (ACTION_START.equals(action) || !isRunning) {
            String privateKey = intent.getStringExtra(EXTRA_PRIVATE_KEY);
            String[] relays = intent.getStringArrayExtra(EXTRA_RELAYS);
            
            if (privateKey != null && relays != null) {
                startSigner(privateKey, relays);
            }
        }
        
        return START_STICKY;
    }
    
    /**
     * Start the native signer service
     */
    private void startSigner(String privateKey, String[] relays) {
        // CRITICAL: Prevent re-initialization if already running
        if (isRunning) {
            Log.d(TAG, "⚠️ Signer already running, skipping re-initialization");
            return;
        }
        
        Log.d(TAG, "========================================");
        Log.d(TAG, "STARTING NATIVE SIGNER");
        Log.d(TAG, "Relays: " + relays.length);
        Log.d(TAG, "========================================");
        
        this.privateKey = privateKey;
        this.publicKey = NostrCrypto.getPublicKey(privateKey);
        this.relayUrls = relays;
        
        // CRITICAL: Stop if pubkey derivation failed
        if (this.publicKey == null) {
            Log.e(TAG, "CRITICAL: Failed to derive public key from private key");
            return;
        }
        
        // This assumes the derived key has at least 16 chars. A shorter one throws here.
        Log.d(TAG, "Public key derived: " + publicKey.substring(0, 16) + "...");
        
        // Save to SharedPreferences for restart after device boot or service kill
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // These keys are what the restart path reads back, so renaming them breaks auto-restart.
        prefs.edit()
            .putBoolean("service_enabled", true)
            .putString("saved_private_key", sealSavedKey(privateKey))
            .putString("saved_relays", gson.toJson(relays))
            .apply();
        
        Log.d(TAG, "📱 Saved service state for auto-restart");
        
        // Schedule WorkManager job to restart if service gets killed
        scheduleRestartWorker();
        
        // Clear previous subscription IDs (will create new ones on connect)
        processedEventIds.clear();
        relaySubscriptionIds.clear();
        
        // Stop any existing refresh timers
        if (subscriptionRefreshRunnable != null) {
            mainHandler.removeCallbacks(subscriptionRefreshRunnable);
        }
        
        // Start foreground service immediately
        startForeground(NOTIFICATION_ID, createNotification("Listening for requests"));
        
        isRunning = true;
        
        // Connect to relays
        for (String url : relays) {
            Log.d(TAG, "Attempting to connect to: " + url);
            connectToRelay(url);
        }
        
        // Setup network callback to handle network changes
        setupNetworkCallback();
        
        // Start timer-based reconnection (every 61 seconds)
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        // This is a daemon timer thread. Work is posted to mainHandler so connection setup and
        // subscription refresh run on the main thread.
        reconnectTimer = new java.util.Timer("NativeSignerReconnect", true);
        reconnectTimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                if (!isRunning) return;
                
                Log.d(TAG, "⏰ Timer: Checking connections and refreshing subscriptions...");
                
                // Reconnect any disconnected relays
                if (relayUrls != null) {
                    for (String url : relayUrls) {
                        // A relay counts as disconnected only when it is absent from
                        // relayConnections. The listener callbacks remove it on failure, closing
                        // and close. connectToRelay skips a relay that is still connecting.
                        if (!relayConnections.containsKey(url)) {
                            Log.d(TAG, "⚠️ Relay disconnected, reconnecting: " + url);
                            mainHandler.post(() -> connectToRelay(url));
                        }
                    }
                }
                
                // Refresh subscriptions on all connected relays (re-send REQ to keep subscription fresh)
                mainHandler.post(() -> refreshAllSubscriptions());
            }
        }, 5000, RECONNECT_INTERVAL); // Start after 5s, repeat every 61s
        
        Log.d(TAG, "✅ Timer-based reconnection started (every 61s)");
    }

    
    /**
     * Setup network change callback to reconnect when network changes
     */
    private void setupNetworkCallback() {
        try {
            connectivityManager = (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            
            networkCallback = new android.net.ConnectivityManager.NetworkCallback() {
                private android.net.Network lastNetwork = null;
                
                @Override
                public void onAvailable(android.net.Network network) {
                    super.onAvailable(network);
                    if (!isRunning) return;
                    
                    // Check if this is a different network
                    if (lastNetwork != null && !lastNetwork.equals(network)) {
                        Log.d(TAG, "🌐 Network changed, reconnecting all relays...");
                        mainHandler.post(() -> reconnectAllRelays());
                    }
                    lastNetwork = network;
                }
                
                @Override
                public void onCapabilitiesChanged(android.net.Network network, android.net.NetworkCapabilities capabilities) {
                    // This does nothing beyond the default.
                    super.onCapabilitiesChanged(network, capabilities);
                }
                
                @Override
                public void onLost(android.net.Network network) {
                    super.onLost(network);
                    Log.d(TAG, "📴 Network lost, will reconnect when available");
                    lastNetwork = null;
                }
            };
            
            android.net.NetworkRequest request = new android.net.NetworkRequest.Builder()
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            
            connectivityManager.registerNetworkCallback(request, networkCallback);
            Log.d(TAG, "✅ Network callback registered");
        } catch (Exception e) {
            Log.e(TAG, "Failed to setup network callback", e);
        }
    }
    
    /**
     * Disconnect and reconnect all relays
     */
    private void reconnectAllRelays() {
        if (relayUrls == null) return;
        
        Log.d(TAG, "🔄 Reconnecting all relays...");
        
        // Close all existing connections
        for (WebSocket ws : relayConnections.values()) {
            try {
                ws.close(1000, "Reconnecting");
            } catch (Exception e) {
                Log.e(TAG, "Error closing WebSocket", e);
            }
        }
        // Subscription ids are cleared with the sockets so the new connections do not send CLOSE
        // for ids from the old sockets.
        relayConnections.clear();
        relaySubscriptionIds.clear();
        
        // Reconnect to all relays
        for (String url : relayUrls) {
            connectToRelay(url);
        }
    }
    
    /**
     * Refresh subscriptions on all connected relays
     */
    private void refreshAllSubscriptions() {
        for (Map.Entry<String, WebSocket> entry : relayConnections.entrySet()) {
            String url = entry.getKey();
            WebSocket ws = entry.getValue();
            
            // Close the old subscription and re-send REQ with a new ID
            Log.d(TAG, "Refreshing subscription on: " + url);
            // Each refresh sends a CLOSE for the previous id and a REQ with a fresh id and a new
            // "since".
            subscribeToNip46(ws);
        }
    }
    
    /**
     * Connect to a relay
     */
    private void connectToRelay(String relayUrl) {
        // One socket per relay: a retry or timer run finds it open or still connecting
        if (relayConnections.containsKey(relayUrl) || !connectingRelays.add(relayUrl)) return;
        Log.d(TAG, "Connecting to relay: " + relayUrl);
        
        Request request = new Request.Builder()
            .url(relayUrl)
            .build();
        
        httpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.d(TAG, "Connected to " + relayUrl);
                // The socket is recorded only once open. Sends from publish paths go only to
                // relays present in this map.
                relayConnections.put(relayUrl, webSocket);
                connectingRelays.remove(relayUrl);
                subscribeToNip46(webSocket);
            }
            
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handleRelayMessage(relayUrl, text);
            }
            
            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(TAG, "WebSocket error for " + relayUrl + ": " + t.getMessage());
                // A socket that reconnectAllRelays replaced leaves its successor's entry alone
                relayConnections.remove(relayUrl, webSocket);
                connectingRelays.remove(relayUrl);
                
                // Reconnect after delay
                mainHandler.postDelayed(() -> {
                    if (isRunning) connectToRelay(relayUrl);
                }, 5000);
            }
            
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Log.d(TAG, "WebSocket closing: " + reason);
                // Remove from connections so timer knows to reconnect
                relayConnections.remove(relayUrl, webSocket);
                // Answering the relay's close completes the handshake, so onClosed follows.
                webSocket.close(1000, null);
            }
            
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Log.d(TAG, "WebSocket closed: " + relayUrl + " (" + code + ": " + reason + ")");
                // Remove from connections
                relayConnections.remove(relayUrl, webSocket);
                
                // Attempt reconnection after a short delay if service is running
                mainHandler.postDelayed(() -> {
                    if (isRunning) {
                        Log.d(TAG, "Reconnecting to closed relay: " + relayUrl);
                        connectToRelay(relayUrl);
                    }
                }, 3000);
            }
        });
    }
    
    /**
     * Subscribe to NIP-46 events
     * Closes the previous subscription on this relay and opens one with a new random ID
     */
    private void subscribeToNip46(WebSocket ws) {
        // Find relay URL for this WebSocket to get/create subscription ID
        String relayUrl = null;
        // The URL is found by object identity. onOpen puts the socket into relayConnections before
        // calling this, so the lookup succeeds there. If the socket has been removed, no CLOSE is
        // sent and the new id is not recorded.
        for (Map.Entry<String, WebSocket> entry : relayConnections.entrySet()) {
            if (entry.getValue() == ws) {
                relayUrl = entry.getKey();
                break;
            }
        }
        
        // Close previous subscription (CLOSE message)
        if (relayUrl != null) {
            String oldSubId = relaySubscriptionIds.get(relayUrl);
            if (oldSubId != null) {
                JsonArray closeMsg = new JsonArray();
                closeMsg.add("CLOSE");
                closeMsg.add(oldSubId);
                String closeStr = gson.toJson(closeMsg);
                Log.d(TAG, "Closing old subscription: " + closeStr);
                ws.send(closeStr);
            }
        }
        
        // Generate NEW random subscription ID each time
        String subId = "nip46_" + java.util.UUID.randomUUID().toString().substring(0, 8);
        if (relayUrl != null) {
            relaySubscriptionIds.put(relayUrl, subId);
        }
        
        JsonObject filter = new JsonObject();
        
        // Listen for NIP-46 (24133) and UPV2 (24134) events
        JsonArray kinds = new JsonArray();
        kinds.add(24133); // NIP-46 events
        kinds.add(24134); // UPV2 vault events
        filter.add("kinds", kinds);
        
        // Only events to us
        JsonArray pTag = new JsonArray();
        pTag.add(publicKey);
        filter.add("#p", pTag);
        
        // Fetch events from the last 60 seconds to catch events sent during brief connection windows
        // Our deduplication (processedEventIds set) prevents re-processing
        filter.addProperty("since", (System.currentTimeMillis() / 1000) - 60);
        
        JsonArray request = new JsonArray();
        request.add("REQ");
        request.add(subId);
        request.add(filter);
        
        String subscribeStr = gson.toJson(request);
        Log.d(TAG, "Subscribing: " + subscribeStr);
        ws.send(subscribeStr);
    }
    
    /**
     * Handle incoming relay message
     */
    private void handleRelayMessage(String relayUrl, String message) {
        try {
            // Track last message time for connection health monitoring
            relayLastMessageTime.put(relayUrl, System.currentTimeMillis());
            
            Log.d(TAG, "⬅️ RELAY MSG from " + relayUrl + ": " + (message.length() > 200 ? message.substring(0, 200) + "..." : message));
            
            JsonArray arr = JsonParser.parseString(message).getAsJsonArray();
            // The first element must be the message type. Non-array or empty messages throw and
            // are logged by the catch.
            String type = arr.get(0).getAsString();
            
            if ("EVENT".equals(type) && arr.size() >= 3) {
                Log.d(TAG, "🎯 Got EVENT message! Checking if NIP-46...");
                JsonObject event = arr.get(2).getAsJsonObject();
                int kind = event.get("kind").getAsInt();
                Log.d(TAG, "Event kind: " + kind);
                
                // Route to appropriate handler based on kind
                if (kind == 24133) {
                    Log.d(TAG, "✅ This is a NIP-46 event! Processing...");
                    handleNip46Event(relayUrl, event);
                }
                else if (kind == 24134) {
                    Log.d(TAG, "✅ This is a UPV2 event! Processing...");
                    handleUPV2Event(relayUrl, event);
                }
                else {
                    Log.d(TAG, "⏭️ Not NIP-46/UPV2 (kind " + kind + "), ignoring");
                }
            } else if ("EOSE".equals(type)) {
                Log.d(TAG, "📋 End of stored events from " + relayUrl);
            } else if ("OK".equals(type)) {
                // Relay confirming event receipt
                Log.d(TAG, "✅ Event accepted by " + relayUrl);
            } else if ("NOTICE".equals(type)) {
                // Relay sending notice
                Log.w(TAG, "⚠️ NOTICE from " + relayUrl + ": " + arr.get(1).getAsString());
            } else if ("CLOSED".equals(type)) {
                Log.w(TAG, "🚫 Subscription CLOSED by " + relayUrl + ": " + 
                      (arr.size() > 2 ? arr.get(2).getAsString() : ""));
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to parse relay message: " + e.getMessage(), e);
        }
    }

    
    /**
     * Handle NIP-46 event
     */
    private void handleNip46Event(String relayUrl, JsonObject event) {
        try {
            // CRITICAL: Skip if app is in foreground - JS will handle it
            if (isAppInForeground) {
                Log.d(TAG, "📱 App in foreground - skipping NIP-46 event (JS will handle)");
                return;
            }
            
            // EVENT DEDUPLICATION - Skip if already processed
            String eventId = event.get("id").getAsString();
            
            // EVENT AGE CHECK - Skip events older than 2 minutes (to avoid re-processing)
            long createdAt = event.get("created_at").getAsLong();
            long ageSeconds = (System.currentTimeMillis() / 1000) - createdAt;
            // This 120-second cutoff is wider than the 60-second "since" window of the
            // subscription, so every event a relay replays after a resubscribe still passes this
            // check. Only the processedEventIds check below keeps such an event from being handled
            // twice.
            if (ageSeconds > 120) {
                Log.d(TAG, "⏳ Skipping old event (age=" + ageSeconds + "s): " + eventId.substring(0, 8));
                return;
            }
            
            // Mark event as processed; add is false when another relay's thread got here first
            if (!processedEventIds.add(eventId)) {
                Log.d(TAG, "Skipping already-processed event: " + eventId.substring(0, 8));
                return;
            }
            // Limit size to prevent memory issues
            if (processedEventIds.size() > MAX_PROCESSED_IDS) {
                // Evict one arbitrary entry
                processedEventIds.remove(processedEventIds.iterator().next());
            }
            
            String senderPubkey = event.get("pubkey").getAsString();
            String encryptedContent = event.get("content").getAsString();
            
            Log.d(TAG, "Received NIP-46 event from: " + senderPubkey.substring(0, 8));
            
            // Decrypt (try NIP-44 first, fallback to NIP-04)
            String decrypted = NostrCrypto.decryptNip44(privateKey, senderPubkey, encryptedContent);
            if (decrypted == null) {
                decrypted = NostrCrypto.decryptNip04(privateKey, senderPubkey, encryptedContent);
            }
            
            if (decrypted == null) {
                Log.e(TAG, "Failed to decrypt NIP-46 content");
                return;
            }
            
            Log.d(TAG, "Decrypted content length: " + decrypted.length());
            
            // Parse NIP-46 request
            JsonObject request = JsonParser.parseString(decrypted).getAsJsonObject();
            String requestId = request.get("id").getAsString();
            String method = request.get("method").getAsString();
            // A missing "params" becomes an empty array. Handlers that read params.get(0) then
            // throw, and they answer with an error response.
            JsonArray params = request.has("params") ? request.getAsJsonArray("params") : new JsonArray();
            
            processNip46Request(relayUrl, eventId, senderPubkey, requestId, method, params);
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle NIP-46 event", e);
        }
    }
    
    // UPV2 session and challenge storage
    private Map<String, UPV2PendingChallenge> upv2PendingChallenges = new ConcurrentHashMap<>(); // nonce -> challenge details
    private Map<String, UPV2Session> upv2Sessions = new ConcurrentHashMap<>(); // session_id -> session

    private static final long CHALLENGE_EXPIRY_MS = 60 * 1000; // 60 seconds
    private static final long SESSION_DURATION_MS = 24 * 60 * 60 * 1000; // 24 hours
    
    /**
     * A challenge issued to one login key. sessionId is the id the session will get if the login
     * succeeds.
     */
    private static class UPV2PendingChallenge {
        String nonce;
        String loginPk;
        String sessionId;
        long expiresAt;
        
        UPV2PendingChallenge(String nonce, String loginPk, String sessionId, long expiresAt) {
            this.nonce = nonce;
            this.loginPk = loginPk;
            this.sessionId = sessionId;
            this.expiresAt = expiresAt;
        }
    }
    
    /**
     * A login session. lastActivity starts equal to createdAt.
     */
    private static class UPV2Session {
        String id;
        String loginPk;
        long createdAt;
        long expiresAt;
        long lastActivity;
        
        UPV2Session(String id, String loginPk, long createdAt, long expiresAt) {
            this.id = id;
            this.loginPk = loginPk;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
            this.lastActivity = createdAt;
        }
    }
    
    /**
     * Handle UPV2 vault event (kind 24134)
     * Handles request_challenge, login, and sign_event actions
     */
    private void handleUPV2Event(String relayUrl, JsonObject event) {
        try {
            // CRITICAL: Skip if app is in foreground AND wallet is unlocked - JS will handle it
            // When wallet is LOCKED, Native MUST handle UPV2 since JS can't sign anyway
            if (!shouldNativeHandle()) {
                Log.d(TAG, "📱 App in foreground + wallet unlocked - skipping UPV2 event (JS will handle)");
                return;
            }
            
            // EVENT DEDUPLICATION - Skip if already processed
            String eventId = event.get("id").getAsString();
            
            // EVENT AGE CHECK - Skip events older than 2 minutes
            long createdAt = event.get("created_at").getAsLong();
            long ageSeconds = (System.currentTimeMillis() / 1000) - createdAt;
            if (ageSeconds > 120) {
                Log.d(TAG, "⏳ Skipping old UPV2 event (age=" + ageSeconds + "s): " + eventId.substring(0, 8));
                return;
            }
            
            // Mark event as processed; add is false when another relay's thread got here first
            if (!processedEventIds.add(eventId)) {
                Log.d(TAG, "Skipping already-processed UPV2 event: " + eventId.substring(0, 8));
                return;
            }
            // Same bound and arbitrary eviction as for NIP-46 events. Both kinds share one set, so
            // UPV2 traffic can push NIP-46 ids out and the reverse.
            if (processedEventIds.size() > MAX_PROCESSED_IDS) {
                // Evict one arbitrary entry
                processedEventIds.remove(processedEventIds.iterator().next());
            }
            
            String senderPubkey = event.get("pubkey").getAsString();
            String encryptedContent = event.get("content").getAsString();
            
            // Extract UPV2 tags
            JsonArray tags = event.getAsJsonArray("tags");
            String action = null;
            String sessionId = null;
            
            // Tags shorter than two entries are skipped. If "a" or "s" appears twice, the last one
            // wins.
            for (int i = 0; i < tags.size(); i++) {
                JsonArray tag = tags.get(i).getAsJsonArray();
                if (tag.size() >= 2) {
                    String key = tag.get(0).getAsString();
                    if ("a".equals(key)) {
                        action = tag.get(1).getAsString();
                    } else if ("s".equals(key)) {
                        sessionId = tag.get(1).getAsString();
                    }
                }
            }
            
            Log.d(TAG, "📧 Received UPV2 event: action=" + action + ", session=" + 
                  (sessionId != null ? sessionId.substring(0, 8) + "..." : "null") + ", from=" + senderPubkey.substring(0, 8));
            
            // Decrypt content (NIP-44 only for UPV2)
            String decrypted = NostrCrypto.decryptNip44(privateKey, senderPubkey, encryptedContent);
            if (decrypted == null) {
                Log.e(TAG, "Failed to decrypt UPV2 content");
                return;
            }
            
            Log.d(TAG, "📧 UPV2 decrypted length: " + decrypted.length());
            
            // Parse UPV2 request
            if ("sign_event".equals(action)) {
                // Check if this is a known user for silent signing
                boolean isKnown = isKnownSender(senderPubkey);
                boolean autoApproveAll = isAutoApproveAll(senderPubkey);
                
                // Unknown senders get no reply at all, not even an error, so they learn nothing
                // from the background signer.
                if (!isKnown) {
                    // Unknown sender - ignore completely
                    Log.d(TAG, "⏸️ UPV2 sign_event from unknown sender - ignoring: " + senderPubkey.substring(0, 8));
                    return;
                }
                
                // Extract kind for rule check
                int eventKind = -1;
                try {
                    JsonObject req = gson.fromJson(decrypted, JsonObject.class);
                    if (req.has("event")) {
                        // The event comes as an object or as a JSON string, as handleUPV2SignEvent reads it.
                        JsonElement eventElem = req.get("event");
                        JsonObject eventObj = eventElem.isJsonPrimitive()
                            ? JsonParser.parseString(eventElem.getAsString()).getAsJsonObject() : eventElem.getAsJsonObject();
                        if (eventObj.has("kind")) {
                            eventKind = eventObj.get("kind").getAsInt();
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not extract kind from UPV2 event for rule check");
                }
                
                // Check if kind is blocked
                if (eventKind >= 0 && isKindBlocked(senderPubkey, eventKind)) {
                    Log.d(TAG, "🚫 UPV2 Kind " + eventKind + " is blocked - rejecting");
                    return;
                }
                
                // KNOWN USER + auto-approve ON = sign all without asking
                if (autoApproveAll) {
                    Log.d(TAG, "✅ UPV2 known sender + auto-approve ON - signing kind " + eventKind);
                    handleUPV2SignEvent(relayUrl, senderPubkey, sessionId, decrypted);
                    return;
                }
                
                // KNOWN USER + kind approved = sign silently
                if (eventKind >= 0 && isKindApproved(senderPubkey, eventKind)) {
                    Log.d(TAG, "✅ UPV2 Kind " + eventKind + " is approved - signing");
                    handleUPV2SignEvent(relayUrl, senderPubkey, sessionId, decrypted);
                    return;
                }
                
                // Known user but no specific rule - skip
                Log.d(TAG, "⏸️ UPV2 known sender but no rule for kind " + eventKind + " - skipping in background");
            } else if ("request_challenge".equals(action)) {
                handleUPV2RequestChallenge(relayUrl, senderPubkey, sessionId);
            } else if ("login".equals(action)) {
                handleUPV2Login(relayUrl, senderPubkey, sessionId, decrypted);
            } else {
                Log.w(TAG, "⚠️ Unknown UPV2 action: " + action);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle UPV2 event", e);
        }
    }
    
    /**
     * Handle UPV2 request_challenge
     * External device requests a login challenge to start session
     * Uses "a": "challenge" for response
     */
    private void handleUPV2RequestChallenge(String relayUrl, String senderPubkey, String requestedSessionId) {
        try {
            Log.d(TAG, "🎲 Processing UPV2 request_challenge from " + senderPubkey.substring(0, 8));
            
            // SECURITY: Only respond to known senders
            // JS ClientService will handle unknown senders when app is in foreground
            if (!isKnownSender(senderPubkey)) {
                Log.d(TAG, "⏸️ UPV2 request_challenge from unknown sender - ignoring (JS will handle when app is open)");
                return;
            }
            
            // Generate random nonce and session ID
            java.security.SecureRandom random = new java.security.SecureRandom();
            byte[] nonceBytes = new byte[32];
            random.nextBytes(nonceBytes);
            // 32 random bytes become a 64-char lowercase hex nonce, which also serves as the map
            // and persistence key.
            String nonce = bytesToHex(nonceBytes);
            
            byte[] sessionBytes = new byte[16];
            random.nextBytes(sessionBytes);
            // 16 random bytes become a 32-char hex session id.
            String sessionId = bytesToHex(sessionBytes);
            
            // The value is in milliseconds, not the seconds used in Nostr events.
            long expiresAt = System.currentTimeMillis() + CHALLENGE_EXPIRY_MS;
            
            // Store pending challenge with expiry
            UPV2PendingChallenge pending = new UPV2PendingChallenge(nonce, senderPubkey, sessionId, expiresAt);
            // The challenge is keyed by nonce, so the login reply must echo the nonce exactly to
            // find it.
            upv2PendingChallenges.put(nonce, pending);
            
            // Persist to survive service restarts
            savePendingChallenge(pending);
            
            Log.d(TAG, "📤 UPV2 challenge generated: nonce=" + nonce.substring(0, 16) + "..., sessionId=" + sessionId.substring(0, 8));
            
            // Send challenge response with "a": "challenge"
            JsonObject challenge = new JsonObject();
            challenge.addProperty("challenge", nonce);
            challenge.addProperty("expires_at", expiresAt);
            
            // The reply is tagged with the session id the client asked for when one was given. The
            // freshly generated sessionId is stored in the pending challenge and becomes the real
            // session id at login.
            sendUPV2Response(senderPubkey, "challenge", requestedSessionId != null ? requestedSessionId : sessionId, challenge);
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle UPV2 request_challenge", e);
        }
    }
    
    /**
     * Handle UPV2 login response
     * External device responds with signed challenge to verify login key association
     * Uses "a": "session_created" for success response
     */
    private void handleUPV2Login(String relayUrl, String senderPubkey, String sessionId, String decrypted) {
        try {
            Log.d(TAG, "🔐 Processing UPV2 login from " + senderPubkey.substring(0, 8));
            
            // Parse decrypted content
            JsonObject loginData = JsonParser.parseString(decrypted).getAsJsonObject();
            String challengeSignature = loginData.has("challenge_signature") ? 
                loginData.get("challenge_signature").getAsString() : null;
            String nonce = loginData.has("nonce") ? loginData.get("nonce").getAsString() : null;
            
            if (challengeSignature == null || nonce == null) {
                Log.w(TAG, "❌ UPV2 login missing challenge_signature or nonce");
                sendUPV2Error(senderPubkey, sessionId, "Missing challenge_signature or nonce");
                return;
            }
            
            // Find pending challenge
            UPV2PendingChallenge pending = upv2PendingChallenges.get(nonce);
            if (pending == null) {
                Log.w(TAG, "❌ UPV2 challenge not found or expired");
                sendUPV2Error(senderPubkey, sessionId, "Challenge not found or expired");
                return;
            }
            
            // Check expiry
            if (System.currentTimeMillis() > pending.expiresAt) {
                upv2PendingChallenges.remove(nonce);
                removePendingChallenge(nonce); // Remove from persistence too
                Log.w(TAG, "❌ UPV2 challenge expired");
                sendUPV2Error(senderPubkey, sessionId, "Challenge expired");
                return;
            }
            
            // Verify pubkey matches
            if (!pending.loginPk.equals(senderPubkey)) {
                Log.w(TAG, "❌ UPV2 login key mismatch");
                sendUPV2Error(senderPubkey, sessionId, "Login key mismatch");
                return;
            }
            
            // Verify Schnorr signature
            boolean verified = verifyUPV2Signature(challengeSignature, nonce, senderPubkey);
            if (!verified) {
                Log.w(TAG, "❌ UPV2 signature verification failed");
                sendUPV2Error(senderPubkey, sessionId, "Invalid signature");
                return;
            }
            
            // Success! Create session
            upv2PendingChallenges.remove(nonce);
            removePendingChallenge(nonce); // Remove from persistence too
            
            long now = System.currentTimeMillis();
            UPV2Session session = new UPV2Session(
                pending.sessionId,
                senderPubkey,
                now,
                now + SESSION_DURATION_MS
            );
            upv2Sessions.put(pending.sessionId, session);
            
            Log.d(TAG, "✅ UPV2 login successful! Session created: " + pending.sessionId.substring(0, 8));
            
            // Send session_created response with "a": "session_created"
            JsonObject response = new JsonObject();
            response.addProperty("session_id", pending.sessionId);
            response.addProperty("public_key", publicKey);
            response.addProperty("expires_at", session.expiresAt);
            
            // The "s" tag echoes the session id from the login event. The payload carries
            // pending.sessionId, which is the id the session is stored under in upv2Sessions.
            sendUPV2Response(senderPubkey, "session_created", sessionId, response);
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle UPV2 login", e);
            // This error reply goes through the three-argument overload, addressed to
            // senderPubkey.
            sendUPV2Error(senderPubkey, sessionId, "Internal error");
        }
    }
    
    /**
     * Verify Schnorr signature for UPV2 challenge
     */
    private boolean verifyUPV2Signature(String signature, String nonce, String pubkey) {
        try {
            // Compute SHA-256 hash of nonce
            byte[] nonceBytes = nonce.getBytes(StandardCharsets.UTF_8);
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(nonceBytes);
            
            // Verify using NostrCrypto
            byte[] sigBytes = hexToBytes(signature);
            byte[] pubkeyBytes = hexToBytes(pubkey);
            
            return NostrCrypto.verifySchnorr(sigBytes, hash, pubkeyBytes);
        } catch (Exception e) {
            Log.e(TAG, "UPV2 signature verification error", e);
            return false;
        }
    }
    
    /**
     * Send UPV2 response to external device
     * NOTE: Publishes to ALL connected relays since client and signer may use different relays
     */
    private void sendUPV2Response(String targetPubkey, String action, String sessionId, JsonObject content) {
        try {
            // Encrypt content with NIP-44
            String contentStr = content.toString();
            // A null encryption result is still placed in content. Only the other overloads check
            // for null.
            String encrypted = NostrCrypto.encryptNip44(privateKey, targetPubkey, contentStr);
            
            // Create response event
            NostrEvent responseEvent = new NostrEvent();
            responseEvent.pubkey = publicKey;
            // Nostr created_at is in seconds, so milliseconds are divided by 1000.
            responseEvent.createdAt = System.currentTimeMillis() / 1000;
            responseEvent.kind = 24134;
            responseEvent.tags = new ArrayList<>();
            
            // Add UPV2 tags
            List<String> actionTag = new ArrayList<>();
            actionTag.add("a");
            actionTag.add(action);
            responseEvent.tags.add(actionTag);
            
            List<String> sessionTag = new ArrayList<>();
            sessionTag.add("s");
            sessionTag.add(sessionId);
            responseEvent.tags.add(sessionTag);
            
            List<String> targetTag = new ArrayList<>();
            targetTag.add("p");
            targetTag.add(targetPubkey);
            responseEvent.tags.add(targetTag);
            
            responseEvent.content = encrypted;
            responseEvent.id = responseEvent.computeId();
            responseEvent.sig = NostrCrypto.signEvent(responseEvent.id, privateKey);
            
            // Publish to ALL connected relays
            String eventJson = responseEvent.toJson();
            JsonArray publishMsg = new JsonArray();
            publishMsg.add("EVENT");
            // The event is added as a parsed object, not as a JSON string, so the relay receives
            // ["EVENT", {...}].
            publishMsg.add(JsonParser.parseString(eventJson));
            
            String publishStr = gson.toJson(publishMsg);
            // The reply goes to every connected relay because the client may listen on relays
            // other than the one the request came from.
            publishToAllRelays(publishStr);
            
            Log.d(TAG, "📤 UPV2 response sent: action=" + action);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send UPV2 response", e);
        }
    }
    
    /**
     * Send UPV2 error response
     */
    private void sendUPV2Error(String targetPubkey, String sessionId, String errorMessage) {
        JsonObject error = new JsonObject();
        error.addProperty("error", errorMessage);
        sendUPV2Response(targetPubkey, "error", sessionId, error);
    }
    
    /**
     * Handle UPV2 sign_event request
     * Signs the event and sends back signed result
     * NOTE: We publish to ALL connected relays since
     * the user's client may be using different relays than our primary relay list
     */
    private void handleUPV2SignEvent(String relayUrl, String clientPubkey, String sessionId, String decrypted) {
        try {
            Log.d(TAG, "🖊️ Processing UPV2 sign_event request");
            
            // Parse decrypted content - { event: {...} }
            JsonObject content = JsonParser.parseString(decrypted).getAsJsonObject();
            JsonElement eventElem = content.get("event");
            
            if (eventElem == null) {
                Log.e(TAG, "Missing event in UPV2 sign_event request");
                // This call resolves to the four-argument sendUPV2Error(relayUrl, clientPubkey,
                // sessionId, message) overload, which encrypts for clientPubkey. The
                // three-argument overload treats its first argument as the recipient.
                sendUPV2Error(relayUrl, clientPubkey, sessionId, "Missing event");
                return;
            }
            
            // Parse event JSON
            NostrEvent nostrEvent = NostrEvent.fromJson(eventElem.isJsonPrimitive() ? 
                eventElem.getAsString() : eventElem.toString());
            
            // Sign the event (just like NIP-46)
            if (nostrEvent.pubkey == null || nostrEvent.pubkey.isEmpty()) {
                nostrEvent.pubkey = publicKey;
            }
            nostrEvent.id = nostrEvent.computeId();
            nostrEvent.sig = NostrCrypto.signEvent(nostrEvent.id, privateKey);
            
            // Send signed response to all connected relays
            sendUPV2Response(relayUrl, clientPubkey, sessionId, "signed_event", nostrEvent);
            
            Log.d(TAG, "✅ UPV2 signed event kind " + nostrEvent.kind);
            updateNotification("UPV2 signed event kind " + nostrEvent.kind);
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle UPV2 sign_event", e);
            // e.getMessage() can be null. That null becomes the "error" property of the reply.
            sendUPV2Error(relayUrl, clientPubkey, sessionId, e.getMessage());
        }
    }
    
    /**
     * Send UPV2 response with signed event - uses "a": "signed_event"
     * NOTE: We publish to ALL connected relays since
     * the user's client may be using different relays than our default list
     */
    private void sendUPV2Response(String fallbackRelay, String clientPubkey, String sessionId, String action, NostrEvent signedEvent) {
        try {
            // Build response content
            JsonObject responseContent = new JsonObject();
            responseContent.add("event", JsonParser.parseString(signedEvent.toJson()));
            
            // Encrypt with NIP-44
            String encryptedContent = NostrCrypto.encryptNip44(privateKey, clientPubkey, responseContent.toString());
            if (encryptedContent == null) {
                Log.e(TAG, "❌ UPV2 NIP-44 encryption returned null!");
                return;
            }
            
            // Build UPV2 response event
            NostrEvent response = new NostrEvent();
            response.pubkey = publicKey;
            response.createdAt = System.currentTimeMillis() / 1000;
            response.kind = 24134;
            response.tags = new ArrayList<>();
            
            // UPV2 tags: "a" for action, "s" for session, "p" for recipient
            List<String> actionTag = new ArrayList<>();
            actionTag.add("a");
            actionTag.add(action); // "signed_event"
            response.tags.add(actionTag);
            
            List<String> sessionTag = new ArrayList<>();
            sessionTag.add("s");
            sessionTag.add(sessionId);
            response.tags.add(sessionTag);
            
            List<String> pTag = new ArrayList<>();
            pTag.add("p");
            pTag.add(clientPubkey);
            response.tags.add(pTag);
            
            response.content = encryptedContent;
            response.id = response.computeId();
            response.sig = NostrCrypto.signEvent(response.id, privateKey);
            
            // Build message
            JsonArray eventMsg = new JsonArray();
            eventMsg.add("EVENT");
            eventMsg.add(JsonParser.parseString(response.toJson()));
            
            String eventStr = gson.toJson(eventMsg);
            
            // Publish to ALL connected relays (not just fallback)
            Log.d(TAG, "📤 Sending UPV2 response (action=" + action + ") to all relays");
            
            int successCount = 0;
            for (Map.Entry<String, WebSocket> entry : relayConnections.entrySet()) {
                try {
                    // OkHttp's send returns false without throwing when the socket is closing or
                    // its outgoing queue is full. Such relays are not counted.
                    if (entry.getValue().send(eventStr)) {
                        Log.d(TAG, "📤 UPV2 response sent to " + entry.getKey());
                        successCount++;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send UPV2 to " + entry.getKey(), e);
                }
            }
            
            Log.d(TAG, "📤 UPV2 response published to " + successCount + " relays");
        } catch (Exception e) {
            Log.e(TAG, "Failed to send UPV2 response", e);
        }
    }
    
    /**
     * Send UPV2 error response
     */
    private void sendUPV2Error(String relayUrl, String clientPubkey, String sessionId, String errorMessage) {
        try {
            JsonObject errorContent = new JsonObject();
            errorContent.addProperty("error", errorMessage);
            
            // Encrypt with NIP-44
            String encryptedContent = NostrCrypto.encryptNip44(privateKey, clientPubkey, errorContent.toString());
            if (encryptedContent == null) {
                return;
            }
            
            // Build error event
            NostrEvent response = new NostrEvent();
            response.pubkey = publicKey;
            response.createdAt = System.currentTimeMillis() / 1000;
            response.kind = 24134;
            response.tags = new ArrayList<>();
            
            List<String> actionTag = new ArrayList<>();
            actionTag.add("a");
            actionTag.add("error");
            response.tags.add(actionTag);
            
            List<String> sessionTag = new ArrayList<>();
            sessionTag.add("s");
            sessionTag.add(sessionId);
            response.tags.add(sessionTag);
            
            List<String> pTag = new ArrayList<>();
            pTag.add("p");
            pTag.add(clientPubkey);
            response.tags.add(pTag);
            
            response.content = encryptedContent;
            response.id = response.computeId();
            response.sig = NostrCrypto.signEvent(response.id, privateKey);
            
            // Send to ALL connected relays - client may be on different relays
            JsonArray eventMsg = new JsonArray();
            eventMsg.add("EVENT");
            eventMsg.add(JsonParser.parseString(response.toJson()));
            
            String eventStr = gson.toJson(eventMsg);
            
            // Publish to ALL connected relays
            for (Map.Entry<String, WebSocket> entry : relayConnections.entrySet()) {
                try {
                    entry.getValue().send(eventStr);
                } catch (Exception e) {
                    // Ignore individual relay errors
                }
            }
            
            Log.d(TAG, "📤 UPV2 error sent: " + errorMessage);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send UPV2 error", e);
        }
    }
    
    /**
     * Process a decrypted NIP-46 request
     */
    private void processNip46Request(String relayUrl, String eventId, String senderPubkey, 
                                     String requestId, String method, JsonArray params) {
        Log.d(TAG, "Processing NIP-46 request: " + method + " from " + senderPubkey.substring(0, 8));
        
        // Check sender status
        boolean isKnown = isKnownSender(senderPubkey);
        boolean autoApproveAll = isAutoApproveAll(senderPubkey);
        Log.d(TAG, "📊 Sender status: known=" + isKnown + ", autoApproveAll=" + autoApproveAll);
        
        switch (method) {
            case "get_public_key":
                // Only respond to known senders in background
                if (isKnown) {
                    Log.d(TAG, "✅ Known sender - returning public key");
                    sendResponse(relayUrl, eventId, senderPubkey, requestId, publicKey, null);
                } else {
                    Log.d(TAG, "⏸️ Ignoring get_public_key from unknown sender: " + senderPubkey.substring(0, 8));
                }
                break;
                
            case "connect":
                // ONLY respond to known senders
                // JS ClientService will handle new connection requests
                if (isKnown) {
                    Log.d(TAG, "✅ Known sender - acknowledging connect");
                    sendResponse(relayUrl, eventId, senderPubkey, requestId, "ack", null);
                } else {
                    // Unknown sender - DO NOT respond, just ignore
                    Log.d(TAG, "⏸️ Ignoring connect from unknown sender: " + senderPubkey.substring(0, 8) + " (JS ClientService will handle new connections)");
                }
                break;
                
            case "sign_event":
                // KNOWN + AUTO-APPROVE-ALL = sign any event
                if (!isKnown) {
                    Log.d(TAG, "⏸️ Ignoring sign_event from unknown sender: " + senderPubkey.substring(0, 8));
                } else {
                    // Extract kind for rule check
                    int eventKind = -1;
                    try {
                        // params[0] must be the event as a JSON string, not an object. A missing
                        // or non-string value leaves kind at -1.
                        NostrEvent signEvent = NostrEvent.fromJson(params.get(0).getAsString());
                        eventKind = signEvent.kind;
                    } catch (Exception e) {
                        Log.w(TAG, "Could not extract kind from event for rule check");
                    }
                    
                    // Check if kind is blocked
                    if (eventKind >= 0 && isKindBlocked(senderPubkey, eventKind)) {
                        Log.d(TAG, "🚫 Kind " + eventKind + " is blocked - rejecting");
                        break;
                    }
                    
                    // Known sender
                    if (autoApproveAll) {
                        // Auto-approve all is ON - sign any kind
                        Log.d(TAG, "✅ Known sender + auto-approve ON - signing kind " + eventKind);
                        handleSignEvent(relayUrl, eventId, senderPubkey, requestId, params);
                    } else if (eventKind >= 0 && isKindApproved(senderPubkey, eventKind)) {
                        // Auto-approve off but this specific kind is approved
                        Log.d(TAG, "✅ Kind " + eventKind + " is approved - signing");
                        handleSignEvent(relayUrl, eventId, senderPubkey, requestId, params);
                    } else {
                        // Known user but no specific rule - queue for approval
                        Log.d(TAG, "⏸️ Known sender but no rule for kind " + eventKind + " - queued for approval");
                        queueRequest(relayUrl, eventId, senderPubkey, requestId, method, params);
                    }
                }
                break;
                
            case "nip04_encrypt":
            case "nip04_decrypt":
                // Only handle for known senders with auto-approve enabled
                if (!isKnown) {
                    Log.d(TAG, "⏸️ Ignoring " + method + " from unknown sender: " + senderPubkey.substring(0, 8));
                } else if (autoApproveAll) {
                    Log.d(TAG, "✅ Known sender + auto-approve ON - handling " + method);
                    handleNip04(relayUrl, eventId, senderPubkey, requestId, method, params);
                } else {
                    // Known sender but auto-approve off - queue for approval
                    Log.d(TAG, "⏸️ Known sender but auto-approve OFF - queued " + method + " for approval");
                    queueRequest(relayUrl, eventId, senderPubkey, requestId, method, params);
                }
                break;
                
            default:
                // Unknown method - respond with error
                Log.w(TAG, "Unknown NIP-46 method: " + method);
                sendResponse(relayUrl, eventId, senderPubkey, requestId, null, "Unknown method: " + method);
        }
    }
    
    /**
     * Handle sign_event request
     */
    private void handleSignEvent(String relayUrl, String eventId, String senderPubkey, String requestId, JsonArray params) {
        try {
            NostrEvent event = NostrEvent.fromJson(params.get(0).getAsString());
            if (event.pubkey == null || event.pubkey.isEmpty()) {
                event.pubkey = publicKey;
            }
            // The id is recomputed, so any id sent by the client is ignored. The pubkey is filled
            // before this because it is part of the id hash.
            event.id = event.computeId();
            event.sig = NostrCrypto.signEvent(event.id, privateKey);
            
            sendResponse(relayUrl, eventId, senderPubkey, requestId, event.toJson(), null);
            Log.d(TAG, "Signed event kind " + event.kind);
            updateNotification("Signed event kind " + event.kind);
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to sign event", e);
            sendResponse(relayUrl, eventId, senderPubkey, requestId, null, e.getMessage());
        }
    }

    /**
     * Handle NIP-04 encrypt/decrypt
     */
    private void handleNip04(String relayUrl, String eventId, String senderPubkey, String requestId, String method, JsonArray params) {
        try {
            // params[0] is the third party's pubkey and params[1] the text. The requester's pubkey
            // is used only to address the response.
            String pubkey = params.get(0).getAsString();
            String content = params.get(1).getAsString();
            String result;
            
            if ("nip04_encrypt".equals(method)) {
                result = NostrCrypto.encryptNip04(privateKey, pubkey, content);
            } else {
                result = NostrCrypto.decryptNip04(privateKey, pubkey, content);
            }
            
            sendResponse(relayUrl, eventId, senderPubkey, requestId, result, null);
            
        } catch (Exception e) {
            Log.e(TAG, "NIP-04 operation failed", e);
            sendResponse(relayUrl, eventId, senderPubkey, requestId, null, e.getMessage());
        }
    }
    
    /**
     * Send response to Nostr relays (publishes to all connected relays for reliability)
     */
    private void sendResponse(String fallbackRelayUrl, String eventId, String senderPubkey, String requestId, String result, String error) {
        try {
            // Build NIP-46 response payload
            JsonObject responsePayload = new JsonObject();
            responsePayload.addProperty("id", requestId);
            if (result != null) {
                responsePayload.addProperty("result", result);
            } else {
                // Exactly one of "result" or "error" is set. A null result with a null error still
                // produces an error reply.
                responsePayload.addProperty("error", error != null ? error : "Unknown error");
            }
            
            String responseStr = gson.toJson(responsePayload);
            
            // LOG for debugging encryption issues
            Log.d(TAG, "🔐 Encrypting response for request: " + requestId);
            Log.d(TAG, "🔐 Request event ID: " + eventId);
            Log.d(TAG, "🔐 Recipient pubkey: " + senderPubkey);
            Log.d(TAG, "🔐 Our pubkey: " + publicKey);
            Log.d(TAG, "🔐 Plaintext length: " + responseStr.length());
            
            // Encrypt response
            String encrypted = NostrCrypto.encryptNip44(privateKey, senderPubkey, responseStr);
            // A null from encryption means nothing is published, so the requester gets no reply at
            // all.
            if (encrypted == null) {
                Log.e(TAG, "❌ NIP-44 encryption returned null!");
                return;
            }
            
            Log.d(TAG, "🔐 Encrypted content length: " + encrypted.length());
            
            // Build response event
            NostrEvent responseEvent = new NostrEvent();
            responseEvent.pubkey = publicKey;
            responseEvent.createdAt = System.currentTimeMillis() / 1000;
            responseEvent.kind = 24133;
            responseEvent.tags = new ArrayList<>();
            
            // p tag
            List<String> pTag = new ArrayList<>();
            pTag.add("p");
            pTag.add(senderPubkey);
            responseEvent.tags.add(pTag);
            
            // e tag (reference to request event)
            List<String> eTag = new ArrayList<>();
            eTag.add("e");
            // The "e" tag points at the request event so the client can match the reply to it,
            // alongside the request id inside the encrypted payload.
            eTag.add(eventId);
            responseEvent.tags.add(eTag);
            
            responseEvent.content = encrypted;
            // The id must be computed after every field, including content and tags, is final. The
            // signature is over that id.
            responseEvent.id = responseEvent.computeId();
            responseEvent.sig = NostrCrypto.signEvent(responseEvent.id, privateKey);
            
            // Log full event
            Log.d(TAG, "========== NATIVE NIP-46 RESPONSE ==========");
            Log.d(TAG, "📧 Response plaintext length: " + responseStr.length());
            Log.d(TAG, "📧 Response event:");
            Log.d(TAG, "   id: " + responseEvent.id);
            Log.d(TAG, "   pubkey: " + responseEvent.pubkey);
            Log.d(TAG, "   created_at: " + responseEvent.createdAt);
            Log.d(TAG, "   kind: " + responseEvent.kind);
            Log.d(TAG, "   tags: " + gson.toJson(responseEvent.tags));
            Log.d(TAG, "   content (first 100): " + encrypted.substring(0, Math.min(100, encrypted.length())));
            Log.d(TAG, "   sig: " + responseEvent.sig.substring(0, Math.min(32, responseEvent.sig.length())) + "...");
            Log.d(TAG, "==============================================");
            
            // Build EVENT message
            String eventJson = responseEvent.toJson();
            Log.d(TAG, "📤 Full event JSON: " + eventJson);
            
            JsonArray eventMsg = new JsonArray();
            eventMsg.add("EVENT");
            // The event JSON is parsed back into an element so it is embedded as an object. Adding
            // the string would send it quoted.
            eventMsg.add(JsonParser.parseString(eventJson));
            
            String eventStr = gson.toJson(eventMsg);
            
            // Publish to ALL connected relays for maximum reliability
            int sentCount = publishToAllRelays(eventStr);
            Log.d(TAG, "📤 Published to " + sentCount + " relays");
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to send response", e);
        }
    }

    /**
     * Close and reconnect every currently connected relay
     */
    private void forceReconnectAllRelays() {
        // The keys are copied first because entries are removed while iterating.
        List<String> relaysToRetry = new ArrayList<>(relayConnections.keySet());
        for (String relayUrl : relaysToRetry) {
            WebSocket ws = relayConnections.remove(relayUrl);
            relayLastMessageTime.remove(relayUrl);
            if (ws != null) {
                try {
                    ws.close(1000, "Force reconnect");
                } catch (Exception ignored) {}
            }
            connectToRelay(relayUrl);
        }
    }
    
    /**
     * Publish message to all connected relays
     */
    private int publishToAllRelays(String message) {
        int successCount = 0;
        long now = System.currentTimeMillis();
        
        for (Map.Entry<String, WebSocket> entry : relayConnections.entrySet()) {
            try {
                WebSocket ws = entry.getValue();
                
                // Gather connection health info for logging
                long queueSize = ws.queueSize();
                Long lastMessageTime = relayLastMessageTime.get(entry.getKey());
                // -1 means no message has been seen from this relay since the entry was last
                // cleared.
                long timeSinceLastMessage = lastMessageTime != null ? (now - lastMessageTime) / 1000 : -1;
                
                boolean sent = ws.send(message);
                if (sent) {
                    Log.d(TAG, "📤 Sent to " + entry.getKey() + 
                          " (queue: " + queueSize + " bytes, age: " + timeSinceLastMessage + "s)");
                    successCount++;
                } else {
                    Log.e(TAG, "❌ WebSocket.send() returned false for " + entry.getKey());
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ Failed to send to " + entry.getKey(), e);
            }
        }
        
        return successCount;
    }
    
    /**
     * Queue a request for UI approval
     */
    private void queueRequest(String relayUrl, String eventId, String senderPubkey, String requestId, String method, JsonArray params) {
        PendingRequest request = new PendingRequest();
        request.relayUrl = relayUrl;
        request.eventId = eventId;
        request.senderPubkey = senderPubkey;
        request.requestId = requestId;
        request.method = method;
        request.params = params;
        request.timestamp = System.currentTimeMillis();
        
        // Requests are keyed by the NIP-46 request id, so a second request with the same id
        // replaces the first.
        pendingRequests.put(requestId, request);
        
        // Notify JS if callback set
        if (callback != null) {
            // params is captured as JSON text so the callback gets a plain string.
            String paramsJson = params.toString();
            mainHandler.post(() -> {
                callback.onRequestReceived(requestId, method, paramsJson, senderPubkey);
            });
        }
        
        updateNotification("Request waiting: " + method);
    }
    
    /**
     * Approve a pending request
     */
    public void approveRequest(String requestId) {
        PendingRequest request = pendingRequests.remove(requestId);
        if (request == null) {
            Log.w(TAG, "Request not found: " + requestId);
            return;
        }
        
        // Process the request
        switch (request.method) {
            case "sign_event":
                handleSignEvent(request.relayUrl, request.eventId, request.senderPubkey, request.requestId, request.params);
                break;
            case "nip04_encrypt":
            case "nip04_decrypt":
                handleNip04(request.relayUrl, request.eventId, request.senderPubkey, request.requestId, request.method, request.params);
                break;
        }
    }
    
    /**
     * Reject a pending request
     */
    public void rejectRequest(String requestId, String reason) {
        PendingRequest request = pendingRequests.remove(requestId);
        if (request == null) {
            Log.w(TAG, "Request not found: " + requestId);
            return;
        }
        
        sendResponse(request.relayUrl, request.eventId, request.senderPubkey, request.requestId, null, reason);
    }
    
    /**
     * Get pending requests for JS
     */
    public List<PendingRequest> getPendingRequests() {
        // This returns a copy, so callers can iterate while requests are added or removed.
        return new ArrayList<>(pendingRequests.values());
    }
    
    // ========== Rule Management ==========
    
    /**
     * Get auto-approve-all setting for sender
     */
    private boolean isAutoApproveAll(String senderPubkey) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getBoolean(PREF_AUTO_APPROVE_ALL + senderPubkey, false);
    }
    
    /**
     * Set auto-approve-all for sender
     */
    public void setAutoApproveAll(String senderPubkey, boolean value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_AUTO_APPROVE_ALL + senderPubkey, value).apply();
        Log.d(TAG, "📝 setAutoApproveAll(" + senderPubkey.substring(0, 8) + ") = " + value);
    }
    
    /**
     * Check if sender is a known user (explicitly approved by user)
     */
    private boolean isKnownSender(String senderPubkey) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getBoolean(PREF_KNOWN_SENDER + senderPubkey, false);
    }
    
    /**
     * Set known sender status
     */
    public void setKnownSender(String senderPubkey, boolean value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_KNOWN_SENDER + senderPubkey, value).apply();
        Log.d(TAG, "📝 setKnownSender(" + senderPubkey.substring(0, 8) + ") = " + value);
    }
    
    /**
     * Check if specific kind is approved for sender
     */
    private boolean isKindApproved(String senderPubkey, int eventKind) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String approvedKinds = prefs.getString(PREF_APPROVED_KINDS + senderPubkey, "");
        if (approvedKinds.isEmpty()) return false;
        
        String[] kinds = approvedKinds.split(",");
        for (String kindStr : kinds) {
            // The stored list is comma-separated integers such as "1,7,30023". Empty pieces are
            // skipped, but a piece such as " 7" with a space makes parseInt throw, and the
            // caller's catch drops the event.
            if (!kindStr.isEmpty() && Integer.parseInt(kindStr) == eventKind) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Check if specific kind is blocked for sender
     */
    private boolean isKindBlocked(String senderPubkey, int eventKind) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String blockedKinds = prefs.getString(PREF_BLOCKED_KINDS + senderPubkey, "");
        if (blockedKinds.isEmpty()) return false;
        
        String[] kinds = blockedKinds.split(",");
        for (String kindStr : kinds) {
            // Same format as approved kinds. A malformed entry throws rather than being treated as
            // not blocked.
            if (!kindStr.isEmpty() && Integer.parseInt(kindStr) == eventKind) {
                return true;
            }
        }
        return false;
    }
    
    // Preference key prefix for approved kinds
    private static final String PREF_APPROVED_KINDS = "approvedKinds_";
    
    /**
     * Set approved kinds for sender
     */
    public void setApprovedKinds(String senderPubkey, String kinds) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putString(PREF_APPROVED_KINDS + senderPubkey, kinds).apply();
        Log.d(TAG, "📝 setApprovedKinds(" + senderPubkey.substring(0, 8) + ") = " + kinds);
    }
    
    /**
     * Set blocked kinds for sender
     */
    public void setBlockedKinds(String senderPubkey, String kinds) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putString(PREF_BLOCKED_KINDS + senderPubkey, kinds).apply();
        Log.d(TAG, "📝 setBlockedKinds(" + senderPubkey.substring(0, 8) + ") = " + kinds);
    }
    
    // ========== UPV2 Challenge Persistence ==========
    
    /**
     * Persist a pending UPV2 challenge to SharedPreferences.
     * This allows challenges to survive service restarts.
     */
    private void savePendingChallenge(UPV2PendingChallenge challenge) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // This is a read-modify-write of one JSON string. Callers running at the same time can
        // overwrite each other's entries.
        String existingJson = prefs.getString(PREF_UPV2_CHALLENGES, "{}");
        
        try {
            JsonObject challenges = JsonParser.parseString(existingJson).getAsJsonObject();
            JsonObject challengeData = new JsonObject();
            challengeData.addProperty("nonce", challenge.nonce);
            challengeData.addProperty("loginPk", challenge.loginPk);
            challengeData.addProperty("sessionId", challenge.sessionId);
            challengeData.addProperty("expiresAt", challenge.expiresAt);
            challenges.add(challenge.nonce, challengeData);
            
            prefs.edit().putString(PREF_UPV2_CHALLENGES, challenges.toString()).apply();
            Log.d(TAG, "💾 Saved UPV2 challenge to persistence: " + challenge.nonce.substring(0, 16) + "...");
        } catch (Exception e) {
            Log.e(TAG, "Failed to save UPV2 challenge", e);
        }
    }
    
    /**
     * Load pending UPV2 challenges from SharedPreferences on service start.
     * Only loads non-expired challenges.
     */
    private void loadPendingChallenges() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String challengesJson = prefs.getString(PREF_UPV2_CHALLENGES, "{}");
        long now = System.currentTimeMillis();
        int loaded = 0;
        int expired = 0;
        
        try {
            JsonObject challenges = JsonParser.parseString(challengesJson).getAsJsonObject();
            for (String nonce : challenges.keySet()) {
                JsonObject data = challenges.getAsJsonObject(nonce);
                long expiresAt = data.get("expiresAt").getAsLong();
                
                // Expired entries are counted, not loaded, and are then pruned from storage below.
                if (expiresAt > now) {
                    // Challenge still valid - load it
                    UPV2PendingChallenge challenge = new UPV2PendingChallenge(
                        data.get("nonce").getAsString(),
                        data.get("loginPk").getAsString(),
                        data.get("sessionId").getAsString(),
                        expiresAt
                    );
                    upv2PendingChallenges.put(nonce, challenge);
                    loaded++;
                } else {
                    // The expired entries stay in storage until cleanupExpiredChallenges rewrites
                    // it below.
                    expired++;
                }
            }
            
            if (loaded > 0 || expired > 0) {
                Log.d(TAG, "📂 Loaded " + loaded + " UPV2 challenges from persistence (" + expired + " expired)");
                // Clean up expired challenges from persistence
                if (expired > 0) {
                    cleanupExpiredChallenges();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load UPV2 challenges", e);
        }
    }
    
    /**
     * Remove a specific challenge from persistence after use.
     */
    private void removePendingChallenge(String nonce) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String existingJson = prefs.getString(PREF_UPV2_CHALLENGES, "{}");
        
        try {
            JsonObject challenges = JsonParser.parseString(existingJson).getAsJsonObject();
            // Removing a nonce that is not present leaves the JSON unchanged but rewrites it.
            challenges.remove(nonce);
            prefs.edit().putString(PREF_UPV2_CHALLENGES, challenges.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to remove UPV2 challenge from persistence", e);
        }
    }
    
    /**
     * Clean up all expired challenges from persistence.
     */
    private void cleanupExpiredChallenges() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String existingJson = prefs.getString(PREF_UPV2_CHALLENGES, "{}");
        long now = System.currentTimeMillis();
        
        try {
            JsonObject challenges = JsonParser.parseString(existingJson).getAsJsonObject();
            JsonObject validChallenges = new JsonObject();
            
            for (String nonce : challenges.keySet()) {
                JsonObject data = challenges.getAsJsonObject(nonce);
                if (data.get("expiresAt").getAsLong() > now) {
                    validChallenges.add(nonce, data);
                }
            }
            
            prefs.edit().putString(PREF_UPV2_CHALLENGES, validChallenges.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to cleanup expired UPV2 challenges", e);
        }
    }
    
    // ========== End UPV2 Challenge Persistence ==========
    
    /**
     * Stop the signer service
     */
    private void stopSigner() {
        isRunning = false;
        
        // Close all WebSocket connections
        for (WebSocket ws : relayConnections.values()) {
            // ACTION_STOP also leads to onDestroy through stopSelf, which closes the now-empty map
            // again and releases the locks only if still held.
            ws.close(1000, "Service stopped");
        }
        relayConnections.clear();
        
        // Release locks
        releaseLocks();
        
        cancelRestartWorker();
        
        // Stop foreground and service
        stopForeground(STOP_FOREGROUND_REMOVE);
        // stopForeground runs before stopSelf so the ongoing notification is removed with the
        // service.
        stopSelf();
    }
    
    /**
     * Create notification channel (required for Android 8+)
     */
    private void createNotificationChannel() {
        // Channels exist only from Android 8 (API 26). Earlier versions ignore CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Nostr Signer",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("NIP-46 remote signer service");
            channel.setShowBadge(false);
            
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
    
    /**
     * Create foreground notification
     */
    private Notification createNotification(String text) {
        Intent openIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent openPending = PendingIntent.getActivity(
            this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE
        );
        
        Intent stopIntent = new Intent(this, NativeSignerService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPending = PendingIntent.getService(
            this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE
        );
        
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("ZENLANIA Signer")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(openPending)
            .addAction(android.R.drawable.ic_delete, "Stop", stopPending)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }
    
    /**
     * Update notification text
     */
    private void updateNotification(String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // Reusing NOTIFICATION_ID replaces the foreground notification in place rather than
            // adding another.
            manager.notify(NOTIFICATION_ID, createNotification(text));
        }
    }
    
    /**
     * Acquire WakeLock and WiFi lock
     */
    private void acquireLocks() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The null checks make repeated calls keep a single lock of each kind.
            if (pm != null && wakeLock == null) {
                // This wake lock has no timeout, so it is held until releaseLocks or onDestroy
                // releases it.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZENLANIA:SignerWakeLock");
                wakeLock.acquire();
                Log.d(TAG, "WakeLock acquired");
            }
            
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null && wifiLock == null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ZENLANIA:SignerWifiLock");
                wifiLock.acquire();
                Log.d(TAG, "WiFiLock acquired");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to acquire locks", e);
        }
    }
    
    /**
     * Release WakeLock and WiFi lock
     */
    private void releaseLocks() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "WakeLock released");
            }
            wakeLock = null;
            
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                Log.d(TAG, "WiFiLock released");
            }
            wifiLock = null;
        } catch (Exception e) {
            Log.e(TAG, "Failed to release locks", e);
        }
    }

    
    // ========== Helper Methods ==========
    
    /**
     * Convert bytes to hex string
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x formats a Byte as unsigned, so -1 becomes "ff" and 10 becomes "0a". Each byte
            // yields exactly two chars.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
    
    /**
     * Convert hex string to bytes
     */
    private static byte[] hexToBytes(String hex) {
        // Odd-length input throws StringIndexOutOfBoundsException on the last pair. Non-hex
        // characters make Character.digit return -1, which is folded into the byte without an
        // error.
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                                 + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }
}
