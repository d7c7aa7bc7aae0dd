package com.hp.asd.mpmu.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Watches one file and tells its listeners when the file changes. A daemon thread compares the
 * file's last-modified time and length with what it saw before, once a second; the state at
 * construction is the starting point, so only later changes are told. The thread holds the
 * detector weakly and ends when the detector is no longer used.
 */
public class FileChangeDetector {

    /**
     * Told of a change of the file, in the detector's thread.
     */
    public interface Listener {
        public void onFileChanged(FileChangeDetector detector);
    }

    private static final long POLL_PERIOD = 1000; // ms

    private final File file;
    private final List listeners = new ArrayList();
    private long lastModified;
    private long length;

    public FileChangeDetector(File file) {
        this(file, null);
    }

    public FileChangeDetector(File file, Listener listener) {
        this.file = file;
        if (listener != null)
            listeners.add(listener);
        lastModified = file.lastModified();
        length = file.length();
        startWatching(new WeakReference(this), file.getPath());
    }

    private static void startWatching(final WeakReference detectorReference, String path) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                for (;;) {
                    try {
                        Thread.sleep(POLL_PERIOD);
                    } catch (InterruptedException e) {
                        return;
                    }
                    FileChangeDetector detector = (FileChangeDetector) detectorReference.get();
                    if (detector == null)
                        return;
                    detector.poll();
                }
            }
        }, "FileChangeDetector " + path);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Adds a listener told of every later change.
     */
    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * Opens the file for reading; the caller closes the stream.
     */
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    private void poll() {
        long newLastModified = file.lastModified();
        long newLength = file.length();
        if (newLastModified == lastModified && newLength == length)
            return;
        lastModified = newLastModified;
        length = newLength;

        Object[] current;
        synchronized (listeners) {
            current = listeners.toArray();
        }
        for (int i = 0; i < current.length; i++) {
            try {
                ((Listener) current[i]).onFileChanged(this);
            } catch (RuntimeException e) {
                // A failing listener must neither stop the watching nor keep the others uninformed.
                e.printStackTrace();
            }
        }
    }
}
