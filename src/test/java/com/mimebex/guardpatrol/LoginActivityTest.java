/*
 * Checks sign-in, registration and approval through the login screen. The login helper types the
 * credentials, presses the action button and returns the next activity the screen started, or null
 * when it started none, so each test can judge role routing and refusals from that one value
 * together with the last toast. Accounts made by addUser sign in with the password used throughout
 * here.
 */
package com.mimebex.guardpatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

public class LoginActivityTest extends AppTestBase {
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Intent login(String email, String password) {
        // A fresh login screen every time, so the fields and the started-activity queue hold
        // nothing from an earlier attempt.
        LoginActivity a = start(LoginActivity.class);
        type(a, R.id.et_email, email);
        type(a, R.id.et_password, password);
        a.findViewById(R.id.btn_action).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void signInRoutesEachRole() {
        company("ABC123").child("info/name").setValue("Acme");
        addUser("ABC123", "Ann", "ann@acme.com", "admin");
        addUser("ABC123", "Sam", "sam@acme.com", "supervisor");
        // The role is stored as "Guard" with a capital, and the sign-in below still routes to the
        // guard screen, so role matching ignores case.
        addUser("ABC123", "Gus", "gus@acme.com", "Guard");
        assertEquals(AdminActivity.class.getName(), login("ann@acme.com", "secret123").getComponent().getClassName());
        // The session is cleared between logins; otherwise the next login screen would skip
        // straight past sign-in, as the last test shows.
        SessionManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).logout();
        assertEquals(SupervisorActivity.class.getName(), login("sam@acme.com", "secret123").getComponent().getClassName());
        SessionManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).logout();
        assertEquals(GuardActivity.class.getName(), login("gus@acme.com", "secret123").getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOpensNothing() {
        addUser("ABC123", "Ann", "ann@acme.com", "admin");
        assertNull(login("ann@acme.com", "nope"));
        // The toast shows the authentication error text after a fixed prefix.
        assertEquals("Authentication failed: The password is invalid or the user does not have a password.", lastToast());
    }

    @Test
    public void registeredUserIsPendingUntilApprovedAsGuard() {
        company("ABC123").child("info/name").setValue("Acme");
        LoginActivity a = start(LoginActivity.class);
        // Switches the form to registration, which adds the name and company ID fields.
        a.findViewById(R.id.tv_switch_mode).performClick();
        // All fields are empty here, so the form is refused before any network call.
        a.findViewById(R.id.btn_action).performClick();
        assertEquals("Please fill in all fields", lastToast());
        type(a, R.id.et_name, "Pat");
        // An unknown company ID is refused once the lookup completes, which is why idle is needed
        // before the toast.
        type(a, R.id.et_cust_id, "zzz999");
        type(a, R.id.et_email, "pat@acme.com");
        type(a, R.id.et_password, "secret123");
        a.findViewById(R.id.btn_action).performClick();
        idle();
        assertEquals("Invalid Company ID", lastToast());
        // The lowercase "abc123" is accepted for company ABC123.
        type(a, R.id.et_cust_id, "abc123");
        a.findViewById(R.id.btn_action).performClick();
        idle();
        assertEquals("Registration successful. Wait for approval, then log in.", lastToast());
        // Registration leaves no user signed in, so approval has to happen before the first real
        // sign-in.
        assertNull(com.google.firebase.auth.FirebaseAuth.getInstance().getUid());

        // A pending account is refused with its own message, and no screen opens.
        assertNull(login("pat@acme.com", "secret123"));
        assertEquals("Your account is awaiting approval by your supervisor", lastToast());

        // The session is set as supervisor only so that the approvals screen can be opened.
        signIn("pat@acme.com", "ABC123", "supervisor");
        ManageGuardsActivity guards = start(ManageGuardsActivity.class);
        android.widget.ListView pending = guards.findViewById(R.id.lv_pending_list);
        assertEquals(java.util.List.of("Pat"), AdminScreensTest.rows(pending));
        // The click opens the approval dialog; pressing its positive button approves with the
        // dialog's defaults.
        pending.performItemClick(pending, 0, 0);
        idle();
        AdminScreensTest.pressPositive();
        SessionManager.getInstance(guards).logout();
        assertEquals(GuardActivity.class.getName(), login("pat@acme.com", "secret123").getComponent().getClassName());
    }

    @Test
    public void signedInUserWithSessionSkipsSignIn() {
        addUser("ABC123", "Sam", "sam@acme.com", "supervisor");
        signIn("sam@acme.com", "ABC123", "supervisor");
        LoginActivity a = start(LoginActivity.class);
        // An existing session routes straight on when the login screen starts, with no typing.
        assertEquals(SupervisorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
