/*
 * A listener on the company's whole users node keeps a live list of its admins, rebuilding the
 * display strings on every change. onDestroy detaches that listener. The add dialog collects an
 * email. promote then reads user_mapping and the company's users once each, walks the mapping
 * entries that point to this company and sets role "admin" on the first user whose email matches.
 * The list listener watches that same node, so a promotion appears in the list without any
 * explicit refresh.
 */
package com.mimebex.guardpatrol;

import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Lists the admins of the admin's own company and promotes a registered user of that company to
 * admin by email.
 */
public class ManageAdminsActivity extends AppCompatActivity {
    /**
     * The adapter holds this list. It is cleared and refilled in place so the adapter keeps seeing
     * the same instance.
     */
    private final ArrayList<String> displayList = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private String custID;
    /**
     * Kept so onDestroy can detach exactly this listener. It stays null when there is no company,
     * and onDestroy then skips removal.
     */
    private ValueEventListener adminsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_admins);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.admins);

        ListView lv = findViewById(R.id.lv_admins);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, displayList);
        lv.setAdapter(adapter);
        findViewById(R.id.btn_add_admin).setOnClickListener(v -> showAddAdminDialog());

        // Uses the signed-in company (getCustID), not the active one, so the list always shows the
        // admin's own company.
        custID = SessionManager.getInstance(this).getCustID();
        if (custID == null) return;
        adminsListener = FirebasePathHelper.getUsersRef(custID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                displayList.clear();
                for (DataSnapshot u : snapshot.getChildren()) {
                    if ("admin".equalsIgnoreCase(u.child("role").getValue(String.class))) {
                        displayList.add(u.child("name").getValue(String.class) + " (" + u.child("email").getValue(String.class) + ")");
                    }
                }
                adapter.notifyDataSetChanged();
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adminsListener != null) FirebasePathHelper.getUsersRef(custID).removeEventListener(adminsListener);
    }

    private void showAddAdminDialog() {
        TextInputEditText input = new TextInputEditText(this);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(R.string.email_address);
        new AlertDialog.Builder(this).setTitle("Add Admin").setView(input)
                .setPositiveButton("Add", (d, w) -> {
                    String email = input.getText() != null ? input.getText().toString().trim() : "";
                    // Blank input, or no company, is ignored without any message.
                    if (!email.isEmpty() && custID != null) promote(email);
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Finds this company's users through user_mapping, as CompanyOnboardingActivity does, and gives
     * role "admin" to the one whose stored email matches without case.
     */
    private void promote(String email) {
        FirebasePathHelper.getUserMappingRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot mapping) {
                // The two one-shot reads are nested so the loop below has both the mapping and the
                // users at once.
                FirebasePathHelper.getUsersRef(custID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot users) {
                        for (DataSnapshot m : mapping.getChildren()) {
                            // Skips mappings for other companies. A mapped uid with no user record
                            // yields an empty child with no email, so it can never match.
                            if (!Objects.equals(custID, m.child("custID").getValue(String.class))) continue;
                            DataSnapshot user = users.child(Objects.requireNonNull(m.getKey()));
                            if (email.equalsIgnoreCase(user.child("email").getValue(String.class))) {
                                user.getRef().child("role").setValue("admin");
                                AuditLogger.log("Admin", "ADD_ADMIN", "Granted admin to " + email, custID);
                                return;
                            }
                        }
                        // Reached only when no mapped user of this company has that email.
                        Toast.makeText(ManageAdminsActivity.this, "No registered user with that email", Toast.LENGTH_SHORT).show();
                    }
                    @Override public void onCancelled(@NonNull DatabaseError error) {}
                });
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }
}
