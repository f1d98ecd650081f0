/*
 * Holds a trusted-device record of token, user agent and a creation number, stored as one string
 * with the three fields joined by '|'. createFromSerializableString parses that string back and
 * returns null when it cannot, while the constructor replaces '|' in the user agent so the written
 * string keeps three fields. equals and hashCode cover all three fields.
 */
package com.belvolix.atlassian.common.data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDTrustDeviceToken {

    private final static Logger logger = LoggerFactory.getLogger(BelvoLixIDTrustDeviceToken.class);

    private final String token;
    private final String userAgent;
    private final long creation;

    /**
     * For example, "tok|agent|42" gives token "tok", agent "agent" and creation 42. split drops
     * trailing empty parts, so "tok|agent|" yields two parts and null, while a '|' inside the
     * token yields four parts and null. Null input throws NullPointerException.
     */
    public static BelvoLixIDTrustDeviceToken createFromSerializableString(String serializableString) {

        String[] stringComponents = serializableString.split("\\|");

        if (stringComponents.length != 3) {
            return null;
        }

        long creation;
        try {
            // An empty or non-numeric last part is logged and gives null instead of throwing.
            creation = Long.parseLong(stringComponents[2]);
        } catch (NumberFormatException e) {
            logger.error(e.getMessage(), e);
            return null;
        }

        String token = stringComponents[0];
        String userAgent = stringComponents[1];

        return new BelvoLixIDTrustDeviceToken(token, userAgent, creation);
    }

    /**
     * Only the user agent is sanitized, so a token containing '|' writes a string that
     * createFromSerializableString rejects. A null user agent throws NullPointerException.
     */
    public BelvoLixIDTrustDeviceToken(String token, String userAgent, long creation) {
        this.token = token;
        this.creation = creation;

        // sanitize the userAgent. replace all | with _
        this.userAgent = userAgent.replace('|', '_');

    }

    public String getToken() {
        return token;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public long getCreation() {
        return creation;
    }

    public String getSerializableString() {
        return getToken() + "|" + getUserAgent() + "|" + getCreation();
    }

    /**
     * Comparing with getClass makes an instance of a subclass never equal to one of this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BelvoLixIDTrustDeviceToken that = (BelvoLixIDTrustDeviceToken) o;

        if (creation != that.creation) return false;
        if (token != null ? !token.equals(that.token) : that.token != null) return false;
        return userAgent != null ? userAgent.equals(that.userAgent) : that.userAgent == null;
    }

    @Override
    public int hashCode() {
        int result = token != null ? token.hashCode() : 0;
        result = 31 * result + (userAgent != null ? userAgent.hashCode() : 0);
        // Folds the high 32 bits of the long into the int, the same mix that Long.hashCode uses,
        // so hashCode stays consistent with equals.
        result = 31 * result + (int) (creation ^ (creation >>> 32));
        return result;
    }
}
