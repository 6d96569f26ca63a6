/*
 * Holds one asset record that Jackson decodes from JSON through the annotated constructor,
 * matching each JSON key to the constructor parameter with the same @JsonProperty name.
 * ExchangeData nests it under "asset", and ExchangeMetadataResponse nests that under "data". After
 * creation, every field can be replaced through its setter, with no checks. toString prints every
 * field, including the contents of the three arrays.
 */
package org.garletia.anypoint.exchange.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;

public class ExchangeAsset implements Serializable {

    /**
     * Reference-typed fields stay null when their JSON key is absent, because Jackson passes null
     * for missing creator properties of object type.
     */
    private String[] labels;
    private String organizationId;
    private String status;
    private String name;
    /**
     * rating and numberOfRates are boxed, so an absent value stays null rather than 0; unboxing
     * them without a null check can throw.
     */
    private Double rating;
    private Integer numberOfRates;
    private String version;
    private String groupId;
    private String assetId;
    /**
     * Kept as the raw JSON string; nothing here parses it into a date.
     */
    private String updatedDate;
    private String type;
    private String originalFormat;
    private String originalFormatVersion;
    /**
     * Nested arrays and the creator object are decoded by Jackson through their own types before
     * this constructor runs.
     */
    private ExchangeAttribute[] attributes;
    private ExchangeFile[] files;
    private ExchangeCreatedBy createdBy;



    /**
     * There is no no-argument constructor, so Jackson can only build instances through this one;
     * adding or renaming a JSON property means changing this parameter list.
     */
    @JsonCreator
    public ExchangeAsset(
            @JsonProperty("labels")String[] labels,
            @JsonProperty("organizationId")String organizationId,
            @JsonProperty("status") String status,
            @JsonProperty("name")String name,
            @JsonProperty("rating")Double rating,
            @JsonProperty("numberOfRates")Integer numberOfRates,
            @JsonProperty("version")String version,
            @JsonProperty("groupId") String groupId,
            @JsonProperty("assetId")String assetId,
            @JsonProperty("updatedDate") String updatedDate,
            @JsonProperty("type") String type,
            @JsonProperty("originalFormat") String originalFormat,
            @JsonProperty("originalFormatVersion")String originalFormatVersion,
            @JsonProperty("attributes")ExchangeAttribute[] attributes,
            @JsonProperty("files")ExchangeFile[] files,
            @JsonProperty("createdBy") ExchangeCreatedBy createdBy
    ) {
        // Arrays are stored as given, not copied, so later changes to the passed arrays show
        // through the getters.
        this.labels = labels;
        this.organizationId = organizationId;
        this.status = status;
        this.name = name;
        this.rating = rating;
        this.numberOfRates = numberOfRates;
        this.version = version;
        this.groupId = groupId;
        this.assetId = assetId;
        this.updatedDate = updatedDate;
        this.type = type;
        this.originalFormat= originalFormat;
        this.originalFormatVersion = originalFormatVersion;
        this.attributes = attributes;
        this.files = files;
        this.createdBy = createdBy;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this asset.
     */
    public String[] getLabels() {
        return labels;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationID) {
        this.organizationId = organizationID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getRating() {
        return rating;
    }

    public void setRating(Double rating) {
        this.rating = rating;
    }

    public Integer getNumberOfRates() {
        return numberOfRates;
    }

    public void setNumberOfRates(Integer numberOfRates) {
        this.numberOfRates = numberOfRates;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupID) {
        this.groupId = groupID;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetID) {
        this.assetId = assetID;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOriginalFormat() {
        return originalFormat;
    }

    public void setOriginalFormat(String originalFormat) {
        this.originalFormat = originalFormat;
    }

    public String getOriginalFormatVersion() {
        return originalFormatVersion;
    }

    public void setOriginalFormatVersion(String originalFormatVersion) {
        this.originalFormatVersion = originalFormatVersion;
    }

    public ExchangeAttribute[] getAttributes() {
        return attributes;
    }

    public void setAttributes(ExchangeAttribute[] attributes) {
        this.attributes = attributes;
    }

    public ExchangeFile[] getFiles() {
        return files;
    }

    public void setFiles(ExchangeFile[] files) {
        this.files = files;
    }

    public ExchangeCreatedBy getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(ExchangeCreatedBy createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Arrays.toString prints the array elements, or "null" for a null array, instead of the
     * array's identity. The labels organizationID, groupID and assetID differ in case from the
     * JSON keys, so this output cannot be read back as JSON.
     */
    @Override
    public String toString() {
        return "ExchangeAsset{" +
                "labels=" + Arrays.toString(labels) +
                ", organizationID='" + organizationId + '\'' +
                ", status='" + status + '\'' +
                ", name='" + name + '\'' +
                ", rating=" + rating +
                ", numberOfRates=" + numberOfRates +
                ", version='" + version + '\'' +
                ", groupID='" + groupId + '\'' +
                ", assetID='" + assetId + '\'' +
                ", updatedDate='" + updatedDate + '\'' +
                ", type='" + type + '\'' +
                ", originalFormat='" + originalFormat + '\'' +
                ", originalFormatVersion='" + originalFormatVersion + '\'' +
                ", attributes=" + Arrays.toString(attributes) +
                ", files=" + Arrays.toString(files) +
                ", createdBy=" + createdBy +
                '}';
    }
}
