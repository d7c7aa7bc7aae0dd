/*
 * Runs XSLT stylesheets over DOM documents and turns DOM nodes into text. A static initializer
 * builds one shared TransformerFactory. It briefly swaps the JAXP factory system property so the
 * custom implementation is picked, then restores it. transform gets a compiled Templates for the
 * stylesheet path through getTemplate, which may serve it from a cache. It then sets up a
 * Transformer with parameters, a URI resolver and an error listener, and writes the result into a
 * fragment of the source document; transformInto puts that fragment's first node in as the
 * document's root. The factory, the template cache, the caching flag and the debug level are
 * static and shared by all callers; a debug level above zero prints the source, parameters and
 * result through printXml and xml2String.
 */
package com.hp.asd.mpmu.server.utils;

import com.hp.asd.mpmu.server.Server;
import com.hp.asd.mpmu.util.FileChangeDetector;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import org.apache.xml.serialize.Method;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLUtils {

  /**
   * One factory shared by all threads; every newTemplates call locks on it, since a
   * TransformerFactory is not guaranteed to be thread-safe.
   */
  private static TransformerFactory tFactory;
  /**
   * Maps a stylesheet filename to its TemplateProvider; the map is synchronized, and getTemplate
   * also locks it across the lookup and the insert.
   */
  private static Map xsltTemplates;

  /**
   * Name of the system property that TransformerFactory.newInstance reads to choose an
   * implementation.
   */
  private static final String transformerImplementation =
    "javax.xml.transform.TransformerFactory";
  private static final String compiledTransformerImplementation =
    "org.apache.xalan.xsltc.trax.TransformerFactoryImpl";
  private static final String clarkTransformerImplementation =
    "com.hp.asd.mpmu.xml.trax4clark.TransformerFactoryImpl";

  /**
   * Implementation class forced into that property during static initialization; null would leave
   * the default lookup untouched.
   */
  private static String useCustomTransform = clarkTransformerImplementation;
  /**
   * When false, getTemplate compiles the stylesheet afresh on every call and bypasses the cache.
   */
  private static boolean useTemplates = true;

  /**
   * Any value above zero turns on the console trace in transform and getTemplate.
   */
  private static int debugInTransform;

  static {
    // Saved so the property can be restored afterwards, or removed if it was not set before.
    String oldValue = null;

    // Temporarily switch the system property so that the custom factory gets created
    if (useCustomTransform != null) {
      Properties properties = System.getProperties();
      oldValue = properties.getProperty(transformerImplementation);
      properties.setProperty(transformerImplementation, useCustomTransform);
      System.setProperties(properties);
    }

    try {
      tFactory = TransformerFactory.newInstance();
    } catch (TransformerFactoryConfigurationError e) {
      // Creation errors are logged and rethrown, so the class fails to initialize.
      Server.dumpException(e, "XMLUtils.<clinit>");
      throw e;
    }
    Assertion.check(tFactory != null, "Valid Transform factory created.");
    // This resolver is used while stylesheets are loaded through the factory; transform can still
    // set a per-call resolver on each Transformer.
    tFactory.setURIResolver(new ServerURIResolver());

    // Restoring the previous value keeps later factory lookups elsewhere in the process from being
    // sent to the custom implementation.
    if (useCustomTransform != null) {
      Properties properties = System.getProperties();

      if (oldValue != null)
        properties.setProperty(transformerImplementation, oldValue);
      else
        properties.remove(transformerImplementation);

      System.setProperties(properties);
    }

    xsltTemplates = Collections.synchronizedMap(new HashMap());
    debugInTransform = 0;
  }

  /**
   * Each short overload passes null for whatever it leaves out; the five-argument form treats null
   * as not used.
   */
  public static void transformInto(Document document, String filename) {
    transformInto(document, filename, null, null, null);
  }

  public static void transformInto(Document document, String filename,
                                   ServerURIResolver serverURIResolver) {
    transformInto(document, filename, null, serverURIResolver, null);
  }

  public static void transformInto(Document document, String filename,
                                   Map parameters) {
    transformInto(document, filename, parameters, null, null);
  }

  public static void transformInto(Document document, String filename,
                                   Map parameters,
                                   ServerURIResolver serverURIResolver) {
    transformInto(document, filename, parameters, serverURIResolver, null);
  }

  public static void transformInto(Document document, String filename,
                                   MessageListener messageListener) {
    transformInto(document, filename, null, null, messageListener);
  }

  public static void transformInto(Document document, String filename,
                                   ServerURIResolver serverURIResolver,
                                   MessageListener messageListener) {
    transformInto(document, filename, null, serverURIResolver, messageListener);
  }

  /**
   * Replaces the document's root element with the first child of the transform result, unless the
   * listener says not to proceed. Any further top-level result nodes are dropped. A failed
   * transform or an empty result leaves the document as it was.
   */
  public static void transformInto(Document document, String filename,
                                   Map parameters,
                                   ServerURIResolver serverURIResolver,
                                   MessageListener messageListener) {
    DocumentFragment df =
      transform(document, filename, parameters, serverURIResolver,
                messageListener);

    Node node = df == null ? null : df.getFirstChild();
    // Example: a result of <a/><b/> makes <a/> the root and drops <b/>. isTransformIntoProceeding
    // is asked only after the transform has already run.
    if (node != null && (messageListener == null || messageListener.isTransformIntoProceeding())) {
      // A Document may hold only one element child, so the old root is removed first. The new node
      // needs no import because the fragment was created by this document, and appendChild moves
      // it out of the fragment.
      if (document.getDocumentElement() != null)
        document.removeChild(document.getDocumentElement());
      document.appendChild(node);
    }
  }

  public static DocumentFragment transform(Document document, String filename) {
    return transform(document, filename, null, null, null);
  }

  public static DocumentFragment transform(Document document, String filename,
                                           Map parameters) {
    return transform(document, filename, parameters, null, null);
  }

  public static DocumentFragment transform(Document document, String filename,
                                           Map parameters,
                                           ServerURIResolver serverURIResolver) {
    return transform(document, filename, parameters, serverURIResolver, null);
  }

  /**
   * Static and unsynchronized, so the level applies to the transforms of every thread.
   */
  public static void setDebug(int aValue) {
    debugInTransform = aValue;
  }

  public static int getDebug() {
    return debugInTransform;
  }

  /**
   * Turning caching off leaves existing cache entries in place; turning it back on reuses them.
   */
  public static void useTemplates(boolean aFlag) {
    useTemplates = aFlag;
  }

  public static boolean isUseTemplates() {
    return useTemplates;
  }

  /**
   * After this, the next getTemplate for each filename builds a new provider and compiles the
   * stylesheet again.
   */
  public static void clearTemplates() {
    xsltTemplates.clear();
  }

  /**
   * Holds one lazily compiled stylesheet, stored per filename in the cache.
   */
  private static interface TemplateProvider {
    public Templates getTemplate();
  }

  /**
   * Returns null when compilation fails. With caching on, the first call for a filename creates a
   * provider that watches that file; it compiles on its first getTemplate and again whenever the
   * watcher reports a change. With caching off, the filename is passed straight to InputSource as
   * a system id.
   */
  private static Templates getTemplate(final String filename) {
    Precondition.check(xsltTemplates != null, "Template's map already exist");

    Templates result = null;

    if (useTemplates) {
      synchronized (xsltTemplates) {
        TemplateProvider templateProvider;
        if (xsltTemplates.containsKey(filename))
          templateProvider = (TemplateProvider)xsltTemplates.get(filename);
        else {
          templateProvider = new TemplateProvider() {
           private Templates template = null;
           // On a change the template is rebuilt from the file's new content; if the rebuild
           // throws, the last compiled template keeps being served.
           private FileChangeDetector templateChangeDetector =
              new FileChangeDetector(new File(filename), new FileChangeDetector.Listener()
                                                         {
                                                           public void onFileChanged(FileChangeDetector f) {
                                                             produceTemplate();
                                                           }
                                                         });

           private void produceTemplate() {
             try {
               synchronized (tFactory) {
                 InputSource is = new InputSource(templateChangeDetector.getInputStream());
                 // The system id lets relative includes and imports in the stylesheet resolve
                 // against the stylesheet's own location.
                 is.setSystemId(filename);
                 template = tFactory.newTemplates(new SAXSource(is));
               }
               if (debugInTransform > 0)
                 System.out.println("transform. load '" + filename + "'");
             } catch (TransformerConfigurationException e) {
               Server.dumpException(e, "XMLUtils.getTemplate - create Template");
             } catch (IOException e) {
               Server.dumpException(e, "XMLUtils.getTemplate - create Template");
             }
           }

           public Templates getTemplate() {
             // A failed compile leaves template null, so the next call tries again.
             if (template == null)
               produceTemplate();
             return template;
           }
          };
          // The insert shares the map lock with the lookup, so a filename never gets two providers
          // at once.
          xsltTemplates.put(filename, templateProvider);
        }

        // Compilation runs while the map lock is held, so other lookups wait for it.
        result = templateProvider.getTemplate();
      }
    } else {
      try {
        synchronized (tFactory) {
          result = tFactory.newTemplates(new SAXSource(new InputSource(filename)));
        }
        if (debugInTransform > 0)
          System.out.println("transform. load '" + filename + "'");
      } catch (TransformerConfigurationException e) {
        Server.dumpException(e, "XMLUtils.getTemplate - create Template");
      }
    }

    return result;
  }

  /**
   * Returns null if the stylesheet can't be compiled, a Transformer can't be created, or the
   * transform fails; a null document raises IllegalArgumentException.
   */
  public static DocumentFragment transform(Document document, String filename,
                                           Map parameters,
                                           ServerURIResolver serverURIResolver,
                                           MessageListener messageListener) {
    if (document == null)
      throw new IllegalArgumentException();

    if (debugInTransform > 0) {
      System.out.println("transform. Start. ===================================================================================");
      System.out.println("transform. transform (filename) ===>" + filename + "<===");
      printXml(document, "transform. source --->", "<---");
    }

    Transformer transformer;
    try {
      Templates template = getTemplate(filename);
      if (template == null)
        return null;
      // A fresh Transformer is made per call, because a Transformer must not be used by several
      // threads at once, while a Templates may be shared.
      transformer = template.newTransformer();
    } catch (TransformerConfigurationException e) {
      Server.dumpException(e, "XMLUtils.transform - create Transformer");
      return null;
    }

    // Keys are cast to String; entries with a null name or a null value are skipped rather than
    // set.
    if (parameters != null) {
      Set names = parameters.keySet();
      Iterator iterator = names.iterator();
      while (iterator.hasNext()) {
        String name = (String)iterator.next();
        if (debugInTransform > 0)
          System.out.println("transform. add parameter: name - '" + name +
                             "', value - '" + parameters.get(name) + "'");

        if (name != null && parameters.get(name) != null)
          transformer.setParameter(name, parameters.get(name));
      }
    }

    if (serverURIResolver != null) {
      // The current resolver must be read before it is replaced; swapping these two lines would
      // hand the resolver itself.
      serverURIResolver.setOldURIResolver(transformer.getURIResolver());
      transformer.setURIResolver(serverURIResolver);
    }

    if (messageListener != null) {
      // Warnings go to the listener first, and are printed only when messageArrived returns false,
      // with their location when it is known. Errors and fatal errors are rethrown, which ends the
      // transform in the catch below.
      transformer.setErrorListener(new ErrorListener() {
        MessageListener messageListenerInt = messageListener;

        public void warning(TransformerException transformerException) throws TransformerException {
          Precondition.check(messageListenerInt != null,
                             "Known message listener");

          if (!messageListenerInt.messageArrived(transformerException.getMessage())) {

            SourceLocator sourceLocator =
              transformerException.getLocator();
            if (null != sourceLocator) {
              String systemId;
              // The public id wins over the system id when both exist.
              if (null != sourceLocator.getPublicId())
                systemId = sourceLocator.getPublicId();
              else {
                if (null != sourceLocator.getSystemId())
                  systemId = sourceLocator.getSystemId();
                else
                  systemId = "SystemId Unknown";
              }

              // No newline is written here; the message follows through Server.debug.
              System.out.print(systemId + "; Line " +
                               +sourceLocator.getLineNumber() + "; Column " +
                               +sourceLocator.getColumnNumber() + "; ");
            }

            Server.debug(transformerException.getMessage());
          }
        }

        public void error(TransformerException transformerException) throws TransformerException {
          throw transformerException;
        }

        public void fatalError(TransformerException transformerException) throws TransformerException {
          throw transformerException;
        }
      });
    }

    // Created from the source document so the result nodes belong to it, which lets transformInto
    // append them directly.
    DocumentFragment result = document.createDocumentFragment();
    try {
      transformer.transform(new DOMSource(document), new DOMResult(result));
    } catch (TransformerException e) {
      // Only this message reaches the caller, as an IllegalArgumentException; every other failure
      // is logged and gives null.
      if ("Stylesheet directed termination".equals(e.getMessage()))
        throw new IllegalArgumentException(e.getMessage());
      Server.dumpException(e, "XMLUtils.transform - transform");
      return null;
    }

    if (debugInTransform > 0) {
      printXml(result, "transform. result --->", "<---");
      System.out.println("transform. End. =====================================================================================\n");
    }

    return result;
  }

  /**
   * Serializes with indenting and line width 0, which turns off line wrapping. Returns null for
   * node kinds other than Element, Document or DocumentFragment, or on an IOException. toString
   * decodes the bytes as UTF-8.
   */
  public static String xml2String(Node node) {
    ByteArrayOutputStream byteArrayOutputStream =
      new ByteArrayOutputStream();
    SerializerFactory serializerFactory =
      SerializerFactory.getSerializerFactory(Method.XML);
    OutputFormat outputFormat = new OutputFormat();
    outputFormat.setIndenting(true);
    outputFormat.setLineWidth(0);

    try {
      // Each node kind needs its own serialize overload, so the type is tested explicitly, and a
      // new serializer is made for each call.
      if (node instanceof Element)
        serializerFactory.makeSerializer(byteArrayOutputStream,
                                         outputFormat).asDOMSerializer().serialize((Element)node);
      else if (node instanceof Document)
        serializerFactory.makeSerializer(byteArrayOutputStream,
                                         outputFormat).asDOMSerializer().serialize((Document)node);
      else if (node instanceof DocumentFragment)
        serializerFactory.makeSerializer(byteArrayOutputStream,
                                         outputFormat).asDOMSerializer().serialize((DocumentFragment)node);
      else
        byteArrayOutputStream = null;
    } catch (IOException e) {
      // On failure the partial output is dropped and null is returned.
      byteArrayOutputStream = null;
      Server.dumpException(e, "XMLUtils.xml2String");
    }
    // The serializer writes UTF-8, whatever the platform's charset.
    return byteArrayOutputStream == null ? null :
           byteArrayOutputStream.toString(StandardCharsets.UTF_8);
  }

  public static void printXml(Node node, String before, String after) {
    printXml(node, before, after, System.out);
  }

  /**
   * A blank line follows before and comes ahead of after; a node that serializes to null prints
   * nothing between them.
   */
  public static void printXml(Node node, String before, String after,
                              PrintStream printStream) {
    if (before != null)
      printStream.println(before + "\n");
    String resultString = xml2String(node);
    if (resultString != null)
      printStream.println(resultString);
    if (after != null)
      printStream.println("\n" + after);
  }

}
