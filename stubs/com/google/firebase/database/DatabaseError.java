/*
 * Stand-in for Firebase Realtime Database's DatabaseError (see FirebaseDatabase). The in-process
 * tree never cancels a listener, so none is made; listeners only name the type.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    /**
     * This error holds only a message, while Firebase's DatabaseError also gives a code and
     * details.
     */
    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
