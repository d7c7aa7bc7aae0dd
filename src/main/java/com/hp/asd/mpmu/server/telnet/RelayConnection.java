/*
 * Relays a telnet-style TCP session: each accepted socket gets its own RelayConnection thread,
 * which first reads a text header naming a target host (optionally preceded by a session user and
 * '@') and an optional port, then opens an outbound socket and copies bytes both ways until either
 * side ends or the thread is stopped. The static table m_active holds each connection from accept
 * until detach, which is what detachAll works through. Bytes coming back from the target are
 * appended to a per-session log file, with timestamps added during idle periods. When console
 * support is configured, the connection goes to a fixed address instead, and the console name
 * found for the requested host and port is sent to it first.
 */
package com.hp.asd.mpmu.server.telnet;

import com.hp.asd.mpmu.server.Server;
import com.hp.asd.mpmu.server.smlanlib.lib.RunnableObject;
import com.hp.asd.spm.mpmuintf.UserWithRole;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Telnet port relay. Supports port mapping to other than the default telnet port 23.
 * During relay the traffic received from the remote side is logged to local files.
 */
public class RelayConnection extends RunnableObject {

    /**
     * The accepted client socket; its streams carry first the header and then the client side of
     * the relay.
     */
    protected Socket m_inConnection = null;

    /**
     * Registry of live connections, each stored as both key and value; entries are added in accept
     * and removed in detach, and Hashtable's synchronized methods let several relay threads detach
     * at once.
     */
    private static Hashtable m_active = new Hashtable(100);

    // interval (milliseconds) between timestamps written to the session log
    private static final int LOG_TIME = 60 * 1000;
    
    /**
     * IAC followed by AYT forms the two-byte telnet keep-alive sent to the client after a run of
     * idle polls.
     */
    protected static final int IAC = 255;    // Interpret As Command
    protected static final int AYT = 246;    // Are You There
    
    /**
     * Shared sequence read and advanced in start to give each connection an ID for its log file
     * name.
     */
    private static long m_counter = 0;

    /**
     * Appended to the log file name so that sessions with the same date, addresses and port write
     * to separate files.
     */
    private long m_ID = 0;


    /**
     * Private, so connections are only created and registered through accept.
     */
    private RelayConnection(Socket connection) {
        m_inConnection = connection;
    }

    /**
     * Returns false, and removes the entry again, when the socket is null or the base class
     * refuses to start the thread; otherwise run now owns the socket.
     */
    protected static boolean accept(Socket connection) {
        RelayConnection conn = new RelayConnection(connection);
        // stored before the thread starts, as the thread may detach at once
        m_active.put(conn, conn);
        if (connection == null || !conn.start()) {
            m_active.remove(conn);
            return false;
        }
        return true;
    }

    /**
     * Removing an entry that is already gone does nothing, so a second call only repeats the log
     * line; the connection's socket must be non-null here.
     */
    protected static void detach(RelayConnection conn) {
        if (conn != null) {
            m_active.remove(conn);
            printState("Relay: Connection is closed for " + conn.m_inConnection.getInetAddress().getHostAddress());
        }
    }

    /**
     * Stops all active relay connections.
    */
    protected static void detachAll() {
        // Each pass takes a fresh enumeration and stops its first entry, so the loop ends only
        // once detach has removed every entry.
        while (m_active.elements().hasMoreElements()) {
            RelayConnection conn = (RelayConnection) m_active.elements().nextElement();
            conn.stop();
        }
    }

    /**
     * State messages go to Server.logInfo, while failures elsewhere go to Server.log.
     */
    private static void printState(String message) {
        Server.logInfo(message);
    }

    /*
     * Main telnet relay routine
     */
    public void run() {
        // When the base class check fails, the thread returns without touching the socket or the
        // registry.
        if(!checkThread()){
            return;
        }
        int cRead = 0;
        FileOutputStream log = null;
        // Supplies the yyyy-MM-dd part that starts the log file name.
        SimpleDateFormat formater = new SimpleDateFormat ("yyyy-MM-dd");
        BufferedInputStream inConnection = null;
        OutputStream outConnection = null;
        // Names the thread after the client's IP address.
        Thread.currentThread().setName(m_inConnection.getInetAddress().getHostAddress());
        try {
            printState("Relay: Incoming connection from " + m_inConnection.getInetAddress().getHostAddress());
            inConnection = new BufferedInputStream(m_inConnection.getInputStream());
            outConnection = m_inConnection.getOutputStream();
        } catch (IOException e) {
            Server.log("Relay: " + e.getMessage());
        }
        
        // Either stream failing to open leaves nothing to relay, so the connection is only
        // unregistered.
        if (inConnection == null || outConnection == null) {
            detach(this);
            return;
        }

        //if console support
        final boolean consoleSupport = Server.getServerConfiguration()!=null
                            && Server.getServerConfiguration().getSMCExternalInterface()!=null
                            && Server.getServerConfiguration().getSMCExternalInterface().getPlatformStorage()!=null;

        // Pushed in reverse so that popping yields 'r','e','l','a','y',' ' in order; every header
        // must begin with "relay ", and the first mismatching byte closes the connection.
        Stack prefix = new Stack();
        prefix.push(" ");
        prefix.push("y");
        prefix.push("a");
        prefix.push("l");
        prefix.push("e");
        prefix.push("r");
        // Collects the host text first and is then cleared and reused for the port text.
        String buff = "";
        String port = "";
        String portNumber = "";
        int cycle = 0;
        // idleCheckMillis is passed to every standIdle poll; more than keepAliveCycles consecutive
        // idle polls in the relay loop trigger a keep-alive.
        int idleCheckMillis = 100;
        int keepAliveCycles =  50;

        // More than maxIdleChecks idle polls while waiting for header bytes closes the connection;
        // the count restarts at the host and port stages.
        int maxIdleChecks = 50;  //maximum number of idle checks
        int counter = 0;

        //parse mapping
        InetAddress inetAddr = null;
        try {
            loop:
            while (true) {
                // Polling available() instead of blocking on read keeps each wait bounded by the
                // idle count.
                if (inConnection.available() != 0) {
                    cRead = inConnection.read();
                    if (cRead < 0) {
                        Server.log("Relay: invalid relay prefix from " + m_inConnection.getInetAddress().getHostAddress());
                        m_inConnection.close();
                        detach(this);
                        return;
                    }
                    // A byte matching the top of the stack consumes one prefix character; once the
                    // stack is empty, the next byte is the first character of the host.
                    if (prefix.size()>0 && ((String) prefix.peek()).equals("" + (char)cRead)) {
                        prefix.pop();
                        continue;
                    }
                    if (prefix.size()>0) {
                        Server.log("Relay: invalid relay prefix from " + m_inConnection.getInetAddress().getHostAddress());
                        m_inConnection.close();
                        detach(this);
                        return;
                    }

                    // The byte that ended the prefix is appended before the next read, so it
                    // becomes the first host character; the loop stops on a space or newline,
                    // which stays in cRead to show whether a port follows.
                    int ipLen = 0;
                    counter = 0;
                    // The host text is limited to about 128 characters, and end of stream inside
                    // it is rejected.
                    while (!" ".equals("" + (char)cRead) && !"\n".equals("" + (char)cRead)) {
                        if (inConnection.available() != 0) {
                            buff = buff + (char)cRead;
                            cRead = inConnection.read();
                            if (cRead < 0 || ipLen > 127) {
                                Server.log("Relay: invalid ip address from " + m_inConnection.getInetAddress().getHostAddress());
                                m_inConnection.close();
                                detach(this);
                                return;
                            }
                            ipLen++;
                        } else {
                            // A true result from standIdle ends the session just as an exhausted
                            // idle count does.
                            if(standIdle(idleCheckMillis)){
                                Server.log("Relay: invalid ip address from " + m_inConnection.getInetAddress().getHostAddress());
                                m_inConnection.close();
                                detach(this);
                                return;
                            }else{
                                counter++;
                                if(counter > maxIdleChecks){
                                    Server.log("Relay: invalid ip address from " + m_inConnection.getInetAddress().getHostAddress());
                                    m_inConnection.close();
                                    detach(this);
                                    return;
                                }
                            }
                        }
                    }
                    int cntr = 0;
                    counter = 0;
                    // trim drops a trailing carriage return, so "relay user@hostA\r\n" yields
                    // "user@hostA" before the user split.
                    String targetHost = buff.trim();
                    
                    UserWithRole sessionUser=null;
                    // With console support, the text before the first '@' names a session user
                    // looked up through the session manager, and the rest becomes the target host.
                    if (targetHost.indexOf('@') >= 0 && consoleSupport) {
                        final String sessionUserName = targetHost.substring(0, targetHost.indexOf('@'));
                        targetHost = targetHost.substring(targetHost.indexOf('@')+1);
                        sessionUser = Server.getServerConfiguration().getSMCExternalInterface().getSessionManager().getSessionUser(sessionUserName);
                    }
                    // Console mode requires the user to resolve to a session; an empty host is
                    // rejected in either mode.
                    if (targetHost.length() == 0 || (consoleSupport && sessionUser==null)) {
                        m_inConnection.close();
                        detach(this);
                        return;
                    }
                    // A remaining '@' means a user was given without console support or more than
                    // one '@' was sent, and either closes the connection.
                    if (targetHost.indexOf('@') >=0 ){
                        m_inConnection.close();
                        detach(this);
                        return;
                    }
                    buff = "";
                    // A port is read only when the host ended with a space; bytes are collected up
                    // to the newline, with at most five characters taken, so " 2323\n" gives
                    // "2323\n" and, after trim, "2323".
                    if (targetHost.length() > 0 && " ".equals("" + (char)cRead)) {
                        //read port up to newline
                        while (!"\n".equals("" + (char)cRead)) {
                            if (inConnection.available() == 0) {
                                if(standIdle(idleCheckMillis)){
                                    Server.log("Relay: invalid port number from " + m_inConnection.getInetAddress().getHostAddress());
                                    m_inConnection.close();
                                    detach(this);
                                    return;
                                }else{
                                    counter++;
                                    if(counter > maxIdleChecks){
                                        Server.log("Relay: invalid port number from " + m_inConnection.getInetAddress().getHostAddress());
                                        m_inConnection.close();
                                        detach(this);
                                        return;
                                    }
                                }
                                // Loops back with cRead unchanged, so the newline test repeats
                                // after the idle poll.
                                continue;
                            }
                            cRead = inConnection.read();
                            if (cRead < 0) {
                                m_inConnection.close();
                                detach(this);
                                return;
                            }
                            buff = buff + (char)cRead;
                            cntr = buff.length();
                            if (cntr > 4) {
                                break;
                            }
                        }
                    }
                    port = buff.trim();
                    // Targets resolving to this host (the accepted socket's local address,
                    // loopback, the wildcard address or any local interface) are refused, so the
                    // relay cannot connect back to itself; unresolvable names are refused too.
                    InetAddress my = null;
                    try {
                        inetAddr = InetAddress.getByName(targetHost);
                        my = m_inConnection.getLocalAddress();
                        String myIpStr = my.getHostAddress();
                        String mapIpStr = inetAddr.getHostAddress();
                        if (mapIpStr.equals(myIpStr) || inetAddr.isLoopbackAddress() || inetAddr.isAnyLocalAddress()
                                || NetworkInterface.getByInetAddress(inetAddr) != null) {
                            //map loop back (or any other address of this host)
                            m_inConnection.close();
                            detach(this);
                            return;
                        }
                    } catch (UnknownHostException e) {
                        m_inConnection.close();
                        detach(this);
                        return;
                    }

                    // The port is normalised through parseInt, so "0023" becomes "23", and must
                    // lie in 1..65000; non-numeric text closes the connection, and no port text
                    // selects 23.
                    if (port.length() > 0) {
                        try {
                            portNumber = Integer.toString(Integer.parseInt(port));
                            if (Integer.parseInt(portNumber) < 1 || Integer.parseInt(portNumber) > 65000) {
                                Server.log("Relay: invalid port number from " + m_inConnection.getInetAddress().getHostAddress());
                                m_inConnection.close();
                                detach(this);
                                return;
                            }
                        } catch (NumberFormatException e) {
                            Server.log("Relay: invalid port number from " + m_inConnection.getInetAddress().getHostAddress());
                            m_inConnection.close();
                            detach(this);
                            return;
                        }
                    } else {
                        portNumber = "23";
                    }
                    // Parsing leaves this loop only with inetAddr and portNumber both set.
                    break loop; //mapping parsed
                } else {
                    // Idle polls before the prefix and host arrive share one counter, so a client
                    // that sends nothing is closed after maxIdleChecks polls.
                    if(standIdle(idleCheckMillis)){
                        m_inConnection.close();
                        detach(this);
                        return;
                    }else{
                        counter++;
                        if(counter > maxIdleChecks){
                            m_inConnection.close();
                            detach(this);
                            return;
                        }
                    }
                }
            }
        } catch (IOException e) {
          detach(this);
          return;
        }

        Socket outSocket = null;
        BufferedInputStream in = null;
        OutputStream op = null;
        // Destination used in console mode in place of the requested host.
        String asRemoteAddress = Relay.CMFD_DEFAULT_ADDRESS;
        InetAddress asInetAddr = null;
        boolean isLog = false;
        String autoConnectConsole=null;
        
        //let him parse mapping
        if (!standIdle(1)) {
            if(inetAddr!=null &&
                    portNumber.length() > 0){
                        
                // In console mode the requested host and port only select a console name; none
                // found closes the connection, otherwise the socket goes to the default address
                // and port and the name is sent first.
                if (consoleSupport) {
                    autoConnectConsole = 
                    Server.getServerConfiguration().
                        getSMCExternalInterface().getPlatformStorage().
                        getConsoleName(inetAddr.getHostAddress(), Integer.parseInt(portNumber));
                    if (autoConnectConsole == null) {
                        printState("Relay: Can't find console name for '" + inetAddr.getHostAddress() + ":" + portNumber + "'");
                        try {
                            m_inConnection.close();
                        } catch (IOException ignore) {
                        }
                        detach(this);
                        return;
                    }
                    try {
                        asInetAddr = InetAddress.getByName(asRemoteAddress);
                    } catch (UnknownHostException ignore) {
                    }
                }            
                
                try {
                    try {
                        if (autoConnectConsole == null) {
                            outSocket = new Socket(inetAddr, Integer.parseInt(portNumber));
                        } else {
                            outSocket = new Socket(asInetAddr, Relay.CMFD_DEFAULT_PORT);
                        }

                        in = new BufferedInputStream(outSocket.getInputStream());
                        op = outSocket.getOutputStream();
                        final String fromAddress = m_inConnection.getInetAddress().getHostAddress();
                        final String toAddress = outSocket.getInetAddress().getHostAddress()+":"+outSocket.getPort();
                        printState("Relay: Connection from " + fromAddress + " to " + toAddress + " is established");
                    } catch (IOException e) {
                        // The connection error text is written to the client before its socket is
                        // closed.
                        outConnection.write(e.getMessage().getBytes());
                        Server.log("Relay: " + e.getMessage());
                        m_inConnection.close();
                        detach(this);
                        return;
                    }

                    cycle = 0;
                    Date dt = new Date();
                    String date = formater.format(dt);

                    try {
                        // The file is named date-clientIP-targetIP-port-ID.log, resolved through
                        // mapLogPath and opened for append; if opening fails, isLog stays false
                        // and the relay runs without logging.
                        log = new FileOutputStream(Server.getServerConfiguration().mapLogPath(date + "-" + m_inConnection.getInetAddress().getHostAddress() + "-" + inetAddr.getHostAddress() + "-" + portNumber +"-"+m_ID+".log"), true);
                        isLog = true;
                        log.write( ("<" + dt.toString() + ">\r\n").getBytes());
                    } catch (IOException e) {
                        Server.log("Relay: " + e.getMessage());
                    }

                    long logtime = 0; //previous check point
                    // Runs until the stop flag is set, a stream reports end of input, or standIdle
                    // returns true.
                    while (!m_stopThreadFlag) { //main cycle
                        boolean isActive = false;
                        // A pending console name forces this branch once: its name and a newline
                        // are sent to the target in place of client bytes, then it is cleared so
                        // later passes copy client data.
                        if (inConnection.available() > 0 || autoConnectConsole!=null) {
                            byte[] bt = null;
                            if (autoConnectConsole==null) {
                                // Buffers are sized to available(), so each read takes only the
                                // bytes already waiting.
                                bt = new byte[inConnection.available()];
                                cRead = inConnection.read(bt);
                                if (cRead < 0) {
                                    break;
                                }
                                op.write(bt);
                            } else {
                                printState("Relay: Asking '" + autoConnectConsole + "' console");
                                op.write((autoConnectConsole+"\n").getBytes());
                                autoConnectConsole=null;
                            }
                            cycle = 0;
                            isActive = true;
                        }
                        // Only target-to-client traffic is written to the log; client keystrokes
                        // are forwarded but not recorded.
                        if (in.available() > 0) {
                            byte[] bt = new byte[in.available()];
                            cRead = in.read(bt);
                            if (cRead < 0) {
                                break;
                            }
                            if (isLog) {
                                try {
                                    log.write(bt);
                                } catch (IOException e) {
                                }
                            }
                            outConnection.write(bt);
                            cycle = 0;
                            isActive = true;
                        }
                        // cycle counts consecutive idle passes, and any traffic in either
                        // direction resets it to zero.
                        if (!isActive) {
                            if(standIdle(idleCheckMillis)){
                                break;
                            }
                            cycle++;
                            // With keepAliveCycles at 50, IAC AYT goes out on every 51st
                            // consecutive idle pass.
                            if (cycle > keepAliveCycles) {
                                outConnection.write(IAC);
                                outConnection.write(AYT);
                                cycle = 0;
                                if (isLog) {
                                    try {
                                        // The first keep-alive after traffic writes a timestamp on
                                        // a new line and starts logtime; later ones add a
                                        // timestamp only once more than LOG_TIME milliseconds have
                                        // passed.
                                        if (logtime == 0) {
                                            log.write(("\r\n<" + (new Date()).toString() + ">\r\n").getBytes());
                                            logtime = System.currentTimeMillis();
                                        } else if (System.currentTimeMillis() > logtime + LOG_TIME) {
                                            log.write(("<" + (new Date()).toString() + ">\r\n").getBytes());
                                            logtime = System.currentTimeMillis();
                                        }
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        } else {
                            // Traffic clears logtime, so the next quiet period starts a fresh
                            // timestamp line.
                            logtime = 0;
                        }
                    }
                } catch (IOException e) {
                }
            }
        }

        // Each resource is closed in its own try so that one failure does not keep the others
        // open.
        try {
            m_inConnection.close();
        } catch (IOException e) {
        }
        try {
            if (outSocket != null) {
                outSocket.close();
            }
        } catch (IOException e) {
        }
        try {
            if (isLog) {
                log.close();
            }
        } catch (IOException e) {
        }

        // Runs on every path past the header stage, including after a stop request.
        detach(this);
    }

    /**
     * Takes the next ID from the shared counter, restarting at 1 when the counter reaches
     * Long.MAX_VALUE; accept calls this before the thread exists, so the ID is set before run
     * builds the log name.
     */
    public boolean start(){
        m_ID = m_counter;
        m_counter++;
        if(m_counter==Long.MAX_VALUE){
            m_counter=1;
        }
        return super.start(0.8);
    }
}
