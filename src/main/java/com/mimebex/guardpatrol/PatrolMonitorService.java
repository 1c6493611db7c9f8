/*
 * Runs as a foreground service that reads the signed-in user's customer ID, role and name, then
 * attaches database listeners and timed checks that depend on that role. A supervisor's device
 * polls every guard each minute for late clock-ins and missed patrols. It also watches the
 * customer's alerts to notify and set hub triggers. A guard's device copies its own patrol state
 * into fields that a 30-second loop checks against deadlines. Every user also gets
 * reporting-config, incoming-call and chat listeners. New alerts go through triggerAlert, which
 * writes the alert, sets the site hub's trigger and sends a Contact ID report.
 */
package com.mimebex.guardpatrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class PatrolMonitorService extends Service {

    private static final String TAG = "PatrolMonitorService";
    /**
     * Passed to startForeground for the persistent notification that getNotification builds.
     */
    private static final int NOTIFICATION_ID = 101;

    /**
     * Bound to the main looper. Both monitor loops repost themselves on it, and onDestroy drops
     * every pending callback with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Taken from the user's node and can become null when that node has no role. The role checks
     * call equalsIgnoreCase on the constant, so a null role matches neither branch.
     */
    private String userRole = "";
    /**
     * Keeps this default when the user's node has no name. It is the name written into alerts that
     * this guard's own device raises.
     */
    private String guardName = "Guard";
    /**
     * Every database path in this service is built under this ID, so it is set before any monitor
     * starts. It is assigned straight from the mapping node and can be null if custID is absent
     * there.
     */
    private String userCustID = "";

    // State tracking for guard-side deadlines
    private long nextDeadline = 0;
    /**
     * Zero means no finished patrol has been seen yet, which keeps the between-patrols check in
     * checkGuardDeadlines switched off.
     */
    private long lastPatrolFinishTime = 0;
    private boolean isPatrolActive = false;
    /**
     * Null while no site is assigned. Guard-side overdue and missed notices are then shown on the
     * device only and never written as alerts.
     */
    private String assignedSiteId = null;
    /**
     * In minutes, copied from the site's patrolInterval. Zero disables the missed-patrol and
     * starting-soon checks.
     */
    private long patrolInterval = 0;
    /**
     * Shown in guard notifications until the assigned site's address has been read.
     */
    private String siteAddress = "Your Site";
    /**
     * These three latches make each overdue, missed or starting-soon notice fire once per cycle.
     * The patrol listener clears them only when the database values they depend on change.
     */
    private boolean overdueNotified = false;
    private boolean missedPatrolNotified = false;
    private boolean prePatrolNotified = false;
    /**
     * Kept in its own field rather than in listenerRemovals. The null test in listenForNewAlerts
     * stops it being attached twice, and onDestroy removes it separately.
     */
    private ChildEventListener alertListener;
    /** Each removes one of the other database listeners this service attached; run by onDestroy. */
    private final List<Runnable> listenerRemovals = new ArrayList<>();

    /**
     * Channels are created before startForeground, because the foreground notification is built on
     * a channel from NotificationHelper. The role lookup then runs asynchronously, so no listener
     * exists yet when onCreate returns.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            NotificationHelper.createChannels(this, nm);
        }
        startForeground(NOTIFICATION_ID, getNotification());
        fetchUserRoleAndStartMonitor();
    }

    /**
     * Two chained single reads: the user-mapping node gives custID, then the user's node under
     * that customer gives role and name. If the user is not signed in, has no mapping or no
     * custID, or either read is cancelled, nothing more is attached. The service then keeps only
     * its foreground notification.
     */
    private void fetchUserRoleAndStartMonitor() {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) return;

        FirebasePathHelper.getUserMappingRef().child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // Stored before the nested read because every later path, including the one
                    // built on the next line, is keyed by it.
                    userCustID = snapshot.child("custID").getValue(String.class);
                    if (userCustID != null) {
                        FirebasePathHelper.getUsersRef(userCustID).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                userRole = snapshot.child("role").getValue(String.class);
                                String name = snapshot.child("name").getValue(String.class);
                                if (name != null) guardName = name;

                                // Matching ignores case, so "Guard" or "SUPERVISOR" also select a
                                // monitor. Any other role still gets the three listeners below.
                                if ("supervisor".equalsIgnoreCase(userRole)) {
                                    startSupervisorMonitor();
                                } else if ("guard".equalsIgnoreCase(userRole)) {
                                    startGuardMonitor(uid);
                                }
                                
                                // Universal listeners
                                listenForReportingConfig();
                                // The user's own uid is the key for both the call-signaling node
                                // and the chat list.
                                listenForIncomingCalls(uid);
                                listenForNewMessages(uid);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {}
                        });
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * Attaches a live listener, so each change to the customer's reporting config is pushed into
     * the ContactIdReporter singleton. The approved flag is true only when status equals
     * STATUS_APPROVED; a missing or different status passes false.
     */
    private void listenForReportingConfig() {
        if (userCustID == null) return;
        DatabaseReference configRef = FirebasePathHelper.getReportingConfigRef(userCustID);
        ValueEventListener configListener = configRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                ReportingConfig config = snapshot.getValue(ReportingConfig.class);
                if (config != null) {
                    boolean approved = ReportingConfig.STATUS_APPROVED.equals(config.status);
                    ContactIdReporter.getInstance(PatrolMonitorService.this).updateConfig(config.activeIp, config.activePort, approved);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
        // Queues the removal so that onDestroy detaches this listener.
        listenerRemovals.add(() -> configRef.removeEventListener(configListener));
    }

    /**
     * Returns null, so the service cannot be bound and only runs when started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. All setup happens
     * in onCreate, so repeated start requests attach no extra listeners.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Needs a non-empty customer ID, because every read in the loop uses it. post runs the first
     * tick at once; each tick then reschedules itself 60000 ms later until onDestroy clears the
     * handler.
     */
    private void startSupervisorMonitor() {
        if (userCustID == null || userCustID.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                checkShiftStarts();
                checkOverduePatrols();
                handler.postDelayed(this, 60000); // 1 minute loop
            }
        });

        listenForNewAlerts();
    }

    /**
     * now is captured before the asynchronous read, so every guard in one pass is measured against
     * the same instant. The whole users node is read, and only nodes whose role is guard (ignoring
     * case) are checked.
     */
    private void checkOverduePatrols() {
        long now = System.currentTimeMillis();
        
        FirebasePathHelper.getUsersRef(userCustID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot userNode : snapshot.getChildren()) {
                    String role = userNode.child("role").getValue(String.class);
                    if (!"guard".equalsIgnoreCase(role)) continue;

                    checkIndividualPatrolStatus(userNode, now);
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * Three chained reads: the site's patrol interval, then this guard's latest patrol log, then a
     * deadline comparison. Example: shift start 08:00, last log 09:10, interval 30 gives baseline
     * 09:10 and deadline 09:40. A check at 09:41 raises MISSED_PATROL.
     */
    private void checkIndividualPatrolStatus(@NonNull DataSnapshot userNode, long now) {
        // Skip guards that are currently off shift
        if (isGuardOffShift(userNode, now)) return; 
        
        String siteId = userNode.child("assignedSiteId").getValue(String.class);
        // A guard with no assigned site is never checked for missed patrols.
        if (siteId == null) return;
        
        FirebasePathHelper.getSitesRef(userCustID).child(siteId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot siteSnap) {
                Object intObj = siteSnap.child("patrolInterval").getValue();
                if (intObj == null) return;
                // Read as Number so that a whole or fractional stored value both convert;
                // longValue drops any fraction. A site without patrolInterval is skipped.
                long interval = ((Number) intObj).longValue();

                // Filtering on guardUid and taking limitToLast(1) leaves one log: among equal
                // guardUid values, children are ordered by key, so this is the one with the
                // greatest key.
                FirebasePathHelper.getPatrolLogsRef(userCustID)
                        .orderByChild("guardUid").equalTo(userNode.getKey())
                        .limitToLast(1)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot logSnap) {
                                // Stays 0 when the guard has no log, so the shift start alone sets
                                // the baseline.
                                long lastPatrolTime = 0;
                                for (DataSnapshot log : logSnap.getChildren()) {
                                    Long ts = log.child("timestamp").getValue(Long.class);
                                    if (ts != null) lastPatrolTime = ts;
                                }

                                // Baseline is the LATER of shift start time or last patrol time
                                long shiftStart = getShiftStartTimestamp(userNode, now);
                                // getShiftStartTimestamp returns 0 without a shift. With neither a
                                // shift nor a log, the baseline is 0 and the deadline lies in the
                                // distant past, so the alert depends only on triggerLateAlert
                                // finding no open or recently dismissed one.
                                long baseline = Math.max(shiftStart, lastPatrolTime);
                                // The interval is in minutes. For example, 30 becomes 1,800,000
                                // ms.
                                long deadline = baseline + (interval * 60 * 1000);

                                if (now > deadline) {
                                    // Use triggerLateAlert but with MISSED_PATROL type
                                    String guardFullName = userNode.child("name").getValue(String.class);
                                    // The baseline is passed as the cut-off for dismissals, so
                                    // only dismissals of alerts created after the latest shift
                                    // start or patrol suppress a new one.
                                    triggerLateAlert(userNode.getKey(), guardFullName, siteId, "MISSED_PATROL", baseline);
                                }
                            }
                            @Override public void onCancelled(@NonNull DatabaseError e) {}
                        });
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * onChildAdded fires once for each alert already stored when the listener attaches, then once
     * for each new one. The acknowledged test and the five-minute window keep stored alerts from
     * notifying again at startup.
     */
    private void listenForNewAlerts() {
        if (alertListener != null) return;

        alertListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                Boolean acknowledged = snapshot.child("acknowledged").getValue(Boolean.class);
                // Only an explicit true counts as acknowledged; a missing field is treated as
                // open.
                if (acknowledged != null && acknowledged) return;

                Long timestamp = snapshot.child("timestamp").getValue(Long.class);
                long now = System.currentTimeMillis();
                // The absolute difference also admits timestamps slightly in the future. An alert
                // from 10:00 seen at 10:07 is 7 minutes old and skipped; one from 10:03 passes.
                if (timestamp == null || Math.abs(now - timestamp) >= 5 * 60 * 1000) return;

                String type = snapshot.child("type").getValue(String.class);
                String guard = snapshot.child("guardName").getValue(String.class);
                // Both spellings are accepted; triggerAlert in this class writes guard_name.
                if (guard == null) guard = snapshot.child("guard_name").getValue(String.class);

                // Only SHIFT_END gets a readable title; every other type is shown as its raw type
                // string.
                String title = Objects.equals(type, "SHIFT_END") ? "Guard Shift Ended" : type;
                NotificationHelper.showNotification(getApplicationContext(), title, "Guard: " + guard);

                // HUB TRIGGER: For ALL alert types
                String siteId = snapshot.child("siteId").getValue(String.class);
                Log.d(TAG, "Alert Listener detected new alert: Type=" + type + ", SiteId=" + siteId);
                if (siteId != null) {
                    // The four patrol types map to the hub's alarm trigger. Any other type, or a
                    // null type, maps to panic.
                    boolean isPatrolAlert = "MISSED_PATROL".equals(type) || "LATE_SHIFT".equals(type) || 
                                           "SEQUENCE_BREAK".equals(type) || "OVERDUE_CHECKPOINT".equals(type);
                    
                    Log.i(TAG, "HUB ROUTING: Alert=" + type + " -> Hub Action=" + (isPatrolAlert ? "alarm" : "panic") + " for Site=" + siteId);
                    
                    triggerHub(siteId, isPatrolAlert ? "alarm" : "panic");
                } else {
                    Log.w(TAG, "HUB ROUTING FAIL: Alert missing siteId. Type=" + type);
                }
            }
            @Override public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String prev) {}
            @Override public void onChildRemoved(@NonNull DataSnapshot snapshot) {}
            @Override public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String prev) {}
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        };

        FirebasePathHelper.getAlertsRef(userCustID).addChildEventListener(alertListener);
    }

    /**
     * Sets up three parts that share only the guard-state fields: a live listener on this guard's
     * active-patrol node, a live listener on the assigned site ID that then reads the site once,
     * and a 30-second deadline loop. Until data arrives, the zero defaults keep every deadline
     * check idle.
     */
    private void startGuardMonitor(String uid) {
        DatabaseReference patrolRef = FirebasePathHelper.getActivePatrolsRef(userCustID).child(uid);
        ValueEventListener patrolListener = patrolRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing active-patrol node leaves the previous values in place; nothing is
                // reset.
                if (snapshot.exists()) {
                    Long deadline = snapshot.child("nextDeadline").getValue(Long.class);
                    Long lastFinish = snapshot.child("lastPatrolFinishTime").getValue(Long.class);
                    Boolean active = snapshot.child("isPatrolActive").getValue(Boolean.class);

                    // A change in deadline re-arms the overdue notice. Receiving the same deadline
                    // again does not, so one deadline notifies only once.
                    if (deadline != null && deadline != nextDeadline) {
                        nextDeadline = deadline;
                        overdueNotified = false;
                    }
                    // A new finish time starts a new between-patrols cycle and re-arms both the
                    // starting-soon and the missed notices.
                    if (lastFinish != null && lastFinish != lastPatrolFinishTime) {
                        lastPatrolFinishTime = lastFinish;
                        prePatrolNotified = false;
                        missedPatrolNotified = false;
                    }
                    // Starting or ending a patrol re-arms the overdue and missed notices, so each
                    // patrol cycle can report once.
                    if (active != null && active != isPatrolActive) {
                        isPatrolActive = active;
                        overdueNotified = false;
                        missedPatrolNotified = false;
                    }
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
        listenerRemovals.add(() -> patrolRef.removeEventListener(patrolListener));

        DatabaseReference siteIdRef = FirebasePathHelper.getUsersRef(userCustID).child(uid).child("assignedSiteId");
        ValueEventListener siteIdListener = siteIdRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // When the field is removed, assignedSiteId becomes null, but patrolInterval and
                // siteAddress keep the previous site's values.
                assignedSiteId = snapshot.getValue(String.class);
                if (assignedSiteId != null) {
                    // This is a single read, so later edits to the site's interval or address are
                    // picked up only when assignedSiteId changes again or the service restarts.
                    FirebasePathHelper.getSitesRef(userCustID).child(assignedSiteId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot siteSnap) {
                            Object intObj = siteSnap.child("patrolInterval").getValue();
                            if (intObj != null) patrolInterval = ((Number) intObj).longValue();
                            String addr = siteSnap.child("address").getValue(String.class);
                            if (addr != null) siteAddress = addr;
                        }
                        @Override public void onCancelled(@NonNull DatabaseError error) {}
                    });
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
        listenerRemovals.add(() -> siteIdRef.removeEventListener(siteIdListener));

        // The first check runs immediately, and later checks run every 30 s until onDestroy clears
        // the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkGuardDeadlines();
                handler.postDelayed(this, 30 * 1000);
            }
        });
    }

    /**
     * Checks two mutually exclusive cases: overdue during an active patrol, and missed or imminent
     * between patrols. Example: finished at 10:00 with a 60-minute interval, so the next patrol is
     * due at 11:00. At 10:55:30, timeUntil is 4.5 min and the starting-soon notice fires once.
     * From 11:00 on, the missed notice fires once.
     */
    private void checkGuardDeadlines() {
        long now = System.currentTimeMillis();
        // A zero deadline means none has been received, so the overdue check is skipped.
        if (isPatrolActive && nextDeadline > 0 && now > nextDeadline) {
            if (!overdueNotified) {
                // The latch is set before notifying, so the next 30-second tick does not repeat
                // this notice.
                overdueNotified = true;
                String msg = "Your patrol checkpoint is overdue at " + siteAddress;
                NotificationHelper.showNotification(this, "OVERDUE", msg, true);
                // Without a site, the guard sees the notice but no alert is written for
                // supervisors.
                if (assignedSiteId != null) {
                    String uid = FirebaseAuth.getInstance().getUid();
                    triggerAlert("OVERDUE_CHECKPOINT", guardName, uid, siteAddress, msg, assignedSiteId);
                }
            }
            // While the patrol is active and overdue, the between-patrols branch cannot apply, so
            // the check ends here.
            return;
        }

        // All three conditions are needed: no patrol in progress, a known finish time and a known
        // interval.
        if (!isPatrolActive && lastPatrolFinishTime > 0 && patrolInterval > 0) {
            long nextPatrolTime = lastPatrolFinishTime + (patrolInterval * 60 * 1000);
            // A negative value means the next patrol start is already past.
            long timeUntil = nextPatrolTime - now;

            if (timeUntil <= 0) {
                if (!missedPatrolNotified) {
                    missedPatrolNotified = true;
                    String msg = "You have missed the start of your patrol at " + siteAddress;
                    NotificationHelper.showNotification(this, "MISSED PATROL", msg, true);
                    
                    // Notify supervisor via DB alert
                    if (assignedSiteId != null) {
                        String uid = FirebaseAuth.getInstance().getUid();
                        triggerAlert("MISSED_PATROL", guardName, uid, siteAddress, msg, assignedSiteId);
                    }
                }
            } else if (timeUntil < 5 * 60 * 1000 && !prePatrolNotified) {
                // Fires once per cycle when less than five minutes remain before the next patrol.
                prePatrolNotified = true;
                NotificationHelper.showNotification(this, "Patrol Starting Soon", "Next patrol due in 5 minutes at " + siteAddress);
            }
        }
    }

    /**
     * Same pattern as checkOverduePatrols: one read of all users per tick, with now fixed before
     * the read and only guard nodes checked.
     */
    private void checkShiftStarts() {
        long now = System.currentTimeMillis();

        FirebasePathHelper.getUsersRef(userCustID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot userNode : snapshot.getChildren()) {
                    String role = userNode.child("role").getValue(String.class);
                    if (!"guard".equalsIgnoreCase(role)) continue;

                    checkLateClockIn(userNode, now);
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * Raises LATE_SHIFT for an on-shift guard whose lastActive is missing or earlier than the
     * current shift's start.
     */
    private void checkLateClockIn(@NonNull DataSnapshot userNode, long now) {
        // If we are currently off shift, skip logic
        if (isGuardOffShift(userNode, now)) return;
        
        // Only startTime is required here. If endTime is missing, the start timestamp comes back
        // 0, so only a missing lastActive raises the alert.
        String shiftStart = userNode.child("shift").child("startTime").getValue(String.class);
        if (shiftStart == null) return;

        try {
            // Example: shift 08:00–16:00, checked at 08:05. A lastActive of 07:50 is before 08:00
            // and raises LATE_SHIFT; a lastActive of 08:02 does not.
            long shiftStartTimestamp = getShiftStartTimestamp(userNode, now);

            // Trigger once the shift has started AND no activity has been seen
            if (now > shiftStartTimestamp) {
                Long lastActive = userNode.child("lastActive").getValue(Long.class);
                
                // If no activity record exists OR the last activity is from BEFORE the shift started
                if (lastActive == null || lastActive < shiftStartTimestamp) {
                    String name = userNode.child("name").getValue(String.class);
                    String siteId = userNode.child("assignedSiteId").getValue(String.class);
                    // If siteId is null, triggerLateAlert writes nothing.
                    triggerLateAlert(userNode.getKey(), name, siteId, "LATE_SHIFT", shiftStartTimestamp);
                }
            }
        } catch (Exception e) {
            // A failure for one guard is logged, and the loop over the other guards continues.
            Log.e(TAG, "Error checking shift start", e);
        }
    }

    /**
     * Returns true only when the shift has a start, an end and a days list, and now falls outside
     * it. Any missing or unparsable part counts as on shift. Times are compared as parsed HH:mm
     * values on the same base day, so only the time of day matters. Day names must match
     * getDayString's English names.
     */
    private boolean isGuardOffShift(@NonNull DataSnapshot userNode, long nowTs) {
        DataSnapshot shiftNode = userNode.child("shift");
        if (!shiftNode.exists()) return false; // Default to active if no shift defined

        String startStr = shiftNode.child("startTime").getValue(String.class);
        String endStr = shiftNode.child("endTime").getValue(String.class);
        DataSnapshot daysNode = shiftNode.child("days");
        
        // A shift without days, or without either time, counts as always on.
        if (startStr == null || endStr == null || !daysNode.exists()) return false;

        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(nowTs);
            
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date start = sdf.parse(startStr);
            Date end = sdf.parse(endStr);
            Date now = sdf.parse(sdf.format(cal.getTime())); // Current time of day, ignoring date

            if (start == null || end == null || now == null) return false;

            List<String> activeDays = new ArrayList<>();
            // Each child of days is read as a name, for example "Monday". Non-string entries
            // become null and match no day.
            for (DataSnapshot d : daysNode.getChildren()) activeDays.add(d.getValue(String.class));

            String todayName = getDayString(cal.get(Calendar.DAY_OF_WEEK));
            boolean isScheduledToday = activeDays.contains(todayName);

            // The same-day window includes its start and excludes its end. For 08:00–17:00 on a
            // listed day, 07:59 is off, 08:00 is on and 17:00 is off. Equal start and end times
            // take the overnight branch.
            if (start.before(end)) {
                // Same day shift (e.g. 08:00 to 17:00)
                return !isScheduledToday || now.before(start) || !now.before(end);
            } else {
                // Overnight shift (e.g. 18:00 to 06:00)
                if (isScheduledToday && !now.before(start)) return false; // Started today

                // Check if we started LAST night
                cal.add(Calendar.DAY_OF_YEAR, -1);
                String yesterdayName = getDayString(cal.get(Calendar.DAY_OF_WEEK));
                // Example: 18:00–06:00 with only Friday listed. Friday 19:00 is on. Saturday 05:00
                // is on, because Friday started it and 05:00 is before 06:00. Saturday 07:00 is
                // off, and Friday 05:00 is off because Thursday is not listed.
                boolean startedYesterday = activeDays.contains(yesterdayName);

                return !startedYesterday || !now.before(end); // Off shift if NOT early morning
            }
        } catch (Exception e) {
            // Any parse or conversion error counts as on shift, so the guard is still checked.
            return false; 
        }
    }

    /**
     * Returns epoch milliseconds for today's date at the start time. For an overnight shift,
     * before its end time, it uses yesterday's date instead. The days list is not consulted.
     * Example: 22:00–06:00 checked at 03:00 Tuesday gives Monday 22:00; checked at 23:00 Tuesday
     * it gives Tuesday 22:00. Before a same-day start, the result lies in the future.
     */
    private long getShiftStartTimestamp(@NonNull DataSnapshot userNode, long nowTs) {
        DataSnapshot shiftNode = userNode.child("shift");
        String startStr = shiftNode.child("startTime").getValue(String.class);
        String endStr = shiftNode.child("endTime").getValue(String.class);
        // Missing times give 0, which callers treat as the earliest possible baseline.
        if (startStr == null || endStr == null) return 0;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date start = sdf.parse(startStr);
            Date end = sdf.parse(endStr);
            
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(nowTs);

            if (start == null || end == null) return 0;

            // Handle overnight shift start (e.g. started yesterday at 18:00)
            if (start.after(end)) {
                Date nowTime = sdf.parse(sdf.format(cal.getTime()));
                if (nowTime != null && nowTime.before(end)) {
                    // It's early morning, so the shift that matters started yesterday
                    cal.add(Calendar.DAY_OF_YEAR, -1);
                }
            }

            // Only the hour and minute come from the parsed start. The date stays today's or
            // yesterday's from cal, and seconds and milliseconds are zeroed so the result falls on
            // a whole minute.
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(start);
            cal.set(Calendar.HOUR_OF_DAY, startCal.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            
            return cal.getTimeInMillis();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Fixed English names regardless of device locale, because they are matched against the days
     * list stored in the database.
     */
    private String getDayString(int day) {
        switch (day) {
            case Calendar.MONDAY: return "Monday";
            case Calendar.TUESDAY: return "Tuesday";
            case Calendar.WEDNESDAY: return "Wednesday";
            case Calendar.THURSDAY: return "Thursday";
            case Calendar.FRIDAY: return "Friday";
            case Calendar.SATURDAY: return "Saturday";
            case Calendar.SUNDAY: return "Sunday";
            default: return "";
        }
    }

    /**
     * Raises an alert only when, among this guard's alerts of the same type, none is
     * unacknowledged and none created after the given cut-off is dismissed. Example: a LATE_SHIFT
     * alert created at 08:01 and later dismissed blocks another one for a shift that started at
     * 08:00. The next day's 08:00 start is later, so a new alert can be raised then.
     */
    private void triggerLateAlert(String guardUid, String name, String siteId, String alertType, long shiftStartTimestamp) {
        FirebasePathHelper.getAlertsRef(userCustID).orderByChild("guardUid").equalTo(guardUid)
            .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                    boolean exists = false;
                    boolean dismissedRecently = false;
                    
                    for (DataSnapshot s : snapshot.getChildren()) {
                        String type = s.child("type").getValue(String.class);
                        Boolean ack = s.child("acknowledged").getValue(Boolean.class);
                        Boolean dismissed = s.child("dismissed").getValue(Boolean.class);
                        Long ts = s.child("timestamp").getValue(Long.class);
                        
                        if (Objects.equals(alertType, type)) {
                            // An alert without an acknowledged field counts as still open.
                            if (ack == null || !ack) exists = true;
                            
                            // Check if this alert was dismissed AFTER the current shift started
                            if (dismissed != null && dismissed && ts != null && ts > shiftStartTimestamp) {
                                dismissedRecently = true;
                            }
                        }
                    }
                    
                    // A null siteId ends here without reading an address or writing anything.
                    if (!exists && !dismissedRecently && siteId != null) {
                        FirebasePathHelper.getSitesRef(userCustID).child(siteId).child("address")
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override public void onDataChange(@NonNull DataSnapshot addrSnap) {
                                    // A site with no address is described as "Assigned Site" in
                                    // the message and the alert.
                                    String address = Objects.requireNonNullElse(addrSnap.getValue(String.class), "Assigned Site");
                                    String msg = Objects.equals(alertType, "LATE_SHIFT") ? 
                                            name + " is late for shift at " + address :
                                            name + " missed patrol at " + address;
                                    // Notifies the supervisor's device directly and also writes
                                    // the alert through triggerAlert. Writing the alert also sets
                                    // the hub trigger and sends the Contact ID report.
                                    NotificationHelper.showNotification(getApplicationContext(), "ALARM: " + alertType, msg, true);
                                    triggerAlert(alertType, name, guardUid, address, msg, siteId);
                                }
                                @Override public void onCancelled(@NonNull DatabaseError error) {}
                            });
                    }
                }
                @Override public void onCancelled(@NonNull DatabaseError error) {}
            });
    }

    /**
     * Listens on this user's call-signaling node. onChildAdded also fires for each signal already
     * stored when the listener attaches, so an offer still present at startup notifies again.
     */
    private void listenForIncomingCalls(String guardUid) {
        if (userCustID == null) return;
        DatabaseReference callsRef = FirebasePathHelper.getCallSignalingRef(userCustID, guardUid);
        ChildEventListener callsListener = callsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                CallSignal signal = snapshot.getValue(CallSignal.class);
                // Only offers count, and offers this user sent are ignored, so the caller's own
                // signals never ring their device.
                if (signal != null && "offer".equals(signal.type) && !Objects.equals(signal.senderId, guardUid)) {
                    // Fetch caller name for a better notification
                    FirebasePathHelper.getUsersRef(userCustID).child(signal.senderId).child("name")
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot nameSnap) {
                                    String callerName = nameSnap.getValue(String.class);
                                    // The caller's name comes from their user node under the same
                                    // customer, with a fixed fallback when absent.
                                    if (callerName == null) callerName = "Security Officer";

                                    // Always show notification
                                    NotificationHelper.showCallNotification(
                                            getApplicationContext(),
                                            "Incoming Call",
                                            "Call from " + callerName,
                                            signal.senderId,
                                            signal.isVideo
                                    );

                                    // Also try to launch CallActivity directly
                                    try {
                                        // The offer's data is handed to CallActivity as OFFER_SDP
                                        // together with the caller and video flag.
                                        Intent callIntent = createCallIntent(signal.senderId, signal.isVideo, signal.data);
                                        // The overlay check only chooses a log message; the launch
                                        // is attempted in both cases.
                                        if (NotificationHelper.canDrawOverlays(getApplicationContext())) {
                                            Log.i(TAG, "Overlay permission granted, launching CallActivity directly");
                                        } else {
                                            Log.w(TAG, "Overlay permission NOT granted, launch may be restricted on some devices");
                                        }
                                        startActivity(callIntent);
                                    } catch (Exception e) {
                                        // A failed launch is logged, and the notification shown
                                        // above still lets the user answer.
                                        Log.e(TAG, "Failed to auto-launch CallActivity: " + e.getMessage());
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {}
                            });
                }
            }

            @Override public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}
            @Override public void onChildRemoved(@NonNull DataSnapshot snapshot) {}
            @Override public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
        listenerRemovals.add(() -> callsRef.removeEventListener(callsListener));
    }

    /**
     * Watches this user's chat summaries, one child per other participant, and routes additions
     * and changes through the same check. A qualifying message notifies and is marked delivered on
     * both the summary and the message itself.
     */
    private void listenForNewMessages(String uid) {
        if (userCustID == null) return;
        DatabaseReference chatsRef = FirebasePathHelper.getUserChatsRef(userCustID, uid);
        ChildEventListener chatsListener = chatsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                updateChatStatusIfRelevant(snapshot, uid);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                updateChatStatusIfRelevant(snapshot, uid);
            }

            // Notifies about a recent incoming message and marks it as delivered
            private void updateChatStatusIfRelevant(@NonNull DataSnapshot snapshot, String uid) {
                ChatSummary summary = snapshot.getValue(ChatSummary.class);
                String myUid = FirebaseAuth.getInstance().getUid();
                // Notifies only for another user's message from the last 30 seconds. onChildAdded
                // also fires for every existing chat when the listener attaches, and this keeps
                // those from notifying again; a new chat's first message notifies. A summary already
                // marked delivered, as this method's own write re-fires it, notifies no more.
                if (summary != null && myUid != null && !Objects.equals(summary.lastSenderId, myUid) && 
                    summary.lastTimestamp > System.currentTimeMillis() - 30000 && !"delivered".equals(summary.status)) {
                    
                    // Ensure channels are created before showing
                    NotificationManager nm = getSystemService(NotificationManager.class);

                    if (nm != null) {
                        NotificationHelper.createChannels(getApplicationContext(), nm);
                    }

                    NotificationHelper.showMessageNotification(
                            getApplicationContext(),
                            "New Message from " + summary.otherName,
                            summary.lastMessage
                    );

                    // This write fires onChildChanged again, and the delivered status then stops a
                    // second notification.
                    snapshot.getRef().child("status").setValue("delivered");

                    if (summary.lastMessageId != null) {
                        String otherUid = snapshot.getKey();
                        if (otherUid != null) {
                            // Both participants derive the same ID by ordering the two uids
                            // lexicographically. For "abc" and "xyz" it is "abc_xyz" whichever
                            // side computes it.
                            String chatId = myUid.compareTo(otherUid) < 0 ? myUid + "_" + otherUid : otherUid + "_" + myUid;
                            FirebasePathHelper.getMessagesRef(userCustID, chatId).child(summary.lastMessageId)
                                    .child("status").setValue("delivered");
                        }
                    }
                }
            }

            @Override public void onChildRemoved(@NonNull DataSnapshot snapshot) {}
            @Override public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
        listenerRemovals.add(() -> chatsRef.removeEventListener(chatsListener));
    }

    /**
     * Builds the intent for an incoming call. NEW_TASK is needed to start an activity from a
     * service context. CLEAR_TOP with SINGLE_TOP reuses a CallActivity already on top of its task
     * instead of stacking another.
     */
    private Intent createCallIntent(String otherUid, boolean isVideo, String data) {
        Intent intent = new Intent(getApplicationContext(), CallActivity.class);
        intent.putExtra("OTHER_UID", otherUid);
        intent.putExtra("IS_INCOMING", true);
        intent.putExtra("IS_VIDEO", isVideo);
        intent.putExtra("OFFER_SDP", data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Tapping the persistent notification opens LoginActivity. The notification is ongoing and low
     * priority, on the foreground channel.
     */
    private Notification getNotification() {
        Intent intent = new Intent(this, LoginActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, NotificationHelper.CHANNEL_ID_FOREGROUND)
                .setContentTitle("Guard Patrol Monitor")
                .setContentText("Service active in background")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentIntent(pIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the monitor loops and detaches every listener, so a stopped service raises nothing.
        handler.removeCallbacksAndMessages(null);
        // Runs each queued removal, covering the config, patrol, site-ID, call and chat listeners
        // this service attached.
        for (Runnable removal : listenerRemovals) removal.run();
        // The alert listener is removed separately, under the same non-empty custID condition that
        // startSupervisorMonitor needed before attaching it.
        if (alertListener != null && userCustID != null && !userCustID.isEmpty()) {
            FirebasePathHelper.getAlertsRef(userCustID).removeEventListener(alertListener);
        }
    }

    /**
     * Writes a new alert under a pushed key, with the fields other readers rely on: guard_name for
     * the alert listener, guardUid for triggerLateAlert's query, and acknowledged false. With a
     * site, the four patrol types also set the hub's alarm, and every type sends a Contact ID
     * report. Without a site, only the alert is written.
     */
    private void triggerAlert(String type, String name, String uid, String address, String message, String siteId) {
        DatabaseReference alertsRef = FirebasePathHelper.getAlertsRef(userCustID);
        String id = alertsRef.push().getKey();
        Map<String, Object> alert = new HashMap<>();
        alert.put("type", type);
        alert.put("guard_name", name);
        alert.put("guardUid", uid);
        alert.put("custID", userCustID);
        alert.put("siteId", siteId);
        alert.put("siteAddress", address);
        alert.put("message", message);
        alert.put("timestamp", System.currentTimeMillis());
        alert.put("acknowledged", false);
        // The key comes from push(), so each alert gets a new child and earlier alerts are never
        // overwritten.
        if (id != null) alertsRef.child(id).setValue(alert);

        if (siteId != null) {
            // These alert types sound the site hub as an 'alarm'
            if ("SEQUENCE_BREAK".equals(type) || "OVERDUE_CHECKPOINT".equals(type) || 
                "MISSED_PATROL".equals(type) || "LATE_SHIFT".equals(type)) {
                triggerHub(siteId, "alarm");
            }

            // REPORTING: Map alert type to CID Event Code
            int code = ContactIdEvent.GENERAL_INCIDENT;
            // Any type not listed here keeps GENERAL_INCIDENT.
            if ("MISSED_PATROL".equals(type)) code = ContactIdEvent.MISSED_PATROL;
            else if ("OVERDUE_CHECKPOINT".equals(type)) code = ContactIdEvent.OVERDUE_CHECKPOINT;
            else if ("LATE_SHIFT".equals(type)) code = ContactIdEvent.LATE_SHIFT;
            else if ("SEQUENCE_BREAK".equals(type)) code = ContactIdEvent.CHECKPOINT_SEQ;
            
            // Qualifier 1 = New Event / Open
            reportCid(siteId, uid, code, ContactIdEvent.Q_EVENT, 0, message);
        }
    }

    /**
     * Looks up the site's account and the guard's partition, then reports a Contact ID event
     */
    private void reportCid(String siteId, String uid, int code, int qualifier, int zone, String detail) {
        // Needs the customer ID to read the site and the user. Reporting happens only after two
        // further asynchronous reads.
        if (userCustID == null) return;
        
        FirebasePathHelper.getSitesRef(userCustID).child(siteId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Reporting needs both the site's approved flag and a non-null account
                        // number; otherwise it is only logged.
                        Site site = snapshot.getValue(Site.class);
                        if (site == null) {
                            Log.w(TAG, "reportCid skipped: Site " + siteId + " not found.");
                            return;
                        }
                        
                        // Only report if account is explicitly approved
                        if (site.accountNumberApproved && site.accountNumber != null) {
                            FirebasePathHelper.getUsersRef(userCustID).child(uid)
                                    .child("partitionNumber").addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot userSnap) {
                                            Integer partObj = userSnap.getValue(Integer.class);
                                            // A guard without a partition number is reported on
                                            // partition 0.
                                            int partition = (partObj != null) ? partObj : 0;
                                            
                                            // Report immediately
                                            ContactIdReporter.getInstance(PatrolMonitorService.this)
                                                    .report(site.accountNumber, partition, code, qualifier, zone, detail);
                                        }
                                        @Override public void onCancelled(@NonNull DatabaseError e) {}
                                    });
                        } else {
                            Log.w(TAG, "reportCid skipped: Site " + siteId + " account not approved or missing number.");
                        }
                    }
                    @Override public void onCancelled(@NonNull DatabaseError error) {}
                });
    }

    /**
     * Triggers a specific site's Main Hub via custom triggers node
     */
    public void triggerHub(String siteId, String type) {
        // Reads the whole hub config and sets the trigger on every hub whose siteIds contains this
        // site, so one site can sound several hubs. The found flag only decides the log line.
        Log.d(TAG, "Attempting to trigger Hub for Site=" + siteId + " with type=" + type);
        
        FirebasePathHelper.getHubConfigRef(userCustID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    Log.w(TAG, "Hub trigger failed: 'hub_config' node does not exist in database for " + userCustID);
                    return;
                }
                
                boolean found = false;
                for (DataSnapshot hubSnap : snapshot.getChildren()) {
                    HubDevice hub = hubSnap.getValue(HubDevice.class);
                    if (hub != null && hub.siteIds != null && hub.siteIds.contains(siteId)) {
                        String hubId = hubSnap.getKey();
                        if (hubId != null) {
                            Log.i(TAG, "HUB TRIGGER SUCCESS: Sending " + type + " to Hub ID: " + hubId);
                            // Writes true under triggers/hubId/type. This class never sets the
                            // value back.
                            FirebasePathHelper.getHubTriggersRef(userCustID)
                                    .child(hubId)
                                    .child(type)
                                    .setValue(true);
                            found = true;
                        }
                    }
                }
                if (!found) {
                    Log.w(TAG, "HUB TRIGGER MISS: No Hub found linked to Site ID: " + siteId);
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Firebase Error triggering Hub: " + error.getMessage());
            }
        });
    }

    /**
     * Helper to trigger ALL hubs in the org
     */
    public static void triggerAllHubs(String type, String custID) {
        // Static, so it works without a running service, and takes the customer ID explicitly.
        // Every hub under the config receives the trigger whatever its sites; an empty or missing
        // config node does nothing.
        Log.d(TAG, "Triggering ALL Hubs for " + custID + ": Type=" + type);
        FirebasePathHelper.getHubConfigRef(custID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot hubSnap : snapshot.getChildren()) {
                    String hubId = hubSnap.getKey();
                    if (hubId != null) {
                        Log.d(TAG, "Sending trigger to Hub ID: " + hubId);
                        FirebasePathHelper.getHubTriggersRef(custID)
                                .child(hubId)
                                .child(type)
                                .setValue(true);
                    }
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Firebase Error triggering all hubs: " + error.getMessage());
            }
        });
    }
}
