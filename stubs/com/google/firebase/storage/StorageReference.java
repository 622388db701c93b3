/*
 * Stand-in for Firebase Storage's reference (see FirebaseStorage): a file in the local folder.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(file, pathString));
    }

    /** Copies the file: Uri's file here off the main thread; a file that can't be read fails the task. */
    public UploadTask putFile(final Uri uri) {
        final TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                file.getParentFile().mkdirs();
                // The Uri's path is read as a local file, so a content: Uri fails the task here,
                // unlike Firebase, which reads it through the ContentResolver.
                try (InputStream in = new FileInputStream(uri.getPath()); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    source.setException(e);
                    return;
                }
                source.setResult(new UploadTask.TaskSnapshot(Uri.fromFile(file)));
            }
        }).start();
        return new UploadTask(source.getTask());
    }
}
