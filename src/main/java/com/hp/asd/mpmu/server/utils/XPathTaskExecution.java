/*
 * Selects elements with an XPath expression and runs one task for each element, built by an
 * XPathTaskFactory from the element's id. The context is either a node given directly or a stored
 * document looked up through Server.storage() when run is called. Each task runs on the calling
 * thread in the order execute returns the elements.
 */
package com.hp.asd.mpmu.server.utils;

import com.hp.asd.mpmu.server.Server;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XPathTaskExecution extends XPathExecution implements Runnable {
  private Node xPathRoot = null;
  private String marvelId = null;

  private XPathTaskFactory taskFactory;

  public XPathTaskExecution(String marvelId,
                            String xPathSuffix,
                            XPathTaskFactory taskFactory) {
    // The expression is built before the checks run. Example: marvelId "*" and suffix "" give
    // "/mv:Marvels/mv:Marvel"; marvelId "7" and suffix "/mv:Task" give "/mv:Task".
    super(("*".equals(marvelId) ? "/mv:Marvels" : "") +
          ("".equals(xPathSuffix) ? "/mv:Marvel" : xPathSuffix), defaultMarvelPrefixMapping);

    Precondition.check(marvelId != null && !"".equals(marvelId), "Valid marvelId");
    Precondition.check(taskFactory != null, "Valid taskFactory");

    this.marvelId = marvelId;
    this.taskFactory = taskFactory;
  }

  public XPathTaskExecution(Node context,
                            String xPath,
                            XPathTaskFactory taskFactory) {
    this(context, xPath, taskFactory, null);
  }

  public XPathTaskExecution(Node context,
                            String xPath,
                            XPathTaskFactory taskFactory,
                            Map prefixMapping) {
    super(xPath, prefixMapping);

    Precondition.check(context != null, "Valid xPathRoot");
    Precondition.check(taskFactory != null, "Valid taskFactory");

    this.xPathRoot = context;
    this.taskFactory = taskFactory;
  }

  public void run() {
    Precondition.check(xPathRoot != null || marvelId != null, "Valid XPath Context");

    // A node given to the second constructor wins; otherwise "*" takes all stored marvels and any
    // other id takes a single one. A null context means no task runs.
    Node context = xPathRoot != null ? xPathRoot : ("*".equals(marvelId) ? Server.storage().getMarvels() : Server.storage().getMarvel(marvelId));
    if (context != null) {
      Iterator nodeIterator = execute(context);
      Assertion.check(nodeIterator != null, "Valid NodeIterator");

      while (nodeIterator.hasNext()) {
        Node node = (Node)nodeIterator.next();
        Assertion.check(node instanceof Element, "Process only elements");
        Element element = (Element)node;

        // Tasks run one after another on this thread, each built from the element's id.
        taskFactory.newTask(element).run();
      }
    }
  }

}
