/*
 * Carries the token and expiry text of a reply; obtainAccessToken reads both after a successful
 * generateToken call and parses the expiry as a UTC date-time.
 */
package net.telrenor.data.export.nxtinspekt;

public class NXTInspektAPIResults {

    private String accessToken;
    private String expirationDatetime;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getExpirationDatetime() {
        return expirationDatetime;
    }

    public void setExpirationDatetime(String expirationDatetime) {
        this.expirationDatetime = expirationDatetime;
    }
}
