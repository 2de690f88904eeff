// Stand-in for the OkServer download library: the download tasks by tag, with their records kept in
// a file in the app's files dir so they survive restarts.
package com.lzy.okserver;

import android.content.Context;

import com.lzy.okgo.model.Progress;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class OkDownload {
    private static final Map<String, DownloadTask> tasks = new HashMap<>();
    private static HashMap<String, Progress> records = new HashMap<>();
    private static File dbFile;

    /** Loads the records of this app's files dir; a no-op when they are already loaded. */
    @SuppressWarnings("unchecked")
    public static synchronized void init(Context context) {
        // Records go to one serialized file here, unlike OkGo, which keeps them in a SQLite
        // database.
        File file = new File(context.getFilesDir(), "okdownload.db");
        if (file.equals(dbFile)) return;
        dbFile = file;
        tasks.clear();
        records = new HashMap<>();
        if (!file.exists()) return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            records = (HashMap<String, Progress>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The task for tag, made (and its record stored) on first use, saving into folder/fileName. */
    public static synchronized DownloadTask request(String tag, String url, File folder, String fileName) {
        DownloadTask task = tasks.get(tag);
        Progress progress = task != null ? task.progress : records.get(tag);
        if (progress == null) {
            progress = new Progress();
            progress.tag = tag;
        }
        progress.url = url;
        progress.filePath = new File(folder, fileName).getPath();
        save(progress);
        return restore(progress);
    }

    /** The task of a stored record: the running one for its tag, else a new idle one. */
    public static synchronized DownloadTask restore(Progress progress) {
        DownloadTask task = tasks.get(progress.tag);
        if (task == null) {
            task = new DownloadTask(progress);
            tasks.put(progress.tag, task);
        }
        return task;
    }

    /** The stored record for tag, or null. */
    public static synchronized Progress get(String tag) {
        return records.get(tag);
    }

    public static synchronized void save(Progress progress) {
        records.put(progress.tag, progress);
        write();
    }

    public static synchronized void delete(String tag) {
        tasks.remove(tag);
        records.remove(tag);
        write();
    }

    private static void write() {
        if (dbFile == null) return;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dbFile))) {
            out.writeObject(records);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
