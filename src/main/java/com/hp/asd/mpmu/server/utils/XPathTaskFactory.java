/*
 * Subclasses turn an id into a Runnable; newTask(Element) reads the element's id attribute and
 * delegates to them.
 */
package com.hp.asd.mpmu.server.utils;

import com.hp.asd.mpmu.util.error.Assertion;

import org.w3c.dom.Element;

public abstract class XPathTaskFactory {

  abstract public Runnable newTask(String id);

  public Runnable newTask(Element element) {
    // A missing id reads as an empty string, so this rejects it.
    Assertion.check(!"".equals(element.getAttribute("id")), "Valid ID for context element");

    return newTask(element.getAttribute("id"));
  }

}
