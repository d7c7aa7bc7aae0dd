package com.hp.asd.mpmu.server.common;

import com.hp.asd.spm.mpmuintf.PlatformStorage;
import com.hp.asd.spm.mpmuintf.SessionManager;

/**
 * Reached through ServerConfiguration.getSMCExternalInterface, which may return null.
 */
public interface SMCExternalInterface {
    /**
     * This method returns the platform storage interface for the session manager center
     */
    public PlatformStorage getPlatformStorage();
    /**
     * This method returns the session manager for the session manager center
     */
    public SessionManager getSessionManager();
}
