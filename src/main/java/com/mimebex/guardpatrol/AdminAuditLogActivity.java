/*
 * Shows every admin audit entry as a live list, newest first. One Firebase listener on audit_logs,
 * ordered by timestamp, rebuilds the whole list on each change and refreshes the ListView adapter.
 * The listener is attached in onCreate and detached in onDestroy, so updates stop when the screen
 * closes.
 */
package com.mimebex.guardpatrol;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Lists the audit log written by AuditLogger, newest first, and follows it live.
 */
public class AdminAuditLogActivity extends AppCompatActivity {
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place, so the adapter
     * built on it keeps seeing the current entries.
     */
    private final ArrayList<String> displayList = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ValueEventListener logListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_audit_log);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.audit_logs);

        ListView lv = findViewById(R.id.lv_audit_logs);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, displayList);
        lv.setAdapter(adapter);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        // Each change delivers the full set of entries, not a delta, which is why onDataChange
        // clears and rebuilds the list.
        logListener = FirebaseDatabase.getInstance().getReference("audit_logs").orderByChild("timestamp").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                displayList.clear();
                for (DataSnapshot s : snapshot.getChildren()) {
                    AdminAuditLog log = s.getValue(AdminAuditLog.class);
                    // Entries that cannot be mapped to AdminAuditLog are skipped rather than shown
                    // as blanks.
                    if (log == null) continue;
                    // Ordered by time ascending, so each entry goes to the top.
                    displayList.add(0, sdf.format(new Date(log.timestamp)) + " | " + log.adminName + "\n"
                            + log.action + ": " + log.details + "\nCompany: " + log.custID);
                }
                adapter.notifyDataSetChanged();
            }
            // Read errors are ignored, so the list keeps whatever it last showed.
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Rebuilds the same ordered query as onCreate to detach the stored listener.
        FirebaseDatabase.getInstance().getReference("audit_logs").orderByChild("timestamp").removeEventListener(logListener);
    }
}
