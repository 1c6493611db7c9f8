/*
 * One screen works in two modes, sign-in and registration, and a link toggles between them by
 * showing or hiding the name and company fields. Sign-in goes through Firebase Auth. loadProfile
 * then reads user_mapping/<uid>/custID and the company's users/<uid>/role, stores both in
 * SessionManager and passes the role to routeByRole, which starts that role's screen and finishes
 * this one. Registration first checks that the company's info node exists. It then creates the
 * auth account, writes the mapping and a "pending" user record, and signs out. loadProfile refuses
 * a pending role, so the new user can't get in until the role is changed.
 */
package com.mimebex.guardpatrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * The app's start: signs in with email and password and routes by the stored role, or registers a
 * new user of a company as pending.
 */
public class LoginActivity extends AppCompatActivity {
    private TextInputEditText etName, etCustID, etEmail, etPassword;
    private TextInputLayout tilName, tilCustID;
    private MaterialButton btnAction;
    private TextView tvTitle, tvSwitchMode;
    /**
     * Starts false. setRegisterMode is its only writer and keeps the visible fields and labels in
     * step with it.
     */
    private boolean isRegisterMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // A user still signed in with a stored session goes straight to their screen.
        SessionManager session = SessionManager.getInstance(this);
        // All four conditions must hold. This check runs before setContentView, so a routed user
        // never inflates the form. A stored role that routeByRole doesn't know falls through to
        // the form instead of leaving a blank screen.
        if (FirebaseAuth.getInstance().getUid() != null && session.getCustID() != null && session.getRole() != null
                && routeByRole(session.getRole())) {
            return;
        }

        // Reached only when not auto-routed. The views are bound here so that setRegisterMode
        // below can use them.
        setContentView(R.layout.activity_login);
        etName = findViewById(R.id.et_name);
        etCustID = findViewById(R.id.et_cust_id);
        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
        tilName = findViewById(R.id.til_name);
        tilCustID = findViewById(R.id.til_cust_id);
        btnAction = findViewById(R.id.btn_action);
        tvTitle = findViewById(R.id.tv_title);
        tvSwitchMode = findViewById(R.id.tv_switch_mode);

        tvSwitchMode.setOnClickListener(v -> setRegisterMode(!isRegisterMode));
        btnAction.setOnClickListener(v -> {
            if (isRegisterMode) register(); else login();
        });
        // Sets the initial sign-in state through the same method the toggle uses, so the first
        // layout matches what a toggle would produce.
        setRegisterMode(false);
    }

    private void setRegisterMode(boolean register) {
        isRegisterMode = register;
        int visibility = register ? View.VISIBLE : View.GONE;
        tilName.setVisibility(visibility);
        tilCustID.setVisibility(visibility);
        tvTitle.setText(register ? R.string.register : R.string.login);
        btnAction.setText(register ? R.string.register : R.string.login);
        tvSwitchMode.setText(register ? R.string.already_have_account : R.string.need_an_account);
    }

    /**
     * Returns the trimmed text, or "" when the field has no Editable, so the blank checks never
     * see null.
     */
    private static String text(TextInputEditText field) {
        return field.getText() != null ? field.getText().toString().trim() : "";
    }

    private void login() {
        String email = text(etEmail);
        // Unlike the other fields, the password is not trimmed, so leading or trailing spaces stay
        // part of it.
        String password = etPassword.getText() != null ? etPassword.getText().toString() : "";
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.fields_blank_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The profile lookup runs only on success. A failure shows the Auth exception's message
        // through the auth_failed_format string.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnSuccessListener(result -> loadProfile(result.getUser().getUid()))
                .addOnFailureListener(e -> Toast.makeText(this, getString(R.string.auth_failed_format, e.getMessage()), Toast.LENGTH_LONG).show());
    }

    /**
     * Reads the user's company from user_mapping, then the role from the company's users node.
     */
    private void loadProfile(String uid) {
        FirebasePathHelper.getUserMappingRef().child(uid).child("custID").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot mapping) {
                String custID = mapping.getValue(String.class);
                // An auth account with no mapping has no company. refuse clears the session
                // through SessionManager.logout before showing the message.
                if (custID == null) {
                    refuse(R.string.profile_not_matched);
                    return;
                }
                FirebasePathHelper.getUsersRef(custID).child(uid).child("role").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot roleSnap) {
                        String role = roleSnap.getValue(String.class);
                        if (role == null) {
                            refuse(R.string.profile_not_matched);
                        } else if ("pending".equalsIgnoreCase(role)) {
                            refuse(R.string.access_pending);
                        } else {
                            // The session is stored before routing so the next screen can read it.
                            // If the role is unknown, refuse logs it back out.
                            SessionManager.getInstance(LoginActivity.this).setSession(custID, role);
                            if (!routeByRole(role)) refuse(R.string.access_denied_role);
                        }
                    }
                    @Override public void onCancelled(@NonNull DatabaseError error) {}
                });
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * The shared end of every failed profile check: it logs out through SessionManager, then shows
     * a long toast with the given string resource.
     */
    private void refuse(int messageRes) {
        SessionManager.getInstance(this).logout();
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the screen for an admin, supervisor or guard and finishes; any other role opens nothing.
     */
    private boolean routeByRole(String role) {
        // All comparisons ignore case, so "Admin" opens AdminActivity. The boolean return lets
        // callers tell a known role from an unknown one.
        Class<?> target;
        if ("admin".equalsIgnoreCase(role)) target = AdminActivity.class;
        else if ("supervisor".equalsIgnoreCase(role)) target = SupervisorActivity.class;
        else if ("guard".equalsIgnoreCase(role)) target = GuardActivity.class;
        else return false;
        startActivity(new Intent(this, target));
        // Finishing removes the sign-in screen, so Back from the role screen does not return to
        // it.
        finish();
        return true;
    }

    private void register() {
        String name = text(etName);
        // Company ids are keyed upper-case, as CompanyOnboardingActivity saves them.
        String custID = text(etCustID).toUpperCase();
        String email = text(etEmail);
        String password = etPassword.getText() != null ? etPassword.getText().toString() : "";
        // All four fields are required in this mode. Sign-in only checks email and password.
        if (name.isEmpty() || custID.isEmpty() || email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.fields_blank_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The info node is read once to prove the company exists before any auth account is made,
        // so a mistyped id creates no account.
        FirebasePathHelper.getInfoRef(custID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot info) {
                if (!info.exists()) {
                    Toast.makeText(LoginActivity.this, R.string.invalid_cust_id, Toast.LENGTH_SHORT).show();
                    return;
                }
                FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                        .addOnSuccessListener(result -> {
                            String uid = result.getUser().getUid();
                            // The mapping is what loadProfile reads first to find the company.
                            // Both writes are issued without waiting for completion.
                            FirebasePathHelper.getUserMappingRef().child(uid).child("custID").setValue(custID);
                            FirebasePathHelper.getUsersRef(custID).child(uid).setValue(new User(name, email, "pending"));
                            // Creating an account also signs it in, so it is signed out straight
                            // away. The form then returns to sign-in mode for when the role is
                            // approved.
                            FirebaseAuth.getInstance().signOut();
                            Toast.makeText(LoginActivity.this, R.string.registration_success, Toast.LENGTH_LONG).show();
                            setRegisterMode(false);
                        })
                        .addOnFailureListener(e -> Toast.makeText(LoginActivity.this,
                                getString(R.string.auth_failed_format, e.getMessage()), Toast.LENGTH_LONG).show());
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }
}
