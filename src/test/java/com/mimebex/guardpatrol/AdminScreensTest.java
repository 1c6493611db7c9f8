/*
 * Robolectric tests that drive the admin-side screens end to end against the database set up by
 * AppTestBase. They start activities, type into fields and click buttons and dialog items, then
 * read stored values back. Most tests first sign in Ann as an admin of ADM001. They call idle()
 * after clicks that touch the database and before asserting. Results are checked through stored
 * paths, list rows, the next started activity and the last toast. The small static helpers wrap
 * dialog, list, field and value lookups so each test reads as a sequence of user steps.
 */
package com.mimebex.guardpatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdminScreensTest extends AppTestBase {
    /**
     * Sets the text directly on the EditText with that id, without focus or key events.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns the most recent dialog Robolectric has recorded. The cast expects an AppCompat
     * AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Taps one row of the latest dialog's item list, passing that row's id as a real tap would,
     * then idles so the chosen action runs.
     */
    static void chooseItem(int index) {
        ListView list = dialog().getListView();
        list.performItemClick(list, index, list.getItemIdAtPosition(index));
        idle();
    }

    /**
     * Clicks the latest dialog's positive button, then idles so any database work it starts has
     * finished before asserting.
     */
    static void pressPositive() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Copies the adapter's items in order through String.valueOf, so a null item reads as "null".
     */
    static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(String.valueOf(lv.getAdapter().getItem(i)));
        return out;
    }

    /**
     * Takes getResult() straight from get(), so it expects the read task to have completed
     * already.
     */
    static Object value(String path) {
        return db(path).get().getResult().getValue();
    }

    /**
     * Ann is stored as an admin of ADM001 and signed in with that company and role.
     */
    private void signInAdmin() {
        addUser("ADM001", "Ann", "ann@hq.com", "admin");
        signIn("ann@hq.com", "ADM001", "admin");
    }

    @Test
    public void companiesListedWithUnknownFallback() {
        signInAdmin();
        company("ABC123").child("info").setValue(new Company("ABC123", "Acme", "1 Main", "Al", "555", "al@acme.com", 1));
        // XYZ789 gets a site but no info node, so its row uses the "Unknown Company" fallback.
        company("XYZ789").child("sites/s1/name").setValue("Depot");
        AdminActivity a = start(AdminActivity.class);
        List<String> rows = rows(a.findViewById(R.id.lv_companies));
        assertTrue(rows.contains("Acme (ABC123)"));
        assertTrue(rows.contains("Unknown Company (XYZ789)"));
        leave(a);
    }

    @Test
    public void onboardingSavesCompanyAndPromotesContact() {
        signInAdmin();
        // The stored email is mixed case while the form gets lower case, and the id is typed as
        // "new001" but read back under NEW001. The case of both must be handled for the contact to
        // be promoted.
        String uid = addUser("NEW001", "Sue", "Sue@New.com", "pending");
        CompanyOnboardingActivity a = start(CompanyOnboardingActivity.class);
        type(a, R.id.et_cust_id, "new001");
        type(a, R.id.et_name, "Newco");
        type(a, R.id.et_address, "2 Road");
        type(a, R.id.et_contact_person, "Sue");
        type(a, R.id.et_phone, "555");
        type(a, R.id.et_email, "sue@new.com");
        a.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("Newco", value("companies/NEW001/info/name"));
        assertEquals("supervisor", value("companies/NEW001/users/" + uid + "/role"));
        assertTrue(a.isFinishing());

        AdminAuditLogActivity log = start(AdminAuditLogActivity.class);
        // Opening the audit screen afterwards confirms that onboarding logged an ONBOARD_COMPANY
        // entry.
        assertTrue(rows(log.findViewById(R.id.lv_audit_logs)).get(0).contains("ONBOARD_COMPANY: Created Newco"));
        leave(log);

        // A new company may not take an ID that is already onboarded.
        CompanyOnboardingActivity again = start(CompanyOnboardingActivity.class);
        for (int id : new int[]{R.id.et_name, R.id.et_address, R.id.et_contact_person, R.id.et_phone, R.id.et_email}) type(again, id, "x");
        type(again, R.id.et_cust_id, "NEW001");
        again.findViewById(R.id.btn_save).performClick();
        idle();
        // A taken id is refused with a toast, the stored name stays "Newco" and the screen stays
        // open.
        assertEquals("Company ID already in use", lastToast());
        assertEquals("Newco", value("companies/NEW001/info/name"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void onboardingRefusesBlankFieldsAndBadIds() {
        signInAdmin();
        CompanyOnboardingActivity a = start(CompanyOnboardingActivity.class);
        a.findViewById(R.id.btn_save).performClick();
        // Asserted without idle(), because blank fields are refused before any database call.
        assertEquals("Please fill in all fields", lastToast());
        for (int id : new int[]{R.id.et_name, R.id.et_address, R.id.et_contact_person, R.id.et_phone, R.id.et_email}) type(a, id, "x");
        // "AB12" is refused as a Company ID, and nothing is written under companies/AB12.
        type(a, R.id.et_cust_id, "AB12");
        a.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("Invalid Company ID", lastToast());
        assertNull(value("companies/AB12"));
    }

    @Test
    public void editModeLoadsAndKeepsTheId() {
        signInAdmin();
        company("ABC123").child("info").setValue(new Company("ABC123", "Acme", "1 Main", "Al", "555", "al@acme.com", 1));
        // EDIT_MODE with CUST_ID opens the form pre-filled from the stored info, with the id field
        // disabled.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CompanyOnboardingActivity.class)
                .putExtra("EDIT_MODE", true).putExtra("CUST_ID", "ABC123");
        CompanyOnboardingActivity a = start(CompanyOnboardingActivity.class, i);
        assertEquals("Acme", ((EditText) a.findViewById(R.id.et_name)).getText().toString());
        assertFalse(a.findViewById(R.id.til_cust_id).isEnabled());
        type(a, R.id.et_name, "Acme Ltd");
        a.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("Acme Ltd", value("companies/ABC123/info/name"));
        // An edit writes back under the same id and keeps the custID stored in info.
        assertEquals("ABC123", value("companies/ABC123/info/custID"));
    }

    @Test
    public void mimicOpensScreensAndReturnsToAdmin() {
        signInAdmin();
        company("ABC123").child("info/name").setValue("Acme");
        AdminActivity a = start(AdminActivity.class);
        ListView lv = a.findViewById(R.id.lv_companies);
        // Tapping row 0 opens a chooser. Item 0 mimics the company as supervisor, and item 1 is
        // used later to mimic it as guard.
        lv.performItemClick(lv, 0, 0);
        chooseItem(0);
        assertEquals(SupervisorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SessionManager session = SessionManager.getInstance(a);
        assertEquals("ABC123", session.getActiveCustID());
        assertEquals("supervisor", session.getActiveRole());

        // Built by hand rather than with start, so its pause, stop and destroy can be interleaved
        // with the admin screen below.
        ActivityController<SupervisorActivity> sup = Robolectric.buildActivity(SupervisorActivity.class).setup();
        idle();
        assertEquals(View.VISIBLE, sup.get().findViewById(R.id.tv_mimic_banner).getVisibility());
        // While mimicking, logout ends the mimic and returns to AdminActivity instead of signing
        // out, restoring ADM001 as the active company.
        shadowOf(sup.get()).clickMenuItem(R.id.action_logout);
        assertFalse(session.isMimicking());
        assertEquals("ADM001", session.getActiveCustID());
        assertEquals(AdminActivity.class.getName(), shadowOf(sup.get()).getNextStartedActivity().getComponent().getClassName());
        // Android's order: the supervisor screen pauses, the admin screen resumes, then the
        // supervisor screen is destroyed; the admin's role watch must survive it.
        sup.pause();
        AdminActivity back = start(AdminActivity.class);
        sup.stop().destroy();
        // Demoting the signed-in admin must still reach the resumed admin screen's role watch: the
        // session is cleared and that screen starts LoginActivity.
        company("ADM001").child("users/" + FirebaseAuth.getInstance().getUid() + "/role").setValue("guard");
        idle();
        assertNull(session.getCustID());
        assertEquals(LoginActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());

        // The first AdminActivity instance is used again to mimic, this time as guard.
        lv.performItemClick(lv, 0, 0);
        chooseItem(1);
        assertEquals(GuardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("guard", session.getActiveRole());
    }

    @Test
    public void accountNumbersApprovedOrRejected() {
        signInAdmin();
        company("ABC123").child("info/name").setValue("Acme");
        Site s1 = new Site("s1", "ABC123", "Depot", "1 Main", 30);
        // Each site carries an account number, so the screen lists both as pending.
        s1.accountNumber = "1234";
        Site s2 = new Site("s2", "ABC123", "Yard", "2 Main", 30);
        s2.accountNumber = "5678";
        company("ABC123").child("sites/s1").setValue(s1);
        company("ABC123").child("sites/s2").setValue(s2);
        AccountApprovalActivity a = start(AccountApprovalActivity.class);
        ListView lv = a.findViewById(R.id.lv_pending_accounts);
        assertEquals(2, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        row.findViewById(R.id.btn_approve_account).performClick();
        idle();
        assertEquals(true, value("companies/ABC123/sites/s1/accountNumberApproved"));
        // Row 0 is fetched again because approving s1 removes it, so the row now at index 0 is s2.
        row = lv.getAdapter().getView(0, null, lv);
        row.findViewById(R.id.btn_reject_account).performClick();
        idle();
        // Rejecting deletes s2's account number, after which no pending rows remain.
        assertNull(value("companies/ABC123/sites/s2/accountNumber"));
        assertEquals(0, lv.getAdapter().getCount());
        AdminAuditLogActivity log = start(AdminAuditLogActivity.class);
        // Index 0 holds a later entry, so the approval is expected at index 1.
        assertTrue(rows(log.findViewById(R.id.lv_audit_logs)).get(1).contains("APPROVE_ACCOUNT: Approved account 1234 for Depot"));
        leave(a);
    }

    @Test
    public void reportingRequestsApprovedOrRejected() {
        signInAdmin();
        company("ABC123").child("reporting_config").setValue(new ReportingConfig("10.0.0.1", 1, "127.0.0.1", 5000, ReportingConfig.STATUS_PENDING));
        company("XYZ789").child("reporting_config").setValue(new ReportingConfig(null, 0, "127.0.0.2", 6000, ReportingConfig.STATUS_PENDING));
        ReportingApprovalActivity a = start(ReportingApprovalActivity.class);
        ListView lv = a.findViewById(R.id.lv_pending_configs);
        // XYZ789's first address value is null, and it still counts as a pending request.
        assertEquals(2, lv.getAdapter().getCount());
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_approve).performClick();
        idle();
        Map<?, ?> approved = (Map<?, ?>) value("companies/ABC123/reporting_config");
        assertEquals("127.0.0.1", approved.get("activeIp"));
        // The port reads back as a Long, because whole numbers come back from the database as
        // Long.
        assertEquals(5000L, approved.get("activePort"));
        assertEquals("APPROVED", approved.get("status"));
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_reject).performClick();
        idle();
        // Rejection sets status NONE and removes pendingIp.
        assertEquals("NONE", value("companies/XYZ789/reporting_config/status"));
        assertNull(value("companies/XYZ789/reporting_config/pendingIp"));
        leave(a);
    }

    /**
     * A depth-first search for the first EditText under a view. It reaches the dialog's input,
     * which is created in code without an id.
     */
    static EditText firstEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void adminAddedByEmailCanSignInAsAdmin() {
        signInAdmin();
        String uid = addUser("ADM001", "Bob", "bob@hq.com", "supervisor");
        ManageAdminsActivity a = start(ManageAdminsActivity.class);
        a.findViewById(R.id.btn_add_admin).performClick();
        // An unknown email changes nothing and shows the not-found toast.
        firstEditText(dialog().getWindow().getDecorView()).setText("nobody@hq.com");
        pressPositive();
        assertEquals("No registered user with that email", lastToast());
        assertEquals("supervisor", value("companies/ADM001/users/" + uid + "/role"));

        a.findViewById(R.id.btn_add_admin).performClick();
        firstEditText(dialog().getWindow().getDecorView()).setText("BOB@hq.com");
        pressPositive();
        assertEquals("admin", value("companies/ADM001/users/" + uid + "/role"));
        // The live admin list picks up the promotion with no refresh call.
        assertTrue(rows(a.findViewById(R.id.lv_admins)).contains("Bob (bob@hq.com)"));
        leave(a);

        // Logged out first, so LoginActivity shows the form instead of auto-routing Ann.
        SessionManager.getInstance(a).logout();
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_email, "bob@hq.com");
        type(login, R.id.et_password, "secret123");
        login.findViewById(R.id.btn_action).performClick();
        idle();
        // Bob signs in through the normal form, and his new role routes him to AdminActivity.
        assertEquals(AdminActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void roleChangeAndLogoutReturnToSignIn() {
        String uid = addUser("ADM001", "Ann", "ann@hq.com", "admin");
        signIn("ann@hq.com", "ADM001", "admin");
        AdminActivity a = start(AdminActivity.class);
        // Changing the signed-in admin's own role while AdminActivity is open sends it to
        // LoginActivity and clears the session.
        company("ADM001").child("users/" + uid + "/role").setValue("supervisor");
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(SessionManager.getInstance(a).getCustID());

        signIn("ann@hq.com", "ADM001", "supervisor");
        SupervisorActivity sup = start(SupervisorActivity.class);
        // Outside a mimic, logout leads to LoginActivity and also signs out of Firebase Auth.
        shadowOf(sup).clickMenuItem(R.id.action_logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(sup).getNextStartedActivity().getComponent().getClassName());
        assertNull(com.google.firebase.auth.FirebaseAuth.getInstance().getUid());
    }
}
