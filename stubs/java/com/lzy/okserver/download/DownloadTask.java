// Stand-in for the OkServer download library: one download, fetched with OkHttp into its file. It
// resumes with a Range request from the bytes already on disk and reports to its listeners on the
// main thread.
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask {
    private static final OkHttpClient client = new OkHttpClient();
    private static final long PROGRESS_INTERVAL_MS = 300;

    public final Progress progress;
    private final Map<Object, DownloadListener> listeners = new LinkedHashMap<>();
    /** The running request; null while not downloading. A worker whose call is no longer this one stops. */
    private volatile Call call;

    public DownloadTask(Progress progress) {
        this.progress = progress;
    }

    public void register(DownloadListener listener) {
        if (listener != null) listeners.put(listener.tag, listener);
    }

    public void unRegister(DownloadListener listener) {
        listeners.remove(listener.tag, listener);
    }

    /**
     * Each start goes straight to OkHttp's queue here, while OkServer runs its downloads on its
     * own thread pool.
     */
    public synchronized void start() {
        if (call != null) return;
        final File file = new File(progress.filePath);
        final long done = file.length();
        if (progress.status == Progress.FINISH && done > 0 && done == progress.totalSize) {
            post(l -> l.onFinish(file, progress));
            return;
        }
        Request.Builder request = new Request.Builder().url(progress.url);
        if (done > 0) request.header("Range", "bytes=" + done + "-");
        final Call c = call = client.newCall(request.build());
        progress.status = Progress.WAITING;
        progress.currentSize = done;
        OkDownload.save(progress);
        post(l -> l.onStart(progress));
        c.enqueue(new Callback() {
            @Override
            public void onFailure(Call ignored, IOException e) {
                fail(c);
            }

            @Override
            public void onResponse(Call ignored, Response response) {
                try (Response r = response) {
                    download(c, r, file, done);
                } catch (IOException e) {
                    fail(c);
                }
            }
        });
    }

    private void download(Call c, Response r, File file, long done) throws IOException {
        if (r.code() == 416 && done > 0) {
            // Nothing left past the bytes on disk: the file is complete.
            progress.currentSize = done;
            finish(c, file);
            return;
        }
        if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
        // 206 continues the file; a plain 200 sends it whole, so it starts over.
        boolean append = r.code() == 206;
        long length = r.body().contentLength();
        synchronized (this) {
            if (call != c) return;
            progress.status = Progress.LOADING;
            progress.currentSize = append ? done : 0;
            progress.totalSize = length < 0 ? -1 : progress.currentSize + length;
        }
        file.getParentFile().mkdirs();
        long last = 0; // the first chunk is reported at once
        try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(file, append)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (call != c) return;
                out.write(buffer, 0, n);
                progress.currentSize += n;
                long now = System.currentTimeMillis();
                if (now - last >= PROGRESS_INTERVAL_MS) {
                    last = now;
                    synchronized (this) {
                        if (call != c) return;
                        progress.fraction = progress.totalSize > 0 ? (float) progress.currentSize / progress.totalSize : 0f;
                        OkDownload.save(progress);
                    }
                    // The worker waits until the listeners have had the report, so it never runs ahead of them.
                    try {
                        post(l -> l.onProgress(progress)).await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
        finish(c, file);
    }

    private void finish(Call c, File file) {
        synchronized (this) {
            if (call != c) return;
            call = null;
            progress.status = Progress.FINISH;
            progress.totalSize = progress.currentSize;
            progress.fraction = 1f;
            OkDownload.save(progress);
        }
        post(l -> {
            l.onProgress(progress);
            l.onFinish(file, progress);
        });
    }

    private void fail(Call c) {
        synchronized (this) {
            if (call != c) return;
            call = null;
            progress.status = Progress.ERROR;
            OkDownload.save(progress);
        }
        post(l -> l.onError(progress));
    }

    public synchronized void pause() {
        if (call == null) return;
        call.cancel();
        call = null;
        progress.status = Progress.PAUSE;
        OkDownload.save(progress);
        post(l -> l.onProgress(progress));
    }

    /** Stops the download and drops its record; the file goes too when deleteFile is true. */
    public void remove(boolean deleteFile) {
        synchronized (this) {
            if (call != null) call.cancel();
            call = null;
            progress.status = Progress.NONE;
        }
        OkDownload.delete(progress.tag);
        if (deleteFile && progress.filePath != null) new File(progress.filePath).delete();
        post(l -> l.onRemove(progress));
    }

    private interface Event {
        void fire(DownloadListener listener);
    }

    /** Runs event for each listener on the main thread; the latch opens once they all had it. */
    private CountDownLatch post(Event event) {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (DownloadListener l : new ArrayList<>(listeners.values())) event.fire(l);
            done.countDown();
        });
        return done;
    }
}
