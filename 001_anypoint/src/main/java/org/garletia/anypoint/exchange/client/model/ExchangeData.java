/*
 * Wraps the single asset found under the "asset" key of a response's data object. Jackson builds
 * it through the annotated constructor, and asset stays null when that key is absent.
 */
package org.garletia.anypoint.exchange.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ExchangeData implements Serializable {

    private ExchangeAsset asset;


    @JsonCreator
    public ExchangeData(
            @JsonProperty("asset") ExchangeAsset asset
    ) {
       this.asset = asset;
    }

    public ExchangeAsset getAsset() {
        return asset;
    }

    public void setAsset(ExchangeAsset asset) {
        this.asset = asset;
    }

    @Override
    public String toString() {
        return "ExchangeData{" +
                "asset=" + asset +
                '}';
    }
}
