package org.garletia.anypoint.exchange.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Read inside ExchangeAsset; none of its keys is used, so all are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExchangeAttribute implements Serializable {
}
