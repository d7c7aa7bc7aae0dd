/*
 * Keeps cached DOM descriptions of marvel platforms and a configuration DOM derived from them,
 * both built with Configuration.xslt, with Templates.xml resolved in. The descriptions come from
 * live platforms in the platform storage or, when there is none, from the watched
 * Configuration.xml file. The singleton from configurationManager() registers a platform listener
 * whose add, remove and change callbacks clear the caches, so the next synchronized getter
 * rebuilds them. Public getters return deep copies imported into the caller's document. Logical
 * CPU documents set per marvel feed the configuration transform, and a change to Templates.xml
 * clears the configuration and template caches and notifies template listeners.
 */
package com.hp.asd.mpmu.server;

import com.hp.asd.mpmu.server.utils.ServerURIResolver;
import com.hp.asd.mpmu.server.utils.XMLUtils;
import com.hp.asd.mpmu.util.FileChangeDetector;
import com.hp.asd.mpmu.util.XmlFile2DomProducer;
import com.hp.asd.mpmu.util.error.Precondition;
import com.hp.asd.mpmu.xml.IdentityMaintenance;
import com.hp.asd.spm.mpmuintf.PlatformEvent;
import com.hp.asd.spm.mpmuintf.PlatformListener;
import com.hp.asd.spm.mpmuintf.PlatformStorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigurationManager {

	/**
	 * Singleton instance, created lazily and registered as a platform listener by
	 * configurationManager().
	 */
	private static ConfigurationManager configurationManager = null;
	/**
	 * Static cache of template wrappers parsed from Templates.xml; set to null by the templates
	 * file listener and rebuilt on the next getMarvelConfigurationTemplates() call.
	 */
	private static List                 marvelConfigurationTemplates = null;

	/**
	 * Both data files are resolved once, when the class is loaded, through the server
	 * configuration.
	 */
	private static File configurationFile = Server.getServerConfiguration().mapDataFile("Configuration.xml");
	private static File templatesFile     = Server.getServerConfiguration().mapDataFile("Templates.xml");

	/**
	 * Empty root element used as the starting document in live mode; one MarvelConfiguration child
	 * per platform is appended to it.
	 */
	public static final String marvelConfigurationsRoot =
			"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
			"<MarvelConfigurations xmlns=\"http://schemas.amsd.com/mpmu/marvel/configuration\"" +
					"         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
					"         xsi:schemaLocation=\"http://schemas.amsd.com/mpmu/marvel/configuration Configuration.xsd\"/>"
			;

	/**
	 * When this is null the descriptions are read from Configuration.xml instead of from live
	 * platforms.
	 */
	private PlatformStorage         systemMap;
	/**
	 * Cache of the transformed descriptions; null means stale, and the next
	 * getMarvelDescriptions() call rebuilds it.
	 */
	private Element                 descriptions = null;
	/**
	 * Unlike descriptions, this is never reset by invalidation, so the file-change listener can
	 * still compare the previous marvel set with the newly built one.
	 */
	private Element                 descriptionsCurrentOrOld = null; // Work around to provide the new descriptions to the method Single Threaded 
	/**
	 * Cached configuration transform result; cleared whenever the descriptions are rebuilt or any
	 * input of the transform changes.
	 */
	private Element                 configurations = null;
	/**
	 * Maps a marvel id to its logical CPU Document; filled by setUpLogicalCPUs and cleared per id
	 * when the platform is removed.
	 */
	private HashMap                 logicalCPUsForTemplate = new HashMap();
  
	/**
	 * A synchronized set must still be locked by hand while iterated, as the templates listener
	 * does.
	 */
	Set templateListeners = Collections.synchronizedSet(new HashSet());

	/**
	 * Private, so instances come only from configurationManager().
	 */
	private ConfigurationManager() {
		systemMap = Server.getServerConfiguration().getSMCExternalInterface().getPlatformStorage();
	}
  
	/**
	 * A reflection failure is logged and leaves no listener registered, so platform events will
	 * not invalidate the caches.
	 */
	private void initialize() {
		if(systemMap != null) {
			PlatformListener l = null;
      
			try {
				// The listener is a non-static inner class, so its constructor takes the enclosing
				// ConfigurationManager as its only parameter.
				l = (PlatformListener)Class.forName(getClass().getName()+"$MpmuPlatformListener").getConstructor(
						new Class[]{ getClass() }).newInstance(new Object[]{ this });
			} catch(ClassNotFoundException e) {
				Server.dumpException(e, "ConfigurationManager.initialize");
			} catch(NoSuchMethodException e) {
				Server.dumpException(e, "ConfigurationManager.initialize");
			} catch(SecurityException e) {
				Server.dumpException(e, "ConfigurationManager.initialize");
			} catch(InstantiationException e) {
				Server.dumpException(e, "ConfigurationManager.initialize");
			} catch(IllegalAccessException e) {
				Server.dumpException(e, "ConfigurationManager.initialize");
			} catch(IllegalArgumentException e) {
				Server.dumpException(e, "ConfigurationManager.initialize");
			} catch(InvocationTargetException e) {
				Server.dumpException(e, "ConfigurationManager.initialize");
			}
      
			if(l != null) {
				systemMap.addMarvelPlatformListener(l);
			}
		}
	}

	/**
	 * Builds a MarvelConfiguration element whose type is always "live", copying the event's id,
	 * description, address and template; the element is created in the given document but left
	 * unattached for the caller to append.
	 */
	private Element createMarvelDescription(PlatformEvent event, Document document)
	{
		Element         marvelEntry = document.createElementNS("http://schemas.amsd.com/mpmu/marvel/configuration",
				                                              "MarvelConfiguration");
		String          id          = event.getMarvelID();
		String          type        = "live";
		String          description = event.getDescription();
		String          address     = event.getAddress();
		String          template    = event.getTemplate();

		marvelEntry.setAttribute("id", id);
		marvelEntry.setAttribute("type", type);
		marvelEntry.setAttribute("description", description);
		marvelEntry.setAttribute("pmuAddress", address);
		marvelEntry.setAttribute("templateRef", template);

		return marvelEntry;
	}
  
	/**
	 * Not synchronized itself; callers hold the manager's monitor, either through the synchronized
	 * public methods or the explicit lock in the file listener. On a rebuild it transforms the
	 * source document and clears configurations, which are derived from these descriptions.
	 */
	private Element getMarvelDescriptions() {
		Document document = null;

		if(descriptions == null) {
			Server.debug("ConfigurationManager.getMarvelDescriptions (gathering informations about)");

			if(systemMap != null) {
				try {
					// The configuration file path is passed as the system ID so that relative
					// references resolve against the data directory.
					document = Server.updateManager().documentBuilder().parse(
							new ByteArrayInputStream(
									marvelConfigurationsRoot.getBytes()
							),
							configurationFile.getAbsolutePath()
					);
				} catch(SAXException ex) {
					Server.dumpException(ex, "ConfigurationManager.getMarvelDescriptions");
				} catch(IOException ex) {
					Server.dumpException(ex, "ConfigurationManager.getMarvelDescriptions");
				}
	        
				{
					// The IdentityMaintenance instance is constructed for its effect on the
					// document and not kept.
					new IdentityMaintenance(document);
				}
	        
				Element marvels = document.getDocumentElement();
				List    platforms = systemMap.getMarvelPlatforms();
	        
				for(Iterator i=platforms.iterator(); i.hasNext(); ) {
					marvels.appendChild(createMarvelDescription((PlatformEvent)i.next(), document));
				}
			} else {
				// The file producer and its listener are created only once, on the first build in
				// file mode.
				if(configurationsDomProducer == null) {
					configurationsDomProducer = new XmlFile2DomProducer(new FileChangeDetector(configurationFile), 
							                                            Server.updateManager().documentBuilder(), 
							                                            new XmlFile2DomProducer.Listener() {
						// Rebuilds the descriptions and compares Marvel ids before and after the
						// file change; for example old {A,B} and new {B,C} remove A and then add
						// C.
						public void onDocumentChanged(XmlFile2DomProducer producer) {
							Element oldDescriptions, newDescriptions;

							// The rebuild runs under the lock; descriptions is nulled again
							// afterwards, so the cache stays stale and the next getter rebuilds,
							// while descriptionsCurrentOrOld now holds the new result.
							synchronized(ConfigurationManager.this) {
								oldDescriptions = descriptionsCurrentOrOld;
								descriptions = null;
								getMarvelDescriptions();
								newDescriptions = descriptions;
								descriptions = null;
							}

							// The add and remove calls run outside the lock because removePlatform
							// blocks until the removal completes and takes the lock itself.
							if(newDescriptions != null) {
								Set oldMarvelIDs = new HashSet();

								if(oldDescriptions != null) {
									NodeList    nl = oldDescriptions.getElementsByTagNameNS("http://schemas.amsd.com/mpmu/marvel/general", "Marvel");
				            
									for(int i=0; i<nl.getLength(); i++) {
										String id = ((Element)nl.item(i)).getAttribute("id"); 
										if(id != null) oldMarvelIDs.add(id);
									}
								}

								Set newMarvelIDs = new HashSet();
			            
								{
									NodeList    nl = newDescriptions.getElementsByTagNameNS("http://schemas.amsd.com/mpmu/marvel/general", "Marvel");
				            
									for(int i=0; i<nl.getLength(); i++) {
										String id = ((Element)nl.item(i)).getAttribute("id"); 
										if(id != null) newMarvelIDs.add(id);
									}
								}
			            
								// Removals run before additions, and each removal blocks until the
								// platform is gone.
								for(Iterator i=oldMarvelIDs.iterator(); i.hasNext(); ) {
									String  marvelId = (String)i.next();
				                                        
									if(!newMarvelIDs.contains(marvelId)) {
										removePlatform(marvelId);
									}
								}
			            
								for(Iterator i=newMarvelIDs.iterator(); i.hasNext(); ) {
									String  marvelId = (String)i.next();
				                                        
									if(!oldMarvelIDs.contains(marvelId)) {
										addPlatform(marvelId);
									}
								}
							}
						}
					});
				}

				Document source = null;
	        
				try {
					source = configurationsDomProducer.getDocument();
				} catch(SAXException ex) {
					Server.dumpException(ex, "ConfigurationManager.getMarvelDescriptions");
				} catch(IOException ex) {
					Server.dumpException(ex, "ConfigurationManager.getMarvelDescriptions");
				}

				// The file's root is imported into a fresh document, so the producer's own
				// document is not the one passed to the transform.
				document = Server.updateManager().documentBuilder().newDocument();

				{
					new IdentityMaintenance(document);
				}
	        
				document.appendChild(document.importNode(source.getDocumentElement(), true));
			}
      
			// Log Configuration.xml
			Server.log("Configurations", "Configuration.xml", document.getDocumentElement());
      
			// Apply exstracting transformation
			ServerURIResolver rs = new ServerURIResolver();
			// The templates document is registered under this URN so the stylesheet can resolve
			// it.
			try {
				rs.addDocument("urn:amsd.com:mpmu:server:templates", templatesDomProducer.getDocument());
			} catch(SAXException ex) {
				Server.dumpException(ex, "ConfigurationManager.getMarvelDescriptions");
			} catch(IOException ex) {
				Server.dumpException(ex, "ConfigurationManager.getMarvelDescriptions");
			}

			XMLUtils.transformInto(
					document, 
					Server.getServerConfiguration().mapDataPath("Configuration.xslt"), 
					rs
			);

			// The cached root is read from the document after the transform has run.
			descriptions = document.getDocumentElement();
			
			descriptionsCurrentOrOld = descriptions;
			configurations = null;

			Server.log("Configurations", "Descriptions", descriptions);
			Server.debug("ConfigurationManager.getMarvelDescriptions (gathering informations about) completed");
		}

		return descriptions;
	}
  
	/**
	 * Uses a fresh document when dst is null; returns null when no descriptions could be built.
	 */
	public synchronized Element getMarvelDescriptions(Document dst) {
		if(dst == null) {
			dst = Server.updateManager().documentBuilder().newDocument();
			{
				new IdentityMaintenance(dst);
			}
		}

		getMarvelDescriptions();

		if(descriptions == null) return null;
		return (Element)dst.importNode(descriptions, true); 
	}

	/**
	 * While a removal is pending, works on a copy of the descriptions from which the element with
	 * that id is removed, so the departing marvel is hidden; when dst is null the result stays
	 * owned by the working document.
	 */
	synchronized public Element getAliveMarvelDescriptions(Document dst) {
		if(removingInProgressMarvelId == null) return getMarvelDescriptions(dst);
    
		// Rare case ...
		Document work = Server.updateManager().documentBuilder().newDocument();

		{
			new IdentityMaintenance(work);
		}
    
		getMarvelDescriptions();

		if(descriptions == null) return null;
    
		work.appendChild(work.importNode(descriptions, true));
    
		{
			Element toRemove = work.getElementById(removingInProgressMarvelId);

			if(toRemove != null)
				work.getDocumentElement().removeChild(toRemove);
		}

		return (dst == null) ? work.getDocumentElement() : ((Element)dst.importNode(work.getDocumentElement(), true));
	}

	/**
	 * Wraps a copy of each marvel's logical CPU root in a MarvelLogicalConfiguration element with
	 * its id. It then runs the same stylesheet over the descriptions' document with
	 * isExtractConfiguration set, and caches the first child of the result.
	 */
	private Element getMarvelConfigurations() {
		if(configurations == null) {
			HashMap options = new HashMap();
			options.put("isExtractConfiguration", "true");
      
			Document dom = Server.updateManager().documentBuilder().newDocument();
      
			{
				new IdentityMaintenance(dom);
			}
      
			dom.appendChild(dom.createElement("MarvelsLogicalConfiguration"));

			for(Iterator i = logicalCPUsForTemplate.keySet().iterator(); i.hasNext(); ) {
				String marvelId = (String)i.next();
				Element marvelConfiguration = dom.createElement("MarvelLogicalConfiguration");
        
				marvelConfiguration.setAttribute("id", marvelId);
        
				dom.getDocumentElement().appendChild(marvelConfiguration);

				marvelConfiguration.appendChild(dom.importNode(
						((Document)logicalCPUsForTemplate.get(marvelId)).getDocumentElement(),
						true
				));
			}

			Server.log("Configurations", "Descriptions", descriptions);
			Server.log("Configurations", "LogicalCPUs", dom.getDocumentElement());
    
			ServerURIResolver rs = new ServerURIResolver();
			rs.addDocument("urn:amsd.com:mpmu:server:logicalConfiguration", dom);

			try {
				rs.addDocument("urn:amsd.com:mpmu:server:templates", templatesDomProducer.getDocument());
			} catch(SAXException ex) {
				Server.dumpException(ex, "ConfigurationManager.getMarvelConfigurations");
			} catch(IOException ex) {
				Server.dumpException(ex, "ConfigurationManager.getMarvelConfigurations");
			}

			// getMarvelDescriptions() is evaluated here, so stale descriptions are rebuilt before
			// the transform; that rebuild nulls configurations, which this assignment then
			// replaces.
			configurations = (Element)XMLUtils.transform(
					getMarvelDescriptions().getOwnerDocument(),
					Server.getServerConfiguration().mapDataPath("Configuration.xslt"),
					options,
					rs
			).getFirstChild();
      
			Server.log("Configurations", "Configurations", configurations);
		}

		return configurations;
	}
  
	public synchronized Element getMarvelConfigurations(Document dst) {
		if(dst == null) {
			dst = Server.updateManager().documentBuilder().newDocument();

			{
				new IdentityMaintenance(dst);
			}
		}

		getMarvelConfigurations();

		if(configurations == null) return null;
		return (Element)dst.importNode(configurations, true); 
	}
  
	/**
	 * The static lock makes the lazy creation and listener registration happen once.
	 */
	static synchronized ConfigurationManager configurationManager() {
		if(configurationManager == null) {
			configurationManager = new ConfigurationManager();
			configurationManager.initialize();
		}

		return configurationManager;
	}

	/**
	 * Looks the id up in the cached descriptions document, rebuilding it first if stale.
	 */
	public synchronized boolean isMarvelExist(String marvelId) {
		return (getMarvelDescriptions().getOwnerDocument().getElementById(marvelId) != null);
	}

	/**
	 * False for the marvel whose removal is pending, even though it is still in the descriptions.
	 */
	public synchronized boolean isMarvelAlive(String marvelId) {
		return !marvelId.equals(removingInProgressMarvelId) && isMarvelExist(marvelId);
	}

	/**
	 * Returns null when no marvel has this id.
	 */
	public synchronized String getMarvelAttribute(String marvelId, String attribute) {
		Element marvel = getMarvelDescriptions().getOwnerDocument().getElementById(marvelId);
		return marvel != null ? marvel.getAttribute(attribute) : null;
	}

	/**
	 * Parses Templates.xml directly rather than through templatesDomProducer, and wraps only the
	 * element children of the root. A failed parse leaves dom null and throws
	 * IllegalArgumentException.
	 */
	public synchronized List getMarvelConfigurationTemplates() {
		Server.debug("ConfigurationManager.getMarvelConfigurationTemplates");

		if(null == marvelConfigurationTemplates) {
			Document dom = null;

			try {
				dom = Server.updateManager().documentBuilder().parse(Server.getServerConfiguration().mapDataFile("Templates.xml"));
			} catch (SAXException ex) {
				Server.dumpException(ex, "ConfigurationManager.getMarvelConfigurationTemplates");
			} catch (IOException ex) {
				Server.dumpException(ex, "ConfigurationManager.getMarvelConfigurationTemplates");
			}

			if(null == dom)
				throw new IllegalArgumentException("Invalid 'Template.xml' file.");

			marvelConfigurationTemplates = (new Vector());
			NodeList children = dom.getDocumentElement().getChildNodes();

			for(int i=0; i<children.getLength(); i++) {
				Node child = children.item(i);

				if(child.getNodeType() == Node.ELEMENT_NODE) 
					marvelConfigurationTemplates.add( new MarvelConfigurationTemplateImpl((Element)child));
			}
		}

		return marvelConfigurationTemplates;
	}

	/**
	 * Snapshot of a template element's three attributes, taken at construction; an absent
	 * attribute reads as an empty string under DOM rules.
	 */
	private class MarvelConfigurationTemplateImpl implements MarvelConfigurationTemplate {
		public static final String  idAttributeName          = 
				"id";
		public static final String  nameAttributeName        = 
				"name";
		public static final String  descriptionAttributeName = 
				"description";

		private String  id;
		private String  name;
		private String  description;

		public MarvelConfigurationTemplateImpl(Element element) {
			id          = element.getAttribute(idAttributeName);
			name        = element.getAttribute(nameAttributeName);
			description = element.getAttribute(descriptionAttributeName);
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * Clears both caches under the lock, then subscribes to the live marvel outside it; runtime
	 * failures are logged and rethrown.
	 */
	private void addPlatform(String marvelId) {
		Server.debug("ConfigurationManager.addPlatform w/ marvelId = "+marvelId+" starting.");

		try {

			synchronized(this) {
				descriptions = null;
				configurations = null;
			}

			Server.storage().subscribeToLiveMarvel(marvelId);
		} catch(RuntimeException ex) {
			Server.dumpException(ex, "MpmuPlatformListener.platformAdded");
			throw ex;
		}

		Server.debug("ConfigurationManager.addPlatform w/ marvelId = '"+marvelId+"' completed.");
	}

	/**
	 * Non-null while a removal is pending; alive queries hide this id, and only one removal may
	 * run at a time.
	 */
	private String  removingInProgressMarvelId = null;

	/**
	 * Not synchronized, so the monitor is free while it waits. A separate thread sends the removal
	 * update and unsubscribes while this thread blocks in waitForMarvelRemoved; afterwards the
	 * caches and the marvel's logical CPUs are cleared and its logs deleted.
	 */
	private void removePlatform(String marvelId) {
		Server.debug("ConfigurationManager.removePlatform w/ marvelId = "+marvelId+" starting.");
    
		try {
			// A second removal started while one is pending fails this check.
			Precondition.check(removingInProgressMarvelId == null, "Removing one marvel platform at a time.");

			// Set before the worker thread starts so alive queries exclude the marvel for the
			// whole removal.
			removingInProgressMarvelId = marvelId;

			(new Thread(new Runnable() {
				public void run() {
					Server.updateManager().sendRemoveMarvelUpdate(marvelId);
					Server.storage().unsubscribeFromLiveMarvel(marvelId);
				}
			})).start();

			Server.updateManager().waitForMarvelRemoved(marvelId);

			synchronized(this) {
				removingInProgressMarvelId = null;

				descriptions = null;
				configurations = null;

				logicalCPUsForTemplate.remove(marvelId);
			}

			Server.logManager().deleteLogs(marvelId);
		} catch(RuntimeException ex) {
			Server.dumpException(ex, "MpmuPlatformListener.platformRemoved");
			throw ex;
		}

		Server.debug("ConfigurationManager.removePlatform w/ marvelId = "+marvelId+" completed.");
	}

	/**
	 * Adding a listener twice, or removing one that is not registered, throws
	 * IllegalArgumentException.
	 */
	public void addTemplateListener(TemplateListener l) {
		if(templateListeners.contains(l)) 
			throw new IllegalArgumentException("Listener ('"+l+"') already exist;");
		templateListeners.add(l);
	}
  
	public void removeTemplateListener(TemplateListener l) {
		if(!templateListeners.contains(l)) 
			throw new IllegalArgumentException("Listener ('"+l+"') doesn't exist;");
		templateListeners.remove(l);
	}

	/**
	 * Public so initialize() can construct it reflectively; each callback delegates to the
	 * enclosing manager.
	 */
	public class MpmuPlatformListener implements PlatformListener {
		public void platformAdded(PlatformEvent event) {
			String marvelId  = event.getMarvelID();

			Server.debug("MpmuPlatformListener.platformAdded w/ marvelId = '"+marvelId+"'");

			addPlatform(marvelId);

			Server.debug("MpmuPlatformListener.platformAdded completed");
		}

		public void platformRemoved(PlatformEvent event) {
			String marvelId  = event.getMarvelID();

			Server.debug("ConfigurationManager.platformRemoved w/ marvelId = '"+marvelId+"'");

			removePlatform(marvelId);

			Server.debug("ConfigurationManager.platformRemoved w/ marvelId = '"+marvelId+"' completed.");
		}

		/**
		 * A change only invalidates the caches; it does not subscribe or unsubscribe.
		 */
		public void platformChanged(PlatformEvent event) {
			String marvelId  = event.getMarvelID();

			Server.debug("ConfigurationManager.platformChanged w/ marvelId = '"+marvelId+"'");

			synchronized(ConfigurationManager.this) {
				descriptions = null;
				configurations = null;
			}

			Server.debug("ConfigurationManager.platformChanged w/ marvelId = '"+marvelId+"' completed.");
		}
	}

	/**
	 * Created in the field initializer, so it exists before initialize() runs. Its listener clears
	 * the configuration and template caches but keeps the descriptions, then notifies template
	 * listeners while holding both the manager's lock and the set's lock.
	 */
	private XmlFile2DomProducer                      templatesDomProducer = new XmlFile2DomProducer(new FileChangeDetector(templatesFile),
			Server.updateManager().documentBuilder(),
			new XmlFile2DomProducer.Listener() {
		public void onDocumentChanged(XmlFile2DomProducer producer) {
			synchronized(ConfigurationManager.this) {
				configurations = null;
				marvelConfigurationTemplates = null;

				// A synchronized set must be locked while iterated.
				synchronized(templateListeners) {
					for(Iterator i = templateListeners.iterator(); i.hasNext(); ) {
						TemplateListener l = (TemplateListener)i.next();
						l.templatesChanged();
					}
				}
			}
		}
	});

	/**
	 * Created lazily by getMarvelDescriptions, only in file mode.
	 */
	private XmlFile2DomProducer                      configurationsDomProducer = null;

	/**
	 * Replaces any earlier document for the same id and clears both caches; the inner synchronized
	 * block reenters the monitor already held.
	 */
	public synchronized void setUpLogicalCPUs(String marvelId, Document logicalCPUs) {
		logicalCPUsForTemplate.put(marvelId, logicalCPUs);

		synchronized(this) {
			descriptions = null;
			configurations = null;
		}
	}

	/**
	 * True once setUpLogicalCPUs has run for the id and until that platform is removed.
	 */
	public synchronized boolean isLogicalConfigurationsExist(String marvelId) {
		return logicalCPUsForTemplate.containsKey(marvelId);
	}
}
