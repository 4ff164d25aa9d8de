// Stand-in for Firebase Storage (not served here): uploaded files are kept in a folder on this machine
// (the system property firebase.storage.dir, else firebase-storage in the temporary folder).
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    final File folder = new File(System.getProperty("firebase.storage.dir",
            new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));

    public static FirebaseStorage getInstance() {
        return FirebaseApp.service(FirebaseStorage.class, FirebaseStorage::new);
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
