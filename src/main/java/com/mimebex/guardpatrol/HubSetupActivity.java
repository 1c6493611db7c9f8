/*
 * Takes a hub name from the form and creates a record with a freshly pushed key under the hub
 * config path of the session's active company. It then writes an audit entry, shows a toast and
 * closes. It uses getActiveCustID rather than getCustID, so the hub lands in whichever company is
 * active at the time.
 */
package com.mimebex.guardpatrol;

import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DatabaseReference;

/**
 * Registers a new hub under the active company's hub_config. Talking to the hub itself is the
 * device's part.
 */
public class HubSetupActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_setup);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.hub_setup_title);

        TextInputEditText etName = findViewById(R.id.et_hub_name);
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            String name = etName.getText() != null ? etName.getText().toString().trim() : "";
            String custID = SessionManager.getInstance(this).getActiveCustID();
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.hub_name_required, Toast.LENGTH_SHORT).show();
                return;
            }
            // With no active company the click does nothing at all: no toast, no write and no
            // finish.
            if (custID == null) return;
            DatabaseReference hubsRef = FirebasePathHelper.getHubConfigRef(custID);
            // push() makes a unique, time-ordered key on the client. The same key becomes both the
            // child name and the HubDevice id, so path and record always agree.
            String id = hubsRef.push().getKey();
            if (id == null) return;
            hubsRef.child(id).setValue(new HubDevice(id, custID, name));
            // setValue returns at once, so the audit entry, the success toast and finish follow
            // without waiting for the database write to complete.
            AuditLogger.log("Supervisor", "ADD_HUB", "Added Hub " + name, custID);
            Toast.makeText(this, R.string.hub_linked_success, Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
