/*
 * Job type group record with unknown JSON fields ignored; toString joins code and description, so
 * code "X" and description "Y" give "X - Y".
 */
package net.raltevo.mobile.production.job;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JobTypeGroup extends DomainObject {

	public String code;
	public String description;

	@Override
	public String toString() {
		return code + " - " + description;
	}

}
