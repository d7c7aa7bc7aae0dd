/*
 * Routes bytes written through it into a dated log file, one file per day for each log name. Each
 * write first compares today's date with the date of the open file. When they differ, or nothing
 * is open yet, it closes the old stream and opens a new one in append mode. If the file cannot be
 * created, output goes to an in-memory buffer until the next day change.
 */
package com.hp.asd.mpmu.server;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class LogOutputStream extends FilterOutputStream {
    final private String logFilename;
    final private String logFileext;
    private String lastPrintDate;
    final private String name;

    LogOutputStream(OutputStream out, String name) {
        super(out);
        this.name = name;
        // logs
        this.logFilename = this.name;
        this.logFileext = "log";
    }

    /**
     * Opens a new log file when none is open yet or the day has changed.
     */
    private void checkOutStream() {
        String day = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
        // Also true on the first write, since the stream may be constructed with a null target.
        if (out == null || !day.equals(lastPrintDate)) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
            lastPrintDate = day;
            String logName = Server.getServerConfiguration().
                                     mapLogPath(logFilename + "." + lastPrintDate + "." + logFileext);
            FileOutputStream logFile = null;
            try {
                logFile = new FileOutputStream(logName, true);
            } catch (FileNotFoundException fnfe) {
                Server.trace("ERROR: LogFile " + logName + " wasn't created.");
                logFile = null;
            }
            // The in-memory buffer keeps writes from failing; opening the file is retried only
            // when the day changes.
            out = logFile != null ? logFile : new ByteArrayOutputStream();
        }
    }

    public void write(int b) throws IOException {
        checkOutStream();
        out.write(b);
    }

    public void write(byte b[]) throws IOException {
        checkOutStream();
        out.write(b);
    }

    public void write(byte b[], int off, int len) throws IOException {
        checkOutStream();
        out.write(b, off, len);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
