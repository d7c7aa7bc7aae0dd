/*
 * Drives DocumentUpdateProcessorFactory against an in-memory Marvels document. Each directive is
 * parsed as its own namespace-aware document, and the factory picks a processor for its root
 * element. That processor changes the shared marvels document, and identify then marks the id
 * attributes so that getElementById can find new elements. The single test applies its directives
 * in sequence, each relying on elements that earlier ones added, and checks element counts and
 * attribute values along the way.
 */
package com.hp.asd.mpmu.update.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DocumentUpdateProcessorFactoryTest {
    private static final String GEN = "http://schemas.amsd.com/mpmu/marvel/general";
    private static final String UPD = " xmlns='http://schemas.amsd.com/mpmu/data/update' ";

    /**
     * This field must be initialized before factory, which receives it; Java runs field
     * initializers in declaration order.
     */
    private final Document marvels = parse("<Marvels xmlns='" + GEN + "' id='MVS'/>");
    private final UpdateProcessorFactory factory = new DocumentUpdateProcessorFactory(marvels);

    private static Document parse(String xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    // Stands in for IdentityMaintenance: makes every id attribute ID-typed.
    private static void identify(Element element) {
        if (element.hasAttribute("id")) {
            // Parsing without a DTD or schema declares no ID attributes, so
            // Document.getElementById finds an element only after setIdAttribute marks its id.
            element.setIdAttribute("id", true);
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                identify((Element)child);
            }
        }
    }

    private void apply(String directive) {
        // Processing runs before identify, so ids added by this directive become findable by id
        // only after apply returns.
        factory.getAppropriateProcessor(parse(directive).getDocumentElement()).process();
        identify(marvels.getDocumentElement());
    }

    private int count(String localName) {
        return marvels.getElementsByTagNameNS(GEN, localName).getLength();
    }

    @Test
    public void appliesDirectivesToMarvels() {
        apply("<ElementUpdate" + UPD + "parentElementID='MVS'><Marvel xmlns='" + GEN
                + "' id='MV-1' state='unknown'><Logs/></Marvel></ElementUpdate>");
        String racks = "<ElementUpdate" + UPD + "parentElementID='MV-1'><Racks xmlns='" + GEN
                + "'><Rack id='RK-1-0'><SystemBox id='SB-1-0-0' v='%s'/></Rack></Racks></ElementUpdate>";
        // The same Racks subtree is applied twice with v=1 and then v=2. The checks below require
        // one Racks element carrying the second value, so a repeated element updates the existing
        // one instead of adding a copy.
        apply(String.format(racks, "1"));
        apply(String.format(racks, "2"));
        assertEquals(1, count("Racks"));
        assertEquals("2", marvels.getElementById("SB-1-0-0").getAttribute("v"));
        // A SystemBox whose id already exists is sent directly under MV-1. The checks require it
        // to be updated in place: one SystemBox remains, still inside its Rack, now with v=3.
        apply("<ElementUpdate" + UPD + "parentElementID='MV-1'><SystemBox xmlns='" + GEN
                + "' id='SB-1-0-0' v='3'/></ElementUpdate>");
        assertEquals(1, count("SystemBox"));
        assertEquals("Rack", marvels.getElementById("SB-1-0-0").getParentNode().getLocalName());
        assertEquals("3", marvels.getElementById("SB-1-0-0").getAttribute("v"));

        apply("<AttributeUpdate" + UPD + "parentElementID='MV-1' name='state' value='ok'/>");
        assertEquals("ok", marvels.getElementById("MV-1").getAttribute("state"));
        apply("<AttributeDelete" + UPD + "parentElementID='MV-1' name='state'/>");
        assertFalse(marvels.getElementById("MV-1").hasAttribute("state"));
        assertEquals(1, count("Marvel"));
        // ElementDelete gets no processor from this factory; getAppropriateProcessor returns null
        // for it.
        assertNull(factory.getAppropriateProcessor(parse("<ElementDelete" + UPD + "/>").getDocumentElement()));
    }
}
