// Stand-in for the console host's interface; the host supplies the real one at run time.
package com.hp.asd.spm.mpmuintf;

/**
 * The console host's logon sessions.
 */
public interface SessionManager {
    /**
     * @return the user of the given session, or null when the session is unknown.
     */
    public UserWithRole getSessionUser(String session);
}
