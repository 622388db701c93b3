/*
 * Stand-in for Firebase Storage, which no registry here serves: files are stored as copies in a
 * local folder, firebase-storage under java.io.tmpdir (the app's cache folder on a device).
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    /**
     * This needs no initialized FirebaseApp, unlike Firebase, which throws without one.
     */
    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"));
    }
}
