/*
 * Lists every site, across all companies, that has a non-empty requested account number not yet
 * approved, and lets an admin approve or reject it. One value listener on the companies node
 * rebuilds the pending list on each change and refreshes the adapter. Approve and reject write to
 * that site's node, which fires the listener again, so the handled row drops out. A successful
 * write shows a toast and records an audit entry.
 */
package com.mimebex.guardpatrol;

import android.annotation.SuppressLint;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class AccountApprovalActivity extends AppCompatActivity {
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place rather
     * than replaced.
     */
    private final List<PendingAccount> pendingList = new ArrayList<>();
    private PendingAccountAdapter adapter;
    /**
     * Kept so onDestroy can detach the same listener.
     */
    private ValueEventListener companiesListener;

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_approval);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.account_approvals);
        }

        ListView lvPending = findViewById(R.id.lv_pending_accounts);
        adapter = new PendingAccountAdapter(this, pendingList);
        lvPending.setAdapter(adapter);

        // Runs after the adapter is set, because onDataChange calls adapter.notifyDataSetChanged.
        listenForPendingAccounts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops database updates from reaching this activity's list and adapter after it
        // is destroyed.
        if (companiesListener != null) FirebaseDatabase.getInstance().getReference("companies").removeEventListener(companiesListener);
    }

    private void listenForPendingAccounts() {
        companiesListener = FirebaseDatabase.getInstance().getReference("companies").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each snapshot is the whole companies node, so clearing first makes the list a
                // full rebuild instead of appending duplicates.
                pendingList.clear();
                for (DataSnapshot compSnap : snapshot.getChildren()) {
                    String custID = compSnap.getKey();
                    // If info/name is absent this is null, and the row text formats it as "null".
                    String companyName = compSnap.child("info/name").getValue(String.class);
                    
                    DataSnapshot sitesSnap = compSnap.child("sites");
                    for (DataSnapshot siteSnap : sitesSnap.getChildren()) {
                        Site site = siteSnap.getValue(Site.class);
                        // For example, account number "12345" with approved false is listed, while
                        // a null or "" number, or an approved flag of true, is skipped.
                        if (site != null && site.accountNumber != null && !site.accountNumber.isEmpty() && !site.accountNumberApproved) {
                            // The id comes from the snapshot key because approve and reject build
                            // their write path from it.
                            site.id = siteSnap.getKey();
                            pendingList.add(new PendingAccount(custID, companyName, site));
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * Only the approved flag is written and the account number stays, so the next rebuild filters
     * this site out.
     */
    private void approveAccount(PendingAccount item) {
        FirebaseDatabase.getInstance().getReference("companies")
                .child(item.custID)
                .child("sites")
                .child(item.site.id)
                .child("accountNumberApproved")
                .setValue(true)
                .addOnSuccessListener(v -> {
                    Toast.makeText(this, "Account approved", Toast.LENGTH_SHORT).show();
                    AuditLogger.log("Admin", "APPROVE_ACCOUNT", "Approved account " + item.site.accountNumber + " for " + item.site.name, item.custID);
                });
    }

    /**
     * Two separate writes are issued, and the toast and audit entry wait only on the flag write.
     */
    private void rejectAccount(PendingAccount item) {
        // Clear the requested account number and mark it as not approved
        DatabaseReference siteRef = FirebaseDatabase.getInstance().getReference("companies")
                .child(item.custID).child("sites").child(item.site.id);
        
        // With no account number the site fails the non-empty check, so it leaves the pending
        // list.
        siteRef.child("accountNumber").removeValue();
        siteRef.child("accountNumberApproved").setValue(false)
                .addOnSuccessListener(v -> {
                    Toast.makeText(this, "Account rejected", Toast.LENGTH_SHORT).show();
                    AuditLogger.log("Admin", "REJECT_ACCOUNT", "Rejected account for " + item.site.name, item.custID);
                });
    }

    /**
     * Pairs a site with its company key, which the write path needs, and the company name, which
     * the row shows.
     */
    private static class PendingAccount {
        String custID;
        String companyName;
        Site site;

        PendingAccount(String custID, String companyName, Site site) {
            this.custID = custID;
            this.companyName = companyName;
            this.site = site;
        }
    }

    private class PendingAccountAdapter extends ArrayAdapter<PendingAccount> {
        PendingAccountAdapter(AccountApprovalActivity context, List<PendingAccount> list) {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0, list);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused when given, and a new one is inflated only otherwise.
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_pending_account, parent, false);
            }
            PendingAccount item = getItem(position);
            if (item != null) {
                TextView tvName = v.findViewById(R.id.tv_company_site_name);
                TextView tvAccount = v.findViewById(R.id.tv_account_number);
                Button btnApprove = v.findViewById(R.id.btn_approve_account);
                Button btnReject = v.findViewById(R.id.btn_reject_account);

                tvName.setText(String.format("%s - %s", item.companyName, item.site.name));
                tvAccount.setText(String.format("Requested Account: %s", item.site.accountNumber));

                // Listeners are reset on every bind so a recycled row's buttons act on the item
                // now at this position.
                btnApprove.setOnClickListener(v1 -> approveAccount(item));
                btnReject.setOnClickListener(v1 -> rejectAccount(item));
            }
            return v;
        }
    }
}
