/*
 * Records one admin action as an AdminAuditLog with the signed-in uid and the current time. Each
 * call gets its own push key, so entries never overwrite each other and sort by creation time.
 */
package com.mimebex.guardpatrol;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Writes one AdminAuditLog per logged action under the root audit_logs node, keyed by push id.
 */
public class AuditLogger {
    public static void log(String adminName, String action, String details, String custID) {
        DatabaseReference logsRef = FirebaseDatabase.getInstance().getReference("audit_logs");
        String id = logsRef.push().getKey();
        // With no key generated, nothing is written and the action goes unrecorded.
        if (id == null) return;
        // getUid can return null when no one is signed in; the entry is still written with that
        // value.
        AdminAuditLog entry = new AdminAuditLog(id, FirebaseAuth.getInstance().getUid(), adminName, action, details,
                System.currentTimeMillis(), custID);
        logsRef.child(id).setValue(entry);
    }
}
