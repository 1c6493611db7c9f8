/*
 * Process-wide singleton that keeps the login session (customer ID and role) and an optional mimic
 * override in private SharedPreferences. The active getters return the mimic values while
 * mimicking and the real ones otherwise. startProfileMonitor watches the signed-in user's profile
 * under the real customer. When the role stored there changes, it rewrites the saved role and
 * notifies the one registered listener. While mimicking, the monitor is stopped. logout clears all
 * stored keys and signs out of FirebaseAuth.
 */
package com.mimebex.guardpatrol;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class SessionManager {
    private static final String PREF_NAME = "GuardPatrolSession";
    private static final String KEY_CUST_ID = "custID";
    private static final String KEY_ROLE = "role";
    private static final String KEY_IS_MIMICKING = "isMimicking";
    private static final String KEY_MIMIC_CUST_ID = "mimicCustID";
    private static final String KEY_MIMIC_ROLE = "mimicRole";
    
    private static SessionManager instance;
    private final SharedPreferences prefs;

    private SessionChangeListener changeListener;
    /**
     * Only one listener is held; setting a new one replaces the previous one.
     */
    public interface SessionChangeListener { void onRoleChanged(String newRole); }

    private DatabaseReference profileRef;
    private ValueEventListener profileListener;

    private SessionManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SessionManager getInstance(Context context) {
        // Uses the application context so the long-lived singleton does not hold on to an
        // activity.
        if (instance == null) instance = new SessionManager(context.getApplicationContext());
        return instance;
    }

    public void setSessionChangeListener(SessionChangeListener listener) {
        this.changeListener = listener;
    }

    public void removeSessionChangeListener() {
        this.changeListener = null;
    }

    public void startProfileMonitor() {
        // While impersonating, no role changes are applied and any running monitor is detached.
        if (isMimicking()) {
            stopProfileMonitor();
            return;
        }

        String uid = FirebaseAuth.getInstance().getUid();
        String custID = getCustID();
        // Without a signed-in user or a saved customer ID it returns before stopProfileMonitor, so
        // a monitor that is already running stays attached.
        if (uid == null || custID == null) return;

        // The previous listener is detached before the new one is attached, so at most one is
        // attached at a time.
        stopProfileMonitor(); // Cleanup existing
        profileRef = FirebasePathHelper.getUsersRef(custID).child(uid);
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    String newRole = snapshot.child(KEY_ROLE).getValue(String.class);
                    String currentRole = getRole();
                    // The comparison ignores case, so "Guard" against a stored "guard" triggers
                    // nothing; a missing role in the profile is also ignored.
                    if (newRole != null && !newRole.equalsIgnoreCase(currentRole)) {
                        // Keeps the real customer ID and replaces only the role.
                        setSession(getCustID(), newRole);
                        if (changeListener != null) changeListener.onRoleChanged(newRole);
                    }
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        };
        profileRef.addValueEventListener(profileListener);
    }

    public void stopProfileMonitor() {
        // Can be called when nothing is attached; both fields are nulled either way.
        if (profileRef != null && profileListener != null) {
            profileRef.removeEventListener(profileListener);
        }
        profileRef = null;
        profileListener = null;
    }
    
    public void setSession(String custID, String role) {
        // apply writes to disk in the background, but the getters read the in-memory values at
        // once, so a getRole right after this call already sees the new role.
        prefs.edit().putString(KEY_CUST_ID, custID).putString(KEY_ROLE, role).apply();
    }

    public String getCustID() { return prefs.getString(KEY_CUST_ID, null); }
    public String getRole() { return prefs.getString(KEY_ROLE, null); }

    /**
     * The real session keys stay untouched; only the active getters switch to these values.
     */
    public void startMimicking(String mimicCustID, String mimicRole) {
        prefs.edit()
             .putString(KEY_MIMIC_CUST_ID, mimicCustID)
             .putString(KEY_MIMIC_ROLE, mimicRole)
             .putBoolean(KEY_IS_MIMICKING, true)
             .apply();
    }

    /**
     * The mimic keys are removed so the active getters fall back to the real session.
     */
    public void stopMimicking() {
        prefs.edit()
             .remove(KEY_MIMIC_CUST_ID)
             .remove(KEY_MIMIC_ROLE)
             .putBoolean(KEY_IS_MIMICKING, false)
             .apply();
    }

    public boolean isMimicking() {
        return prefs.getBoolean(KEY_IS_MIMICKING, false);
    }

    public String getActiveCustID() {
        // If the flag is set but no mimic customer ID is stored, the default falls back to the
        // real customer ID; getActiveRole works the same way.
        return isMimicking() ? prefs.getString(KEY_MIMIC_CUST_ID, getCustID()) : getCustID();
    }

    public String getActiveRole() {
        return isMimicking() ? prefs.getString(KEY_MIMIC_ROLE, getRole()) : getRole();
    }

    public void logout() { 
        // clear removes the real session and the mimic keys together.
        prefs.edit().clear().apply(); 
        FirebaseAuth.getInstance().signOut();
    }
}
