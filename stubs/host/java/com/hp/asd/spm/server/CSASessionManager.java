// Stand-in for the console host: its session manager. Not part of the server; used only when a run
// puts stubs/host on the webapp's classpath.
package com.hp.asd.spm.server;

import com.hp.asd.spm.mpmuintf.PlatformStorage;
import com.hp.asd.spm.mpmuintf.SessionManager;
import com.hp.asd.spm.mpmuintf.UserWithRole;
import com.hp.asd.spm.server.discovery.SystemMapStorage;

/**
 * Knows two console-host sessions: "session-1" of user "operator" and "session-2" of user "admin".
 */
public class CSASessionManager {
    private static final SessionManager sessionManager = new SessionManager() {
        public UserWithRole getSessionUser(String session) {
            if ("session-1".equals(session)) {
                return user("operator");
            }
            if ("session-2".equals(session)) {
                return user("admin");
            }
            return null;
        }
    };

    public static PlatformStorage getPlatformStorage() {
        return SystemMapStorage.getInstance();
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    private static UserWithRole user(final String userId) {
        return new UserWithRole() {
            public String getUserId() {
                return userId;
            }
        };
    }
}
