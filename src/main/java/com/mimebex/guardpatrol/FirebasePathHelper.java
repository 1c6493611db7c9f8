/*
 * Builds Firebase Realtime Database references for one company's data. Almost every getter starts
 * from getCompanyRef, so data lands under companies/<custID>, and then adds one fixed child name;
 * the chat getters add a second child for the chat or user ID. getUserMappingRef is the one path
 * outside any company, at the database root. With a null or empty custID every per-company getter
 * resolves under the placeholder node instead: getUsersRef("") gives invalid_cust_id/users.
 */
package com.mimebex.guardpatrol;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class FirebasePathHelper {

    public static DatabaseReference getCompanyRef(String custID) {
        // Without a customer ID, point at a placeholder node instead of the companies root
        if (custID == null || custID.isEmpty()) {
            return FirebaseDatabase.getInstance().getReference("invalid_cust_id");
        }
        return FirebaseDatabase.getInstance().getReference("companies").child(custID);
    }

    public static DatabaseReference getInfoRef(String custID) {
        return getCompanyRef(custID).child("info");
    }

    public static DatabaseReference getUsersRef(String custID) {
        return getCompanyRef(custID).child("users");
    }

    public static DatabaseReference getSitesRef(String custID) {
        return getCompanyRef(custID).child("sites");
    }

    public static DatabaseReference getAlertsRef(String custID) {
        return getCompanyRef(custID).child("alerts");
    }

    public static DatabaseReference getPatrolLogsRef(String custID) {
        return getCompanyRef(custID).child("patrol_logs");
    }

    public static DatabaseReference getHubConfigRef(String custID) {
        return getCompanyRef(custID).child("hub_config");
    }

    public static DatabaseReference getHubTriggersRef(String custID) {
        return getCompanyRef(custID).child("hub_triggers");
    }

    public static DatabaseReference getActivePatrolsRef(String custID) {
        return getCompanyRef(custID).child("active_patrols");
    }

    public static DatabaseReference getReportingConfigRef(String custID) {
        return getCompanyRef(custID).child("reporting_config");
    }

    // --- Chat Paths ---
    public static DatabaseReference getMessagesRef(String custID, String chatId) {
        // chatId is appended unchanged as a child key beneath messages.
        return getCompanyRef(custID).child("messages").child(chatId);
    }

    public static DatabaseReference getUserChatsRef(String custID, String uid) {
        // Per-user list under user_chats, keyed by uid.
        return getCompanyRef(custID).child("user_chats").child(uid);
    }

    public static DatabaseReference getCallSignalingRef(String custID, String uid) {
        // Call data for one user sits under calls/<uid> in the company node.
        return getCompanyRef(custID).child("calls").child(uid);
    }

    public static DatabaseReference getUserMappingRef() {
        // Not tied to any customer, so it takes no custID and ignores the placeholder rule.
        return FirebaseDatabase.getInstance().getReference("user_mapping");
    }
}
