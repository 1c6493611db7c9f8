/*
 * Lists the active customer's hub devices and lets a supervisor link them to sites, rename them or
 * delete them. onCreate wires the list and the add button, then attaches two live listeners. One
 * mirrors the company's sites into allSites. The other rebuilds the device list and its display
 * labels together on every change. Each dialog writes straight to the database and logs an audit
 * entry, and the device listener then refreshes the screen. onDestroy detaches both listeners
 * using the customer ID recorded when they were attached.
 */
package com.mimebex.guardpatrol;

import android.content.Intent;
import android.os.Bundle;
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
import java.util.List;

public class HubManagementActivity extends AppCompatActivity {
    private ArrayAdapter<String> adapter;
    /**
     * deviceList and deviceDisplayList are filled in the same loop, so a list position indexes
     * both; the adapter shows deviceDisplayList.
     */
    private final List<HubDevice> deviceList = new ArrayList<>();
    private final List<String> deviceDisplayList = new ArrayList<>();
    private final List<Site> allSites = new ArrayList<>();
    /**
     * Recorded when listeners attach so onDestroy removes them from the same company paths even if
     * the active customer changes meanwhile.
     */
    private String listenedCustID;
    private ValueEventListener sitesListener, devicesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_hub_management);
            ListView listView = findViewById(R.id.lv_hub_devices);
            MaterialButton btnAdd = findViewById(R.id.btn_add_hub);

            adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, deviceDisplayList);
            listView.setAdapter(adapter);

            btnAdd.setOnClickListener(v -> startActivity(new Intent(this, HubSetupActivity.class)));
            // pos is valid for deviceList because it always has the same length and order as the
            // displayed labels.
            listView.setOnItemClickListener((p, v, pos, id) -> showDeviceOptions(deviceList.get(pos)));

            fetchSites();
            listenForDevices();
        } catch (Exception e) {
            Toast.makeText(this, "Error loading screen: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null listener means the fetch returned early for lack of a customer ID, so there is
        // nothing to remove.
        if (sitesListener != null) FirebasePathHelper.getSitesRef(listenedCustID).removeEventListener(sitesListener);
        if (devicesListener != null) FirebasePathHelper.getHubConfigRef(listenedCustID).removeEventListener(devicesListener);
    }

    private void fetchSites() {
        String custID = SessionManager.getInstance(this).getActiveCustID();
        // With no active customer nothing is attached and allSites stays empty, so the link dialog
        // shows its no-sites message.
        if (custID == null) return;
        listenedCustID = custID;
        sitesListener = FirebasePathHelper.getSitesRef(custID).addValueEventListener(new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot s) {
                allSites.clear();
                for (DataSnapshot ds : s.getChildren()) {
                    Site site = ds.getValue(Site.class);
                    // The snapshot key becomes the site id, which is the value the link dialog
                    // compares with device.siteIds; null values are skipped.
                    if (site != null) { site.id = ds.getKey(); allSites.add(site); }
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError e) {}
        });
    }

    private void listenForDevices() {
        String custID = SessionManager.getInstance(this).getActiveCustID();
        if (custID == null) return;
        devicesListener = FirebasePathHelper.getHubConfigRef(custID).addValueEventListener(new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Both lists are cleared and refilled on every change, so each snapshot fully
                // replaces the previous contents.
                deviceList.clear(); deviceDisplayList.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    HubDevice d = ds.getValue(HubDevice.class);
                    if (d != null) {
                        d.id = ds.getKey(); deviceList.add(d);
                        // A hub named Gate with two site IDs shows "Gate (2 sites linked)"; a
                        // missing siteIds list counts as 0.
                        int linkedCount = (d.siteIds != null) ? d.siteIds.size() : 0;
                        deviceDisplayList.add(d.name + " (" + linkedCount + " sites linked)");
                    }
                }
                // Notified only after both lists are rebuilt, so the view never sees them out of
                // step.
                adapter.notifyDataSetChanged();
            }
            @Override public void onCancelled(@NonNull DatabaseError e) {}
        });
    }

    private void showDeviceOptions(HubDevice device) {
        // The array order fixes the which values handled below: 0 link, 1 rename, 2 delete.
        String[] options = {"Link Sites", "Rename Hub", "Delete Hub"};
        new AlertDialog.Builder(this).setTitle(device.name).setItems(options, (d, which) -> {
            switch (which) {
                case 0: showLinkSitesDialog(device); break;
                case 1: showRenameDialog(device); break;
                case 2: showDeleteConfirmation(device); break;
            }
        }).show();
    }

    private void showLinkSitesDialog(HubDevice device) {
        if (allSites.isEmpty()) { Toast.makeText(this, "No sites available to link", Toast.LENGTH_SHORT).show(); return; }
        String[] siteNames = new String[allSites.size()];
        // Index i matches allSites.get(i) as it was when the dialog opened. Save reads the checks
        // back by the same index from this copy, since the listener may rebuild allSites meanwhile.
        List<Site> shownSites = new ArrayList<>(allSites);
        // Pre-ticks sites already in device.siteIds; the dialog's listener then updates this array
        // as boxes are toggled.
        boolean[] checkedItems = new boolean[allSites.size()];
        for (int i = 0; i < allSites.size(); i++) {
            siteNames[i] = allSites.get(i).name;
            if (device.siteIds != null && device.siteIds.contains(allSites.get(i).id)) checkedItems[i] = true;
        }
        new AlertDialog.Builder(this).setTitle("Link Sites to " + device.name)
                .setMultiChoiceItems(siteNames, checkedItems, (d, which, isChecked) -> checkedItems[which] = isChecked)
                .setPositiveButton("Save", (d, w) -> {
                    List<String> selectedIds = new ArrayList<>();
                    // Save writes the full selection, replacing the hub's previous siteIds list
                    // rather than merging with it.
                    for (int i = 0; i < checkedItems.length; i++) if (checkedItems[i]) selectedIds.add(shownSites.get(i).id);
                    String custID = SessionManager.getInstance(this).getActiveCustID();
                    if (custID == null) return;
                    // This write triggers the hub_config listener, which updates the linked-site
                    // count shown in the list.
                    FirebasePathHelper.getHubConfigRef(custID).child(device.id).child("siteIds").setValue(selectedIds);
                    AuditLogger.log("Supervisor", "LINK_HUB_SITES", "Linked " + selectedIds.size() + " sites to " + device.name, custID);
                }).setNegativeButton("Cancel", null).show();
    }

    private void showRenameDialog(HubDevice device) {
        TextInputEditText input = new TextInputEditText(this);
        input.setText(device.name);
        new AlertDialog.Builder(this).setTitle("Rename Hub").setView(input)
                .setPositiveButton("Rename", (d, w) -> {
                    // Input is trimmed, and blank or whitespace-only names are not saved.
                    String newName = (input.getText() != null) ? input.getText().toString().trim() : "";
                    String custID = SessionManager.getInstance(this).getActiveCustID();
                    if (custID != null && !newName.isEmpty()) {
                        FirebasePathHelper.getHubConfigRef(custID).child(device.id).child("name").setValue(newName);
                        // device.name still holds the name from when the dialog opened, so the log
                        // records the old and new names.
                        AuditLogger.log("Supervisor", "RENAME_HUB", "Renamed Hub " + device.name + " to " + newName, custID);
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    private void showDeleteConfirmation(HubDevice device) {
        new AlertDialog.Builder(this).setTitle("Delete " + device.name + "?")
                .setMessage("This will unlink this Hub from all sites.")
                .setPositiveButton("Delete", (d, w) -> {
                    String custID = SessionManager.getInstance(this).getActiveCustID();
                    if (custID == null) return;
                    // Removes both the hub's config and its trigger node, keyed by the same device
                    // id; the listener then drops the row from the list.
                    FirebasePathHelper.getHubConfigRef(custID).child(device.id).removeValue();
                    FirebasePathHelper.getHubTriggersRef(custID).child(device.id).removeValue();
                    AuditLogger.log("Supervisor", "DELETE_HUB", "Deleted Hub " + device.name, custID);
                }).setNegativeButton("Cancel", null).show();
    }
}
