// Stand-in for Firebase Storage's UploadTask (not served here): copies the file into the store on the
// main looper, reporting progress, then success with a download URL (a file: URL) or failure.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Firebase, which uploads to Cloud Storage off the main thread, this copies to a local file
 * on the main looper and reports progress per 8192-byte chunk; listeners added after the posted
 * copy has run never fire, whereas Firebase tasks still call them.
 */
public class UploadTask {
    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    UploadTask(File source, File target) {
        new Handler(Looper.getMainLooper()).post(() -> upload(source, target));
    }

    private void upload(File source, File target) {
        TaskSnapshot snapshot = new TaskSnapshot(source.length(), target);
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
                snapshot.transferred += read;
                for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) listener.onProgress(snapshot);
            }
        } catch (IOException e) {
            for (OnFailureListener listener : failureListeners) listener.onFailure(e);
            return;
        }
        for (OnSuccessListener<? super TaskSnapshot> listener : successListeners) listener.onSuccess(snapshot);
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        successListeners.add(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    public static class TaskSnapshot {
        private final long total;
        private final File stored;
        long transferred;

        TaskSnapshot(long total, File stored) {
            this.total = total;
            this.stored = stored;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }

        public Uri getDownloadUrl() {
            return Uri.fromFile(stored);
        }
    }
}
