/*
 * Uploaded image metadata with small, medium and large variants, each itself a FileUpload.
 */
package net.raltevo.mobile.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ImageUpload extends FileUpload {

    public FileUpload small, medium, large;

    @Override
    public String toString() {
        return originalName;
    }
}
