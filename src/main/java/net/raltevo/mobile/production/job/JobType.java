/*
 * Job type record read from JSON with unknown fields ignored and its group nested; toString
 * returns only the code for display.
 */
package net.raltevo.mobile.production.job;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JobType extends DomainObject {

	public String code;
	public String description;

	public JobTypeGroup jobTypeGroup;

	@Override
	public String toString() {
		return code;
	}

}
