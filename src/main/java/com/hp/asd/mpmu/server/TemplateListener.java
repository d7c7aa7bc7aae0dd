package com.hp.asd.mpmu.server;

/* An interface to be implemented by client
* listeners for getting notified in the event
* of any changes to the templates configuration.
*/
public interface TemplateListener{
/* An method which will be called in case of
* changes to templates configuration
*/
	public void templatesChanged();
}
