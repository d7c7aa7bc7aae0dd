/*
 * Gathers the results of several sub-requests that share one base ID and reports them to a wrapped
 * listener as a single result. Sub-request IDs are the base plus "_" and a counter, made by
 * getNextRequestId after startMassiveRequests removes the base itself. requestIds holds the IDs
 * still pending. Each sub-request leaves it either in requestFinished or later in
 * requestCompletelyProcessed. When the set empties, the merged result from createMassiveResult
 * goes to the wrapped listener tagged "massive".
 */
package com.hp.asd.mpmu.server;

import com.hp.asd.mpmu.server.smlanlib.ActionResultConstants;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Element;

public class MassiveRequestListener implements RequestListener {
	
	private UpdateListener updateListener;
	private RequestListener requestListener;
	private String requestId;
	private String enumeratedId; // no initialized
	
	private HashSet requestIds;
	private HashMap requestResults;

	private static final String enumerationDelimiter = "_";

	/**
	 * Increments the counter after the first "_": "base" gives "base_1" and "base_1" gives
	 * "base_2". A non-numeric suffix throws NumberFormatException, so a base ID containing "_"
	 * cannot be enumerated.
	 */
	private String Enumerate(String requestId) {
		Server.log(
			"Session",
			"Session.Enumerate w/ id='" + requestId + "'");
		int enumerationNumber = 0;
		if (requestId != null && requestId.indexOf(enumerationDelimiter) != -1) {
			Server.log(
				"Session",
				"enumerationNumber ='"
					+ requestId.substring(requestId.indexOf(enumerationDelimiter) + 1)
					+ "'");
			enumerationNumber = Integer
				.valueOf(
					requestId.substring(
						requestId.indexOf(enumerationDelimiter) + 1))
				.intValue();
			Server.log(
				"Session",
				"enumerationNumber ='" + enumerationNumber + "'");
			requestId = requestId.substring(0, requestId.indexOf(enumerationDelimiter));
		}
		Server.log(
			"Session",
			"Session.Enumerate after id='"
				+ requestId
				+ enumerationDelimiter
				+ (enumerationNumber + 1)
				+ "'");
		return requestId + enumerationDelimiter + (enumerationNumber + 1);
	}

	/**
	 * Cuts at the first "_", so "base_3" gives "base". An ID without "_" is returned unchanged.
	 */
	private String Unenumerate(String requestId) {
		Server.log(
			"Session",
			"Session.Unenumerate w/ id='" + requestId + "'");
		if (requestId != null && requestId.indexOf(enumerationDelimiter) != -1) {
			requestId = requestId.substring(0, requestId.indexOf(enumerationDelimiter));
		}
		Server.log(
			"Session",
			"Session.Unenumerate after id='" + requestId + "'");
		return requestId;
	}

	public MassiveRequestListener(String requestId, UpdateListener updateListener,
		RequestListener requestListener) {
		// The base ID starts as pending, so a plain single request finishes this listener when it
		// completes.
		requestIds = new HashSet();
		requestResults = new HashMap();
		this.requestId = requestId;
		this.updateListener = updateListener;
		this.requestListener = requestListener;
		requestIds.add(requestId);
	}
	
	/**
	 * Requires at least one stored result. A single result is returned as is. Several are
	 * deep-imported under a new library "Result" element that starts as LIB_INTERNAL_MIX and
	 * becomes OK_MIX as soon as any partial is OK or OK_MIX. HashMap order sets the child order.
	 */
	private Element createMassiveResult() {
		Precondition.check(!requestResults.isEmpty(), "Results must be!");
		Element massiveResult = null;
		if (requestResults.size() == 1) {
			massiveResult = ((Element) requestResults.values().toArray()[0]);
		} else { // several request results
			Iterator iter = requestResults.values().iterator();
			while (iter.hasNext()) {
				Element partialResult = (Element)iter.next();
				if (massiveResult == null) {
					massiveResult = partialResult.getOwnerDocument().createElementNS(
						Server.namespaceURILibrary,
						"Result");
					if (Server.namespacePrefixLibrary.length() == 0) {
						massiveResult.setAttributeNS(
							"http://www.w3.org/2000/xmlns/",
							"xmlns",
							Server.namespaceURILibrary);
					} else {
						String prefix = Server.namespacePrefixLibrary;
						if (prefix.charAt(prefix.length() - 1) == ':') {
							prefix = prefix.substring(0, prefix.length() - 1);
						}
						massiveResult.setAttributeNS(
							"http://www.w3.org/2000/xmlns/", "xmlns:"
							+ prefix, Server.namespaceURILibrary);
					}
					massiveResult.setAttribute("error", ActionResultConstants.LIB_INTERNAL_MIX);
					massiveResult.setAttribute("desc", "All partial operations completed unsuccessfully");
				}
				if (ActionResultConstants.OK.equals(partialResult.getAttribute("error"))
					|| ActionResultConstants.OK_MIX.equals(partialResult.getAttribute("error"))) {
					massiveResult.setAttribute("error", ActionResultConstants.OK_MIX);
					massiveResult.setAttribute("desc", "Some partial operations completed unsuccessfully");
				}
				massiveResult.appendChild(
					massiveResult.getOwnerDocument().importNode(partialResult, true));
			}			
		}
		return massiveResult;
	}

	/********************************************************************/
	//for implementing RequestListener interface

	public void requestFinished(RequestEvent event, String extraData) {
		String requestId = ((RequestInfo)event.getSource()).getRequestId();
		Assertion.check(this.requestId.equals(Unenumerate(requestId)), 
			"RequestEvent w/ unknown requestId = '" + requestId + "'" +
			", own requestId = '" + this.requestId + "'");
		ServerAction serverAction = ((RequestInfo) event.getSource()).getServerAction();
		// Results are keyed by error code and description, so sub-requests with identical outcomes
		// overwrite one another. Three identical successes leave one entry, which is then returned
		// unwrapped.
		requestResults.put(serverAction.getAction().getResultError() + ":" + 
			serverAction.getAction().getResultErrorDescription(),
			event.result());
		// The sub-request counts as done unless it has extra data, succeeded, and an update
		// listener is registered for its marvel ID. That listener is looked up under the base ID
		// for "explicit", otherwise under extraData. In that case it stays pending until
		// requestCompletelyProcessed.
		if (extraData == null
				|| !Server.updateManager().isListenerExist(
					serverAction.getAction().getMarvelId(), 
					"explicit".equals(extraData) ? 
						Unenumerate(requestId)
						: extraData,
					updateListener)
				|| !serverAction.getAction().isResultSuccess()) {
			requestIds.remove(requestId);
			if (requestIds.isEmpty()) {
				requestListener.requestFinished(new RequestEvent(event.getSource(), 
					createMassiveResult()), 
					"massive");
			}
		}
	}

	/**
	 * True while the ID is still pending, which is when requestFinished left it for
	 * requestCompletelyProcessed.
	 */
	public boolean isFinishUpdateBatchRequested(RequestEvent event) {
		String requestId = ((RequestInfo)event.getSource()).getRequestId();
		return requestIds.contains(requestId);
	}
	
	/**
	 * Same completion step as requestFinished; it forwards the merged result once no ID is
	 * pending.
	 */
	public void requestCompletelyProcessed(RequestEvent event) {
		String requestId = ((RequestInfo)event.getSource()).getRequestId();
		Assertion.check(requestIds.contains(requestId), "");
		requestIds.remove(requestId);
		if (requestIds.isEmpty()) {
			requestListener.requestFinished(
				new RequestEvent(event.getSource(), createMassiveResult()), "massive");
		}
	}

	public boolean isRequestFinished(RequestEvent event) {
		return requestIds.isEmpty();
	}
	
	public String getRequestId(String requestId) {
		return Unenumerate(requestId);
	}
	
	/********************************************************************/

	public void startMassiveRequests() {
		// Must come before any getNextRequestId call, because that call sets enumeratedId and this
		// assertion would then fail. Removing the base ID keeps only enumerated IDs pending.
		Assertion.check(enumeratedId == null, "startMassiveRequests valid only one time");
		requestIds.remove(requestId);
		enumeratedId = requestId;
	}
	
	/**
	 * Without startMassiveRequests, numbering still starts from the base, but the base stays
	 * pending as well. Each returned ID is registered as pending before it is handed out.
	 */
	public String getNextRequestId() {
		if (enumeratedId == null) {
			enumeratedId = requestId;
		}
		enumeratedId = Enumerate(enumeratedId);
		requestIds.add(enumeratedId);
		return enumeratedId;
	}

}
