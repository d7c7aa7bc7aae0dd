package com.hp.asd.mpmu.xml.trax4clark;

/**
 * The TransformerFactory the server names: Xalan's interpretive processor, which reports
 * xsl:message through ErrorListener.warning and xsl:message terminate="yes" as
 * "Stylesheet directed termination".
 */
public class TransformerFactoryImpl extends org.apache.xalan.processor.TransformerFactoryImpl {

    public TransformerFactoryImpl() {
        super();
    }
}
