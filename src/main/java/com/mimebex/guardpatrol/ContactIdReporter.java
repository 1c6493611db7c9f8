/*
 * Queues alarm events for a monitoring receiver and delivers them over TCP. report() checks the
 * approval, address and account guards. Then, on the single worker thread, it gives each event a
 * strictly increasing time and a persisted sequence number, stores it as a CsrSignal row and
 * schedules syncLoop(). syncLoop() sends pending rows in sequence order through sendSignal(),
 * marks each one acknowledged or given up, and purges finished rows. Every database write,
 * delivery and connection test runs on the one executor, so they never overlap and run in
 * submission order.
 */
package com.mimebex.guardpatrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ContactIdReporter {
    private static final String TAG = "ContactIdReporter";
    private static final String PREFS_NAME = "CSR_Prefs";
    private static final String KEY_SEQUENCE = "next_sequence";

    /**
     * Process-wide singleton created lazily by getInstance; every caller shares the same queue,
     * config and counters.
     */
    private static ContactIdReporter instance;
    /**
     * Holds the application context so the singleton does not keep the Activity passed to
     * getInstance alive.
     */
    private final Context context;
    /**
     * Single worker thread: report, sync and test tasks run one at a time in submission order, so
     * a running sync delays a connection test queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by triggerSync and cleared in syncLoop's finally block, so triggerSync ignores calls
     * while a sync is queued or running.
     */
    private boolean isReporting = false;
    /**
     * Last timestamp handed out by report; guarded by the instance monitor, the same lock
     * getNextSequence uses.
     */
    private long lastReportTimestamp = 0;

    /**
     * Destination and approval flag, set together by updateConfig; until then serverIp is null and
     * serverPort 0, which report and sendSignal treat as not configured.
     */
    private String serverIp = null;
    private int serverPort = 0;
    private boolean isApproved = false;

    private ContactIdReporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ContactIdReporter getInstance(Context context) {
        if (instance == null) {
            instance = new ContactIdReporter(context);
        }
        return instance;
    }

    /**
     * Only stores the values; queued signals go to the new address on the next sync, which this
     * method does not start.
     */
    public void updateConfig(String ip, int port, boolean approved) {
        this.serverIp = ip;
        this.serverPort = port;
        this.isApproved = approved;
        Log.d(TAG, "Config updated: " + ip + ":" + port + " (Approved: " + approved + ")");
    }

    /**
     * success is true with a message naming the address, or false with the exception message,
     * which may be null.
     */
    public interface ConnectionCallback {
        void onResult(boolean success, String error);
    }

    public void report(String accountCode, int partition, int event, int qualifier, int zone, String metadataJson) {
        if (!isApproved && !isLocalIp(serverIp)) {
            Log.w(TAG, "Reporting skipped: Control Room settings not approved. IP: " + serverIp);
            return;
        }

        // Checked after approval; a null serverIp already fails isLocalIp, so an unapproved, unset
        // address stops at the first guard.
        if (serverIp == null || serverPort <= 0) {
            Log.w(TAG, "Reporting skipped: Control Room not configured.");
            return;
        }

        if (accountCode == null || accountCode.isEmpty()) {
            Log.w(TAG, "Reporting skipped: Missing account code.");
            return;
        }

        // Time, sequence, payload and insert are all done on the worker thread, so rows are stored
        // in the order report was called.
        executor.execute(() -> {
            try {
                // Timestamps are kept strictly increasing
                long timestamp;
                // Example: if the clock reads 1000 and the last stamp was 1000, or the clock moved
                // back to 990, the new stamp is 1001.
                synchronized (this) {
                    timestamp = System.currentTimeMillis();
                    if (timestamp <= lastReportTimestamp) {
                        timestamp = lastReportTimestamp + 1;
                    }
                    lastReportTimestamp = timestamp;
                }
                
                // Taken right after the timestamp on the same worker thread, so sequence and
                // timestamp rise together.
                int sequence = getNextSequence();

                JSONObject payloadJson = new JSONObject();
                payloadJson.put("acct", accountCode);
                payloadJson.put("qualifier", qualifier);
                payloadJson.put("event", event);
                payloadJson.put("partition", partition);
                payloadJson.put("zone", zone);
                payloadJson.put("timestamp", timestamp);
                payloadJson.put("sequence", sequence);
                if (metadataJson != null) {
                    // metadataJson is stored as a plain string under note, not as a nested JSON
                    // object.
                    payloadJson.put("note", metadataJson);
                }

                // The serialized payload is what is later encrypted and sent; the separate columns
                // serve queries such as countRecentSignals.
                CsrSignal signal = new CsrSignal(payloadJson.toString(), timestamp, sequence, accountCode, partition, event, qualifier, zone);

                AppDatabase.getInstance(context).csrSignalDao().insertSignal(signal);
                // Called from the worker thread, so the sync is queued behind this task and sees
                // the row just inserted.
                triggerSync();

            } catch (Exception e) {
                Log.e(TAG, "Error creating signal", e);
            }
        });
    }

    /**
     * The counter survives restarts through SharedPreferences: the first call returns 1 and stores
     * 2. apply() writes to disk asynchronously but updates the in-memory value at once, so the
     * next call sees the increment.
     */
    private synchronized int getNextSequence() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int next = prefs.getInt(KEY_SEQUENCE, 1);
        prefs.edit().putInt(KEY_SEQUENCE, next + 1).apply();
        return next;
    }

    public void triggerSync() {
        // If a sync is already pending or running, a row inserted meanwhile waits until a later
        // trigger.
        if (isReporting) return;
        isReporting = true;
        executor.execute(this::syncLoop);
    }

    /**
     * Handles pending rows in ascending sequence. A result of 1 or -1 finishes a row; 0 increments
     * retryCount, and the third failed attempt also finishes it. Example: a row at retryCount 2
     * fails, reaches 3, is marked acked, and the loop moves on to the next row. A row at 1 goes to
     * 2, is saved, and the loop stops so later rows are not sent ahead of it.
     */
    private void syncLoop() {
        try {
            List<CsrSignal> unacked = AppDatabase.getInstance(context).csrSignalDao().getPendingSignals();
            // Returning here still runs the finally block, so isReporting is reset.
            if (unacked.isEmpty()) return;

            for (CsrSignal signal : unacked) {
                int result = sendSignal(signal);
                if (result == 1) {
                    signal.isAcked = true;
                    AppDatabase.getInstance(context).csrSignalDao().updateSignal(signal);
                } else if (result == -1) {
                    // Permanent failure (rejected)
                    Log.w(TAG, "Signal " + signal.sequence + " permanently rejected. Discarding.");
                    signal.isAcked = true; // Mark as "done" so it's purged
                    AppDatabase.getInstance(context).csrSignalDao().updateSignal(signal);
                } else {
                    // Transient failure (connection error)
                    signal.retryCount++;
                    
                    // Discard after 3 failed attempts
                    if (signal.retryCount >= 3) {
                        Log.w(TAG, "Signal " + signal.sequence + " reached max retries. Discarding.");
                        signal.isAcked = true; // Mark for purge
                    }
                    
                    AppDatabase.getInstance(context).csrSignalDao().updateSignal(signal);
                    if (!signal.isAcked) break; // Stop syncing if server is down
                }
            }
            // Deletes every finished row, whether delivered, rejected or out of retries.
            AppDatabase.getInstance(context).csrSignalDao().clearAckedSignals();
        } catch (Exception e) {
            Log.e(TAG, "Sync loop failed", e);
        } finally {
            // Reset even after an exception; otherwise triggerSync would never schedule another
            // sync.
            isReporting = false;
        }
    }

    /**
     * Returns 1 when the receiver acknowledges this sequence and -1 when it answers with a
     * rejection text. Anything else returns 0: missing config, connect or read timeout, I/O,
     * decryption or JSON errors, or an ACK for another sequence.
     */
    private int sendSignal(CsrSignal signal) {
        if (serverIp == null || serverPort <= 0) {
            Log.e(TAG, "Cannot send signal: Server IP or Port not set.");
            return 0; // Retryable error
        }
        Log.d(TAG, "Attempting to send signal " + signal.sequence + " (attempt " + (signal.retryCount + 1) + ")");
        try (Socket socket = new Socket()) {
            // Connect waits up to 5000 ms and each read up to another 5000 ms, and all that time
            // the worker thread is held.
            socket.connect(new InetSocketAddress(serverIp, serverPort), 5000);
            socket.setSoTimeout(5000);

            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // 1. Encrypt and Send Signal
            String encrypted = SecurityUtils.encrypt(signal.payload);
            // writeUTF sends a two-byte length and then modified UTF-8, so the receiver must read
            // with readUTF; a string over 65535 encoded bytes throws and ends as a retryable 0.
            out.writeUTF(encrypted);
            out.flush();
            Log.d(TAG, "Encrypted payload sent. Waiting for ACK...");

            // 2. Wait for ACK
            String response = in.readUTF();
            
            // Check for specific error messages from receiver
            if (response != null && (response.contains("rejected") || response.contains("replay") || response.contains("time"))) {
                Log.w(TAG, "Receiver REJECTED signal " + signal.sequence + ": " + response);
                return -1; // Permanent failure
            }

            // The rejection texts are matched on the raw reply before decryption; any other reply
            // must decrypt to JSON.
            String decrypted = SecurityUtils.decrypt(response);
            JSONObject responseJson = new JSONObject(decrypted);
            // optInt gives 0 when sequence is absent or not numeric; sequences start at 1, so such
            // a reply never matches and counts as retryable.
            int ackSeq = responseJson.optInt("sequence");

            if (ackSeq == signal.sequence) {
                Log.i(TAG, "Signal " + signal.sequence + " ACK received successfully.");
                return 1; // Success
            } else {
                Log.w(TAG, "Signal " + signal.sequence + " ACK mismatch or failure.");
                return 0; // Retryable
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to send signal: " + signal.sequence + ". Error: " + e.getMessage());
            return 0; // Retryable
        }
    }

    /**
     * Only opens and closes a TCP connection within 5000 ms; nothing is sent and the stored config
     * is not used. The callback runs on the worker thread, after any task already queued.
     */
    public void testConnection(String ip, int port, ConnectionCallback callback) {
        executor.execute(() -> {
            try (Socket socket = new Socket()) {
                Log.d(TAG, "Testing connection to " + ip + ":" + port);
                socket.connect(new InetSocketAddress(ip, port), 5000);
                Log.i(TAG, "Connection test successful to " + ip + ":" + port);
                if (callback != null) callback.onResult(true, "Connected successfully to " + ip + ":" + port);
            } catch (Exception e) {
                Log.e(TAG, "Connection test failed: " + e.getMessage());
                if (callback != null) callback.onResult(false, e.getMessage());
            }
        });
    }

    private boolean isLocalIp(String ip) {
        if (ip == null) return false;
        return ip.startsWith("192.168.") || ip.startsWith("10.") || isPrivate172(ip) || ip.equals("127.0.0.1");
    }

    // Only 172.16.0.0 - 172.31.255.255 is a private range
    private boolean isPrivate172(String ip) {
        if (!ip.startsWith("172.")) return false;
        String[] parts = ip.split("\\.");
        if (parts.length < 2) return false;
        try {
            int second = Integer.parseInt(parts[1]);
            return second >= 16 && second <= 31;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
