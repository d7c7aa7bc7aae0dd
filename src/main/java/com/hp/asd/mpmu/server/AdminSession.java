/*
 * Lets one authenticated client at a time read and replace two XML data files, one for
 * configurations and one for templates. Either Logon overload authenticates through the
 * authentication service, takes the SOAP call's HTTP session, gives it a 60-second idle timeout,
 * registers it with SessionListener, and sets a static flag that blocks logon on every other
 * instance until a Logoff clears it. The Get and Set methods throw unless this instance is logged
 * on, then parse or write files resolved through the server configuration. Failures are logged
 * with Server.dumpException and rethrown, with parse and I/O errors turned into
 * IllegalArgumentException.
 */
package com.hp.asd.mpmu.server;

import com.hp.asd.mpmu.server.utils.XMLUtils;
import com.hp.asd.spm.mpmuintf.UserWithRole;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpSession;

import org.apache.soap.Constants;
import org.apache.soap.rpc.SOAPContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * AdminSession
 *
 * Only a single admin session is allowed at one time.
 * AlreadyUnderControlException is thrown on Logon if a session is already
 * in effect.
 *
 * Clients must call Logon before making any other calls, and must call
 * Logoff when done.
 *
 * Logon/Logoff are synchronized.
 *
 * Server administration sessions are managed by a HttpSession, which is
 * taken from the SOAP context upon 'Logon' and configured to time out
 * 60 seconds later if not used.
 */

public class AdminSession
    implements AdminInternalApi, SessionListener.AnySession
{
    /**
     * Passed to setMaxInactiveInterval after a successful logon, which takes seconds, so the
     * container expires the HTTP session after 60 idle seconds.
     */
    private final static int    invalidateSessionTimeout = 60; // seconds

    /*
     * Shared by all instances.
     */
    private static volatile boolean underExclusiveControl = false;

    /*
     * Instance variables.
     */
    private Auth2Service auth2Service = Server.getAuthenticationAuthorizationService();
    /**
     * Holds the SOAP call's HTTP session while logged on; Logoff invalidates it only when
     * SessionListener.removeSession returns true.
     */
    private HttpSession httpSession = null;                  // null=logoff
    /**
     * IsLoggedOn tests only this field. The password Logon sets it from the service's returned id,
     * and the session-id Logon sets it from the UserWithRole.
     */
    private String userId = null;                            // null=not logged-on
    /**
     * Set only by the session-id Logon; the password Logon leaves it null.
     */
    private UserWithRole userWithRole = null;                // null=not logged-on

    /**
     * Both names are resolved against the server's data location: mapDataPath when reading and
     * mapDataFile when writing.
     */
    private static final String configurationsFilename = "Configuration.xml";
    private static final String templatesFilename = "Templates.xml";

    /**
     * Parses the named data file with the update manager's document builder. SAX and I/O failures
     * are logged and rethrown as IllegalArgumentException carrying the original exception's text,
     * so callers only ever see unchecked exceptions.
     */
    private Document loadDocument(final String sourceFilename) {
        Document doc = null;
        try {
            doc = Server.updateManager().documentBuilder().parse(
                      Server.getServerConfiguration().mapDataPath(sourceFilename));
        }
        catch (SAXException ex) {
            Server.dumpException(ex, "AdminSession.loadDocument");
            throw new IllegalArgumentException(ex.toString());
        }
        catch (IOException ex) {
            Server.dumpException(ex, "AdminSession.loadDocument");
            throw new IllegalArgumentException(ex.toString());
        }
        return doc;
    }

    private void saveDocument(final String destinationFilename, final Element fromElt) {
        saveDocument(Server.getServerConfiguration().mapDataFile(destinationFilename), fromElt);
    }

    /**
     * Writes fromElt as the root of a new document, replacing the file's content. The stream is
     * closed in finally on every path, and a path that can't be opened surfaces as
     * IllegalArgumentException.
     */
    static void saveDocument(final File destination, final Element fromElt) {
        Document output = Server.updateManager().documentBuilder().newDocument();
        // A deep importNode is needed because fromElt belongs to another document, and DOM rejects
        // appending a node owned by a different document.
        output.appendChild(output.importNode(fromElt, true));
        PrintStream out = null;
        try {
            // UTF-8, as the written document declares
            out = new PrintStream(
                new FileOutputStream(destination), false, StandardCharsets.UTF_8);
            XMLUtils.printXml(output, null, null, out);
            // PrintStream keeps write failures (a full disk) to itself until asked.
            if (out.checkError())
                throw new IllegalArgumentException("Failed to write " + destination);
        }
        catch (FileNotFoundException ex) {
            Server.dumpException(ex, "AdminSession.saveDocument");
            throw new IllegalArgumentException(ex.toString());
        }
        finally {
            if (out != null)
                out.close();
        }
    }

    /**
     * Throws AlreadyLoggedOnException if this instance is already logged on. It returns false,
     * with the HTTP session invalidated, when the service returns null for the credentials. The
     * instance lock is taken before the class lock here and in the other overload.
     */
    public synchronized boolean Logon(SOAPContext soapContext, String userName, String password) {
        if (IsLoggedOn())
            throw new AlreadyLoggedOnException();

        // The flag is static, so it blocks logon on every instance until a Logoff clears it.
        // The class lock makes the check of the shared flag and its setting one step across instances.
        synchronized (AdminSession.class) {
            if (underExclusiveControl)
                throw new AlreadyUnderControlException();

            Server.debug("AdminSession.Logon w/ userId = '" + userName + "' & password = '****'");

            boolean success = false;
            try {
                // The session is taken before authentication so that it can be invalidated if the
                // credentials fail.
                httpSession = (HttpSession) soapContext.getProperty(Constants.BAG_HTTPSESSION);
                this.userId = auth2Service.logon(userName, password);
                if (this.userId != null) {
                    httpSession.setMaxInactiveInterval(invalidateSessionTimeout);
                    SessionListener.addSession(httpSession, this);
                    success = true;
                    // Set only after setMaxInactiveInterval and addSession have both returned, so
                    // an exception from either leaves the flag clear.
                    underExclusiveControl = true;
                }
                else {
                    // A failed attempt ends the HTTP session and drops the reference, so no
                    // session is kept for it.
                    httpSession.invalidate();
                    httpSession = null;
                }
            }
            catch (RuntimeException ex) {
                Server.dumpException(ex, "AdminSession.Logon");
                throw ex;
            }

            return success;
        }
    }

    /**
     * Follows the same flow as the password overload, but the service resolves an existing session
     * id to a UserWithRole, and that user's id marks this instance as logged on.
     */
    public synchronized boolean Logon(SOAPContext soapContext, String sessionId) {

        if (IsLoggedOn())
            throw new AlreadyLoggedOnException();

        // The class lock makes the check of the shared flag and its setting one step across instances.
        synchronized (AdminSession.class) {
            if (underExclusiveControl)
                throw new AlreadyUnderControlException();

            Server.debug("AdminSession.Logon w/ sessionId = '****'");

            boolean success = false;
            try {
                httpSession = (HttpSession) soapContext.getProperty(Constants.BAG_HTTPSESSION);
            

                userWithRole = auth2Service.logon(sessionId);

                if (userWithRole != null) {
                    userId = userWithRole.getUserId();
                    httpSession.setMaxInactiveInterval(invalidateSessionTimeout);
                    SessionListener.addSession(httpSession, this);
                    success = true;
                    underExclusiveControl = true;
                }
                else {
                    httpSession.invalidate();
                    httpSession = null;
                }
            }
            catch (RuntimeException ex) {
                Server.dumpException(ex, "AdminSession.Logon");
                throw ex;
            }

            return success;
        }
    }

    /**
     * Throws NotLoggedOnException when not logged on. Otherwise it always clears the
     * exclusive-control flag and the logon state, even if invalidation throws.
     */
    public synchronized void Logoff() {
        if (!IsLoggedOn())
            throw new NotLoggedOnException();

        Server.debug("AdminSession.Logoff");
        try {
            // either explicit or implicit logoff
            if (null!=httpSession && SessionListener.removeSession(httpSession, this)) {
                // Reached only when removeSession returns true. Otherwise the HTTP session is left
                // as it is and only the logon state is cleared.
                httpSession.invalidate();
                httpSession = null;
            }
        }
        catch (RuntimeException ex) {
            Server.dumpException(ex, "AdminSession.Logoff");
            throw ex;
        }
        finally {
            // Released in finally so a failure while invalidating can't leave exclusive control
            // held, or this instance logged on.
            underExclusiveControl = false;
            userId = null;
            userWithRole = null;
        }
    }

    /**
     * Logged on means userId is non-null; every Get and Set method checks this before doing
     * anything else.
     */
    public synchronized boolean IsLoggedOn() {
        return userId != null;
    }

    /**
     * Parses Configuration.xml again on each call and returns its root element, so changes written
     * by SetMarvelConfigurations show on the next read.
     */
    public synchronized Element GetMarvelConfigurations() {
        Document configurations = null;

        if (!IsLoggedOn())
            throw new NotLoggedOnException();

        Server.debug("AdminSession.GetMarvelConfigurations");
        try {
            configurations = loadDocument(configurationsFilename);
        }
        catch (RuntimeException ex) {
            Server.dumpException(ex, "AdminSession.GetMarvelConfigurations");
            throw ex;
        }
        return configurations.getDocumentElement();
    }

    /**
     * Parses Templates.xml on each call and returns its root element; a missing or malformed file
     * gives IllegalArgumentException.
     */
    public synchronized Element GetMarvelTemplates() {
        Document templates = null;

        if (!IsLoggedOn())
            throw new NotLoggedOnException();

        Server.debug("AdminSession.GetMarvelTemplates");
        try {
            templates = loadDocument(templatesFilename);
        }
        catch (RuntimeException ex) {
            Server.dumpException(ex, "AdminSession.GetMarvelTemplates");
            throw ex;
        }
        return templates.getDocumentElement();
    }

    /**
     * Overwrites Configuration.xml with a copy of the given element as root; its content is not
     * checked here.
     */
    public synchronized void SetMarvelConfigurations(Element configurations) {
        if (!IsLoggedOn())
            throw new NotLoggedOnException();

        Server.debug("AdminSession.SetMarvelConfigurations");
        Server.debug("New MarvelConfigurations", configurations);
        try {
            saveDocument(configurationsFilename, configurations);
        }
        catch (RuntimeException ex) {
            Server.dumpException(ex, "AdminSession.SetMarvelConfigurations");
            throw ex;
        }
    }

    /**
     * Overwrites Templates.xml with a copy of the given element as root, on the same path as the
     * configurations setter.
     */
    public synchronized void SetMarvelTemplates(Element templates) {
        if (!IsLoggedOn())
            throw new NotLoggedOnException();

        Server.debug("AdminSession.SetMarvelTemplates");
        Server.debug("New MarvelConfigurations", templates);
        try {
            saveDocument(templatesFilename, templates);
        }
        catch (RuntimeException ex) {
            Server.dumpException(ex, "AdminSession.SetMarvelTemplates");
            throw ex;
        }
    }

    /**
     * Thrown by Logon while any instance holds the static exclusive-control flag.
     */
    public static class AlreadyUnderControlException extends IllegalStateException {
        public AlreadyUnderControlException() {
            super("Server administration exclusive control has already been taken by another user. Please try again later.");
        }
    }

    /**
     * Thrown by either Logon overload on an instance that is already logged on.
     */
    public static class AlreadyLoggedOnException extends IllegalStateException {
        public AlreadyLoggedOnException() {
            super("AdminSession.Logon already invoked");
        }
    }

    /**
     * Thrown by Logoff and by the Get and Set methods when called before a successful Logon.
     */
    public static class NotLoggedOnException extends IllegalStateException {
        public NotLoggedOnException() {
            super("AdminSession.Logon wasn't invoked");
        }
    }
}
