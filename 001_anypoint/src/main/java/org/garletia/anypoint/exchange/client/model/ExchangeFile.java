/*
 * Holds the JSON description of one file attached to an asset; ExchangeAsset keeps an array of
 * these. Jackson decodes it through the annotated constructor, binding each key to the parameter
 * with the same name. Dates, checksums and the download URL are all kept as the strings received,
 * and no field is validated or parsed. Each field has a plain getter and setter, and toString
 * prints them all.
 */
package org.garletia.anypoint.exchange.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ExchangeFile {
    private String classifier;
    /**
     * Boxed, so a missing "isGenerated" stays null rather than false; unboxing getGenerated()
     * without a null check can throw NullPointerException.
     */
    private Boolean isGenerated;
    private String externalLink;
    /**
     * The md5 and sha1 strings are stored as received, and nothing here checks their length or hex
     * format.
     */
    private String md5;
    private String sha1;
    private String packaging;
    private String mainFile;
    private String createdDate;
    private String updatedDate;
    /**
     * Stored as a string; it is not parsed into a URL object, so a malformed value is not caught
     * here.
     */
    private String downloadURL;

    /**
     * The "isGenerated" key is bound explicitly here, because the accessors below drop the "is"
     * prefix and their names alone would point to a property called "generated".
     */
    @JsonCreator
    public ExchangeFile(
            @JsonProperty("classifier") String classifier,
            @JsonProperty("isGenerated") Boolean isGenerated,
            @JsonProperty("externalLink") String externalLink,
            @JsonProperty("md5") String md5,
            @JsonProperty("sha1") String sha1,
            @JsonProperty("packaging") String packaging,
            @JsonProperty("mainFile") String mainFile,
            @JsonProperty("createdDate") String createdDate,
            @JsonProperty("updatedDate") String updatedDate,
            @JsonProperty("downloadURL") String downloadURL
    ) {
        this.classifier = classifier;
        this.isGenerated = isGenerated;
        this.externalLink = externalLink;
        this.md5 = md5;
        this.sha1 = sha1;
        this.packaging = packaging;
        this.mainFile = mainFile;
        this.createdDate = createdDate;
        this.updatedDate = updatedDate;
        this.downloadURL = downloadURL;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }

    /**
     * Returns null when the JSON had no "isGenerated" value.
     */
    public Boolean getGenerated() {
        return isGenerated;
    }

    /**
     * Assigns without "this." because the parameter name differs from the field name.
     */
    public void setGenerated(Boolean generated) {
        isGenerated = generated;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getPackaging() {
        return packaging;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    public String getMainFile() {
        return mainFile;
    }

    public void setMainFile(String mainFile) {
        this.mainFile = mainFile;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    /**
     * Every value is concatenated directly, so null fields print as the text null inside the
     * quotes.
     */
    @Override
    public String toString() {
        return "ExchangeFile{" +
                "classifier='" + classifier + '\'' +
                ", isGenerated=" + isGenerated +
                ", externalLink='" + externalLink + '\'' +
                ", md5='" + md5 + '\'' +
                ", sha1='" + sha1 + '\'' +
                ", packaging='" + packaging + '\'' +
                ", mainFile='" + mainFile + '\'' +
                ", createdDate='" + createdDate + '\'' +
                ", updatedDate='" + updatedDate + '\'' +
                ", downloadURL='" + downloadURL + '\'' +
                '}';
    }
}
