/*
 * Carries a request's client code, a nullable company id, and one office and one agent record as a
 * mutable bean. Every field starts null, and the setters store the references they are given.
 */
package net.telrenor.data.bam;

public class BAMAPIRequest {

    private String clientCode;
    private Long rcCompanyId;
    private BAMOffice office;
    private BAMAgent agent;

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public Long getRcCompanyId() {
        return rcCompanyId;
    }

    public void setRcCompanyId(Long rcCompanyId) {
        this.rcCompanyId = rcCompanyId;
    }

    public BAMOffice getOffice() {
        return office;
    }

    public void setOffice(BAMOffice office) {
        this.office = office;
    }

    public BAMAgent getAgent() {
        return agent;
    }

    public void setAgent(BAMAgent agent) {
        this.agent = agent;
    }

}
