/*
 * Runs the supervisor home screen: a list of unacknowledged alerts for the session's active
 * customer ID and a satellite map. A realtime database listener rebuilds the shared alertList on
 * every change and refreshes AlertAdapter. From each row the supervisor can acknowledge an alert
 * or, for late-shift alerts, dismiss it with a reason; tapping a row centres the map on that
 * alert's GPS position. onCreate starts the monitoring service, the permission prompts and the
 * listeners, onResume and onPause attach and detach the session-change listener and profile
 * monitor, and onDestroy removes the listeners under the customer ID they were attached with. The
 * options menu opens the other management screens and handles logout or leaving mimic mode.
 */
package com.mimebex.guardpatrol;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SupervisorActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "SupervisorActivity";
    /**
     * Null until onMapReady runs; focusOnGuard checks for null, while centerOnSupervisor is only
     * called from onMapReady, after the field is set.
     */
    private GoogleMap googleMap;
    /**
     * Backing list of alertAdapter, shared by reference, so clearing and refilling it followed by
     * notifyDataSetChanged updates the ListView, and item-click positions index straight into it.
     */
    private final ArrayList<AlertEntry> alertList = new ArrayList<>();
    private AlertAdapter alertAdapter;
    private final Handler monitorHandler = new Handler(Looper.getMainLooper());
    /**
     * Customer ID the listeners were attached under, kept so onDestroy detaches from the same
     * references even if the session's active ID changes later.
     */
    private String listenedCustID;
    /**
     * Kept only so onDestroy can detach them; they stay null when no active customer ID was
     * available at creation.
     */
    private ValueEventListener alertsListener, companyInfoListener;

    /**
     * Plain holder for one alert node as read in listenForAlerts; any field may be null except
     * timestamp, which becomes 0 when the node has none.
     */
    private static class AlertEntry {
        String id, type, guard, site, message, gps;
        long timestamp;
        AlertEntry(String id, String type, String guard, String site, String message, String gps, long timestamp) {
            this.id = id; this.type = type; this.guard = guard; this.site = site; this.message = message; this.gps = gps; this.timestamp = timestamp;
        }
    }

    /**
     * The layout resource passed to super is 0 because getView inflates item_alert itself rather
     * than relying on ArrayAdapter's default view.
     */
    private class AlertAdapter extends ArrayAdapter<AlertEntry> {
        AlertAdapter(Context context, List<AlertEntry> alerts) { super(context, 0, alerts); }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when the ListView supplies one and inflates a new one only
            // otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_alert, parent, false);
            }

            AlertEntry alert = getItem(position);
            if (alert != null) {
                TextView tvType = convertView.findViewById(R.id.tv_alert_type);
                TextView tvInfo = convertView.findViewById(R.id.tv_alert_guard);
                MaterialButton btnAck = convertView.findViewById(R.id.btn_acknowledge);
                MaterialButton btnDismiss = convertView.findViewById(R.id.btn_dismiss);

                tvType.setText(alert.type);
                // Builds the info text from whatever is present, e.g. guard "Sam", site "Gate 3",
                // message "Late" gives "Sam\nat Gate 3\nNote: Late"; a null guard or site is
                // simply left out.
                StringBuilder info = new StringBuilder();
                if (alert.guard != null) info.append(alert.guard);
                if (alert.site != null) info.append("\nat ").append(alert.site);
                
                // Show the message if present
                if (alert.message != null && !alert.message.isEmpty()) {
                    info.append("\nNote: ").append(alert.message);
                }
                tvInfo.setText(info.toString());

                // Listeners are reassigned on every bind so that a recycled row acts on the alert
                // it currently shows, not the one it was first built for.
                btnAck.setOnClickListener(v -> acknowledgeAlert(alert.id));

                // Only LATE_SHIFT alerts (any letter case) can be dismissed; the else branch must
                // hide the button explicitly because a recycled row may still have it visible from
                // an earlier late-shift alert.
                if ("LATE_SHIFT".equalsIgnoreCase(alert.type)) {
                    btnDismiss.setVisibility(View.VISIBLE);
                    btnDismiss.setOnClickListener(v -> showDismissDialog(alert.id));
                } else {
                    btnDismiss.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // EdgeToEdge.enable is called before super.onCreate so the window is configured before any
        // content is set.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervisor);

        ListView lvAlerts = findViewById(R.id.lv_active_alerts);
        // The adapter wraps alertList itself, not a copy, which is what lets the database listener
        // update the list in place.
        alertAdapter = new AlertAdapter(this, alertList);
        lvAlerts.setAdapter(alertAdapter);

        // Subscribes this device to the supervisor alerts messaging topic so pushes arrive even
        // when this screen is not open.
        FirebaseMessaging.getInstance().subscribeToTopic("supervisor_alerts");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.supervisor_map);
        // getMapAsync calls onMapReady later on the main thread; if the fragment is missing the
        // map stays null and focusOnGuard does nothing.
        if (mapFragment != null) mapFragment.getMapAsync(this);

        startForegroundMonitor();
        requestNotificationPermission();
        checkAndRequestBatteryOptimizations();
        UpdateManager.checkAndTriggerUpdate(this);

        // Position maps directly onto alertList because the adapter shows that same list in the
        // same order.
        lvAlerts.setOnItemClickListener((parent, view, position, id) -> {
            AlertEntry entry = alertList.get(position);
            focusOnGuard(entry.gps, entry.guard);
        });

        // These listeners, and the alert list, rely on an active customer ID; without one they
        // return early and the list stays empty.
        listenForAlerts();
        listenForCompanyInfo();
        startScheduleMonitor();

        SessionManager session = SessionManager.getInstance(this);
        TextView tvMimic = findViewById(R.id.tv_mimic_banner);
        // The mimic banner is only made visible here, showing the customer ID being mimicked.
        if (session.isMimicking()) {
            tvMimic.setVisibility(View.VISIBLE);
            tvMimic.setText(getString(R.string.mimicking_mode, session.getActiveCustID()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestNotificationPermission();
        // Asks again for fine location on every resume while it is not granted, with request code
        // 100, the same code onMapReady uses.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
        }
        SessionManager session = SessionManager.getInstance(this);
        // If the profile's role changes to anything other than supervisor outside mimic mode, the
        // user is sent back to login; clearing the task keeps Back from returning to this screen.
        session.setSessionChangeListener(role -> {
            if (!session.isMimicking() && !"supervisor".equalsIgnoreCase(role)) {
                Toast.makeText(this, "Profile updated. Refreshing...", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        // Profile monitoring is skipped in mimic mode, so a mimicking admin is never redirected by
        // the role check above.
        if (!session.isMimicking()) {
            session.startProfileMonitor();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume so no session callback or profile monitor runs while the screen is
        // paused.
        SessionManager.getInstance(this).removeSessionChangeListener();
        SessionManager.getInstance(this).stopProfileMonitor();
    }

    private void startForegroundMonitor() {
        Intent serviceIntent = new Intent(this, PatrolMonitorService.class);
        // A service started with startForegroundService must promote itself to the foreground
        // shortly after starting, or the platform stops it.
        startForegroundService(serviceIntent);
    }

    private void checkAndRequestBatteryOptimizations() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // This runs once when the screen is created, so declining the prompt does not bring it
        // straight back on the next resume.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
        // versions no request is needed and nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        // setMyLocationEnabled requires the location permission, so it is only turned on after
        // this check passes.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            centerOnSupervisor();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            // Without permission the camera moves to a fixed position at zoom 14 instead of the
            // supervisor's location.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-25.7440, 29.4610), 14f));
        }
    }

    private void centerOnSupervisor() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Uses the last known GPS fix and falls back to the network provider; if both are null
            // the camera is left where it is, since no fresh fix is requested.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 16f));
            }
        }
    }

    private void focusOnGuard(String gpsString, String guardName) {
        // Expects "lat,lng", e.g. "12.5, 30.25" splits and trims to lat 12.5 and lng 30.25; a
        // non-numeric part throws and is only logged, and each successful tap adds another marker
        // without removing earlier ones.
        if (gpsString != null && gpsString.contains(",") && googleMap != null) {
            try {
                String[] latLng = gpsString.split(",");
                double lat = Double.parseDouble(latLng[0].trim());
                double lng = Double.parseDouble(latLng[1].trim());
                LatLng location = new LatLng(lat, lng);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 18f));
                googleMap.addMarker(new MarkerOptions().position(location).title(guardName));
            } catch (Exception e) {
                Log.e(TAG, "Error parsing GPS for focus", e);
            }
        }
    }

    private void listenForAlerts() {
        String activeCustID = SessionManager.getInstance(this).getActiveCustID();
        // With no active customer ID nothing is attached, and listenedCustID stays null.
        if (activeCustID == null) return;

        listenedCustID = activeCustID;
        alertsListener = FirebasePathHelper.getAlertsRef(activeCustID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Every change rebuilds the list from the whole snapshot, so an alert drops out on
                // the next callback once it is acknowledged or dismissed.
                alertList.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    Boolean ack = ds.child("acknowledged").getValue(Boolean.class);
                    // A missing acknowledged flag counts as not acknowledged, so new alerts
                    // without the field are shown.
                    if (ack != null && ack) continue;
                    
                    String id = ds.getKey();
                    String type = ds.child("type").getValue(String.class);
                    String guard = ds.child("guard_name").getValue(String.class);
                    // The guard name is read from guard_name first and from guardName only when
                    // the first is absent.
                    if (guard == null) guard = ds.child("guardName").getValue(String.class);
                    String site = ds.child("siteAddress").getValue(String.class);
                    String msg = ds.child("message").getValue(String.class);
                    String gps = ds.child("gps").getValue(String.class);
                    Long ts = ds.child("timestamp").getValue(Long.class);

                    // A missing timestamp is stored as 0 rather than left null, since the field is
                    // a primitive long.
                    alertList.add(new AlertEntry(id, type, guard, site, msg, gps, Objects.requireNonNullElse(ts, 0L)));
                }
                // Must follow the refill; without it the ListView keeps drawing stale rows from
                // the changed list.
                alertAdapter.notifyDataSetChanged();
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void acknowledgeAlert(String alertId) {
        String activeCustID = SessionManager.getInstance(this).getActiveCustID();
        if (activeCustID == null) return;
        
        // Only the acknowledged flag is written; the row disappears when the alerts listener sees
        // the change, and the toast appears only on success, with failures giving no feedback.
        FirebasePathHelper.getAlertsRef(activeCustID).child(alertId).child("acknowledged").setValue(true)
                .addOnSuccessListener(aVoid -> Toast.makeText(this, "Alert Acknowledged", Toast.LENGTH_SHORT).show());
    }

    private void showDismissDialog(String alertId) {
        String activeCustID = SessionManager.getInstance(this).getActiveCustID();
        if (activeCustID == null) return;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_dismiss_reason, null);
        TextInputEditText etReason = dialogView.findViewById(R.id.et_dismiss_reason);

        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_dismiss)
                .setView(dialogView)
                .setPositiveButton(R.string.dismiss, (dialog, which) -> {
                    // A null or blank entry after trimming becomes "No reason provided", so
                    // dismissReason is never empty.
                    String reason = etReason.getText() != null ? etReason.getText().toString().trim() : "No reason provided";
                    if (reason.isEmpty()) reason = "No reason provided";
                    
                    // All four fields go in one updateChildren call so they land together; setting
                    // acknowledged to true also removes the alert from the list through the
                    // listener, and dismissTimestamp is in device-clock milliseconds.
                    Map<String, Object> updates = new HashMap<>();
                    updates.put("acknowledged", true);
                    updates.put("dismissed", true);
                    updates.put("dismissReason", reason);
                    updates.put("dismissTimestamp", System.currentTimeMillis());

                    FirebasePathHelper.getAlertsRef(activeCustID).child(alertId).updateChildren(updates)
                            .addOnSuccessListener(aVoid -> Toast.makeText(this, "Alert Dismissed", Toast.LENGTH_SHORT).show());
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void listenForCompanyInfo() {
        String activeCustID = SessionManager.getInstance(this).getActiveCustID();
        if (activeCustID == null) return;

        companyInfoListener = FirebasePathHelper.getInfoRef(activeCustID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Sets the title to the company name plus " (Supervisor)", e.g. "North" gives
                // "North (Supervisor)"; a missing node or name leaves the title unchanged.
                if (snapshot.exists()) {
                    String name = snapshot.child("name").getValue(String.class);
                    if (name != null && getSupportActionBar() != null) getSupportActionBar().setTitle(name + " (Supervisor)");
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void startScheduleMonitor() {
        // The runnable first runs after 1000 ms and then reposts itself every 30000 ms on the main
        // looper until onDestroy clears the handler.
        monitorHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                monitorHandler.postDelayed(this, 30000);
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every pending post stops the self-reposting runnable; without it the handler
        // would keep rescheduling after the activity is gone.
        monitorHandler.removeCallbacksAndMessages(null);
        // Detaches using listenedCustID, the ID used when attaching, so the listener is removed
        // from the reference it was added to.
        if (alertsListener != null) FirebasePathHelper.getAlertsRef(listenedCustID).removeEventListener(alertsListener);
        if (companyInfoListener != null) FirebasePathHelper.getInfoRef(listenedCustID).removeEventListener(companyInfoListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The panic sensitivity entry of the shared menu is hidden for the supervisor role.
        MenuItem sensitivityItem = menu.findItem(R.id.action_panic_sensitivity);
        if (sensitivityItem != null) {
            sensitivityItem.setVisible(false);
        }

        MenuItem logoutItem = menu.findItem(R.id.action_logout);
        // In mimic mode the logout entry instead reads as a return to the admin screen, matching
        // what onOptionsItemSelected does.
        if (logoutItem != null && SessionManager.getInstance(this).isMimicking()) {
            logoutItem.setTitle(R.string.return_to_admin);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            SessionManager session = SessionManager.getInstance(this);
            // Mimic mode ends the mimic and opens AdminActivity, while a real logout clears the
            // task and opens LoginActivity; both paths then finish this screen.
            if (session.isMimicking()) {
                session.stopMimicking();
                startActivity(new Intent(this, AdminActivity.class));
            } else {
                session.logout();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_messages) {
            startActivity(new Intent(this, ChatListActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_manage_guards) {
            startActivity(new Intent(this, ManageGuardsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_manage_sites) {
            startActivity(new Intent(this, SiteManagementActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_log_reports) {
            startActivity(new Intent(this, LogReportActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_manage_hub) {
            startActivity(new Intent(this, HubManagementActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_control_room) {
            startActivity(new Intent(this, ControlRoomSettingsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            Intent helpIntent = new Intent(this, HelpActivity.class);
            // Passes the supervisor role so the help screen knows which role is asking.
            helpIntent.putExtra("role", "supervisor");
            startActivity(helpIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
