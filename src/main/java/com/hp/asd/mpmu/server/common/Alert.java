package com.hp.asd.mpmu.server.common;

import org.w3c.dom.Element;

/**
 * This is to hold one alert. It is merely an event in a form, that we can send
 * and another service would understand. It has to be able to be transformed to an XML.
 */
public interface Alert
{
	// return the xml to be sent to the user
	public Element getAlertXml();
}
