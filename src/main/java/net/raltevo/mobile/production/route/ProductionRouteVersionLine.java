/*
 * Maps a route version line from JSON, adding only notes; undeclared properties are skipped.
 */
package net.raltevo.mobile.production.route;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductionRouteVersionLine extends DomainObject {
    public String notes;
}
