package com.hp.asd.mpmu.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * Makes the un-namespaced "id" attribute an ID of its element throughout one document, so that
 * Document.getElementById finds every element that has one. The elements in the document are
 * registered at construction; later ones (inserted, imported and appended, a new root, an "id"
 * added or changed) are registered by DOM mutation listeners on the document, which stay there
 * as long as the document lives. The object itself need not be kept.
 * A null document is ignored; a document already maintained is left as it is.
 */
public class IdentityMaintenance {

    private static final String ID = "id";
    private static final String MAINTAINED = IdentityMaintenance.class.getName();

    public IdentityMaintenance(Document document) {
        if (document == null || document.getUserData(MAINTAINED) != null)
            return;
        document.setUserData(MAINTAINED, Boolean.TRUE, null);

        register(document);

        if (document instanceof EventTarget) {
            EventTarget target = (EventTarget) document;
            target.addEventListener("DOMNodeInserted", new EventListener() {
                public void handleEvent(Event event) {
                    register((Node) event.getTarget());
                }
            }, false);
            target.addEventListener("DOMAttrModified", new EventListener() {
                public void handleEvent(Event event) {
                    MutationEvent mutation = (MutationEvent) event;
                    if (mutation.getAttrChange() != MutationEvent.REMOVAL
                            && event.getTarget() instanceof Element)
                        registerElement((Element) event.getTarget());
                }
            }, false);
        }
    }

    /**
     * Registers the ids of node and every element below it.
     */
    private static void register(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE)
            registerElement((Element) node);
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
            register(child);
    }

    private static void registerElement(Element element) {
        Attr id = element.getAttributeNodeNS(null, ID);
        if (id != null)
            element.setIdAttributeNode(id, true);
    }
}
