/*
 * Lets a supervisor manage the user records under the active customer ID. A live listener on the
 * users node splits the records into a pending list and an approved guard/supervisor list, and
 * each list pairs a display list with a key list so that a tapped row leads to its user key.
 * Tapping a pending row opens an approval dialog. Tapping an approved row opens a menu for editing
 * the name, role and partition, editing the shift, assigning a site, or deleting the user.
 * Partition numbers are suggested and checked through one-shot reads of the same users node before
 * each write. Approvals, edits, site assignments and deletions are passed to AuditLogger.
 */
package com.mimebex.guardpatrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class ManageGuardsActivity extends AppCompatActivity {
    /**
     * Each adapter wraps its display list, so the lists are cleared and refilled in place and then
     * notifyDataSetChanged refreshes the rows.
     */
    private ArrayAdapter<String> pendingAdapter, guardAdapter;
    /**
     * Each display list is index-aligned with its key list: entry i of pendingDisplayList names
     * the user whose database key is entry i of pendingKeyList, and the guard lists pair the same
     * way; both click handlers rely on this.
     */
    private ArrayList<String> pendingDisplayList, pendingKeyList, guardDisplayList, guardKeyList;
    /**
     * Holds the customer ID that the live listener was attached to, so onDestroy detaches it from
     * that same reference even if the session's active ID changes later.
     */
    private String listenedCustID;
    private ValueEventListener usersListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_guards);

        ListView lvPending = findViewById(R.id.lv_pending_list);
        ListView lvGuards = findViewById(R.id.lv_guards_list);

        pendingDisplayList = new ArrayList<>();
        pendingKeyList = new ArrayList<>();
        pendingAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, pendingDisplayList);
        lvPending.setAdapter(pendingAdapter);

        guardDisplayList = new ArrayList<>();
        guardKeyList = new ArrayList<>();
        guardAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, guardDisplayList);
        // The guard list view may be absent from the layout; the guard lists are still filled but
        // are not shown anywhere.
        if (lvGuards != null) lvGuards.setAdapter(guardAdapter);

        // The clicked position indexes both parallel lists, giving the user key and the shown name
        // of the same row.
        lvPending.setOnItemClickListener((p, v, pos, id) -> showApprovalDialog(pendingKeyList.get(pos), pendingDisplayList.get(pos)));
        
        if (lvGuards != null) {
            lvGuards.setOnItemClickListener((p, v, pos, id) -> showEditDeleteDialog(guardKeyList.get(pos), guardDisplayList.get(pos)));
        }

        // Attached once here and removed in onDestroy.
        listenForUsers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // usersListener is set only when listenForUsers found a customer ID, so the null check
        // skips removal when nothing was attached.
        if (usersListener != null) FirebasePathHelper.getUsersRef(listenedCustID).removeEventListener(usersListener);
    }

    private void listenForUsers() {
        String supervisorCustID = SessionManager.getInstance(this).getActiveCustID();
        // With no active customer ID nothing is attached, and both lists stay empty.
        if (supervisorCustID == null) return;

        listenedCustID = supervisorCustID;
        // addValueEventListener delivers the current data first and then fires again on every
        // change under the users node.
        usersListener = FirebasePathHelper.getUsersRef(supervisorCustID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Both list pairs are rebuilt from scratch on each snapshot, so deleted or
                // re-roled users drop out of their old list.
                pendingDisplayList.clear(); pendingKeyList.clear();
                guardDisplayList.clear(); guardKeyList.clear();

                for (DataSnapshot uSnap : snapshot.getChildren()) {
                    String role = uSnap.child("role").getValue(String.class);
                    String name = Objects.requireNonNullElse(uSnap.child("name").getValue(String.class), "Unknown");
                    
                    // Roles are compared case-insensitively; users with any other role, or with no
                    // role, appear in neither list.
                    if ("pending".equalsIgnoreCase(role)) {
                        pendingDisplayList.add(name); 
                        pendingKeyList.add(uSnap.getKey());
                    } else if ("guard".equalsIgnoreCase(role) || "supervisor".equalsIgnoreCase(role)) {
                        String displayRole = "guard".equalsIgnoreCase(role) ? getString(R.string.role_guard) : getString(R.string.role_supervisor);
                        // Rows read as name plus the localized role label in parentheses;
                        // showEditDeleteDialog strips that suffix again.
                        guardDisplayList.add(name + " (" + displayRole + ")"); 
                        guardKeyList.add(uSnap.getKey());
                    }
                }
                
                pendingAdapter.notifyDataSetChanged();
                guardAdapter.notifyDataSetChanged();
            }
            @Override public void onCancelled(@NonNull DatabaseError e) {
                // On failure the lists keep whatever they last showed.
                Toast.makeText(ManageGuardsActivity.this, "Could not load users: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showApprovalDialog(String uid, String name) {
        // Shares its layout with the edit dialog; the name field is disabled here, so only the
        // partition and role can be chosen.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_name, null);
        TextInputEditText etName = view.findViewById(R.id.et_edit_name);
        TextInputEditText etPartition = view.findViewById(R.id.et_edit_partition);
        
        etName.setText(name);
        etName.setEnabled(false);

        String[] options = {getString(R.string.role_guard), getString(R.string.role_supervisor)};
        // A one-element array lets the choice lambda store the pick; index 0 means guard and 1
        // means supervisor.
        final int[] selectedRole = {0};

        String supervisorCustID = SessionManager.getInstance(this).getActiveCustID();
        if (supervisorCustID == null) return;

        // Suggest next available partition
        suggestNextAvailablePartition(supervisorCustID, (nextPartition) -> {
            // The dialog is built only after the one-shot read returns; if that read is cancelled,
            // the callback never runs and no dialog opens.
            etPartition.setText(String.valueOf(nextPartition));

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.approve) + ": " + name)
                    .setView(view)
                    .setSingleChoiceItems(options, 0, (d, which) -> selectedRole[0] = which)
                    .setPositiveButton(R.string.approve, (d, w) -> {
                        // Empty or null text becomes partition 0; text that is not a number, such
                        // as "abc", shows a toast and the dialog closes without saving.
                        String partitionText = etPartition.getText() != null ? 
                                etPartition.getText().toString().trim() : "0";
                        int partitionNum;
                        try {
                            partitionNum = Integer.parseInt(!partitionText.isEmpty() ? partitionText : "0");
                        } catch (NumberFormatException e) {
                            Toast.makeText(this, "Invalid partition number", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String role = selectedRole[0] == 1 ? "supervisor" : "guard";
                        
                        // Check if partition number already exists
                        checkPartitionDuplicate(supervisorCustID, uid, partitionNum, (isDuplicate) -> {
                            // Partition 0 is exempt, so several users can be approved with 0.
                            if (isDuplicate && partitionNum != 0) {
                                Toast.makeText(this, "Partition number already in use", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            
                            Map<String, Object> updates = new HashMap<>();
                            updates.put("role", role);
                            updates.put("partitionNumber", partitionNum);
                            // updateChildren writes only role and partitionNumber and leaves the
                            // other fields as they are; the live listener then moves the user from
                            // the pending list to the approved list.
                            FirebasePathHelper.getUsersRef(supervisorCustID).child(uid).updateChildren(updates);
                            AuditLogger.log("Supervisor", "APPROVE_USER", "Approved " + name + " as " + role + ", Partition: " + partitionNum, supervisorCustID);
                        });
                    })
                    .setNegativeButton("Cancel", null).show();
        });
    }

    private void showEditDeleteDialog(String uid, String displayName) {
        // Drops the role suffix added in listenForUsers, so "Name (Guard)" becomes "Name".
        String name = displayName.split(" \\(")[0];
        String[] options = {getString(R.string.edit_name), getString(R.string.manage_shift), getString(R.string.assign_to_site), getString(R.string.delete_user)};
        
        new AlertDialog.Builder(this)
                .setTitle(name)
                .setItems(options, (dialog, which) -> {
                    // Item indices follow the order of the options array; any index past 2 goes to
                    // the delete confirmation.
                    switch (which) {
                        case 0:
                            showEditUserDialog(uid, name);
                            break;
                        case 1:
                            showShiftManagementDialog(uid, name);
                            break;
                        case 2:
                            showAssignSiteDialog(uid, name);
                            break;
                        default:
                            showDeleteConfirmation(uid, name);
                            break;
                    }
                })
                .show();
    }

    private void showEditUserDialog(String uid, String currentName) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_name, null);
        TextInputEditText etName = view.findViewById(R.id.et_edit_name);
        TextInputEditText etPartition = view.findViewById(R.id.et_edit_partition);
        etName.setText(currentName);

        String[] options = {getString(R.string.role_guard), getString(R.string.role_supervisor)};
        final int[] selectedRole = {0}; // Default to guard

        String custID = SessionManager.getInstance(this).getActiveCustID();
        if (custID == null) return;

        // Load current values
        FirebasePathHelper.getUsersRef(custID).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A stored supervisor role preselects the second choice. A stored nonzero
                // partition is shown as it is; otherwise the next free number is suggested before
                // the dialog opens.
                User user = snapshot.getValue(User.class);
                if (user != null) {
                    if ("supervisor".equalsIgnoreCase(user.role)) {
                        selectedRole[0] = 1;
                    }
                    if (user.partitionNumber != 0) {
                        etPartition.setText(String.valueOf(user.partitionNumber));
                        showEditDialog(uid, currentName, view, options, selectedRole, custID);
                        return;
                    }
                }
                // Suggest next available partition if not set
                suggestNextAvailablePartition(custID, (nextPartition) -> {
                    etPartition.setText(String.valueOf(nextPartition));
                    showEditDialog(uid, currentName, view, options, selectedRole, custID);
                });
            }
            // If the read is cancelled, no dialog is shown.
            @Override public void onCancelled(@NonNull DatabaseError e) {}
        });
    }

    /**
     * Receives the view already filled by showEditUserDialog and the shared selectedRole array, so
     * the choice list opens on the loaded role.
     */
    private void showEditDialog(String uid, String currentName, View view, String[] options, int[] selectedRole, String custID) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.edit_name)
                .setView(view)
                .setSingleChoiceItems(options, selectedRole[0], (d, which) -> selectedRole[0] = which)
                .setPositiveButton(R.string.save_changes, (d, w) -> {
                    TextInputEditText etName = view.findViewById(R.id.et_edit_name);
                    TextInputEditText etPartition = view.findViewById(R.id.et_edit_partition);
                    String newName = etName.getText() != null ? etName.getText().toString().trim() : "";
                    String partitionText = etPartition.getText() != null ? 
                            etPartition.getText().toString().trim() : "0";
                    int partitionNum;
                    try {
                        partitionNum = Integer.parseInt(!partitionText.isEmpty() ? partitionText : "0");
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Invalid partition number", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Index 0 maps to guard and any other index to supervisor.
                    String role = selectedRole[0] == 0 ? "guard" : "supervisor";
                    
                    // An empty name closes the dialog silently. This check runs after the
                    // partition parse, so an invalid partition still shows its toast first.
                    if (newName.isEmpty()) return;

                    // Validate partition uniqueness
                    checkPartitionDuplicate(custID, uid, partitionNum, (isDuplicate) -> {
                        if (isDuplicate && partitionNum != 0) {
                            Toast.makeText(this, "Partition number already in use", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        
                        Map<String, Object> updates = new HashMap<>();
                        updates.put("name", newName);
                        updates.put("role", role);
                        updates.put("partitionNumber", partitionNum);
                        
                        // Writes name, role and partitionNumber together. An empty partition field
                        // stores 0.
                        FirebasePathHelper.getUsersRef(custID).child(uid).updateChildren(updates);
                        AuditLogger.log("Supervisor", "EDIT_USER", "Updated " + currentName + " to " + newName + 
                                " (" + role + "), Partition: " + partitionNum, custID);
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // Partition validation helper methods
    private interface PartitionCallback {
        /**
         * Receives the suggested partition, from 1 up to 100.
         */
        void onPartitionFound(int partition);
    }

    private interface PartitionCheckCallback {
        /**
         * Receives true when another user already holds the same nonzero number.
         */
        void onResult(boolean isDuplicate);
    }

    /**
     * Reads every user under the customer once and reports the lowest partition number from 1 to
     * 99 that no user holds.
     */
    private void suggestNextAvailablePartition(String custID, PartitionCallback callback) {
        FirebasePathHelper.getUsersRef(custID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                boolean[] used = new boolean[100]; // Support up to 99 partitions
                for (DataSnapshot uSnap : snapshot.getChildren()) {
                    Integer partNum = uSnap.child("partitionNumber").getValue(Integer.class);
                    // Values outside 1–99, including 0, never mark a slot as used.
                    if (partNum != null && partNum > 0 && partNum < 100) {
                        used[partNum] = true;
                    }
                }
                // Find first available slot starting from 1; 100 when all are taken
                int next = 1;
                // Example: with 1, 2 and 4 in use, the loop passes 1 and 2 and stops at 3.
                while (next < 100 && used[next]) {
                    next++;
                }
                callback.onPartitionFound(next);
            }
            // On cancellation the callback never runs, so callers open no dialog.
            @Override public void onCancelled(@NonNull DatabaseError e) {}
        });
    }

    /**
     * Reports through the callback whether any user other than currentUid already holds
     * partitionNum.
     */
    private void checkPartitionDuplicate(String custID, String currentUid, int partitionNum, PartitionCheckCallback callback) {
        FirebasePathHelper.getUsersRef(custID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                boolean isDuplicate = false;
                for (DataSnapshot uSnap : snapshot.getChildren()) {
                    String uid = uSnap.getKey();
                    // The user being saved is skipped, so re-saving their own number is not a
                    // duplicate.
                    if (!Objects.equals(uid, currentUid)) {
                        Integer partNum = uSnap.child("partitionNumber").getValue(Integer.class);
                        // A requested number of 0 never counts as a duplicate, whatever other
                        // users hold.
                        if (partNum != null && partNum == partitionNum && partitionNum != 0) {
                            isDuplicate = true;
                            break;
                        }
                    }
                }
                callback.onResult(isDuplicate);
            }
            // On failure only the toast appears; the callback is not invoked, so the pending save
            // writes nothing.
            @Override public void onCancelled(@NonNull DatabaseError e) {
                Toast.makeText(ManageGuardsActivity.this, "Not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loads the user's current site and then every site, and shows a single-choice list whose pick
     * is written at once.
     */
    private void showAssignSiteDialog(String uid, String name) {
        String custID = SessionManager.getInstance(this).getActiveCustID();
        if (custID == null) return;

        // The field read yields null when the user has no site assigned.
        FirebasePathHelper.getUsersRef(custID).child(uid).child("assignedSiteId").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot userSnap) {
                String currentSiteId = userSnap.getValue(String.class);
                
                FirebasePathHelper.getSitesRef(custID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        ArrayList<String> siteNames = new ArrayList<>();
                        ArrayList<String> siteIds = new ArrayList<>();
                        
                        // Row 0 pairs with a null ID. Picking it writes null, which deletes
                        // assignedSiteId in the Realtime Database.
                        siteNames.add("Unassign / No Site");
                        siteIds.add(null);

                        // Stays 0, the unassign row, when the current ID is null or matches no
                        // listed site.
                        int checkedItem = 0;
                        int index = 1;
                        for (DataSnapshot s : snapshot.getChildren()) {
                            String id = s.getKey();
                            String itemName = s.child("name").getValue(String.class);
                            String address = Objects.requireNonNullElse(s.child("address").getValue(String.class), "No Address");
                            siteNames.add(itemName + " (" + address + ")");
                            siteIds.add(id);
                            if (Objects.equals(id, currentSiteId)) {
                                checkedItem = index;
                            }
                            index++;
                        }
                        
                        new AlertDialog.Builder(ManageGuardsActivity.this)
                                .setTitle("Assign " + name + " to Site")
                                .setSingleChoiceItems(siteNames.toArray(new String[0]), checkedItem, (diag, which) -> {
                                    String selectedSiteId = siteIds.get(which);
                                    FirebasePathHelper.getUsersRef(custID).child(uid).child("assignedSiteId").setValue(selectedSiteId);
                                    AuditLogger.log("Supervisor", "ASSIGN_SITE", "Assigned " + name + " to " + siteNames.get(which), custID);
                                    Toast.makeText(ManageGuardsActivity.this, "Site assigned successfully", Toast.LENGTH_SHORT).show();
                                    diag.dismiss();
                                })
                                .setNegativeButton("Cancel", null)
                                .show();
                    }
                    @Override public void onCancelled(@NonNull DatabaseError e) {}
                });
            }
            @Override public void onCancelled(@NonNull DatabaseError e) {}
        });
    }

    private void showShiftManagementDialog(String uid, String name) {
        // These defaults are kept when the user has no stored shift.
        final String[] startTime = {"08:00"};
        final String[] endTime = {"17:00"};
        final boolean[] selectedDays = new boolean[7]; // Mon-Sun
        // The order matches the indices of selectedDays, so index 0 is Monday and 6 is Sunday.
        final String[] daysOfWeek = {getString(R.string.monday), getString(R.string.tuesday), getString(R.string.wednesday), 
                                     getString(R.string.thursday), getString(R.string.friday), getString(R.string.saturday), getString(R.string.sunday)};

        // Load existing shift data if available
        String custID = SessionManager.getInstance(this).getActiveCustID();
        FirebasePathHelper.getUsersRef(custID).child(uid).child("shift").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // When no shift node exists, the dialog opens with the default times and no days
                // checked.
                if (snapshot.exists()) {
                    startTime[0] = snapshot.child("startTime").getValue(String.class);
                    endTime[0] = snapshot.child("endTime").getValue(String.class);
                    DataSnapshot daysSnap = snapshot.child("days");
                    if (daysSnap.exists()) {
                        for (DataSnapshot dSnap : daysSnap.getChildren()) {
                            String day = dSnap.getValue(String.class);
                            // Days are stored as the localized day names, so stored entries are
                            // matched by text; names absent from the current list are ignored.
                            int idx = Arrays.asList(daysOfWeek).indexOf(day);
                            if (idx >= 0) selectedDays[idx] = true;
                        }
                    }
                }
                // Runs whether or not stored data was found.
                showShiftDialog(uid, name, startTime, endTime, selectedDays, daysOfWeek);
            }
            @Override public void onCancelled(@NonNull DatabaseError e) {}
        });
    }

    /**
     * Shows the shift menu built from the shared arrays. Each sub-dialog edits those arrays, and
     * nothing is written until Save.
     */
    private void showShiftDialog(String uid, String name, String[] startTime, String[] endTime, boolean[] selectedDays, String[] daysOfWeek) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.manage_shift) + ": " + name);

        // The labels show the current values, and they are rebuilt each time the menu is shown
        // again.
        String[] options = {
            getString(R.string.shift_start) + ": " + startTime[0],
            getString(R.string.shift_end) + ": " + endTime[0],
            getString(R.string.select_days)
        };

        // Tapping an item closes this list dialog. Each sub-dialog's completion calls
        // showShiftDialog again with the same arrays, so the updated values appear; cancelling a
        // sub-dialog leaves the menu closed.
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0:
                    showTimePicker(true, startTime, (time) -> showShiftDialog(uid, name, startTime, endTime, selectedDays, daysOfWeek));
                    break;
                case 1:
                    showTimePicker(false, endTime, (time) -> showShiftDialog(uid, name, startTime, endTime, selectedDays, daysOfWeek));
                    break;
                case 2:
                    showDaysSelector(selectedDays, daysOfWeek, () -> showShiftDialog(uid, name, startTime, endTime, selectedDays, daysOfWeek));
                    break;
            }
        });

        // Saves whatever the shared arrays hold at this moment.
        builder.setPositiveButton(R.string.save_changes, (dialog, which) -> {
            saveShiftData(uid, startTime[0], endTime[0], selectedDays, daysOfWeek);
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private interface TimePickerCallback {
        void onTimeSelected(String time);
    }

    private void showTimePicker(boolean isStart, String[] timeHolder, TimePickerCallback callback) {
        // Expects "HH:mm", such as "08:00", which parses to hour 8 and minute 0.
        int hour = Integer.parseInt(timeHolder[0].split(":")[0]);
        int minute = Integer.parseInt(timeHolder[0].split(":")[1]);

        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setHour(hour)
                .setMinute(minute)
                .setTitleText(isStart ? R.string.shift_start : R.string.shift_end)
                .build();

        picker.addOnPositiveButtonClickListener(v -> {
            // Stores the pick back into the shared holder zero-padded; for example, hour 9 and
            // minute 5 give "09:05".
            timeHolder[0] = String.format(Locale.getDefault(), "%02d:%02d", picker.getHour(), picker.getMinute());
            callback.onTimeSelected(timeHolder[0]);
        });

        picker.show(getSupportFragmentManager(), "TIME_PICKER");
    }

    private void showDaysSelector(boolean[] selectedDays, String[] daysOfWeek, Runnable onComplete) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_days)
                .setMultiChoiceItems(daysOfWeek, selectedDays, (dialog, which, isChecked) -> {
                    selectedDays[which] = isChecked;
                })
                .setPositiveButton("OK", (dialog, which) -> onComplete.run())
                .show();
    }

    private void saveShiftData(String uid, String start, String end, boolean[] selectedDays, String[] daysOfWeek) {
        Map<String, Object> shiftData = new HashMap<>();
        shiftData.put("startTime", start);
        shiftData.put("endTime", end);
        
        List<String> selectedDaysList = new ArrayList<>();
        // Keeps Monday-to-Sunday order; for example, checks at indices 0 and 2 give the Monday and
        // Wednesday labels.
        for (int i = 0; i < selectedDays.length; i++) {
            if (selectedDays[i]) selectedDaysList.add(daysOfWeek[i]);
        }
        shiftData.put("days", selectedDaysList);

        String custID = SessionManager.getInstance(this).getActiveCustID();
        if (custID == null) return;

        // setValue replaces the whole shift node, so unchecked days disappear from storage; the
        // toast appears only on success.
        FirebasePathHelper.getUsersRef(custID).child(uid).child("shift").setValue(shiftData)
                .addOnSuccessListener(aVoid -> Toast.makeText(this, R.string.shift_saved, Toast.LENGTH_SHORT).show());
    }

    private void showDeleteConfirmation(String uid, String name) {
        String custID = SessionManager.getInstance(this).getActiveCustID();
        if (custID == null) return;

        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_user)
                .setMessage("Revoke access for " + name + "?")
                .setPositiveButton(R.string.delete_user, (d, w) -> {
                    // Deletes the user's entire record. The live listener then drops the row, and
                    // the audit entry and toast follow only a successful removal.
                    FirebasePathHelper.getUsersRef(custID).child(uid).removeValue()
                            .addOnSuccessListener(aVoid -> {
                                AuditLogger.log("Supervisor", "DELETE_USER", "Deleted user " + name, custID);
                                Toast.makeText(this, "User deleted.", Toast.LENGTH_SHORT).show();
                            });
                })
                .setNegativeButton("Cancel", null).show();
    }
}
