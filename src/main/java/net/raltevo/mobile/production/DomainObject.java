/*
 * Base for serializable backend objects that Jackson reads while ignoring unknown JSON fields;
 * setClass fills objectClass, and parentClass holds the runtime class.
 */
package net.raltevo.mobile.production;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class DomainObject implements Serializable {
    public Long id;
    public String objectClass;
    public Class parentClass = getClass();
    public void setClass(String className){
        objectClass = className;
    }
}
