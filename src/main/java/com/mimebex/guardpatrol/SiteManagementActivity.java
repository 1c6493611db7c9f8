/*
 * Supervisor screen that lists the active customer's sites and adds, edits or deletes them. A
 * value listener on that customer's sites node rebuilds two parallel lists, the Site objects and
 * their display strings, and the adapter shows the strings. Tapping a row opens an options dialog
 * that leads to the edit form, checkpoint management or a delete confirmation. Saves write
 * straight to the database, and the listener then refreshes the list. Every change is logged
 * through AuditLogger.
 */
package com.mimebex.guardpatrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SiteManagementActivity extends AppCompatActivity {

    /**
     * siteList and siteDisplayList are kept index-aligned; the item click looks up siteList by the
     * tapped display row.
     */
    private final ArrayList<Site> siteList = new ArrayList<>();
    private final ArrayList<String> siteDisplayList = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Remembers the customer used at attach time, so onDestroy detaches from the same path even if
     * the active customer has changed since.
     */
    private String listenedCustID;
    private ValueEventListener sitesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Any exception during setup shows its message and closes the screen.
        try {
            setContentView(R.layout.activity_site_management);
            ListView lv = findViewById(R.id.lv_sites);
            MaterialButton btnAdd = findViewById(R.id.btn_add_site);

            adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, siteDisplayList);
            lv.setAdapter(adapter);

            btnAdd.setOnClickListener(v -> showAddEditSiteDialog(null));

            lv.setOnItemClickListener((p, v, i, id) -> {
                Site site = siteList.get(i);
                showSiteOptionsDialog(site);
            });

            listenForSites();
        } catch (Exception e) {
            Toast.makeText(this, "Error loading screen: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If listenForSites returned early, sitesListener is null and nothing is removed.
        if (sitesListener != null) FirebasePathHelper.getSitesRef(listenedCustID).removeEventListener(sitesListener);
    }

    private void listenForSites() {
        String custID = SessionManager.getInstance(this).getActiveCustID();
        // With no active customer the list stays empty and no listener is attached.
        if (custID == null) return;

        listenedCustID = custID;
        sitesListener = FirebasePathHelper.getSitesRef(custID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                siteList.clear();
                siteDisplayList.clear();
                for (DataSnapshot s : snapshot.getChildren()) {
                    // Children that map to null are skipped in both lists together, which keeps
                    // them aligned.
                    Site site = s.getValue(Site.class);
                    if (site != null) {
                        // The database key replaces any id stored inside the object.
                        site.id = s.getKey();
                        siteList.add(site);
                        // Each row reads as "name (address)", e.g. "Main Gate (12 High St)".
                        siteDisplayList.add(site.name + " (" + site.address + ")");
                    }
                }
                adapter.notifyDataSetChanged();
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void showSiteOptionsDialog(Site site) {
        // The array order must match the switch cases 0 to 2; reordering one requires changing the
        // other.
        String[] options = {"Edit Site Info", "Manage Checkpoints", "Delete Site"};
        new AlertDialog.Builder(this)
                .setTitle(site.name)
                .setItems(options, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            showAddEditSiteDialog(site);
                            break;
                        case 1:
                            launchCheckpointManagement(site);
                            break;
                        case 2:
                            showDeleteConfirmation(site);
                            break;
                    }
                })
                .show();
    }

    private void launchCheckpointManagement(Site site) {
        Intent intent = new Intent(this, CheckpointManagementActivity.class);
        intent.putExtra("SITE_ID", site.id);
        intent.putExtra("SITE_NAME", site.name);
        startActivity(intent);
    }

    private void showAddEditSiteDialog(Site site) {
        // Inflated with no parent because the dialog supplies the container through setView.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_site, null);
        TextInputEditText etName = view.findViewById(R.id.et_site_name);
        TextInputEditText etAddress = view.findViewById(R.id.et_site_address);
        TextInputEditText etInterval = view.findViewById(R.id.et_site_interval);
        TextInputEditText etAccount = view.findViewById(R.id.et_site_account);

        if (site != null) {
            etName.setText(site.name);
            etAddress.setText(site.address);
            etInterval.setText("" + site.patrolInterval);
            etAccount.setText(site.accountNumber != null ? site.accountNumber : "");
        }

        new AlertDialog.Builder(this)
                .setTitle(site == null ? "Add Site" : "Edit Site")
                .setView(view)
                .setPositiveButton("Save", (dialog, which) -> {
                    // A null Editable is treated as an empty string before validation.
                    String name = etName.getText() != null ? etName.getText().toString().trim() : "";
                    String address = etAddress.getText() != null ? etAddress.getText().toString().trim() : "";
                    String intervalText = etInterval.getText() != null ? etInterval.getText().toString().trim() : "";
                    String account = etAccount.getText() != null ? etAccount.getText().toString().trim() : "";

                    // The account number may stay empty; name, address and interval are required.
                    // The dialog closes on these early returns as well, so the entered text is
                    // lost.
                    if (name.isEmpty() || address.isEmpty() || intervalText.isEmpty()) {
                        Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int interval;
                    try {
                        // Any int is accepted, including 0 and negatives; text that is not a
                        // number or lies outside int range, such as 3000000000, is rejected here.
                        interval = Integer.parseInt(intervalText);
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Invalid patrol interval", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The target path comes from the active customer at save time, not from
                    // site.custID.
                    String custID = SessionManager.getInstance(this).getActiveCustID();
                    if (custID == null) return;

                    if (site != null) {
                        // updateChildren writes only these keys, so checkpoints and other stored
                        // fields are left untouched.
                        Map<String, Object> updates = new HashMap<>();
                        updates.put("name", name);
                        updates.put("address", address);
                        updates.put("patrolInterval", interval);
                        // A changed account number resets approval. Objects.equals treats a stored
                        // null and a saved "" as different, so saving an edit of a site with no
                        // account number writes "" and sets approval to false.
                        if (!Objects.equals(site.accountNumber, account)) {
                            updates.put("accountNumber", account);
                            updates.put("accountNumberApproved", false);
                        }
                        FirebasePathHelper.getSitesRef(custID).child(site.id).updateChildren(updates);
                        AuditLogger.log("Supervisor", "EDIT_SITE", "Updated site: " + name, custID);
                    } else {
                        // push() only generates a new unique key on the client; nothing is written
                        // until setValue.
                        String key = FirebasePathHelper.getSitesRef(custID).push().getKey();
                        Site s = new Site(key, custID, name, address, interval);
                        s.accountNumber = account;
                        s.accountNumberApproved = false; // Needs admin approval
                        if (key != null) {
                            // Writes the whole Site object, including its empty checkpoint list
                            // and the unapproved flag.
                            FirebasePathHelper.getSitesRef(custID).child(key).setValue(s);
                            AuditLogger.log("Supervisor", "ADD_SITE", "Added site: " + name, custID);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showDeleteConfirmation(Site site) {
        // The customer is fixed when the dialog opens, not when Delete is pressed.
        String custID = SessionManager.getInstance(this).getActiveCustID();
        if (custID == null) return;
        new AlertDialog.Builder(this)
                .setTitle("Delete Site")
                .setMessage("Are you sure you want to remove " + site.name + "?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    // Removes the whole site node, including any checkpoints stored under it.
                    FirebasePathHelper.getSitesRef(custID).child(site.id).removeValue();
                    AuditLogger.log("Supervisor", "DELETE_SITE", "Deleted site: " + site.name, custID);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
