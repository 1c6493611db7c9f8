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
        addUser("ABC123", "Gus", "gus@acme.com", "Guard");
        assertEquals(AdminActivity.class.getName(), login("ann@acme.com", "secret123").getComponent().getClassName());
        SessionManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).logout();
        assertEquals(SupervisorActivity.class.getName(), login("sam@acme.com", "secret123").getComponent().getClassName());
        SessionManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).logout();
        assertEquals(GuardActivity.class.getName(), login("gus@acme.com", "secret123").getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOpensNothing() {
        addUser("ABC123", "Ann", "ann@acme.com", "admin");
        assertNull(login("ann@acme.com", "nope"));
        assertEquals("Authentication failed: The password is invalid or the user does not have a password.", lastToast());
    }
}
