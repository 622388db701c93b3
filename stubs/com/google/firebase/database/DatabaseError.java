/*
 * Stand-in for Firebase Realtime Database's error (see FirebaseDatabase). The in-memory tree
 * never fails a read, so no listener is ever handed one.
 */
package com.google.firebase.database;

/**
 * Lacks Firebase's getCode and getMessage.
 */
public class DatabaseError {
}
