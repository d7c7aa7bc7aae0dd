// Stand-in for the console host's interface; the host supplies the real one at run time.
package com.hp.asd.spm.mpmuintf;

import java.util.List;

/**
 * The console host's store of the Marvel platforms it knows.
 */
public interface PlatformStorage {
    /**
     * Registers a listener told of platforms added, removed or changed.
     */
    public void addMarvelPlatformListener(PlatformListener listener);

    /**
     * @return the known Marvel platforms, a list of PlatformEvent.
     */
    public List getMarvelPlatforms();

    /**
     * @return the console name for a console at ip:port, or null when none is known.
     */
    public String getConsoleName(String ip, int port);
}
