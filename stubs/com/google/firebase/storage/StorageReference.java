// Stand-in for Firebase Storage: a path to an object, kept as the file <files folder>/storage/<path>.
// A download URL is the file:// Uri of that file. Task listeners run on the main thread.
package com.google.firebase.storage;

import android.app.AppGlobals;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) {
            // Failures here, in putBytes and in delete are plain Java exceptions, where Firebase
            // reports a StorageException (object-not-found for a missing object).
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    public UploadTask putBytes(byte[] bytes) {
        File file = file();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
    }

    public Task<Void> delete() {
        return file().delete() ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(new FileNotFoundException("Object does not exist at location: " + path));
    }

    private File file() {
        return new File(AppGlobals.getInitialApplication().getFilesDir(), "storage/" + path);
    }
}
