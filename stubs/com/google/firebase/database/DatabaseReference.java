/*
 * Stand-in for Firebase Realtime Database's reference (see FirebaseDatabase).
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        // Accepts any name, unlike Firebase, which rejects '.', '#', '$', '[' and ']'.
        return new DatabaseReference(database, path + pathString + "/");
    }

    /** A child under a new key; keys sort in the order they were made. */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    /** Writes a String, Number, Boolean or Map here; null removes the node. */
    public void setValue(Object value) {
        database.write(path, value);
    }
}
