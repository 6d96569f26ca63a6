/*
 * The top-level wrapper for a response body shaped like {"data":{"asset":{...}}}. Jackson decodes
 * it through this class, then ExchangeData, then ExchangeAsset. getData() and getAsset() each
 * return null when their key is missing.
 */
package org.garletia.anypoint.exchange.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ExchangeMetadataResponse implements Serializable {

     private ExchangeData data;


    @JsonCreator
    public ExchangeMetadataResponse(
            @JsonProperty("data") ExchangeData data
    ) {

        this.data = data;
    }

    public ExchangeData getData() {
        return data;
    }

    public void setData(ExchangeData data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ExchangeMetadataResponse{" +
                "data=" + data +
                '}';
    }
}
