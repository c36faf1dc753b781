/*
 * Job status record read from JSON with unknown properties ignored; toString returns only the
 * code, which list widgets such as ArrayAdapter display.
 */
package net.raltevo.mobile.production.job;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JobStatus extends DomainObject {

	public String code;
	public EnumAutomaticallyCrateJobEntry automaticallyCrateJobEntry;
	public Integer rowNo;
	public Boolean closed;
	public Boolean countWorkTime;


	@Override
	public String toString() {
		return code;
	}

}
