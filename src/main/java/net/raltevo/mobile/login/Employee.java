/*
 * Holds one employee record read from JSON, skipping unknown fields; toString gives only the code,
 * while fullName joins first and last name with one space.
 */
package net.raltevo.mobile.login;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Employee extends DomainObject {
    public String code;
    public String firstName;
    public String lastName;
    public Long machineCenterId;

    @Override
    public String toString() {
        return code;
    }

    public String fullName() {
        return firstName+" "+lastName;
    }
}
