/*
 * A read-only description of a configuration template: id, name and description.
 */
package com.hp.asd.mpmu.server;

public interface MarvelConfigurationTemplate {
	public String getId();
	public String getName();
	public String getDescription();
}
