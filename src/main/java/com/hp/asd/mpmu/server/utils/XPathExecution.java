/*
 * Runs XPath expressions over DOM nodes with the Jaxen engine. An instance compiles one expression
 * once, with an optional map from prefix to namespace, and execute returns the nodes it selects
 * under a given context. The static evaluate and evaluateBoolean methods compile a fresh
 * expression on every call and return its string or boolean value. Compile and evaluation errors
 * are passed to Server.dumpException rather than thrown.
 */
package com.hp.asd.mpmu.server.utils;

import com.hp.asd.mpmu.server.Server;
import com.hp.asd.mpmu.util.error.Postcondition;
import com.hp.asd.mpmu.util.error.Precondition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Node;

public class XPathExecution {
  /**
   * Null when the expression failed to compile; execute then fails its precondition.
   */
  private XPath xPath;

  /**
   * Binds both the null prefix and mv to the same namespace; the map is public and shared by every
   * user.
   */
  public static final Map defaultMarvelPrefixMapping = new HashMap();

  static {
    defaultMarvelPrefixMapping.put(null, "http://schemas.amsd.com/mpmu/marvel/general");
    defaultMarvelPrefixMapping.put("mv", "http://schemas.amsd.com/mpmu/marvel/general");
  }

  public XPathExecution(String xPathExpression) {
    this(xPathExpression, null);
  }

  public XPathExecution(String xPathExpression, Map prefixMapping) {
    Precondition.check(xPathExpression != null, "Valid xPathExpr");

    Server.debug("XPathExecution.<init> w/ xPathExpr = '" + xPathExpression +
                 "', prefixMapping = " + prefixMapping);
    try {
      // A syntax error is only logged, which leaves the instance without an expression.
      xPath = new DOMXPath(xPathExpression);
    } catch (JaxenException e) {
      Server.dumpException(e, "XPathExecution.XPathInitialize");
    }

    // Without a mapping, prefixed names in the expression have no namespace binding.
    if (prefixMapping != null && xPath != null)
      xPath.setNamespaceContext(new SimpleNamespaceContext(prefixMapping));
  }

  /**
   * Returns an iterator over the list of selected nodes that selectNodes builds in full before
   * returning.
   */
  public Iterator execute(Node context) {
    Precondition.check(context != null, "Valid XPath Context");
    Precondition.check(xPath != null, "Valid XPath object");

    List result = null;
    try {
      result = xPath.selectNodes(context);
    } catch (JaxenException e) {
      Server.dumpException(e, "XPathExecution.execute");
    }

    Postcondition.check(result != null, "Valid NodeIterator");
    return result.iterator();
  }

  public static String evaluate(String xPath,
                                Node context) {
    return evaluate(xPath, context, null);
  }

  /**
   * Builds a one-entry mapping from prefix to url and delegates to the map-based form.
   */
  public static String evaluate(String xPath,
                                Node context,
                                String prefix,
                                String url) {
    Map prefixMapping = new HashMap();
    prefixMapping.put(prefix, url);

    return evaluate(xPath, context, prefixMapping);
  }

  /**
   * Compiles the expression on each call and returns null if it fails to compile or evaluate.
   * Otherwise it returns the XPath string value; for example, count(//x) over three x elements
   * gives "3".
   */
  public static String evaluate(String xPath,
                                Node context,
                                Map prefixMapping) {
    String result = null;

    try {
      XPath xpExpression = new DOMXPath(xPath);
      if (prefixMapping != null)
        xpExpression.setNamespaceContext(new SimpleNamespaceContext(prefixMapping));
      result = xpExpression.stringValueOf(context);
    } catch (JaxenException e) {
      Server.dumpException(e, "XPathExecution.evaluate");
    }

    return result;
  }

  public static boolean evaluateBoolean(String xPath,
                                        Node context) {
    return evaluateBoolean(xPath, context, null);
  }

  public static boolean evaluateBoolean(String xPath,
                                        Node context,
                                        String prefix,
                                        String url) {
    Map prefixMapping = new HashMap();
    prefixMapping.put(prefix, url);

    return evaluateBoolean(xPath, context, prefixMapping);
  }

  /**
   * Works like evaluate but returns the XPath boolean value, and false on any Jaxen error; for
   * example, count(//x) > 0 is true when at least one x exists.
   */
  public static boolean evaluateBoolean(String xPath,
                                        Node context,
                                        Map prefixMapping) {
    boolean result = false;

    try {
      XPath xpExpression = new DOMXPath(xPath);
      if (prefixMapping != null)
        xpExpression.setNamespaceContext(new SimpleNamespaceContext(prefixMapping));

      result = xpExpression.booleanValueOf(context);
    } catch (JaxenException e) {
      Server.dumpException(e, "XPathExecution.evaluate");
    }

    return result;
  }

}
