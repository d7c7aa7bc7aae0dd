/*
 * Serves one client of the Marvel server: after a logon it subscribes the client to Marvel
 * updates, queues them in update packets the client polls, and forwards read requests and hardware
 * commands to the request manager. Logon sets userId and sessionId and calls initializeSession,
 * which builds the update listener, the request listener and the first packet; the public methods
 * other than the logon calls and IsLoggedOn throw IllegalStateException until then. Updates and
 * completed requests are appended under updateLock to nextUpdate once a packet has been handed
 * out, else to currentUpdate, and AcknowledgeUpdatePacket rotates the two. Request ids get the
 * session id as a prefix, and a static map shared by all sessions lets one session at a time issue
 * commands to a given Marvel.
 */
package com.hp.asd.mpmu.server;

import com.hp.asd.mpmu.common.MarvelApi;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.spm.mpmuintf.UserWithRole;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

import org.apache.soap.Constants;
import org.apache.soap.rpc.SOAPContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The methods for logon, subscriptions and update packets are synchronized on the instance; the
 * command methods further down are not, and they lock only the shared issuingCommandsBy map where
 * they touch it.
 */
public class Session implements ServerInternalApi, MarvelApi, SessionListener.AnySession {
	/**
	 * Applied as the HTTP session's inactivity limit, in seconds, on the two Logon paths only;
	 * TrustedLogon has no HTTP session and so no such limit.
	 */
	private static final int invalidateSessionTimeout = 60; // 1 minute
	/**
	 * Fetched from Server when the Session is constructed, before any logon; both Logon overloads
	 * authenticate through it.
	 */
	private Auth2Service auth2Service = Server.getAuthenticationAuthorizationService();
	/**
	 * Stays null for TrustedLogon and after a failed Logon, which is why Logoff tests it before
	 * unregistering.
	 */
	private HttpSession httpSession = null;
	/**
	 * Taken from the HTTP session on Logon and from toString() on TrustedLogon. It is the prefix
	 * Uniqize puts on request ids and the owner value stored in issuingCommandsBy; Logoff does not
	 * clear it.
	 */
	private String sessionId = null;
	/**
	 * IsLoggedOn only tests this field for non-null, so setting or clearing it is what opens or
	 * closes the API.
	 */
	private String userId = null;
	/**
	 * Filled only by the sessionId Logon overload; the password overload leaves it null.
	 */
	private UserWithRole userWithRole = null;
	/**
	 * TrustedLogon uses this as userId, so every trusted session reads and writes the same client
	 * settings file.
	 */
	public static final String trustedLogonUserId = "TrustedLogonUser";
	/**
	 * Static and shared by every Session: maps a Marvel id to the sessionId of the one session
	 * allowed to issue commands to it. Check-then-act steps synchronize on the map itself, the
	 * same lock Collections.synchronizedMap uses for its single calls, so they cannot interleave
	 * with other sessions.
	 */
	private static Map issuingCommandsBy = Collections.synchronizedMap(new HashMap());
	/**
	 * Created by initializeSession; this one instance is what every addUpdateListener and
	 * removeUpdateListener call of the session passes.
	 */
	private UpdateListener updateListener = null;
	private RequestListener requestListener = null;
	/**
	 * Guards currentUpdate and nextUpdate, which client calls and listener callbacks both touch;
	 * the callbacks do not hold the session monitor.
	 */
	private Object updateLock = new Object();
	/**
	 * The packet the client reads with GetUpdatePacket; it takes new content only while nextUpdate
	 * is null.
	 */
	private Update currentUpdate = null;
	/**
	 * Set when GetUpdatePacket first hands out currentUpdate and cleared when that packet is
	 * acknowledged; in between, new updates and completed tasks are appended here so the
	 * handed-out packet stays as fetched.
	 */
	private Update nextUpdate = null;
	private MassiveRequestListener getRequestListener(String aRequestId) {
		// A fresh MassiveRequestListener per request ties the request id to this session's two
		// listeners; before initializeSession both of them are still null.
		return new MassiveRequestListener(aRequestId, updateListener, requestListener);
	}
	// request ids are made unique per session by prefixing them with the session id
	private String Uniqize(String aId) {
		// Example: with sessionId "ABC" and client id "7" the server-side id is "ABC7".
		return new StringBuffer().append(sessionId).append(aId).toString();
	}
	private String Ununiqize(String aId) {
		// Reverses Uniqize: for session "ABC", "ABC7" gives "7". An id without this session's
		// prefix, or a null id or session id, gives null.
		String result = null;
		if (aId != null && sessionId != null && aId.startsWith(sessionId))
			result = aId.substring(sessionId.length());
		return result;
	}
	private void addCompletedTask(Update aPacket, String aRequestId, Element anCompletedTask) {
		// Wraps a deep copy of the finished task, imported into the packet's own document, in a
		// CompletedTask element carrying the request id; the only caller holds updateLock.
		Document document = aPacket.update().getOwnerDocument();
		Element updateElement = document.getDocumentElement();
		Element completedTask = document.createElementNS(Server.namespaceURIUpdate, "CompletedTask");
		completedTask.setAttribute("requestID", aRequestId);
		completedTask.appendChild(document.importNode(anCompletedTask, true));
		// In a packet that already has content the task goes before the first child, so completed
		// tasks come ahead of earlier updates; in an empty packet it is appended.
		if (! aPacket.IsEmpty())
			updateElement.insertBefore(completedTask, updateElement.getFirstChild());
		else
			updateElement.appendChild(completedTask);
	}
	private Document loadDocument(String aResourcePath) {
		Document result = null;
		try {
			// Parses a file under the server's data path with the update manager's document
			// builder.
			result = Server.updateManager().documentBuilder().parse(Server.getServerConfiguration().mapDataPath(aResourcePath));
		}
		catch (SAXException e) {
			// A parse or read error is logged and yields null, so a caller that calls
			// getDocumentElement on the result directly gets a NullPointerException.
			Server.dumpException(e, "Session.loadDocument");
		}
		catch (IOException e) {
			Server.dumpException(e, "Session.loadDocument");
		}
		return result;
	}
	/**
	 * Overwrites the file with the element as its root, making the folder first if needed.
	 */
	private void saveDocument(File aFile, Element anElement) {
		// mkdirs creates the offline or data folder on first save; its false result when the
		// folder already exists is ignored.
		aFile.getParentFile().mkdirs();
		AdminSession.saveDocument(aFile, anElement);
	}
	// offline Marvels are kept as offline/<id>-offline.xml under the server's root, where Storage reads them
	private File offlineFile(String aMarvelId) {
		return new File(Server.getServerConfiguration().mapRelativeFile("offline"), aMarvelId + "-offline.xml");
	}
	private String clientSettingsFile() {
		// Example: user id "u1" maps to ClientSettings.u1.xml, one file per user.
		return "ClientSettings." + userId + ".xml";
	}
	private Element getUISchema(String aMarvelId, String aUserId) {
		// Picks one of two fixed schema files by whether storage reports the Marvel as live; the
		// user id argument does not enter the choice.
		return loadDocument(Server.storage().isMarvelLive(aMarvelId) ? "m-ui.xml" : "m-ui-offline.xml").getDocumentElement();
	}
	/**
	 * Runs right after a successful logon; it replaces both listeners and starts a new, empty
	 * current packet.
	 */
	private void initializeSession() {
		updateListener = new UpdateListener() {
			public void newUpdateArrived(UpdateEvent anUpdate) {
				// Runs on whatever thread delivers the update, so it takes updateLock before
				// choosing the packet that is currently receiving content.
				synchronized (updateLock) {
					(nextUpdate == null ? currentUpdate : nextUpdate).addNewUpdate(anUpdate.update());
				}
			}
		};
		// Binds the generic request listener to this session: id prefixing goes through the
		// session's Uniqize and Ununiqize, results live in a per-session map, and a completed
		// request becomes a CompletedTask in the packet receiving content.
		requestListener = new RequestListenerImpl(updateListener) {
			// Results keyed by the prefixed request id; a synchronized map so concurrent callers
			// see consistent entries.
			private Map requestResults = Collections.synchronizedMap(new HashMap());
			protected String Uniqize(String aId) {
				return Session.this.Uniqize(aId);
			}
			protected String Ununiqize(String aId) {
				return Session.this.Ununiqize(aId);
			}
			protected void addRequestResult(String aRequestId, Element aResult) {
				requestResults.put(aRequestId, aResult);
			}
			protected void removeRequestResult(String aRequestId) {
				requestResults.remove(aRequestId);
			}
			protected boolean isRequestResultExist(String aRequestId) {
				return requestResults.containsKey(aRequestId);
			}
			protected org.w3c.dom.Element getRequestResult(String aRequestId) {
				return (Element) requestResults.get(aRequestId);
			}
			protected void completeRequest(String aRequestId, org.w3c.dom.Element anCompletedTask) {
				// Same packet choice and same lock as the update listener, so a completed task
				// never lands in a packet the client already holds.
				synchronized (updateLock) {
					Update packet = nextUpdate == null ? currentUpdate : nextUpdate;
					addCompletedTask(packet, aRequestId, anCompletedTask);
				}
			}
		};
		// Starts the first packet, empty, for the listeners to fill.
		currentUpdate = new Update();
	}
	///////////////////////////////////
	//
	// MarvelApi Public Interface
	//
	///////////////////////////////////
	
	public synchronized boolean Logon(SOAPContext soapContext, String userId, String password) {
		// A second Logon on a logged-on session is rejected; after Logoff the same object may log
		// on again.
		if (IsLoggedOn())
			throw new IllegalStateException("Logon already invoked");
		Server.debug("Session.Logon w/ userId = '" + userId + "'");
		boolean result = false;
		try {
			// The HTTP session comes from the SOAP call context; its id becomes sessionId even
			// when authentication then fails.
			httpSession = (HttpSession)soapContext.getProperty(Constants.BAG_HTTPSESSION);
			sessionId = httpSession.getId();
			// The service returns the user id to use, or null on failure.
			this.userId = auth2Service.logon(userId, password);
			if (this.userId != null) {
				result = true;
				// On success the HTTP session gets the idle limit and is registered with
				// SessionListener, which Logoff consults before invalidating it.
				httpSession.setMaxInactiveInterval(invalidateSessionTimeout);
				SessionListener.addSession(httpSession, this);
				initializeSession();
			}
			else {
				// A failed logon invalidates the HTTP session and leaves userId null, so the
				// Session stays logged off.
				httpSession.invalidate();
				httpSession = null;
			}
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.Logon");
			// Each public method logs a runtime failure under its own name and rethrows it
			// unchanged, so the SOAP caller still receives the exception.
			throw e;
		}
		return result;
	}
	public synchronized boolean Logon(SOAPContext soapContext, String sessionId) {
		if (IsLoggedOn())
			throw new IllegalStateException("Logon already invoked");
		Server.debug("Session.Logon w/ sessionId = '" + sessionId + "'");
		boolean result = false;
		try {
			httpSession = (HttpSession)soapContext.getProperty(Constants.BAG_HTTPSESSION);
			this.sessionId = httpSession.getId();
			// Authenticates an existing session id given by the caller, not this HTTP session's
			// id; a non-null UserWithRole means success.
			userWithRole = auth2Service.logon(sessionId);
			if (userWithRole != null) {
				// Copying the user id into userId is what marks the session as logged on.
				this.userId = userWithRole.getUserId();
				result = true;
				httpSession.setMaxInactiveInterval(invalidateSessionTimeout);
				SessionListener.addSession(httpSession, this);
				initializeSession();
			}
			else {
				httpSession.invalidate();
				httpSession = null;
			}
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.Logon");
			throw e;
		}
		return result;
	}
	public synchronized void TrustedLogon() {
		if (IsLoggedOn())
			throw new IllegalStateException("Logon already invoked");
		Server.debug("Session.TrustedLogon");
		try {
			// With no HTTP session, toString() serves as the session id and request prefix;
			// Session does not override it, so it is the class name plus identity hash.
			sessionId = toString();
			userId = trustedLogonUserId;
			initializeSession();
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.TrustedLogon");
			throw e;
		}
	}
	public synchronized void Logoff() {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.Logoff");
		try {
			// The update listener leaves all its subscriptions first, then this session's command
			// rights are released, then the HTTP session is unregistered.
			Server.updateManager().removeUpdateListener(updateListener);
			EndIssuingCommands();
			if (null != httpSession) {
				// The HTTP session is invalidated only when SessionListener reports that it
				// removed this session.
				if (SessionListener.removeSession(httpSession, this)) {
					httpSession.invalidate();
					httpSession = null;
				}
			}
			// Clearing userId ends the logon; sessionId and the queued packets are left as they
			// are.
			userId = null;
			userWithRole = null;
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.Logoff");
			throw e;
		}
	}
	public synchronized boolean IsLoggedOn() {
		return userId != null;
	}
	public synchronized Element GetMarvelList() {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.GetMarvelList");
		try {
			// Delegates to storage; no subscription is needed.
			return Server.storage().getMarvelList();
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.GetMarvelList");
			throw e;
		}
	}
	public synchronized void SaveAsOfflineMarvel(String aMarvelId, String aNewMarvelId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.SaveAsOfflineMarvel w/ marvelId = '" + aMarvelId + "' and newMarvelId = '" + aNewMarvelId + "'");
		try {
			// An unknown Marvel throws IllegalStateException before anything is copied.
			checkForMarvel(aMarvelId);
			// The copy of the tree takes the new id; its elements lose theirs and FillInID gives
			// them ids of the new Marvel, read from the marvelId the root carries meanwhile.
			Element marvel = Server.storage().getMarvel(aMarvelId);
			NodeList elements = marvel.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++)
				((Element)elements.item(i)).removeAttribute("id");
			marvel.setAttribute("id", aNewMarvelId);
			marvel.setAttribute("marvelId", aNewMarvelId);
			marvel.setAttribute("type", "offline");
			IDKnowledge.FillInID(marvel.getOwnerDocument());
			// The tree root, looked up again after FillInID, is what gets saved, with its
			// temporary marvelId attribute dropped first.
			marvel = marvel.getOwnerDocument().getDocumentElement();
			marvel.removeAttribute("marvelId");
			saveDocument(offlineFile(aNewMarvelId), marvel);
			// Storage rereads the offline configurations after the file is written, so it picks up
			// the new Marvel.
			Server.storage().reloadOfflineConfigurations();
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.SaveAsOfflineMarvel");
			throw e;
		}
	}
	public synchronized String SaveAsNewOfflineMarvel(String aMarvelName, String aFamily) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.SaveAsNewOfflineMarvel w/ name = '" + aMarvelName + "' and family = '" + aFamily + "'");
		try {
			// the first MV-<n> that no Marvel, live or offline, has
			int number = 1;
			// Example: with MV-1 and MV-2 present, the loop stops at 3 and the new Marvel is MV-3.
			while (Server.storage().isMarvelAlive("MV-" + number))
				number++;
			// The new Marvel is a root element with no children, carrying only id, description and
			// platformType.
			Element marvel = Server.updateManager().documentBuilder().newDocument().createElementNS(Server.namespaceURIGeneral, "Marvel");
			marvel.setAttribute("id", "MV-" + number);
			marvel.setAttribute("description", aMarvelName);
			marvel.setAttribute("platformType", aFamily);
			saveDocument(offlineFile("MV-" + number), marvel);
			Server.storage().reloadOfflineConfigurations();
			return "MV-" + number;
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.SaveAsNewOfflineMarvel");
			throw e;
		}
	}
	public synchronized void DeleteOfflineMarvel(String aMarvelId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.DeleteOfflineMarvel w/ marvelId = '" + aMarvelId + "'");
		try {
			// File.delete returns false when no offline file exists for the id, which is reported
			// as an unknown offline Marvel.
			if (! offlineFile(aMarvelId).delete())
				throw new IllegalArgumentException("Unknown offline Marvel '" + aMarvelId + "'");
			// Once it is no longer offline, disconnecting drops a loaded copy from the Marvel tree.
			Server.storage().reloadOfflineConfigurations();
			Server.storage().disconnectMarvel(aMarvelId);
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.DeleteOfflineMarvel");
			throw e;
		}
	}
	public synchronized boolean Subscribe(String aMarvelId, String aCategory) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.Subscribe w/ marvelId = '" + aMarvelId + "' and category = '" + aCategory + "'");
		try {
			// Adds the listener only when it is not yet registered, then asks again, so the result
			// is what the update manager holds afterwards.
			boolean doAdd = ! Server.updateManager().isListenerExist(aMarvelId, aCategory, updateListener);
			if (doAdd)
				Server.updateManager().addUpdateListener(aMarvelId, aCategory, updateListener);
			boolean result = Server.updateManager().isListenerExist(aMarvelId, aCategory, updateListener);
			// if UpdateListener wasn't exist but now it is then force initial update
			if (doAdd && result)
				Server.requestManager().update(aMarvelId, aCategory, false, true);
			// Example: a repeat Subscribe for the same Marvel and category returns true without
			// forcing another initial update.
			return result;
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.Subscribe");
			throw e;
		}
	}
	public synchronized boolean Subscribe(String aRequestId, String aMarvelId, String aCategory) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.Subscribe w/ marvelId = '" + aMarvelId + "' and category = '" + aCategory + "'");
		try {
			boolean doAdd = ! Server.updateManager().isListenerExist(aMarvelId, aCategory, updateListener);
			if (doAdd)
				Server.updateManager().addUpdateListener(aMarvelId, aCategory, updateListener);
			boolean result = Server.updateManager().isListenerExist(aMarvelId, aCategory, updateListener);
			// Unlike the two-argument form, this requests an update under the client's request id
			// whenever the subscription exists afterwards, including when it already existed.
			if (result)
				Update(aRequestId, aMarvelId, aCategory);
			return result;
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.Subscribe");
			throw e;
		}
	}
	public synchronized boolean Unsubscribe(String aMarvelId, String aCategory) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.Unsubscribe w/ marvelId = '" + aMarvelId + "' and category = '" + aCategory + "'");
		try {
			Server.updateManager().removeUpdateListener(aMarvelId, aCategory, updateListener);
			// True when the pair is no longer registered, which also holds when it never was.
			return ! Server.updateManager().isListenerExist(aMarvelId, aCategory, updateListener);
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.Unsubscribe");
			throw e;
		}
	}
	public synchronized void DisconnectFromMarvel(String aMarvelId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.DisconnectFromMarvel w/ marvelId = '" + aMarvelId + "'");
		try {
			// Drops the listener from all categories of that Marvel, then gives up command rights
			// on it; rights held by another session are left alone.
			Server.updateManager().removeUpdateListener(aMarvelId, updateListener);
			EndIssuingCommands(aMarvelId);
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.DisconnectFromMarvel");
			throw e;
		}
	}
	public synchronized boolean IsSubscribed(String aMarvelId, String aCategory) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.IsSubscribed w/ marvelId = '" + aMarvelId + "' and category = '" + aCategory + "'");
		try {
			// Only queries the update manager; nothing is requested.
			return Server.updateManager().isListenerExist(aMarvelId, aCategory, updateListener);
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.IsSubscribed");
			throw e;
		}
	}
	///////////////////////////////////////
	//
	// Update API
	//
	///////////////////////////////////////
	public synchronized boolean Update(String aMarvelId, String aCategory) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		boolean result = false;
		try {
			// Without a subscription nothing is requested and false comes back.
			if (Server.updateManager().isListenerExist(aMarvelId, aCategory, updateListener)) {
				Server.requestManager().update(aMarvelId, aCategory, true, true);
				result = true;
			}
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.Update");
			throw e;
		}
		return result;
	}
	public synchronized boolean Update(String aRequestId, String aMarvelId, String aCategory) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		boolean result = false;
		try {
			if (Server.updateManager().isListenerExist(aMarvelId, aCategory, updateListener)) {
				// The client id is prefixed so ids from different sessions cannot collide at the
				// request manager.
				String requestId = Uniqize(aRequestId);
				Server.requestManager().update(requestId, getRequestListener(requestId), aMarvelId, aCategory, true, true);
				result = true;
			}
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.Update");
			throw e;
		}
		return result;
	}
	public synchronized boolean IsUpdatePacketAvailable() {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		boolean result = false;
		try {
			synchronized (updateLock) {
				// Only currentUpdate counts: after GetUpdatePacket nothing is appended to it or
				// cleared from it until acknowledgement, so a client polling again is told the
				// same packet is still there.
				result = ! currentUpdate.IsEmpty();
			}
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.IsUpdatePacketAvailable");
			throw e;
		}
		return result;
	}
	public synchronized Element GetUpdatePacket() {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Element result = null;
		try {
			// Lock order is the session monitor, then updateLock. The listener thread takes only
			// updateLock, so the two threads cannot deadlock. The nested IsUpdatePacketAvailable call
			// re-enters both monitors on the same thread.
			synchronized (updateLock) {
				// Worked case: current packet P1 holds updates; the first call logs P1, creates
				// nextUpdate and returns P1; later updates go to nextUpdate; a second call before
				// acknowledgement returns P1 again without logging. An empty current packet gives
				// null.
				if (IsUpdatePacketAvailable()) {
					if (nextUpdate == null) {
						// Logged only on the first hand-out of a packet, since nextUpdate is still
						// null only then.
						Server.log("UpdatePackets", "Session '" + sessionId + "'", currentUpdate.update());
						nextUpdate = new Update();
					}
					// The returned packet stays unchanged afterwards because new content is
					// diverted to nextUpdate.
					result = currentUpdate.update();
				}
			}
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.GetUpdatePacket");
			throw e;
		}
		return result;
	}
	public synchronized void AcknowledgeUpdatePacket(String anPacketId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		try {
			synchronized (updateLock) {
				// Only the id of the packet handed out advances the queue: nextUpdate becomes
				// current and appending goes back to it. A stale or repeated id, or one of a packet
				// not fetched yet, leaves both packets as they are.
				if (nextUpdate != null && currentUpdate.updatePacketID().equals(anPacketId)) {
					currentUpdate = nextUpdate;
					nextUpdate = null;
				}
			}
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.AcknowledgeUpdatePacket");
			throw e;
		}
	}
	public synchronized String GetIDOfLastQueuedUpdatePacket() {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		String result = null;
		try {
			synchronized (updateLock) {
				// Reports the packet now receiving content: the one queued after the handed-out
				// packet if there is one, else the current packet.
				result = (nextUpdate == null ? currentUpdate : nextUpdate).updatePacketID();
			}
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.GetIDOfLastQueuedUpdatePacket");
			throw e;
		}
		return result;
	}
	////////////////////////////////////////
	//
	// GUI Support API
	//
	///////////////////////////////////////
	public synchronized Element GetClientSettings() {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.GetClientSettings");
		try {
			// one settings file per user under data/; none saved yet gives null
			return Server.getServerConfiguration().mapDataFile(clientSettingsFile()).exists() ? loadDocument(clientSettingsFile()).getDocumentElement() : null;
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.GetClientSettings");
			throw e;
		}
	}
	public synchronized void SaveClientSettings(Element aSettings) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.SaveClientSettings");
		try {
			// Overwrites the per-user file that GetClientSettings reads, creating missing folders
			// first.
			saveDocument(Server.getServerConfiguration().mapDataFile(clientSettingsFile()), aSettings);
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.SaveClientSettings");
			throw e;
		}
	}
	public synchronized Element GetUISchema(String id) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.GetUISchema w/ marvelId = '" + id + "'");
		try {
			// The user id is passed along, but the schema choice depends only on the Marvel.
			return getUISchema(id, userId);
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.GetUISchema");
			throw e;
		}
	}
	//////////////////////////////////////
	//
	// MarvelApi Tech Assist Interface
	//
	/////////////////////////////////////
	private interface AggregateCommandsSupport {
		/**
		 * One command for one id; aggregateCommandsSupport calls it once per id, with either the
		 * given request id or one drawn from a MassiveRequestListener.
		 */
		public void commandInvoke(String aRequestId, RequestListener aListener, String anId);
	}
	private void EndIssuingCommands() {
		synchronized (issuingCommandsBy) {
			// Iterates over a copy of the keys so entries can be removed during the loop; only
			// entries owned by this sessionId are removed.
			String[] marvelIds = (String[])issuingCommandsBy.keySet().toArray(new String[0]);
			for (int i = 0; i < marvelIds.length; i++) {
				if (((String)issuingCommandsBy.get(marvelIds[i])).equals(sessionId))
					issuingCommandsBy.remove(marvelIds[i]);
			}
		}
	}
	public void BeginIssuingCommands(String aMarvelId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.BeginIssuingCommands w/ marvelId = '" + aMarvelId + "'");
		try {
			synchronized(issuingCommandsBy) {
				// First session wins: when another session holds the Marvel the call returns
				// without granting rights, and a repeat call by the owner changes nothing;
				// IsIssuingCommands tells which case occurred.
				if (! issuingCommandsBy.containsKey(aMarvelId))
					issuingCommandsBy.put(aMarvelId, sessionId);
			}
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.BeginIssuingCommands");
			throw e;
		}
	}
	public void EndIssuingCommands(String aMarvelId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.EndIssuingCommands w/ marvelId = '" + aMarvelId + "'");
		try {
			synchronized (issuingCommandsBy) {
				// Only the owning session can release; a Marvel held by another session or by none
				// is left as it is.
				if (issuingCommandsBy.containsKey(aMarvelId) && ((String)issuingCommandsBy.get(aMarvelId)).equals(sessionId))
					issuingCommandsBy.remove(aMarvelId);
			}
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.EndIssuingCommands");
			throw e;
		}
	}
	public boolean IsIssuingCommands(String aMarvelId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		Server.debug("Session.IsIssuingCommands w/ marvelId = '" + aMarvelId + "'");
		boolean result = false;
		try {
			synchronized(issuingCommandsBy) {
				// False both when nobody holds the Marvel and when another session does.
				if (issuingCommandsBy.containsKey(aMarvelId))
					result = ((String)issuingCommandsBy.get(aMarvelId)).equals(sessionId);
			}
		}
		catch (RuntimeException e) {
			Server.dumpException(e, "Session.IsIssuingCommands");
			throw e;
		}
		return result;
	}
	///////////////////////////////////
	//
	// Dangerous and not documented API
	//
	///////////////////////////////////
	private void checkForMarvel(String anId) {
		// recallMarvelId gives the id of the Marvel an id belongs to; when that equals the id
		// given, the shorter message is used.
		String marvelId = IDKnowledge.recallMarvelId(anId);
		if (! Server.storage().isMarvelExist(marvelId)) {
			if (marvelId.equals(anId))
				throw new IllegalStateException("Unknown Marvel '" + marvelId + "'");
			else
				throw new IllegalStateException("Id (" + anId + ") from unknown Marvel '" + IDKnowledge.recallMarvelId(anId) + "'");
		}
	}
	// runs the command for each whitespace-separated id; all ids must belong to one Marvel
	private void aggregateCommandsSupport(String aRequestId, String anIds, AggregateCommandsSupport aSupport) {
		// StringTokenizer splits on spaces, tabs and line breaks, so "A1 A2" gives two ids and a
		// blank string gives none.
		StringTokenizer tokens = new StringTokenizer(anIds);
		if (tokens.countTokens() == 0)
			throw new IllegalArgumentException("Ids must contain one ID at least");
		if (tokens.countTokens() == 1) {
			String id = tokens.nextToken();
			checkForMarvel(id);
			// A single id keeps the request id as is, with the update listener registered under it
			// for that id's Marvel.
			Server.updateManager().addUpdateListener(IDKnowledge.recallMarvelId(id), aRequestId, updateListener);
			aSupport.commandInvoke(aRequestId, getRequestListener(aRequestId), id);
		}
		else {
			String marvelId = null;
			MassiveRequestListener requestListener = getRequestListener(aRequestId);
			// Several ids share one MassiveRequestListener; startMassiveRequests runs before any
			// command and each command takes its own id from getNextRequestId.
			requestListener.startMassiveRequests();
			while (tokens.hasMoreElements()) {
				String id = (String)tokens.nextElement();
				// Only the first id is checked against storage and registers the listener; each
				// later id is compared with that id's Marvel.
				if (marvelId == null) {
					checkForMarvel(id);
					marvelId = IDKnowledge.recallMarvelId(id);
					Server.updateManager().addUpdateListener(marvelId, aRequestId, updateListener);
				}
				else {
					if (! marvelId.equals(IDKnowledge.recallMarvelId(id))) {
						// A mismatch unregisters the listener and hands Assertion.check a false
						// condition; commands for earlier ids have already been sent. Example: "A1
						// A2" with A2 in another Marvel sends A1's command, then reaches this
						// branch on A2.
						Server.updateManager().removeUpdateListener(marvelId, aRequestId, updateListener);
						Assertion.check(marvelId.equals(IDKnowledge.recallMarvelId(id)), "Agent must be in one Marvel only");
					}
				}
				aSupport.commandInvoke(requestListener.getNextRequestId(), requestListener, id);
			}
		}
	}
	public void GetPCISlotInfo(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForMarvel(anId);
		String requestId = Uniqize(aRequestId);
		// Read requests need no command rights: the Marvel must exist, and the update listener is
		// registered under the prefixed request id before the request is sent.
		Server.updateManager().addUpdateListener(IDKnowledge.recallMarvelId(anId), requestId, updateListener);
		Server.requestManager().getPCISlotInfo(requestId, getRequestListener(requestId), anId);
	}
	public void GetFirmwareVersions(String aRequestId, String anIds) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		// The request id is prefixed once here; with several ids the per-command ids come from the
		// shared listener built on this prefixed id.
		aggregateCommandsSupport(Uniqize(aRequestId), anIds, new AggregateCommandsSupport() {
			public void commandInvoke(String aRequestId, RequestListener aListener, String anId) {
				Server.requestManager().getFirmwareVersions(aRequestId, aListener, anId);
			}
		});
	}
	public void GetFRUs(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForMarvel(anId);
		String requestId = Uniqize(aRequestId);
		Server.updateManager().addUpdateListener(IDKnowledge.recallMarvelId(anId), requestId, updateListener);
		Server.requestManager().getFRUs(requestId, getRequestListener(requestId), anId);
	}
	public void GetLogs(String aRequestId, String aMarvelId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForMarvel(aMarvelId);
		String requestId = Uniqize(aRequestId);
		// The argument here is already a Marvel id, so it goes to the update manager without
		// recallMarvelId.
		Server.updateManager().addUpdateListener(aMarvelId, requestId, updateListener);
		Server.requestManager().getLogs(requestId, getRequestListener(requestId), aMarvelId);
	}
	public void GetLog(String aRequestId, String aMarvelId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForMarvel(aMarvelId);
		String requestId = Uniqize(aRequestId);
		Server.updateManager().addUpdateListener(aMarvelId, requestId, updateListener);
		Server.requestManager().getLog(requestId, getRequestListener(requestId), aMarvelId, anId);
	}
	private boolean isCommandsAllowed(String anId) {
		// Commands are allowed when this session holds the rights for the Marvel the id belongs
		// to.
		return IsIssuingCommands(IDKnowledge.recallMarvelId(anId));
	}
	private void checkForCommandsAllowed(String anId) {
		checkForMarvel(anId);
		// Existence is checked first, so an unknown Marvel is reported before missing rights.
		if (! isCommandsAllowed(anId))
			throw new IllegalStateException("Begin Issuing Commands wasn't invoked for Marvel '" + IDKnowledge.recallMarvelId(anId) + "'");
	}
	public void ReconfigureCabling(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		// Unlike the read requests, commands register no update listener; only the per-request
		// listener is passed on.
		Server.requestManager().ReconfigureCabling(requestId, getRequestListener(requestId), anId);
	}
	public void SetFanSpeed(String aRequestId, String anId, int aFanSpeed) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		// Validation follows the rights check, so a session without rights gets that error even
		// for an out-of-range speed; 0 to 3 inclusive pass.
		if (aFanSpeed < 0 || aFanSpeed > 3)
			throw new IllegalArgumentException("fanSpeedLevel must be from 0 to 3");
		String requestId = Uniqize(aRequestId);
		Server.requestManager().SetFanSpeed(requestId, getRequestListener(requestId), anId, aFanSpeed);
	}
	public void SetVoltages(String aRequestId, String anId, String aCPUVoltage, String aDIMMVoltage, String aQPIVoltage) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().SetVoltages(requestId, getRequestListener(requestId), anId, aCPUVoltage, aDIMMVoltage, aQPIVoltage);
	}
	public void SetFrequency(String aRequestId, String anId, int aTurbo0Bins, String aCPUFreq, String aQPIFreq, String aDIMMFreq) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().SetFrequency(requestId, getRequestListener(requestId), anId, aTurbo0Bins, aCPUFreq, aQPIFreq, aDIMMFreq);
	}
	public void SetOCPDisplay(String aRequestId, String anId, String aText) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		// The empty string is accepted and 59 characters is the longest; a null text throws
		// NullPointerException here.
		if (aText.length() > 59)
			throw new IllegalArgumentException("ocpText size must be from 0 to 59 chars");
		String requestId = Uniqize(aRequestId);
		Server.requestManager().SetOCPDisplay(requestId, getRequestListener(requestId), anId, aText);
	}
	public void TurnOnAttentionIndicator(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().TurnOnAttentionIndicator(requestId, getRequestListener(requestId), anId);
	}
	public void TurnOffAttentionIndicator(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().TurnOffAttentionIndicator(requestId, getRequestListener(requestId), anId);
	}
	public void TurnOnIPCableLEDs(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().TurnOnIPCableLEDs(requestId, getRequestListener(requestId), anId);
	}
	public void TurnOffIPCableLEDs(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().TurnOffIPCableLEDs(requestId, getRequestListener(requestId), anId);
	}
	public void TurnOnIOCableLEDs(String aRequestId, String anId, String aPCISlotId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().TurnOnIOCableLEDs(requestId, getRequestListener(requestId), anId, aPCISlotId);
	}
	public void TurnOffIOCableLEDs(String aRequestId, String anId, String aPCISlotId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().TurnOffIOCableLEDs(requestId, getRequestListener(requestId), anId, aPCISlotId);
	}
	public void TurnOnAllCableLEDs(String aRequestId, String anId, int aTestInterval) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		// Accepted range is 0 to 3600 inclusive; 3601, for example, is rejected before a request
		// id is built.
		if (aTestInterval < 0 || aTestInterval > 3600)
			throw new IllegalArgumentException("testInterval must be from 0 to 3600 chars");
		String requestId = Uniqize(aRequestId);
		Server.requestManager().TurnOnAllCableLEDs(requestId, getRequestListener(requestId), anId, aTestInterval);
	}
	public void TurnOffAllCableLEDs(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().TurnOffAllCableLEDs(requestId, getRequestListener(requestId), anId);
	}
	public void UpgradeFirmware(String aRequestId, String anIds, final String aTFTPServerAddress, final String aModuleFilename) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		// The TFTP address and module name are final so the anonymous command can read them.
		aggregateCommandsSupport(Uniqize(aRequestId), anIds, new AggregateCommandsSupport() {
			public void commandInvoke(String aRequestId, RequestListener aListener, String anId) {
				// Rights are checked per id inside the command, so with several ids one without
				// rights stops the loop after earlier upgrades were sent.
				checkForCommandsAllowed(anId);
				Server.requestManager().UpgradeFirmware(aRequestId, aListener, anId, aTFTPServerAddress, aModuleFilename);
			}
		});
	}
	public void LoadTestFirmware(String aRequestId, String anId, String aTFTPServerAddress, String aModuleFilename) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		// Takes a single id, unlike UpgradeFirmware.
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().LoadTestFirmware(requestId, getRequestListener(requestId), anId, aTFTPServerAddress, aModuleFilename);
	}
	public void DisableTestFirmware(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().DisableTestFirmware(requestId, getRequestListener(requestId), anId);
	}
	public void CreateHardPartition(String aRequestId, String anId, String aPartitionName, int aMaxCPUs, String aCPUIds, String aPCISlotIds) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		// Example: a 20-character name is rejected, a 1-character one passes; the CPU count must
		// lie between 1 and 255.
		if (aPartitionName.length() < 1 || aPartitionName.length() > 19)
			throw new IllegalArgumentException("partitionName size must be from 1 to 19 chars");
		if (aMaxCPUs < 1 || aMaxCPUs > 255)
			throw new IllegalArgumentException("maximumCPUs must be from 1 to 255 chars");
		String requestId = Uniqize(aRequestId);
		Server.requestManager().CreateHardPartition(requestId, getRequestListener(requestId), anId, aPartitionName, aMaxCPUs, aCPUIds, aPCISlotIds);
	}
	public void CreateSubPartition(String aRequestId, String anId, String aPartitionName) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		if (aPartitionName.length() < 1 || aPartitionName.length() > 19)
			throw new IllegalArgumentException("partitionName size must be from 1 to 19 chars");
		String requestId = Uniqize(aRequestId);
		Server.requestManager().CreateSubPartition(requestId, getRequestListener(requestId), anId, aPartitionName);
	}
	public void DestroyHardPartition(String aRequestId, String anIds) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		aggregateCommandsSupport(Uniqize(aRequestId), anIds, new AggregateCommandsSupport() {
			public void commandInvoke(String aRequestId, RequestListener aListener, String anId) {
				// As in UpgradeFirmware, each id is checked for rights just before its own destroy
				// command.
				checkForCommandsAllowed(anId);
				Server.requestManager().DestroyHardPartition(aRequestId, aListener, anId);
			}
		});
	}
	public void DestroySubPartition(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().DestroySubPartition(requestId, getRequestListener(requestId), anId);
	}
	public void SetHardPartitionAttributes(String aRequestId, String anId, byte aMaxCPUs, String aCPUIds, String aPCISlotIds) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		if (aMaxCPUs < 1 || aMaxCPUs > 255)
			throw new IllegalArgumentException("maximumCPUs must be from 1 to 255 chars");
		String requestId = Uniqize(aRequestId);
		Server.requestManager().SetHardPartitionAttributes(requestId, getRequestListener(requestId), anId, aMaxCPUs, aCPUIds, aPCISlotIds);
	}
	public void AssignLogicalCPUs(String aRequestId, String anId, String[] aLogicalCPUIds, String aPhysicalCPUId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().AssignLogicalCPUs(requestId, getRequestListener(requestId), anId, aLogicalCPUIds, aPhysicalCPUId);
	}
	public void AssignMemory(String aRequestId, String anId, int aTopOfMemory) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().AssignMemory(requestId, getRequestListener(requestId), anId, aTopOfMemory);
	}
	public void AssignIOPort(String aRequestId, String anId, String aPCISlotId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().AssignIOPort(requestId, getRequestListener(requestId), anId, aPCISlotId);
	}
	public void PowerOnHardPartition(String aRequestId, String anIds, String aPowerOnLevel) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		aggregateCommandsSupport(Uniqize(aRequestId), anIds, new AggregateCommandsSupport() {
			public void commandInvoke(String aRequestId, RequestListener aListener, String anId) {
				checkForCommandsAllowed(anId);
				Server.requestManager().PowerOnHardPartition(aRequestId, aListener, anId, aPowerOnLevel);
			}
		});
	}
	public void PowerOffHardPartition(String aRequestId, String anIds) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		aggregateCommandsSupport(Uniqize(aRequestId), anIds, new AggregateCommandsSupport() {
			public void commandInvoke(String aRequestId, RequestListener aListener, String anId) {
				// Rights are checked per id, so a failing id leaves earlier partitions already
				// sent their power-off.
				checkForCommandsAllowed(anId);
				Server.requestManager().PowerOffHardPartition(aRequestId, aListener, anId);
			}
		});
	}
	public void ResetHardPartition(String aRequestId, String anId, String aType) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().ResetHardPartition(requestId, getRequestListener(requestId), anId, aType);
	}
	public void StartSubPartition(String aRequestId, String anId, String aSoftwareDescriptor) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().StartSubPartition(requestId, getRequestListener(requestId), anId, aSoftwareDescriptor);
	}
	public void HaltOnSubPartition(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().HaltOnSubPartition(requestId, getRequestListener(requestId), anId);
	}
	public void HaltOffSubPartition(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().HaltOffSubPartition(requestId, getRequestListener(requestId), anId);
	}
	public void SaveHardPartitionAssignments(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().SaveHardPartitionAssignments(requestId, getRequestListener(requestId), anId);
	}
	public void SaveAllHardPartitionAssignments(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().SaveAllHardPartitionAssignments(requestId, getRequestListener(requestId), anId);
	}
	public void SaveEntirePartitionDatabase(String aRequestId, String anId) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().SaveEntirePartitionDatabase(requestId, getRequestListener(requestId), anId);
	}
	/**
	 * The file name, server address and directory are passed through unchecked.
	 */
	public void SaveCDL(String aRequestId, String anId, String aCDLDataFilename, String aRepositoryServerAddress, String aFTPDir) {
		if (! IsLoggedOn())
			throw new IllegalStateException("Logon wasn't invoked");
		checkForCommandsAllowed(anId);
		String requestId = Uniqize(aRequestId);
		Server.requestManager().SaveCDL(requestId, getRequestListener(requestId), anId, aCDLDataFilename, aRepositoryServerAddress, aFTPDir);
	}
}
