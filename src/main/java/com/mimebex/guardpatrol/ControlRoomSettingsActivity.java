/*
 * Lets the user see the customer's reporting endpoint and request a new address and port. onCreate
 * resolves the active customer from SessionManager and attaches a live listener to that customer's
 * reporting-config node. The listener keeps currentConfig and the screen in step with the stored
 * value, and onDestroy detaches it. The test button only probes a TCP connection through
 * ContactIdReporter. Submit writes the entered values as pending to the same node, records an
 * audit entry and closes the screen, leaving the active values unchanged.
 */
package com.mimebex.guardpatrol;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class ControlRoomSettingsActivity extends AppCompatActivity {

    /**
     * Customer whose config node is read and written; a null value ends the activity before any
     * listener is attached.
     */
    private String activeCustID;
    private TextInputEditText etAddress, etPort;
    private TextView tvActiveAddress, tvStatus;

    /**
     * Latest value from the listener, or null before the first callback or when the node is empty;
     * submitRequest edits it in place.
     */
    private ReportingConfig currentConfig;
    /**
     * Kept so onDestroy can remove exactly this listener; it stays null if onCreate ended early.
     */
    private ValueEventListener configListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_room_settings);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        etAddress = findViewById(R.id.et_address);
        etPort = findViewById(R.id.et_port);
        tvActiveAddress = findViewById(R.id.tv_active_address);
        tvStatus = findViewById(R.id.tv_current_status);
        MaterialButton btnTest = findViewById(R.id.btn_test);
        MaterialButton btnSubmit = findViewById(R.id.btn_submit);

        activeCustID = SessionManager.getInstance(this).getActiveCustID();
        // Returning here skips loadCurrentConfig, so configListener stays null and onDestroy never
        // looks up a reference for a null customer.
        if (activeCustID == null) {
            Toast.makeText(this, "Session error", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        loadCurrentConfig();

        btnTest.setOnClickListener(v -> testConnection());
        btnSubmit.setOnClickListener(v -> submitRequest());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the listener keeps firing and holding the views after the screen closes.
        if (configListener != null) FirebasePathHelper.getReportingConfigRef(activeCustID).removeEventListener(configListener);
    }

    private void loadCurrentConfig() {
        // addValueEventListener reports the current value once, then again on every change until
        // removed.
        configListener = FirebasePathHelper.getReportingConfigRef(activeCustID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                currentConfig = snapshot.getValue(ReportingConfig.class);
                if (currentConfig != null) {
                    String activeAddr = currentConfig.activeIp != null ? (currentConfig.activeIp + ":" + currentConfig.activePort) : getString(R.string.not_configured);
                    tvActiveAddress.setText(activeAddr);

                    // A pending request overwrites both fields on every update, so the form shows
                    // what is waiting for approval.
                    if (ReportingConfig.STATUS_PENDING.equals(currentConfig.status)) {
                        tvStatus.setText(R.string.status_pending_approval);
                        etAddress.setText(currentConfig.pendingIp);
                        etPort.setText(String.valueOf(currentConfig.pendingPort));
                    } else {
                        tvStatus.setText(R.string.status_active);
                        // Active values are copied only into an empty address field, so later
                        // updates do not replace what the user is typing.
                        if (etAddress.getText() == null || etAddress.getText().toString().isEmpty()) {
                            etAddress.setText(currentConfig.activeIp);
                            etPort.setText(String.valueOf(currentConfig.activePort));
                        }
                    }
                }
            }
            // A cancelled read leaves the screen and currentConfig as they were.
            @Override public void onCancelled(DatabaseError error) {}
        });
    }

    /**
     * Validates like submitRequest but saves nothing. Integer.parseInt accepts ports outside
     * 0–65535, e.g. 70000; InetSocketAddress then throws inside the reporter and the result
     * arrives as a failed test.
     */
    private void testConnection() {
        String ip = etAddress.getText() != null ? etAddress.getText().toString().trim() : "";
        String portStr = etPort.getText() != null ? etPort.getText().toString().trim() : "";

        if (ip.isEmpty() || portStr.isEmpty()) {
            Toast.makeText(this, R.string.fields_blank_error, Toast.LENGTH_SHORT).show();
            return;
        }

        int port;
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid port", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.testing_connection, Toast.LENGTH_SHORT).show();

        ContactIdReporter.getInstance(this).testConnection(ip, port, (success, error) -> {
            // The reporter calls back on its worker thread, so the Toast is posted to the UI
            // thread.
            runOnUiThread(() -> {
                if (success) {
                    Toast.makeText(this, R.string.connection_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.connection_failed, error), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void submitRequest() {
        String ip = etAddress.getText() != null ? etAddress.getText().toString().trim() : "";
        String portStr = etPort.getText() != null ? etPort.getText().toString().trim() : "";

        if (ip.isEmpty() || portStr.isEmpty()) {
            Toast.makeText(this, R.string.fields_blank_error, Toast.LENGTH_SHORT).show();
            return;
        }

        int port;
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid port", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // setValue replaces the whole node, so starting from the loaded config keeps its active
        // address and port; without one, a fresh ReportingConfig is written with only the pending
        // fields and status set here.
        ReportingConfig config = currentConfig != null ? currentConfig : new ReportingConfig();
        config.pendingIp = ip;
        config.pendingPort = port;
        config.status = ReportingConfig.STATUS_PENDING;

        FirebasePathHelper.getReportingConfigRef(activeCustID)
                .setValue(config)
                .addOnSuccessListener(unused -> {
                    Toast.makeText(this, R.string.request_submitted, Toast.LENGTH_SHORT).show();
                    // Runs only after the write succeeded, so the audit entry matches a stored
                    // request; on failure the screen stays open for another try.
                    AuditLogger.log(activeCustID, "REPORTING_CONFIG_REQUEST", 
                            "Requested Control Room change to " + ip + ":" + port, activeCustID);
                    finish();
                })
                .addOnFailureListener(e -> Toast.makeText(this, "Request failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
    }
}
