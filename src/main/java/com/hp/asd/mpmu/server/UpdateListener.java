package com.hp.asd.mpmu.server;

import java.util.EventListener;

/*An interface to be implemented by client
* listeners for getting notified in the event 
* of any update. 
*/
public interface UpdateListener extends EventListener {
	
/*An method which will be called when 
* an new UpdateEvent is arrived.
*/
	public void newUpdateArrived(UpdateEvent event);
}
