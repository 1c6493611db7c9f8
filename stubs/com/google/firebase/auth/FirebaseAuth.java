/*
 * Stand-in for Firebase Auth, which is not served here; sign-in is a service that is not rebuilt.
 * Accounts live in memory for the life of the process: email and password sign-in and account
 * creation, with the signed-in user's uid. Task results reach their listeners on the main looper.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public String getUid() {
        return currentUser != null ? currentUser.getUid() : null;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        FirebaseUser user = users.get(key);
        if (user == null) return failed("There is no user record corresponding to this identifier.");
        if (!password.equals(passwords.get(key))) return failed("The password is invalid or the user does not have a password.");
        return signedIn(user);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (!key.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return failed("The email address is badly formatted.");
        if (users.containsKey(key)) return failed("The email address is already in use by another account.");
        if (password.length() < 6) return failed("The given password is invalid. [ Password should be at least 6 characters ]");
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), email.trim());
        users.put(key, user);
        passwords.put(key, password);
        return signedIn(user);
    }

    /**
     * The returned task is already complete and this user is already current; Firebase Auth sets
     * the current user and completes the task only after the server answers.
     */
    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(() -> user);
        return source.getTask();
    }

    /**
     * Failures here carry a plain Exception holding Firebase's message text, while Firebase Auth
     * fails with FirebaseAuthException subclasses that also give an error code.
     */
    private static Task<AuthResult> failed(String message) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setException(new Exception(message));
        return source.getTask();
    }
}
