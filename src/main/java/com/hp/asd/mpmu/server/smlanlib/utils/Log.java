package com.hp.asd.mpmu.server.smlanlib.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The SMLAN library's error log: one time-stamped entry per error, appended to the file given to
 * openLog (log/SMLANLib.errors.log). Until a file is open, or when it cannot be written, entries
 * go to System.err.
 */
public final class Log {

	private static PrintWriter m_out = null;

	private static final SimpleDateFormat m_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private Log() {
	}

	/**
	 * Opens (appends to) the log file, closing any log opened before.
	 * @param path the log file path
	 */
	public static synchronized void openLog(String path) {
		if (m_out != null)
			m_out.close();
		m_out = null;
		try {
			m_out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8"));
		} catch (IOException e) {
			System.err.println("SMLANLib: cannot open log " + path + ": " + e);
		}
	}

	/**
	 * Writes an error message to the log.
	 */
	public static synchronized void logError(String message) {
		PrintWriter out = writer();
		out.println(m_format.format(new Date()) + " [" + Thread.currentThread().getName() + "] ERROR " + message);
		out.flush();
	}

	/**
	 * Writes an exception and its stack trace to the log.
	 */
	public static synchronized void logException(Exception e) {
		PrintWriter out = writer();
		out.println(m_format.format(new Date()) + " [" + Thread.currentThread().getName() + "] EXCEPTION " + e);
		e.printStackTrace(out);
		out.flush();
	}

	private static PrintWriter writer() {
		if (m_out != null && !m_out.checkError())
			return m_out;
		return new PrintWriter(System.err, true);
	}
}
