// Stand-in for the console host's interface; the host supplies the real one at run time.
package com.hp.asd.spm.mpmuintf;

/**
 * A user logged on at the console host.
 */
public interface UserWithRole {
    public String getUserId();
}
