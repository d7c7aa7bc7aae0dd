package com.hp.asd.mpmu.server;

import com.hp.asd.mpmu.server.common.Alert;
import com.hp.asd.mpmu.server.utils.ServerURIResolver;
import com.hp.asd.mpmu.server.utils.XMLUtils;
import com.hp.asd.mpmu.server.utils.XPathExecution;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.xml.IdentityMaintenance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Storage for alerts
 */
public class ServerAlert
{
	/**
	 * One ServerAlert per marvelId. It is created on that marvel's first alert and reused for all
	 * later ones.
	 */
	private static Map alerts = Collections.synchronizedMap( new HashMap() );
	/**
	 * Timer which used for alert processing after some delay (depends on
	 * alert frequency).
	 */
	private static Timer alertTimer = new Timer();
	/**
	 * Wait before the first check of a new batch.
	 */
	private static final int INIT_DELAY_LATENCY = 1000; // milliseconds
	/**
	 * Each alert seen during the previous wait adds this much to the next wait, up to
	 * MAX_DELAY_LATENCY. 4 alerts give 400 ms and 15 give 1000 ms.
	 */
	private static final int DELAY_LATENCY_PER_ALERT = 100; //  milliseconds
	private static final int MAX_DELAY_LATENCY = 1000; // milliseconds
	private static final int COUNT_LATENCY = 100; // immediate processing once count of messages reaches value
	private static final String eventsRoot = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
			"<Events xmlns=\"http://schemas.amsd.com/mpmu/marvel/general\"" +
		        "        xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
		        "        xsi:schemaLocation=\"http://schemas.amsd.com/mpmu/marvel/general Marvel.xsd\"/>";
	
	
	private String marvelId;
	private Document alertsDocument;
	private String alertType;
	private int alertsCount;
	/**
	 * Alerts added since the last tick was scheduled. The batch is processed only if this is still
	 * zero at the tick, that is, after a quiet interval.
	 */
	int alertsLastTimeCount;
	TimerTask alertTimerTask;
	// lock shared by the add, process and timer run methods,
	// which can be called from different threads
	Object processingMeetingPoint = new Object();

	private String getMarvelId()
	{
		return marvelId;
	}

	/**
	 * The first alert starts the batch and schedules its first tick.
	 */
	private ServerAlert( Alert alert )
	{
		marvelId = getMarvelId( alert );
		createAlertDocument();
		addAlertAndCheck( alert );
	}

	private void addAlert( Alert alert )
	{
		synchronized ( processingMeetingPoint )
		{
			// process() hands the document off and sets it to null, so the next alert starts a new
			// batch with reset counters.
			if ( alertsDocument == null )
			{
				createAlertDocument();
			}
			else
			{
				// mark, that we have at least two or more types of alerts
				alertType = alertType + " ";
			}
			addAlertAndCheck( alert );
		}
	}

	private void addAlertAndCheck( Alert alert )
	{
		alertsDocument.getDocumentElement().appendChild(
			alertsDocument.importNode( alert.getAlertXml(), true ) );
		alertsCount++;
		alertsLastTimeCount++;
		// One type is added per alert, and addAlert puts a space before each later one, so three
		// alerts give a list like "A B A" with duplicates kept.
		alertType = alertType + getAlertType( alert );
		// At 100 alerts the batch is processed at once and the pending tick is dropped. A tick
		// already waiting on the lock then finds the task field no longer its own and returns.
		if ( alertsCount == COUNT_LATENCY )
		{
			if ( alertTimerTask != null )
			{
				alertTimerTask.cancel();
				alertTimerTask = null;
			}
			process();
		}
		else if ( alertsCount == 1 )
		{
			// Only the first alert of a batch starts the timer. Later alerts only raise
			// alertsLastTimeCount.
			scheduleNextDelay();
		}
		Server.log( "Events", "New alert['" + marvelId + "']", alert
			.getAlertXml() );
	}

	final void scheduleNextDelay()
	{
		alertTimerTask = new TimerTask()
		{
			public void run()
			{
				try
				{
					synchronized ( processingMeetingPoint )
					{
						if ( alertTimerTask != this )
						{
							// task canceled during time task alerady scheduled
							// could happen due to parallel execution of this
							// thread and current thread in COUNT_LATENCY
							// is reached; a new batch may have its own task already
							return ;
						}
						// No alerts arrived since the last tick, so the batch is processed.
						// Otherwise the wait starts again.
						if ( alertsLastTimeCount == 0 )
						{
							process();
						}
						else
						{
							scheduleNextDelay();
						}
					}
				} catch ( Exception e )
				{
					Server.dumpException( e, "ServerAlert.run" );
				}
			}
		};
		// last alert adjust delay time to avoid increasing of delay 
		// if alotta alerts but more then one per second
		int delay = alertsCount == 1 ? INIT_DELAY_LATENCY : Math.min(
			alertsLastTimeCount * DELAY_LATENCY_PER_ALERT,
			MAX_DELAY_LATENCY );
		// Reset after the delay is computed, so the next tick counts only alerts arriving from now
		// on.
		alertsLastTimeCount = 0;
		// All instances share one Timer, whose single thread runs every tick. A long process()
		// therefore delays other marvels' ticks.
		alertTimer.schedule( alertTimerTask, delay );
	}

	private void createAlertDocument()
	{
		try
		{
			// The Events.xml data path is the systemId, the base for resolving relative references
			// such as Marvel.xsd.
			alertsDocument = Server
				.updateManager()
				.documentBuilder()
				.parse(
					new ByteArrayInputStream( eventsRoot.getBytes() ),
					Server.getServerConfiguration().mapDataPath(
						"Events.xml" ) );
		} catch ( SAXException e )
		{
			Server.dumpException( e, "ServerAlert.ServerAlert" );
		} catch ( IOException e )
		{
			Server.dumpException( e, "ServerAlert.ServerAlert" );
		}
		// Assign ID's to all nodes in the alert stream
		new IdentityMaintenance( alertsDocument );
		// Counters and the type list restart with each new document.
		alertsCount = 0;
		alertsLastTimeCount = 0;
		alertType = "";
	}

	public void process()
	{
		Document alertsDocumentForProcessing;
		String alertsType;
		
		// Only the handoff is locked. The transforms and sends below run without the lock while
		// new alerts fill a new document.
		synchronized ( processingMeetingPoint )
		{
			alertsDocumentForProcessing = alertsDocument;
			alertsDocument = null;
			alertsType = alertType;
		}
		// log alerts for processing
		Server.log( "Events", "Alert(s) for processing['" + marvelId +
			"']", alertsDocumentForProcessing.getDocumentElement() );
		// convert alerts to 2P from 8P (if required)
		String marvelType = Server.storage().getMarvelType( marvelId );
		HashMap parametres = new HashMap();
		parametres.put( "platformType", marvelType );
		// Converts the document in place, and the reaction transform below reads the converted
		// form.
		XMLUtils.transformInto( alertsDocumentForProcessing, Server
			.getServerConfiguration().mapDataPath( "Convert8P-2P.xslt" ),
			parametres );

		Server.log( "Events", "After 8P->2P conversion['" + marvelId + "']",
			alertsDocumentForProcessing.getDocumentElement() );

		// actions to take as result of processed EVENTS 
		Document actionsDocument = Server.updateManager().documentBuilder()
			.newDocument();
		// The resolver serves the stored marvels document to the stylesheet under the storage URN.
		// Only the first child of the result is kept.
		actionsDocument.appendChild( actionsDocument.importNode(
			XMLUtils
				.transform(
					alertsDocumentForProcessing,
					Server.getServerConfiguration().mapDataPath(
						"EventsReaction.xslt" ),
					parametres,
					new ServerURIResolver(
						"urn:amsd.com:mpmu:server:storage", Server.storage()
							.getMarvels().getOwnerDocument() ) ).
				getFirstChild(),
			true ) );
		Server.log( "Events", "Actions['" + marvelId + "']", actionsDocument
			.getDocumentElement() );

		// send each action once, skipping duplicates
		Iterator iterator = ( new XPathExecution( "/*/*" ) )
			.execute( actionsDocument );
		Assertion.check( iterator != null, "Valid NodeIterator" );
		Node node;
		Element element;
		String name;
		String destinationId;
		String keyId;
		String key;
		Set alreadyScheduled = new HashSet();
		while ( iterator.hasNext() )
		{
			node = (Node) iterator.next();
			Assertion.check( node instanceof Element, "Process only elements" );
			element = (Element) node;
			Assertion.check( element.hasAttribute( "name" )
				&& element.hasAttribute( "destinationId" ),
				"Valid element from xPath expression" );
			name = element.getAttribute( "name" );
			destinationId = element.getAttribute( "destinationId" );
			keyId = element.getAttribute( "keyId" );
			// keyId takes precedence over destinationId. getAttribute returns "" for a missing
			// attribute, so name "Reset" with no keyId and destinationId "7" gives "Reset.7".
			key = name + "." + ( !"".equals( keyId ) ? keyId : destinationId );
			if ( alreadyScheduled.contains( key ) )
			{ // action is already scheduled and should not be duplicated
				continue;
			}
			alreadyScheduled.add( key );
			Server.log( "Events", "Action", element );
			// Skipped actions still count as scheduled, so their duplicates are not sent either.
			if ( Server.storage().isMarvelStateOK( marvelId ) )
			{
				RequestManager.sendAction( name, destinationId );
			}
			else
			{
				Server.log( name + "[" + destinationId + "]" + " skipped" );
			}
		}
		// Actions processing finished

		// fill and process EVENTS
		// create logic ID's for the alert document (new ID's)
		IDKnowledge.FillInID( alertsDocumentForProcessing, Server.storage().getMarvelType( getMarvelId() ) );
		Server.log( "Events", "After ID creation['" + marvelId + "']",
			alertsDocumentForProcessing.getDocumentElement() );
		// The update carries the processed document, with the type list as its source name and no
		// request ids or listeners.
		Server.updateManager().createNewUpdate( new UpdateSource()
				{
					public Element getSourceXml()
					{
						return alertsDocumentForProcessing.getDocumentElement();
					}

					public String getMarvelId()
					{
						return ServerAlert.this.getMarvelId();
					}

					public String getSourceName()
					{
						return alertsType;
					}

					public void AddProcessingStep( String note )
					{
					}

					public String[] getRequestIds()
					{
						return null;
					}

					public ArrayList getListenersFinishRequested()
					{
						return null;
					}

					public void requestCompletelyProcessed( ArrayList list )
					{
					}

					public boolean isRequestFinished( String logicId )
					{
						return false;
					}
			}, false );
	}

	private static String getMarvelId( Alert alert )
	{
		return XPathExecution.evaluate( "/*/*/@marvelId", alert.getAlertXml() );
	}

	private static String getAlertType( Alert alert )
	{
		return XPathExecution.evaluate( "/*/@type", alert.getAlertXml() );
	}

	/**
	 * Every alert enters here and is grouped by the marvelId attribute on a child of its root
	 * element.
	 */
	public static void alertProcess( Alert alert )
	{
		String marvelId = getMarvelId( alert );
		if ( !alerts.containsKey( marvelId ) )
		{
			alerts.put( marvelId, new ServerAlert( alert ) );
		}
		else
		{
			( (ServerAlert)alerts.get( marvelId ) ).addAlert( alert );
		}
	}
}
