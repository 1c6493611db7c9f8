/*
 * Exercises the supervisor's management screens: alerts, guard approval and editing, sites,
 * checkpoints, hubs, control-room reporting and settings. Every test starts with company ABC123
 * named and Sam signed in as supervisor, writes any starting data straight into the database, and
 * then drives dialogs through the shared AdminScreensTest helpers before reading the stored result
 * back by path. Database callbacks only run when idle is called, so each check that depends on a
 * write comes after it.
 */
package com.mimebex.guardpatrol;

import static com.mimebex.guardpatrol.AdminScreensTest.chooseItem;
import static com.mimebex.guardpatrol.AdminScreensTest.dialog;
import static com.mimebex.guardpatrol.AdminScreensTest.firstEditText;
import static com.mimebex.guardpatrol.AdminScreensTest.pressPositive;
import static com.mimebex.guardpatrol.AdminScreensTest.rows;
import static com.mimebex.guardpatrol.AdminScreensTest.type;
import static com.mimebex.guardpatrol.AdminScreensTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupervisorScreensTest extends AppTestBase {
    @Before
    public void signInSupervisor() {
        company("ABC123").child("info/name").setValue("Acme");
        addUser("ABC123", "Sam", "sam@acme.com", "supervisor");
        signIn("sam@acme.com", "ABC123", "supervisor");
    }

    /**
     * Builds a fresh, unacknowledged alert from Gus at "1 Main", time-stamped now; a null gps
     * stands for an alert with no position.
     */
    private static Map<String, Object> alert(String type, String gps) {
        Map<String, Object> a = new HashMap<>();
        a.put("type", type);
        a.put("guard_name", "Gus");
        a.put("siteAddress", "1 Main");
        a.put("gps", gps);
        a.put("timestamp", System.currentTimeMillis());
        a.put("acknowledged", false);
        return a;
    }

    private static List<String> startedActions(SupervisorActivity a) {
        List<String> actions = new java.util.ArrayList<>();
        // Drains the queue of started activities, so a later call sees only what was started
        // since.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) actions.add(i.getAction());
        return actions;
    }

    @Test
    public void alertsAcknowledgedAndLateShiftDismissedWithReason() {
        company("ABC123").child("alerts/a1").setValue(alert("MISSED_PATROL", "-25.7,29.4"));
        company("ABC123").child("alerts/a2").setValue(alert("LATE_SHIFT", null));
        company("ABC123").child("alerts/a3").setValue(alert("LATE_SHIFT", null));
        ActivityController<SupervisorActivity> c = Robolectric.buildActivity(SupervisorActivity.class).setup();
        idle();
        SupervisorActivity a = c.get();
        // The battery prompt is asked once; declining it and coming back does not ask again.
        assertTrue(startedActions(a).contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
        // Pausing and resuming does not raise the prompt a second time.
        c.pause().resume();
        assertFalse(startedActions(a).contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
        ListView lv = a.findViewById(R.id.lv_active_alerts);
        // All three unacknowledged alerts are listed.
        assertEquals(3, lv.getAdapter().getCount());
        View first = lv.getAdapter().getView(0, null, lv);
        assertEquals("MISSED_PATROL", ((TextView) first.findViewById(R.id.tv_alert_type)).getText().toString());
        // A missed-patrol alert offers no dismiss button; only the late-shift rows do.
        assertEquals(View.GONE, first.findViewById(R.id.btn_dismiss).getVisibility());
        // With no map ready, a tap on an alert with gps changes nothing.
        lv.performItemClick(first, 0, 0);

        first.findViewById(R.id.btn_acknowledge).performClick();
        idle();
        assertEquals(true, value("companies/ABC123/alerts/a1/acknowledged"));
        // Acknowledging removes the alert from the list.
        assertEquals(2, lv.getAdapter().getCount());

        // After acknowledging, row 0 is a late-shift alert, so its dismiss button exists.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_dismiss).performClick();
        ((EditText) dialog().findViewById(R.id.et_dismiss_reason)).setText("Traffic");
        pressPositive();
        assertEquals("Traffic", value("companies/ABC123/alerts/a2/dismissReason"));
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_dismiss).performClick();
        // Confirmed with no reason typed, the stored reason falls back to a fixed text.
        pressPositive();
        assertEquals("No reason provided", value("companies/ABC123/alerts/a3/dismissReason"));
        assertEquals(true, value("companies/ABC123/alerts/a3/dismissed"));
        // A dismissed alert also leaves the list.
        assertEquals(0, lv.getAdapter().getCount());
        leave(c);
    }

    @Test
    public void pendingUserApprovedWithNextFreePartitionAndTakenOneRefused() {
        String taken = addUser("ABC123", "Old", "old@acme.com", "guard");
        // Partition 1 is held by another guard, so 2 is the next free number.
        company("ABC123").child("users/" + taken + "/partitionNumber").setValue(1);
        String uid = addUser("ABC123", "Pat", "pat@acme.com", "pending");
        ManageGuardsActivity a = start(ManageGuardsActivity.class);
        ListView pending = a.findViewById(R.id.lv_pending_list);
        assertEquals(List.of("Pat"), rows(pending));
        pending.performItemClick(pending, 0, 0);
        idle();
        EditText partition = dialog().findViewById(R.id.et_edit_partition);
        // The dialog suggests the next free partition number.
        assertEquals("2", partition.getText().toString());
        partition.setText("1");
        pressPositive();
        assertEquals("Partition number already in use", lastToast());
        // A taken number is refused and the user stays pending.
        assertEquals("pending", value("companies/ABC123/users/" + uid + "/role"));

        pending.performItemClick(pending, 0, 0);
        idle();
        pressPositive();
        assertEquals("guard", value("companies/ABC123/users/" + uid + "/role"));
        // Whole numbers read back from the database come out as Long, hence 2L.
        assertEquals(2L, value("companies/ABC123/users/" + uid + "/partitionNumber"));
        // An approved user moves to the guards list with the role shown.
        assertTrue(rows(a.findViewById(R.id.lv_guards_list)).contains("Pat (Guard)"));
        leave(a);
    }

    @Test
    public void guardEditedGivenShiftAssignedAndDeleted() {
        String uid = addUser("ABC123", "Gus", "gus@acme.com", "guard");
        company("ABC123").child("sites/s1").setValue(new Site("s1", "ABC123", "Depot", "1 Main", 30));
        ManageGuardsActivity a = start(ManageGuardsActivity.class);
        ListView guards = a.findViewById(R.id.lv_guards_list);
        // Rows are found by label, since the list also holds Sam and its order is not fixed here.
        int row = rows(guards).indexOf("Gus (Guard)");

        guards.performItemClick(guards, row, 0);
        chooseItem(0);
        ((EditText) dialog().findViewById(R.id.et_edit_name)).setText("Gus B");
        pressPositive();
        assertEquals("Gus B", value("companies/ABC123/users/" + uid + "/name"));

        row = rows(guards).indexOf("Gus B (Guard)");
        guards.performItemClick(guards, row, 0);
        chooseItem(1);
        // Options 1 and then 2 lead to the weekday list for the shift.
        chooseItem(2);
        ListView days = dialog().getListView();
        days.performItemClick(days, 0, 0);
        // Rows 0 and 4 are Monday and Friday, stored in that order.
        days.performItemClick(days, 4, 4);
        pressPositive();
        // The first press confirms the days and the second the shift dialog.
        pressPositive();
        // The start time was never typed, so "08:00" is what the dialog offers by default.
        assertEquals("08:00", value("companies/ABC123/users/" + uid + "/shift/startTime"));
        assertEquals(List.of("Monday", "Friday"), value("companies/ABC123/users/" + uid + "/shift/days"));

        guards.performItemClick(guards, row, 0);
        chooseItem(2);
        chooseItem(1);
        // Menu option 2, then choice 1 in the next list, assigns the one site, s1.
        assertEquals("s1", value("companies/ABC123/users/" + uid + "/assignedSiteId"));

        guards.performItemClick(guards, row, 0);
        chooseItem(3);
        pressPositive();
        // Option 3 deletes the user's whole node after confirmation.
        assertNull(value("companies/ABC123/users/" + uid));
    }

    @Test
    public void sitesAddedEditedAndDeleted() {
        SiteManagementActivity a = start(SiteManagementActivity.class);
        a.findViewById(R.id.btn_add_site).performClick();
        ((EditText) dialog().findViewById(R.id.et_site_name)).setText("Depot");
        pressPositive();
        // Only the name was filled in, so the form is refused.
        assertEquals("Please fill all fields", lastToast());

        a.findViewById(R.id.btn_add_site).performClick();
        ((EditText) dialog().findViewById(R.id.et_site_name)).setText("Depot");
        ((EditText) dialog().findViewById(R.id.et_site_address)).setText("1 Main");
        ((EditText) dialog().findViewById(R.id.et_site_interval)).setText("99999999999");
        // An interval too large for an int is refused, and no site is written.
        pressPositive();
        assertEquals("Invalid patrol interval", lastToast());
        assertNull(value("companies/ABC123/sites"));

        a.findViewById(R.id.btn_add_site).performClick();
        ((EditText) dialog().findViewById(R.id.et_site_name)).setText("Depot");
        ((EditText) dialog().findViewById(R.id.et_site_address)).setText("1 Main");
        ((EditText) dialog().findViewById(R.id.et_site_interval)).setText("30");
        ((EditText) dialog().findViewById(R.id.et_site_account)).setText("1234");
        pressPositive();
        ListView lv = a.findViewById(R.id.lv_sites);
        // The new site is listed as "name (address)".
        assertEquals(List.of("Depot (1 Main)"), rows(lv));
        Map<?, ?> sites = (Map<?, ?>) value("companies/ABC123/sites");
        String id = (String) sites.keySet().iterator().next();
        // Stands in for the account being approved elsewhere; idle lets the screen receive the
        // change.
        company("ABC123").child("sites/" + id + "/accountNumberApproved").setValue(true);
        idle();

        lv.performItemClick(lv, 0, 0);
        chooseItem(0);
        ((EditText) dialog().findViewById(R.id.et_site_account)).setText("9999");
        pressPositive();
        assertEquals("9999", value("companies/ABC123/sites/" + id + "/accountNumber"));
        // Changing the account number clears the approval, so it must be approved again.
        assertEquals(false, value("companies/ABC123/sites/" + id + "/accountNumberApproved"));

        lv.performItemClick(lv, 0, 0);
        chooseItem(2);
        pressPositive();
        // Option 2 deletes the site; with it gone, the sites node is absent.
        assertNull(value("companies/ABC123/sites"));
        leave(a);
    }

    private static Intent tag(String id) {
        NdefMessage msg = new NdefMessage(NdefRecord.createTextRecord("en", id));
        // Foreground dispatch with no filters delivers tags as ACTION_TAG_DISCOVERED.
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{msg});
    }

    @Test
    public void checkpointsAddedEditedDeletedAndScanned() {
        company("ABC123").child("sites/s1").setValue(new Site("s1", "ABC123", "Depot", "1 Main", 30));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CheckpointManagementActivity.class)
                .putExtra("SITE_ID", "s1").putExtra("SITE_NAME", "Depot");
        // The screen needs SITE_ID and SITE_NAME to know which site's route it edits.
        ActivityController<CheckpointManagementActivity> c = Robolectric.buildActivity(CheckpointManagementActivity.class, i).setup();
        idle();
        CheckpointManagementActivity a = c.get();
        a.findViewById(R.id.btn_add_checkpoint_manual).performClick();
        ((EditText) dialog().findViewById(R.id.et_cp_id)).setText("CP1");
        ((EditText) dialog().findViewById(R.id.et_cp_zone)).setText("5");
        pressPositive();
        // Checkpoints are stored as a list under the site, so the first is at index 0.
        assertEquals("CP1", value("companies/ABC123/sites/s1/checkpoints/0/id"));

        // An unknown tag opens the add dialog with its id; a taken zone is refused.
        c.newIntent(tag("CP2"));
        assertEquals("CP2", ((EditText) dialog().findViewById(R.id.et_cp_id)).getText().toString());
        // The dialog offers the next sequence number, 2, after the one checkpoint already stored.
        assertEquals("2", ((EditText) dialog().findViewById(R.id.et_cp_sequence)).getText().toString());
        ((EditText) dialog().findViewById(R.id.et_cp_zone)).setText("5");
        pressPositive();
        assertEquals("Zone number already in use for this site", lastToast());
        // Zone 5 already belongs to CP1, so the add is refused and index 1 stays empty.
        assertNull(value("companies/ABC123/sites/s1/checkpoints/1"));

        // A known tag opens it for editing.
        c.newIntent(tag("CP1"));
        ((EditText) dialog().findViewById(R.id.et_cp_description)).setText("Gate");
        pressPositive();
        // The edit dialog opened by the tag changes CP1 in place.
        assertEquals("Gate", value("companies/ABC123/sites/s1/checkpoints/0/description"));

        // An ID already on the route is refused on a manual add.
        a.findViewById(R.id.btn_add_checkpoint_manual).performClick();
        ((EditText) dialog().findViewById(R.id.et_cp_id)).setText("CP1");
        pressPositive();
        assertEquals("Checkpoint ID already in use for this site", lastToast());
        // A duplicate ID is refused even though it is typed by hand instead of coming from a tag.
        assertNull(value("companies/ABC123/sites/s1/checkpoints/1"));

        ListView lv = a.findViewById(R.id.lv_checkpoints);
        lv.performItemClick(lv, 0, 0);
        chooseItem(1);
        pressPositive();
        // Deleting the only checkpoint leaves no checkpoints node.
        assertNull(value("companies/ABC123/sites/s1/checkpoints"));
        leave(c);
    }

    @Test
    public void hubsAddedLinkedRenamedAndDeleted() {
        company("ABC123").child("sites/s1").setValue(new Site("s1", "ABC123", "Depot", "1 Main", 30));
        HubSetupActivity setup = start(HubSetupActivity.class);
        setup.findViewById(R.id.btn_save).performClick();
        // Saving with no name is refused.
        assertEquals("Please enter a hub name", lastToast());
        type(setup, R.id.et_hub_name, "Gate Hub");
        setup.findViewById(R.id.btn_save).performClick();
        idle();
        // A successful save closes the setup screen.
        assertTrue(setup.isFinishing());

        HubManagementActivity a = start(HubManagementActivity.class);
        ListView lv = a.findViewById(R.id.lv_hub_devices);
        // The count shows how many sites are linked to the hub.
        assertEquals(List.of("Gate Hub (0 sites linked)"), rows(lv));
        lv.performItemClick(lv, 0, 0);
        chooseItem(0);
        ListView sites = dialog().getListView();
        sites.performItemClick(sites, 0, 0);
        // Row 0 in the choice list ticks site s1.
        pressPositive();
        assertEquals(List.of("Gate Hub (1 sites linked)"), rows(lv));

        lv.performItemClick(lv, 0, 0);
        chooseItem(1);
        // The rename dialog is found through its first EditText, since it is not looked up by id.
        firstEditText(dialog().getWindow().getDecorView()).setText("Main Hub");
        pressPositive();
        assertEquals(List.of("Main Hub (1 sites linked)"), rows(lv));

        lv.performItemClick(lv, 0, 0);
        chooseItem(2);
        pressPositive();
        // Deleting the only hub removes the whole hub_config node.
        assertNull(value("companies/ABC123/hub_config"));
        leave(a);
    }

    @Test
    public void controlRoomRequestListedForApproval() throws Exception {
        ControlRoomSettingsActivity a = start(ControlRoomSettingsActivity.class);
        // Port 0 asks the system for a free port, so the connection test has a listener without a
        // fixed port.
        try (java.net.ServerSocket open = new java.net.ServerSocket(0)) {
            type(a, R.id.et_address, "127.0.0.1");
            type(a, R.id.et_port, String.valueOf(open.getLocalPort()));
            a.findViewById(R.id.btn_test).performClick();
            // The test connection runs off the main thread; the sleep gives it time to finish
            // before idle shows its toast.
            Thread.sleep(500);
            idle();
            assertEquals("Connection successful", lastToast());
        }
        // The socket is closed now, so the same port refuses the connection.
        a.findViewById(R.id.btn_test).performClick();
        Thread.sleep(500);
        idle();
        assertTrue(lastToast().startsWith("Connection failed"));

        // A port too large for an int is refused on both test and submit, and nothing is saved.
        type(a, R.id.et_port, "99999999999");
        a.findViewById(R.id.btn_test).performClick();
        assertEquals("Invalid port", lastToast());
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals("Invalid port", lastToast());
        assertNull(value("companies/ABC123/reporting_config"));

        type(a, R.id.et_port, "5000");
        a.findViewById(R.id.btn_submit).performClick();
        idle();
        // Submitting saves the settings as awaiting approval.
        assertEquals("PENDING_APPROVAL", value("companies/ABC123/reporting_config/status"));
        leave(a);
        addUser("ADM001", "Ann", "ann@hq.com", "admin");
        // An admin of another company, ADM001, sees the request from ABC123.
        signIn("ann@hq.com", "ADM001", "admin");
        ReportingApprovalActivity approvals = start(ReportingApprovalActivity.class);
        assertEquals(1, ((ListView) approvals.findViewById(R.id.lv_pending_configs)).getAdapter().getCount());
    }

    @Test
    public void settingsChooseSoundStoreSensitivityAndTestHubs() {
        company("ABC123").child("hub_config/h1").setValue(new HubDevice("h1", "ABC123", "Gate"));
        SettingsActivity a = start(SettingsActivity.class);
        ((SwitchMaterial) a.findViewById(R.id.switch_alarm_sound)).setChecked(false);
        // With the alarm switch off, the test notification goes to the silent channel.
        a.findViewById(R.id.btn_test_notification).performClick();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationHelper.CHANNEL_ID_SILENT, shadowOf(nm).getAllNotifications().get(0).getChannelId());

        a.findViewById(R.id.btn_test_hubs).performClick();
        idle();
        // The hub test writes a heartbeat_test flag for each hub under hub_triggers.
        assertEquals(true, value("companies/ABC123/hub_triggers/h1/heartbeat_test"));

        // Switching the role to guard changes what a fresh settings screen shows.
        SessionManager.getInstance(a).setSession("ABC123", "guard");
        SettingsActivity guard = start(SettingsActivity.class);
        // Guards do not see the hub test button.
        assertFalse(guard.findViewById(R.id.btn_test_hubs).isShown());
        SeekBar sb = guard.findViewById(R.id.seekbar_sensitivity);
        sb.setProgress(80);
        // setProgress does not fire the touch callbacks, so the stop-tracking call is made by
        // hand; that call stores the sensitivity.
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
        assertEquals(80, guard.getSharedPreferences(SettingsActivity.PREFS_NAME, 0).getInt("panic_sensitivity", 0));
    }
}
