/*
 * Lists companies whose reporting configuration is awaiting approval and lets an admin approve or
 * reject each one. A value listener on the "companies" node rebuilds requestList on every change,
 * keeping only entries whose reporting_config status is pending, and the adapter draws one row per
 * entry from that same list. Approving copies the pending endpoint into the active fields and
 * rejecting clears the pending fields. Both write the whole config back and log an audit entry on
 * success. The listener is attached in onCreate and detached in onDestroy.
 */
package com.mimebex.guardpatrol;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReportingApprovalActivity extends AppCompatActivity {
    /**
     * The adapter holds this same list instance, so it must be cleared and refilled in place,
     * never reassigned, or the adapter would keep drawing the old list.
     */
    private final List<PendingRequest> requestList = new ArrayList<>();
    private RequestAdapter adapter;
    /**
     * Kept so onDestroy can detach exactly this listener from the "companies" path.
     */
    private ValueEventListener requestsListener;

    /**
     * One row of the screen: the company key, its display name (null if info/name is absent) and
     * the config object as read from the snapshot.
     */
    private static class PendingRequest {
        String custID;
        String companyName;
        ReportingConfig config;

        PendingRequest(String custID, String companyName, ReportingConfig config) {
            this.custID = custID;
            this.companyName = companyName;
            this.config = config;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporting_approval);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.reporting_approvals);
        
        ListView lv = findViewById(R.id.lv_pending_configs);
        // Created before listenForRequests because the data callback calls
        // adapter.notifyDataSetChanged.
        adapter = new RequestAdapter(this, requestList);
        lv.setAdapter(adapter);
        
        listenForRequests();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches through a fresh reference to the same "companies" path that listenForRequests
        // attached to.
        if (requestsListener != null) FirebaseDatabase.getInstance().getReference("companies").removeEventListener(requestsListener);
    }

    /**
     * Listens to the whole companies node, so a change under any company re-delivers every company
     * in one snapshot.
     */
    private void listenForRequests() {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("companies");
        requestsListener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Cleared first so each snapshot replaces the rows instead of appending
                // duplicates.
                requestList.clear();
                for (DataSnapshot s : snapshot.getChildren()) {
                    String id = s.getKey();
                    String name = s.child("info/name").getValue(String.class);
                    ReportingConfig config = s.child("reporting_config").getValue(ReportingConfig.class);
                    
                    // Companies with no reporting_config, or with status APPROVED or NONE, are
                    // skipped; the constant-first equals also treats a null status as not pending.
                    if (config != null && ReportingConfig.STATUS_PENDING.equals(config.status)) {
                        requestList.add(new PendingRequest(id, name, config));
                    }
                }
                adapter.notifyDataSetChanged();
            }
            // Read errors are ignored and the list keeps whatever was last loaded.
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void approveRequest(PendingRequest req) {
        ReportingConfig config = req.config;
        config.activeIp = config.pendingIp;
        config.activePort = config.pendingPort;
        config.status = ReportingConfig.STATUS_APPROVED;

        FirebasePathHelper.getReportingConfigRef(req.custID)
            .setValue(config).addOnSuccessListener(aVoid -> {
                Toast.makeText(this, "Configuration approved", Toast.LENGTH_SHORT).show();
                AuditLogger.log("Admin", "APPROVE_CONFIG", "Approved Control Room config for " + req.companyName, req.custID);
            });
    }

    /**
     * Status NONE removes the row on the next snapshot. Only the pending fields are cleared, so an
     * earlier approved active endpoint stays in effect.
     */
    private void rejectRequest(PendingRequest req) {
        ReportingConfig config = req.config;
        config.status = ReportingConfig.STATUS_NONE;
        config.pendingIp = null;
        config.pendingPort = 0;

        FirebasePathHelper.getReportingConfigRef(req.custID)
            .setValue(config).addOnSuccessListener(aVoid -> {
                Toast.makeText(this, "Configuration rejected", Toast.LENGTH_SHORT).show();
                AuditLogger.log("Admin", "REJECT_CONFIG", "Rejected Control Room config for " + req.companyName, req.custID);
            });
    }

    /**
     * Passes 0 as the resource because getView inflates item_pending_config itself.
     */
    private class RequestAdapter extends ArrayAdapter<PendingRequest> {
        RequestAdapter(Context ctx, List<PendingRequest> list) { super(ctx, 0, list); }

        @Override @NonNull
        public View getView(int pos, View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when one is passed in and inflates a new one only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_pending_config, parent, false);
            }
            PendingRequest item = getItem(pos);
            if (item != null) {
                TextView name = convertView.findViewById(R.id.tv_company_name);
                TextView current = convertView.findViewById(R.id.tv_current_config);
                TextView pending = convertView.findViewById(R.id.tv_pending_config);
                Button approve = convertView.findViewById(R.id.btn_approve);
                Button reject = convertView.findViewById(R.id.btn_reject);

                name.setText(item.companyName);
                
                String activeEp = item.config.activeIp != null ? String.format(Locale.getDefault(), "%s:%d", item.config.activeIp, item.config.activePort) : getString(R.string.not_configured);
                current.setText(getString(R.string.current_config_format, activeEp));

                pending.setText(getString(R.string.pending_config_format, String.format(Locale.getDefault(), "%s:%d", item.config.pendingIp, item.config.pendingPort)));

                // Rebound on every getView call so that a recycled row acts on the item it now
                // shows, not the one it showed before.
                approve.setOnClickListener(v -> approveRequest(item));
                reject.setOnClickListener(v -> rejectRequest(item));
            }
            return convertView;
        }
    }
}
