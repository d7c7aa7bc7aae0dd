package com.hp.asd.mpmu.server;

import java.util.ArrayList;

import org.w3c.dom.Element;

public interface UpdateSource
{
    Element getSourceXml ();

    String getMarvelId ();

    String getSourceName ();

    /** Records a processing step of this source. */
    void AddProcessingStep (String message);

    String[] getRequestIds ();

    /**
     * May return null; nothing is then added to the finished set.
     */
    ArrayList getListenersFinishRequested ();

    void requestCompletelyProcessed (ArrayList listeners);

	/** Tells whether the request with the given id is finished. */
    boolean isRequestFinished (String requestId);
}
