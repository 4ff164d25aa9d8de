// Stand-in for Firebase Storage's StorageReference (not served here): a file's place in the store.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Starts copying the file into the store; the task reports on the main looper. */
    public UploadTask putFile(Uri file) {
        return new UploadTask(new File(file.getPath()), new File(storage.folder, path));
    }
}
