// Stand-in for the console host: its platform storage. Not part of the server; used only when a run
// puts stubs/host on the webapp's classpath.
package com.hp.asd.spm.server.discovery;

import com.hp.asd.spm.mpmuintf.PlatformEvent;
import com.hp.asd.spm.mpmuintf.PlatformListener;
import com.hp.asd.spm.mpmuintf.PlatformStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The console host's Marvel platforms, starting empty. The list changes while the server runs
 * through a control port, 127.0.0.1:6501, one command a line, answered "ok" once the listeners
 * have heard it, or "error ...":
 * <pre>
 * add    &lt;marvelId&gt; &lt;pmuAddress&gt; &lt;templateId&gt; [&lt;description&gt;]
 * change &lt;marvelId&gt; &lt;pmuAddress&gt; &lt;templateId&gt; [&lt;description&gt;]
 * remove &lt;marvelId&gt;
 * </pre>
 * A platform's console at port p is named "&lt;marvelId&gt;-console-&lt;p&gt;"; the console daemon,
 * 127.0.0.1:6500, reads "&lt;consoleName&gt;\n", answers "Console &lt;consoleName&gt;\r\n" and then
 * echoes what it gets.
 */
public class SystemMapStorage implements PlatformStorage {
    public static final int CONTROL_PORT = 6501;
    public static final int CONSOLE_PORT = 6500;

    private static final SystemMapStorage instance = new SystemMapStorage();

    private final List platforms = new ArrayList();
    private final List listeners = new ArrayList();

    private SystemMapStorage() {
        serve(CONTROL_PORT, true);
        serve(CONSOLE_PORT, false);
    }

    public static SystemMapStorage getInstance() {
        return instance;
    }

    public synchronized void addMarvelPlatformListener(PlatformListener listener) {
        listeners.add(listener);
    }

    public synchronized List getMarvelPlatforms() {
        return new ArrayList(platforms);
    }

    public synchronized String getConsoleName(String ip, int port) {
        for (Iterator i = platforms.iterator(); i.hasNext(); ) {
            Platform p = (Platform) i.next();
            if (p.address.equals(ip)) {
                return p.id + "-console-" + port;
            }
        }
        return null;
    }

    /**
     * Changes the list as one control line says, then tells the listeners.
     */
    private String control(String line) {
        String[] w = line.trim().split("\\s+", 5);
        Platform p = w.length >= 4 ? new Platform(w[1], w[2], w[3], w.length > 4 ? w[4] : w[1]) : null;
        List heard;
        synchronized (this) {
            Platform old = w.length >= 2 ? find(w[1]) : null;
            if ("add".equals(w[0]) && p != null && old == null) {
                platforms.add(p);
            } else if ("change".equals(w[0]) && p != null && old != null) {
                platforms.set(platforms.indexOf(old), p);
            } else if ("remove".equals(w[0]) && w.length == 2 && old != null) {
                platforms.remove(old);
                p = old;
            } else {
                return "error: " + line;
            }
            heard = new ArrayList(listeners);
        }
        for (Iterator i = heard.iterator(); i.hasNext(); ) {
            PlatformListener l = (PlatformListener) i.next();
            if ("add".equals(w[0])) {
                l.platformAdded(p);
            } else if ("change".equals(w[0])) {
                l.platformChanged(p);
            } else {
                l.platformRemoved(p);
            }
        }
        return "ok";
    }

    private Platform find(String id) {
        for (Iterator i = platforms.iterator(); i.hasNext(); ) {
            Platform p = (Platform) i.next();
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Accepts connections on 127.0.0.1:port, each served on its own daemon thread.
     */
    private void serve(final int port, final boolean isControl) {
        final ServerSocket listener;
        try {
            listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            System.err.println("Console host stand-in: port " + port + ": " + e.getMessage());
            return;
        }
        daemon(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket s = listener.accept();
                        daemon(new Runnable() {
                            public void run() {
                                try {
                                    if (isControl) {
                                        control(s);
                                    } else {
                                        console(s);
                                    }
                                } catch (Exception e) {
                                    System.err.println("Console host stand-in: " + e);
                                } finally {
                                    try {
                                        s.close();
                                    } catch (IOException ignore) {
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        System.err.println("Console host stand-in: " + e.getMessage());
                    }
                }
            }
        });
    }

    private void control(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().length() > 0) {
                out.println(control(line));
            }
        }
    }

    private static void console(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        StringBuffer name = new StringBuffer();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return;
            }
            name.append((char) c);
        }
        out.write(("Console " + name.toString().trim() + "\r\n").getBytes("US-ASCII"));
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "console host stand-in");
        t.setDaemon(true);
        t.start();
    }

    /**
     * One platform of the list.
     */
    private static class Platform implements PlatformEvent {
        final String id, address, template, description;

        Platform(String id, String address, String template, String description) {
            this.id = id;
            this.address = address;
            this.template = template;
            this.description = description;
        }

        public String getMarvelID() {
            return id;
        }

        public String getDescription() {
            return description;
        }

        public String getAddress() {
            return address;
        }

        public String getTemplate() {
            return template;
        }
    }
}
