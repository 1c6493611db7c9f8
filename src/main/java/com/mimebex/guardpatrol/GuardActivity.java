/*
 * Runs a guard's shift: it loads the guard and the assigned site, sorts its checkpoints by
 * sequence and resumes an active patrol from the guard's latest log. NFC scans arrive through
 * onNewIntent and must follow that order. Each good scan writes a patrol log and updates active
 * patrol state, while an out-of-order scan raises an alert. An accelerometer shake above a
 * sensitivity-based threshold raises a panic, and a dialog raises incident alerts. Every event is
 * also passed to report, which forwards it to ContactIdReporter only for a site with an approved
 * account number.
 */
package com.mimebex.guardpatrol;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Guard screen: shows the assigned site and the next checkpoint, records checkpoint scans in
 * sequence, and raises panic, incident and shift-end alerts. Each event is also reported to the
 * control room when the site's account number is approved.
 */
public class GuardActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Milliseconds after a panic during which further strong readings belong to the same shake.
     */
    private static final long PANIC_QUIET_MS = 3000;

    /**
     * custID and uid stay null when there is no session; every Firebase write is guarded on them.
     */
    private String custID;
    private String uid;
    private String guardName = "Guard";
    /**
     * Read from partitionNumber with 0 as the default, and passed with every report.
     */
    private int partition = 0;
    /**
     * Null until the site read returns, or when no site is assigned; scans, alerts and reports all
     * check it.
     */
    private Site site;
    /**
     * Holds the site's checkpoints with null entries removed, sorted by ascending sequence, so
     * list position is patrol order.
     */
    private final List<Site.Checkpoint> checkpoints = new ArrayList<>();
    /**
     * Index into checkpoints of the one to scan next; 0 starts a new patrol.
     */
    private int nextIndex = 0;

    private TextView tvSiteTitle, tvGuidance, tvStatus;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private SensorManager sensorManager;
    /**
     * Starting at 0 means the first strong reading always passes the quiet-period check.
     */
    private long lastPanicTime = 0;
    /**
     * Stored panic_sensitivity, 0-100; read on resume, since it is changed on the settings screen.
     */
    private int sensitivity = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard);

        tvSiteTitle = findViewById(R.id.tv_site_title);
        tvGuidance = findViewById(R.id.tv_patrol_guidance);
        tvStatus = findViewById(R.id.tv_status_text);
        findViewById(R.id.btn_report_incident).setOnClickListener(v -> showIncidentDialog());

        SessionManager session = SessionManager.getInstance(this);
        TextView tvMimic = findViewById(R.id.tv_mimic_banner);
        if (session.isMimicking()) {
            tvMimic.setVisibility(View.VISIBLE);
            tvMimic.setText(getString(R.string.mimicking_mode, session.getActiveCustID()));
        }

        // Null on devices without NFC; onResume and onPause check for that.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP delivers tag intents to this running instance through onNewIntent rather than
        // opening a new screen. FLAG_MUTABLE lets the system add the tag data to the intent.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // The monitor service is started each time this screen is created.
        startForegroundService(new Intent(this, PatrolMonitorService.class));

        custID = session.getActiveCustID();
        uid = FirebaseAuth.getInstance().getUid();
        // Placeholder title until the site loads; it stays when no site is assigned.
        tvSiteTitle.setText(R.string.no_site_assigned);
        if (custID == null || uid == null) return;
        // An admin viewing as this guard does not clock in, so no lastActive write and no clock-in
        // report.
        loadGuard(!session.isMimicking());
    }

    private DatabaseReference userRef() {
        return FirebasePathHelper.getUsersRef(custID).child(uid);
    }

    /**
     * Reads the guard, then the assigned site and the patrol in progress. A real sign-in clocks in
     * once the site is known, so the clock-in can be reported against it.
     */
    private void loadGuard(boolean clockIn) {
        // lastActive is written before the profile read, independently of it.
        if (clockIn) userRef().child("lastActive").setValue(System.currentTimeMillis());
        userRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String name = snapshot.child("name").getValue(String.class);
                if (name != null) guardName = name;
                Integer part = snapshot.child("partitionNumber").getValue(Integer.class);
                partition = part != null ? part : 0;
                String siteId = snapshot.child("assignedSiteId").getValue(String.class);
                // With no assigned site nothing further loads: no clock-in report, no progress
                // restore, and the guidance text stays unset.
                if (siteId == null) return;
                FirebasePathHelper.getSitesRef(custID).child(siteId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot siteSnap) {
                        // When the site node is missing, site stays null and restoreProgress still
                        // runs, so showNextCheckpoint shows no_site_assigned.
                        site = siteSnap.getValue(Site.class);
                        if (site != null) {
                            site.id = siteId;
                            tvSiteTitle.setText(site.name + " (" + site.address + ")");
                            checkpoints.clear();
                            for (Site.Checkpoint cp : site.checkpoints) if (cp != null) checkpoints.add(cp);
                            // Sequences 3, 1, 2 become the order 1, 2, 3.
                            checkpoints.sort(Comparator.comparingInt(cp -> cp.sequence));
                        }
                        // The control room's address is read here too: the service's config
                        // listener may not be attached yet after a cold start.
                        if (clockIn) FirebasePathHelper.getReportingConfigRef(custID).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot configSnap) {
                                ReportingConfig config = configSnap.getValue(ReportingConfig.class);
                                // The reporter is updated before the clock-in report so that
                                // report can use the fresh address. When the config is missing,
                                // the report still goes through with whatever the reporter already
                                // held.
                                if (config != null) {
                                    boolean approved = ReportingConfig.STATUS_APPROVED.equals(config.status);
                                    ContactIdReporter.getInstance(GuardActivity.this).updateConfig(config.activeIp, config.activePort, approved);
                                }
                                report(ContactIdEvent.CLOCK_IN_OUT, ContactIdEvent.Q_EVENT, 0, guardName + " clocked in");
                            }
                            @Override public void onCancelled(@NonNull DatabaseError error) {}
                        });
                        // Runs on every load, clock-in or not, and does not wait for the config
                        // read.
                        restoreProgress();
                    }
                    @Override public void onCancelled(@NonNull DatabaseError error) {}
                });
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * While a patrol is active, the next checkpoint follows the one in this guard's latest log.
     */
    private void restoreProgress() {
        FirebasePathHelper.getActivePatrolsRef(custID).child(uid).child("isPatrolActive").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot activeSnap) {
                // With no active patrol, nextIndex keeps its current value, which is 0 on a fresh
                // screen.
                if (!Boolean.TRUE.equals(activeSnap.getValue(Boolean.class))) {
                    showNextCheckpoint();
                    return;
                }
                // Ties on guardUid are ordered by key, and push keys sort by creation time, so
                // limitToLast(1) yields this guard's latest log.
                FirebasePathHelper.getPatrolLogsRef(custID).orderByChild("guardUid").equalTo(uid).limitToLast(1)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot logs) {
                                for (DataSnapshot log : logs.getChildren()) {
                                    int last = indexOf(log.child("checkpointId").getValue(String.class));
                                    // With 4 checkpoints, a last log at index 1 sets nextIndex to
                                    // 2. A log at index 3, the end of the round, or an unknown
                                    // checkpoint leaves it unchanged.
                                    if (last >= 0 && last + 1 < checkpoints.size()) nextIndex = last + 1;
                                }
                                showNextCheckpoint();
                            }
                            @Override public void onCancelled(@NonNull DatabaseError error) {}
                        });
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * Returns -1 when no checkpoint has that id, including for a null id.
     */
    private int indexOf(String checkpointId) {
        for (int i = 0; i < checkpoints.size(); i++) if (Objects.equals(checkpoints.get(i).id, checkpointId)) return i;
        return -1;
    }

    private static String label(Site.Checkpoint cp) {
        // Falls back to the checkpoint id when there is no description, so the label is never
        // blank while the id is set.
        return cp.description != null && !cp.description.isEmpty() ? cp.description : cp.id;
    }

    private void showNextCheckpoint() {
        if (site == null) {
            tvSiteTitle.setText(R.string.no_site_assigned);
        } else if (checkpoints.isEmpty()) {
            tvGuidance.setText(R.string.nfc_scan_instruction);
        } else {
            // nextIndex is only ever set to a value below checkpoints.size(), so this lookup stays
            // in range.
            tvGuidance.setText(getString(R.string.next_checkpoint, label(checkpoints.get(nextIndex))));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on each resume so a change on the settings screen applies when the guard returns
        // here.
        sensitivity = getSharedPreferences(SettingsActivity.PREFS_NAME, MODE_PRIVATE).getInt("panic_sensitivity", 50);
        // Null filters and tech lists route every tag to this screen while it is in front.
        if (nfcAdapter != null) nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        Sensor accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        if (accelerometer != null) sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);

        SessionManager session = SessionManager.getInstance(this);
        // A profile change that removes the guard role sends the user back to login with the task
        // cleared. This does not apply while an admin is mimicking.
        session.setSessionChangeListener(role -> {
            if (!session.isMimicking() && !"guard".equalsIgnoreCase(role)) {
                Toast.makeText(this, "Profile updated. Refreshing...", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        if (!session.isMimicking()) session.startProfileMonitor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each registration made in onResume is undone here, so nothing listens while the screen
        // is in the background.
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
        if (sensorManager != null) sensorManager.unregisterListener(this);
        SessionManager.getInstance(this).removeSessionChangeListener();
        SessionManager.getInstance(this).stopProfileMonitor();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        String scannedId = CheckpointManagementActivity.readTagId(intent);
        // Intents that carry no tag id are ignored.
        if (scannedId != null) handleScan(scannedId);
    }

    private void handleScan(String scannedId) {
        if (site == null || checkpoints.isEmpty()) {
            Toast.makeText(this, R.string.no_site_assigned, Toast.LENGTH_SHORT).show();
            return;
        }
        int index = indexOf(scannedId);
        if (index < 0) {
            tvStatus.setText("Unknown checkpoint tag: " + scannedId);
            return;
        }
        Site.Checkpoint scanned = checkpoints.get(index);
        Site.Checkpoint expected = checkpoints.get(nextIndex);
        // An out-of-order scan does not advance the patrol. With nextIndex 1 and a scan of index
        // 3, the message names checkpoint 1, an alert is raised and the scanned checkpoint's zone
        // is reported.
        if (index != nextIndex) {
            String msg = getString(R.string.incorrect_sequence_steps, label(expected));
            tvStatus.setText(msg);
            raiseAlert("SEQUENCE_BREAK", guardName + " scanned " + label(scanned) + " out of sequence");
            report(ContactIdEvent.CHECKPOINT_SEQ, ContactIdEvent.Q_EVENT, scanned.zoneNumber, msg);
            return;
        }

        long now = System.currentTimeMillis();
        DatabaseReference logsRef = FirebasePathHelper.getPatrolLogsRef(custID);
        // Each scan gets its own push key, so logs sort by creation time, which restoreProgress
        // relies on.
        String logId = logsRef.push().getKey();
        if (logId != null) {
            logsRef.child(logId).setValue(new PatrolLog(scanned.id, scanned.description, guardName, uid, custID, now,
                    lastKnownGps(), site.address, batteryText(), null));
        }
        userRef().child("lastActive").setValue(now);

        Map<String, Object> patrol = new HashMap<>();
        // Any checkpoint but the last advances the patrol. The next deadline uses the new next
        // checkpoint's delayFromPrevious in minutes; 15 gives now + 900000 ms. The 60L keeps the
        // multiplication in long.
        if (nextIndex + 1 < checkpoints.size()) {
            nextIndex++;
            patrol.put("isPatrolActive", true);
            patrol.put("nextDeadline", now + checkpoints.get(nextIndex).delayFromPrevious * 60L * 1000L);
            tvStatus.setText("Scanned " + label(scanned));
            showNextCheckpoint();
        } else {
            // The last checkpoint completes the round: nextIndex goes back to 0 and the patrol is
            // marked inactive with a finish time.
            nextIndex = 0;
            patrol.put("isPatrolActive", false);
            patrol.put("lastPatrolFinishTime", now);
            tvStatus.setText(R.string.patrol_complete);
            tvGuidance.setText(R.string.patrol_complete);
        }
        // updateChildren writes only these keys, so other fields under this guard's active patrol
        // node are kept.
        FirebasePathHelper.getActivePatrolsRef(custID).child(uid).updateChildren(patrol);
        report(ContactIdEvent.PATROL_CYCLE, ContactIdEvent.Q_EVENT, scanned.zoneNumber, "Checkpoint " + scanned.id);
    }

    private String lastKnownGps() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // Falls back to the network provider when GPS has no fix. The result is "lat,lng" text, or
        // null without permission or any location.
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return location != null ? location.getLatitude() + "," + location.getLongitude() : null;
    }

    private String batteryText() {
        BatteryManager bm = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        // Without a BatteryManager the text reports 0.
        int level = bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : 0;
        return getString(R.string.battery_format, level);
    }

    /**
     * Writes an alert with the fields PatrolMonitorService.triggerAlert writes, plus gps.
     */
    private void raiseAlert(String type, String message) {
        // With no alert key nothing is written and the caller is not told.
        DatabaseReference alertsRef = FirebasePathHelper.getAlertsRef(custID);
        String id = alertsRef.push().getKey();
        if (id == null) return;
        Map<String, Object> alert = new HashMap<>();
        alert.put("type", type);
        alert.put("guard_name", guardName);
        alert.put("guardUid", uid);
        alert.put("custID", custID);
        alert.put("siteId", site != null ? site.id : null);
        alert.put("siteAddress", site != null ? site.address : null);
        alert.put("message", message);
        alert.put("gps", lastKnownGps());
        alert.put("timestamp", System.currentTimeMillis());
        // Every alert starts unacknowledged.
        alert.put("acknowledged", false);
        alertsRef.child(id).setValue(alert);
    }

    /**
     * Reports to the control room only for a site whose account number is approved.
     */
    private void report(int code, int qualifier, int zone, String detail) {
        // Events for an unassigned site, an unapproved account or a missing account number are
        // dropped silently.
        if (site != null && site.accountNumberApproved && site.accountNumber != null) {
            ContactIdReporter.getInstance(this).report(site.accountNumber, partition, code, qualifier, zone, detail);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings before the guard is known are ignored, since an alert needs custID and uid.
        if (custID == null || uid == null) return;
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Total acceleration in units of g, gravity included, so a phone at rest reads about 1.0.
        // A magnitude of about 29.4 m/s² reads about 3.0 g.
        double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        // Sensitivity 0-100 maps to a threshold of 3.5 g down to 1.5 g; 50 gives 2.5 g.
        double threshold = 3.5 - 2.0 * sensitivity / 100.0;
        long now = System.currentTimeMillis();
        // Both conditions must hold. lastPanicTime moves only when a panic fires, so readings
        // within 3 s of the last alert are dropped however strong they are.
        if (gForce > threshold && now - lastPanicTime > PANIC_QUIET_MS) {
            lastPanicTime = now;
            String msg = getString(R.string.panic_alert_message);
            raiseAlert("PANIC", msg);
            report(ContactIdEvent.PANIC, ContactIdEvent.Q_EVENT, 0, msg);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private void showIncidentDialog() {
        if (custID == null || uid == null) return;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_report_incident, null);
        TextInputEditText etType = view.findViewById(R.id.et_incident_type);
        TextInputEditText etNote = view.findViewById(R.id.et_incident_note);
        new AlertDialog.Builder(this)
                .setTitle(R.string.report_incident_alert)
                .setView(view)
                .setPositiveButton(R.string.save_changes, (d, w) -> {
                    String type = etType.getText() != null ? etType.getText().toString().trim() : "";
                    String note = etNote.getText() != null ? etNote.getText().toString().trim() : "";
                    // A blank type becomes "INCIDENT". The alert type is upper-cased with
                    // Locale.ROOT, while the report detail keeps the type as typed, and the note
                    // may be empty.
                    if (type.isEmpty()) type = "INCIDENT";
                    raiseAlert(type.toUpperCase(Locale.ROOT), note);
                    report(ContactIdEvent.GENERAL_INCIDENT, ContactIdEvent.Q_EVENT, 0, type + ": " + note);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only logout, settings, messages and help are shown to a guard, whatever else the menu
        // file holds.
        for (int i = 0; i < menu.size(); i++) {
            int id = menu.getItem(i).getItemId();
            menu.getItem(i).setVisible(id == R.id.action_logout || id == R.id.action_settings
                    || id == R.id.action_messages || id == R.id.action_help);
        }
        if (SessionManager.getInstance(this).isMimicking()) {
            menu.findItem(R.id.action_logout).setTitle(R.string.return_to_admin);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            SessionManager session = SessionManager.getInstance(this);
            // Leaving mimic mode goes back to the admin screen with no shift-end alert or report.
            if (session.isMimicking()) {
                session.stopMimicking();
                startActivity(new Intent(this, AdminActivity.class));
            } else {
                if (custID != null && uid != null) {
                    String msg = getString(R.string.guard_logged_out);
                    raiseAlert("SHIFT_END", msg);
                    // Clock-out is CLOCK_IN_OUT with Q_RESTORE, while clock-in used Q_EVENT. Alert
                    // and report are sent before logout, while custID and uid are still valid.
                    report(ContactIdEvent.CLOCK_IN_OUT, ContactIdEvent.Q_RESTORE, 0, msg);
                }
                session.logout();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            // Runs on both paths, so this screen never stays under the next one.
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_messages) {
            startActivity(new Intent(this, ChatListActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            Intent helpIntent = new Intent(this, HelpActivity.class);
            // Tells HelpActivity which role's help to show.
            helpIntent.putExtra("role", "guard");
            startActivity(helpIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
