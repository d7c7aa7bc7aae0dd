// Stand-in for the console host's interface; the host supplies the real one at run time.
package com.hp.asd.spm.mpmuintf;

/**
 * Hears the console host's Marvel platforms come, go and change.
 */
public interface PlatformListener {
    public void platformAdded(PlatformEvent event);

    public void platformRemoved(PlatformEvent event);

    public void platformChanged(PlatformEvent event);
}
