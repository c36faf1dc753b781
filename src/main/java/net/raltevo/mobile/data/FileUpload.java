/*
 * Jackson-bound metadata of an uploaded file; unknown JSON properties are ignored and toString
 * shows the original name.
 */
package net.raltevo.mobile.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown=true)
public class FileUpload extends DomainObject {

    public String originalName, file, url, fileName, mediaType, extension, absolutePath;

    @Override
    public String toString() {
        return originalName;
    }
}
