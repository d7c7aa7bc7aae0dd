package com.hp.asd.mpmu.update.processor;

import com.hp.asd.mpmu.util.error.Assertion;

import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Applies update directives (namespace http://schemas.amsd.com/mpmu/data/update) to one document.
 * Every directive names its target by parentElementID, the un-namespaced id of an element of the
 * document (the document's ids must be ID-typed, see IdentityMaintenance).
 * <ul>
 * <li>ElementUpdate parentElementID: each element child is imported into the document. A child
 * with an id replaces the element that has this id, wherever it is; a child without an id
 * replaces the target's child of the same name; otherwise it is appended to the target.</li>
 * <li>AttributeUpdate parentElementID name value: sets the target's attribute.</li>
 * <li>AttributeDelete parentElementID name: removes the target's attribute.</li>
 * </ul>
 */
public class DocumentUpdateProcessorFactory implements UpdateProcessorFactory {
    private static final String updateNamespace = "http://schemas.amsd.com/mpmu/data/update";
    private final Document document;

    public DocumentUpdateProcessorFactory(Document document) {
        this.document = document;
    }

    public UpdateProcessor getAppropriateProcessor(final Element update) {
        if (!updateNamespace.equals(update.getNamespaceURI())) {
            return null;
        }
        String name = update.getLocalName();
        if ("ElementUpdate".equals(name)) {
            return new UpdateProcessor() {
                public void process() {
                    updateElements(target(update), update);
                }
            };
        }
        if ("AttributeUpdate".equals(name)) {
            return new UpdateProcessor() {
                public void process() {
                    target(update).setAttribute(update.getAttribute("name"),
                            update.getAttribute("value"));
                }
            };
        }
        if ("AttributeDelete".equals(name)) {
            return new UpdateProcessor() {
                public void process() {
                    target(update).removeAttribute(update.getAttribute("name"));
                }
            };
        }
        return null;
    }

    // The element named by parentElementID; the root is found by its id even when not ID-typed.
    private Element target(Element update) {
        String id = update.getAttribute("parentElementID");
        Element target = document.getElementById(id);
        if (target == null && id.equals(document.getDocumentElement().getAttribute("id"))) {
            target = document.getDocumentElement();
        }
        Assertion.check(target != null, "Update target '" + id + "' exists");
        return target;
    }

    private void updateElements(Element target, Element update) {
        for (Node node = update.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element)node;
            Element old = child.hasAttribute("id")
                    ? document.getElementById(child.getAttribute("id"))
                    : sameNamedChild(target, child);
            Node imported = document.importNode(child, true);
            if (old != null) {
                old.getParentNode().replaceChild(imported, old);
            } else {
                target.appendChild(imported);
            }
        }
    }

    private static Element sameNamedChild(Element parent, Element like) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && Objects.equals(child.getLocalName(), like.getLocalName())
                    && Objects.equals(child.getNamespaceURI(), like.getNamespaceURI())) {
                return (Element)child;
            }
        }
        return null;
    }
}
