/*
 * Holds marketing settings for one company preferences id: a description, an enabled flag, dealer
 * and RIA commission amounts, and counts of commissions remaining and used.
 */
package net.telrenor.util.billing;

/**
 * Package-private, so only classes in net.telrenor.util.billing can construct or read it.
 */
class RIAMarketingConfig {

    private String companyDescription;
    private long companyPreferencesId;
    private boolean enabled;
    private float dealerCommission;
    private float riaCommission;
    /**
     * The two counters are independent fields; no setter updates one when the other changes, so
     * callers keep them consistent.
     */
    private int commissionsRemaining;
    private int commissionsUsed;

    /**
     * Sets only the id and description; enabled starts false and both commissions and both
     * counters start at zero until their setters run.
     */
    public RIAMarketingConfig(long companyPreferencesId, String companyDescription) {
        setCompanyPreferencesId(companyPreferencesId);
        setCompanyDescription(companyDescription);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getDealerCommission() {
        return dealerCommission;
    }

    public void setDealerCommission(float dealerCommission) {
        this.dealerCommission = dealerCommission;
    }

    public float getRiaCommission() {
        return riaCommission;
    }

    public void setRiaCommission(float riaCommission) {
        this.riaCommission = riaCommission;
    }

    public int getCommissionsRemaining() {
        return commissionsRemaining;
    }

    public void setCommissionsRemaining(int commissionsRemaining) {
        this.commissionsRemaining = commissionsRemaining;
    }

    public int getCommissionsUsed() {
        return commissionsUsed;
    }

    public void setCommissionsUsed(int commissionsUsed) {
        this.commissionsUsed = commissionsUsed;
    }

    public long getCompanyPreferencesId() {
        return companyPreferencesId;
    }

    public void setCompanyPreferencesId(long companyPreferencesId) {
        this.companyPreferencesId = companyPreferencesId;
    }

    public String getCompanyDescription() {
        return companyDescription;
    }

    public void setCompanyDescription(String companyDescription) {
        this.companyDescription = companyDescription;
    }
}
