/*
 * An immutable set of three values: token, user ID and organization ID, each fixed at
 * construction. equals and hashCode compare all three with null-safe Objects methods, so two
 * requests with the same values are interchangeable as map or set keys.
 */
package org.garletia.anypoint.exchange.client.model;

import java.util.Objects;

public class ExchangeHeaderRequest {

    private final String token;
    private final String userID;
    private final String organizationID;

    public ExchangeHeaderRequest(String token, String userID, String organizationID) {
        this.token = token;
        this.userID = userID;
        this.organizationID = organizationID;
    }

    public String getToken() {
        return token;
    }

    public String getUserID() {
        return userID;
    }

    public String getOrganizationID() {
        return organizationID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain instance.
        if (o == null || getClass() != o.getClass()) return false;
        ExchangeHeaderRequest that = (ExchangeHeaderRequest) o;
        return Objects.equals(token, that.token) && Objects.equals(userID, that.userID) && Objects.equals(organizationID, that.organizationID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(token, userID, organizationID);
    }
}
