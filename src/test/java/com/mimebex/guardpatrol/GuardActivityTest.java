/*
 * Drives the guard's patrol screen end to end in Robolectric: a site with three checkpoints and a
 * signed-in guard are written before each test, then NFC text tags, accelerometer events, dialog
 * input and menu clicks are fed in, and the results are read back from the company's database
 * nodes and the posted notifications. Every helper goes through the one shared controller, so each
 * new intent and view lookup reaches the screen opened most recently. Each test calls idle after
 * an action so that queued database callbacks run before its assertions.
 */
package com.mimebex.guardpatrol;

import static com.mimebex.guardpatrol.AdminScreensTest.dialog;
import static com.mimebex.guardpatrol.AdminScreensTest.pressPositive;
import static com.mimebex.guardpatrol.AdminScreensTest.rows;
import static com.mimebex.guardpatrol.AdminScreensTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GuardActivityTest extends AppTestBase {
    private String guardUid;
    /**
     * Replaced each time open runs, so scan and text always act on the latest screen instance,
     * including the one recreated mid-test in patrolScannedInSequence.
     */
    private ActivityController<GuardActivity> controller;
    /**
     * A shadow sensor made in setup; the shake test later sends events to whatever listeners the
     * screen has registered against it.
     */
    private Sensor accelerometer;

    @Before
    public void guardWithSiteOfThreeCheckpoints() {
        Site site = new Site("s1", "ABC123", "Depot", "1 Main", 60);
        // The checkpoints are stored out of order (CP2 before CP1), yet the first guidance names
        // Gate, so the route order does not come from list position.
        site.checkpoints.add(new Site.Checkpoint("CP2", "Yard", 2, 10, 2));
        site.checkpoints.add(new Site.Checkpoint("CP1", "Gate", 1, 0, 1));
        site.checkpoints.add(new Site.Checkpoint("CP3", "Store", 3, 10, 3));
        company("ABC123").child("sites/s1").setValue(site);
        guardUid = addUser("ABC123", "Gus", "gus@acme.com", "guard");
        company("ABC123").child("users/" + guardUid + "/assignedSiteId").setValue("s1");
        signIn("gus@acme.com", "ABC123", "guard");
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before open, so it already exists when the screen starts and looks
        // for an accelerometer.
        shadowOf(sm).addSensor(accelerometer);
        open();
    }

    private GuardActivity open() {
        // setup runs the create, start and resume steps, so the screen is fully visible before the
        // test reads it.
        controller = Robolectric.buildActivity(GuardActivity.class).setup();
        // Drains the database callbacks started on open, such as loading the site and writing
        // lastActive.
        idle();
        return controller.get();
    }

    private void scan(String id) {
        NdefMessage msg = new NdefMessage(NdefRecord.createTextRecord("en", id));
        // Each scan reaches the running screen as a new ACTION_NDEF_DISCOVERED intent holding one
        // text record, the same path a real tag read takes.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{msg}));
        idle();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    static List<String> alertTypes() {
        List<String> types = new ArrayList<>();
        Object alerts = value("companies/ABC123/alerts");
        // Returns an empty list when the alerts node is absent, so tests can assert that no alert
        // was raised.
        if (alerts != null) for (Object a : ((Map<?, ?>) alerts).values()) types.add((String) ((Map<?, ?>) a).get("type"));
        return types;
    }

    static List<String> titles() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        // Reads the title from each notification's extras under the standard title key; a
        // notification without one adds null.
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) titles.add(n.extras.getString("android.title"));
        return titles;
    }

    @Test
    public void patrolScannedInSequence() {
        // Opening the screen alone writes lastActive for the guard, before any scan.
        assertNotNull(value("companies/ABC123/users/" + guardUid + "/lastActive"));
        assertEquals("Depot (1 Main)", text(R.id.tv_site_title));
        assertEquals("Next checkpoint: Gate", text(R.id.tv_patrol_guidance));

        // CP3 scanned before Gate raises exactly one SEQUENCE_BREAK alert and does not start a
        // patrol.
        scan("CP3");
        assertEquals(List.of("SEQUENCE_BREAK"), alertTypes());
        assertEquals("Wrong checkpoint. Scan Gate first.", text(R.id.tv_status_text));
        // An unknown tag id only changes the status text shown to the guard.
        scan("NOPE");
        assertEquals("Unknown checkpoint tag: NOPE", text(R.id.tv_status_text));

        scan("CP1");
        assertEquals(true, value("companies/ABC123/active_patrols/" + guardUid + "/isPatrolActive"));
        double deadline = (Long) value("companies/ABC123/active_patrols/" + guardUid + "/nextDeadline");
        // The deadline must lie within one second of ten minutes after now; the wall clock stands
        // still under Robolectric, so that tolerance is enough.
        assertEquals(System.currentTimeMillis() + 10 * 60000L, deadline, 1000);

        // Progress is read back after reopening the screen.
        controller.pause().stop().destroy();
        // The second instance must resume from the stored progress: Gate is done, so it points at
        // Yard.
        open();
        assertEquals("Next checkpoint: Yard", text(R.id.tv_patrol_guidance));
        scan("CP2");
        scan("CP3");
        // Scanning the last checkpoint ends the patrol: the flag goes false and a finish time is
        // written.
        assertEquals("Patrol complete", text(R.id.tv_patrol_guidance));
        assertEquals(false, value("companies/ABC123/active_patrols/" + guardUid + "/isPatrolActive"));
        assertNotNull(value("companies/ABC123/active_patrols/" + guardUid + "/lastPatrolFinishTime"));

        // Only the session role is switched, so the report screen opens as a supervisor while the
        // same signed-in user stays in place.
        SessionManager.getInstance(controller.get()).setSession("ABC123", "supervisor");
        LogReportActivity report = start(LogReportActivity.class);
        ((EditText) report.findViewById(R.id.et_filter_guard)).setText("gus");
        // The lowercase filter still matches "Gus", so the guard filter does not depend on case.
        report.findViewById(R.id.btn_search).performClick();
        long scans = rows(report.findViewById(R.id.lv_patrol_logs)).size();
        assertEquals(4, scans); // three scans and the sequence-break alert
    }

    @Test
    public void strongShakeRaisesOnePanicAndWeakOneNone() {
        SensorManager sm = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        // Magnitude is sqrt(15² + 10² + 9.8²) ≈ 20.5, against sqrt(25² + 10² + 9.8²) ≈ 28.7 for
        // the strong events below, so the panic threshold at default sensitivity must lie between
        // them.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{15f, 10f, 9.8f}).build());
        assertEquals(List.of(), alertTypes());
        // Three strong readings in a row still yield one PANIC, so repeated readings from one
        // shake do not stack alerts.
        for (int i = 0; i < 3; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{25f, 10f, 9.8f}).build());
        }
        idle();
        assertEquals(List.of("PANIC"), alertTypes());
    }

    @Test
    public void incidentReportedAndLogoutEndsShift() {
        controller.get().findViewById(R.id.btn_report_incident).performClick();
        ((EditText) dialog().findViewById(R.id.et_incident_type)).setText("Intruder");
        ((EditText) dialog().findViewById(R.id.et_incident_note)).setText("Fence cut");
        pressPositive();
        // The typed type "Intruder" is stored in upper case as the alert type.
        assertEquals(List.of("INTRUDER"), alertTypes());

        addUser("ABC123", "Sam", "sam@acme.com", "supervisor");
        signIn("sam@acme.com", "ABC123", "supervisor");
        // The monitor service is created while the supervisor session is active; the process then
        // plays the guard again before logging out.
        Robolectric.buildService(PatrolMonitorService.class).create();
        idle();
        signIn("gus@acme.com", "ABC123", "guard");
        shadowOf(controller.get()).clickMenuItem(R.id.action_logout);
        idle();
        assertTrue(alertTypes().contains("SHIFT_END"));
        assertTrue(titles().contains("Guard Shift Ended"));
        // Logout also opens the sign-in screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guardMonitorNotifiesOverdueMidPatrol() {
        // This time the service starts under the guard's own session.
        Robolectric.buildService(PatrolMonitorService.class).create();
        idle();
        scan("CP1");
        // The wall clock does not move under Robolectric: the deadline is moved past instead.
        company("ABC123").child("active_patrols/" + guardUid + "/nextDeadline").setValue(System.currentTimeMillis() - 1000);
        // Running the main looper 31 seconds ahead lets delayed work posted by the service run
        // against the past-due deadline.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(titles().contains("OVERDUE"));
        assertTrue(alertTypes().contains("OVERDUE_CHECKPOINT"));
    }
}
