/*
 * Holds an integration account, a company id and an optional internal id as a plain mutable bean.
 * companyId is a primitive that reads 0 when unset, while internalId is a boxed Long that stays
 * null until set.
 */
package net.telrenor.data.api;

import net.telrenor.data.integration.recallchek.IntegrationAccount;

public class APIMetaData {

    private IntegrationAccount integrationAccount;
    private long companyId;
    private Long internalId;

    public IntegrationAccount getIntegrationAccount() {
        return integrationAccount;
    }

    public void setIntegrationAccount(IntegrationAccount integrationAccount) {
        this.integrationAccount = integrationAccount;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public Long getInternalId() {
        return internalId;
    }

    public void setInternalId(Long internalId) {
        this.internalId = internalId;
    }

}
