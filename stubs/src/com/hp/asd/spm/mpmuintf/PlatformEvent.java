// Stand-in for the console host's interface; the host supplies the real one at run time.
package com.hp.asd.spm.mpmuintf;

/**
 * One Marvel platform as the console host describes it.
 */
public interface PlatformEvent {
    public String getMarvelID();

    public String getDescription();

    /**
     * @return the PMU address.
     */
    public String getAddress();

    /**
     * @return the id of the platform's template.
     */
    public String getTemplate();
}
