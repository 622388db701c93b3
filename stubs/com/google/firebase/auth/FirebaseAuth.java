/*
 * Stand-in for Firebase Authentication, which no registry here serves. Sign-in is not rebuilt:
 * one local user is signed in for the whole process.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final FirebaseUser currentUser = new FirebaseUser("local-user", "local-user@localhost");

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, unlike Firebase when no user is signed in.
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
