/*
 * Admin dashboard that shows a live list of all companies and opens the onboarding, audit log,
 * account approval, reporting approval, chat, admin management and help screens. Tapping a company
 * offers to mimic its supervisor or guard or to edit it. The company objects and their display
 * strings are rebuilt together on each database change, so a tapped row's position indexes the
 * matching company. While in the foreground it watches for session role changes and logs out if
 * the role is no longer admin outside mimicry.
 */
package com.mimebex.guardpatrol;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class AdminActivity extends AppCompatActivity {
    private ArrayAdapter<String> adapter;
    /**
     * Parallel to companyList: index i in both refers to the same company, which the item click
     * handler relies on.
     */
    private final ArrayList<String> displayList = new ArrayList<>();
    private final ArrayList<Company> companyList = new ArrayList<>();
    private ValueEventListener companiesListener;

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.admin_dashboard);
        }

        ListView lv = findViewById(R.id.lv_companies);
        MaterialButton btnOnboard = findViewById(R.id.btn_onboard_company);
        MaterialButton btnAuditLogs = findViewById(R.id.btn_view_audit_logs);
        MaterialButton btnApprovals = findViewById(R.id.btn_account_approvals);
        MaterialButton btnReporting = findViewById(R.id.btn_reporting_approvals);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, displayList);
        lv.setAdapter(adapter);

        btnOnboard.setOnClickListener(v -> startActivity(new Intent(this, CompanyOnboardingActivity.class)));
        
        btnAuditLogs.setOnClickListener(v -> {
            startActivity(new Intent(this, AdminAuditLogActivity.class));
        });

        btnApprovals.setOnClickListener(v -> {
            startActivity(new Intent(this, AccountApprovalActivity.class));
        });

        btnReporting.setOnClickListener(v -> {
            startActivity(new Intent(this, ReportingApprovalActivity.class));
        });

        // Safe to index companyList by the list position only because both lists are filled in the
        // same order.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            Company selectedCompany = companyList.get(position);
            showCompanyOptions(selectedCompany);
        });

        listenForCompanies();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionManager session = SessionManager.getInstance(this);
        // Registered in onResume and removed in onPause, so it fires only while this screen is in
        // front.
        session.setSessionChangeListener((newRole) -> {
            // The compare ignores case, so "Admin" keeps the session and "guard" logs out. The
            // check is skipped entirely while mimicking.
            if (!session.isMimicking() && !"admin".equalsIgnoreCase(newRole)) {
                Toast.makeText(this, "Permissions changed. Re-authenticating...", Toast.LENGTH_SHORT).show();
                performLogout();
            }
        });
        // The monitor is not started during mimicry, and startMimicry stops it before mimicking
        // begins.
        if (!session.isMimicking()) {
            session.startProfileMonitor();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes both registrations made in onResume.
        SessionManager.getInstance(this).removeSessionChangeListener();
        SessionManager.getInstance(this).stopProfileMonitor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (companiesListener != null) FirebaseDatabase.getInstance().getReference("companies").removeEventListener(companiesListener);
    }

    private void listenForCompanies() {
        companiesListener = FirebaseDatabase.getInstance().getReference("companies").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Both lists are cleared together so they stay the same length.
                companyList.clear();
                displayList.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    Company c = ds.child("info").getValue(Company.class);
                    if (c != null) {
                        // Falls back to the node key when the stored info lacks a custID.
                        if (c.custID == null) c.custID = ds.getKey();
                        companyList.add(c);
                        displayList.add(c.name + " (" + c.custID + ")");
                    } else {
                        displayList.add("Unknown Company (" + ds.getKey() + ")");
                        Company unknown = new Company();
                        unknown.custID = ds.getKey();
                        unknown.name = "Unknown Company";
                        companyList.add(unknown);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void showCompanyOptions(Company company) {
        String[] options = {"Mimic Supervisor", "Mimic Guard", "Edit Details"};
        new AlertDialog.Builder(this)
                .setTitle(company.name)
                .setItems(options, (dialog, which) -> {
                    // which is the index into options: 0 is supervisor, 1 is guard, and any other
                    // value edits.
                    switch (which) {
                        case 0: startMimicry(company, "supervisor"); break;
                        case 1: startMimicry(company, "guard"); break;
                        default: editCompany(company); break;
                    }
                })
                .show();
    }

    private void startMimicry(Company company, String role) {
        SessionManager session = SessionManager.getInstance(this);
        // Stops the monitor before switching into the mimicked session.
        session.stopProfileMonitor();
        session.startMimicking(company.custID, role);
        AuditLogger.log("Admin", "START_MIMICRY", "Mimicking " + role + " for " + company.custID, company.custID);
        
        // Transition to the appropriate screen
        Intent intent;
        // Only "supervisor", in any case, opens the supervisor screen; any other role opens the
        // guard screen.
        if ("supervisor".equalsIgnoreCase(role)) {
            intent = new Intent(this, SupervisorActivity.class);
        } else {
            intent = new Intent(this, GuardActivity.class);
        }
        startActivity(intent);
    }

    private void editCompany(Company company) {
        Intent intent = new Intent(this, CompanyOnboardingActivity.class);
        // Passes the edit flag and company key so the onboarding screen receives which company to
        // open.
        intent.putExtra("EDIT_MODE", true);
        intent.putExtra("CUST_ID", company.custID);
        startActivity(intent);
    }

    private void performLogout() {
        SessionManager.getInstance(this).logout();
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task removes the dashboard from the back stack, so Back cannot return to it
        // after logout.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.admin_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            performLogout();
            return true;
        } else if (item.getItemId() == R.id.action_messages) {
            startActivity(new Intent(this, ChatListActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_manage_admins) {
            startActivity(new Intent(this, ManageAdminsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            // Tells the help screen which role's help is wanted.
            intent.putExtra("role", "admin");
            startActivity(intent);
            return true;
        }
        // Unhandled menu items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
