/*
 * Holds the logged-in user built from the login reply: username, full name, the linked Employee,
 * an optional Language and two permission flags that start as false; toString gives the username.
 */
package net.raltevo.mobile.login;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.common.Language;
import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SecUser extends DomainObject {
    public String username;
    public Employee employee;
    public Language language;
    public String fullName;
    public Boolean allowMachineCenterExecute = false;
    public Boolean allowMachineCenterSetup = false;

    @Override
    public String toString() {    return username;    }
}
