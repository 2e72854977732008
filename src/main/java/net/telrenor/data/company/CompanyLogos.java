/*
 * JPA entity grouping the images a company uses in different places, each kept as a separately
 * stored, lazily fetched ImageWrapper. getDefaultLogo picks the report cover logo. If there is
 * none, it falls back to the logo of the company's franchisor.
 */
package net.telrenor.data.company;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;

import net.rws.common.data.ImageWrapper;

import org.apache.log4j.Logger;

@Entity
public class CompanyLogos implements Serializable {
	private static final long serialVersionUID = 2316606629573559257L;
	private static Logger log = Logger.getLogger(CompanyLogos.class);
	
	public static final int MM_LOGO_DIM = 145;
	public static final int FOOTER_LOGO_DIM = 100;

	@Id
	@GeneratedValue
	private long id;

	/**
	 * Every cascade type is set on each image, so saving or deleting this record does the same to
	 * its images.
	 */
	@OneToOne(cascade={CascadeType.ALL}, fetch=FetchType.LAZY)
	private ImageWrapper reportCoverLogo;
	@OneToOne(cascade={CascadeType.ALL}, fetch=FetchType.LAZY)
	private ImageWrapper reportLogo2; 
	@OneToOne(cascade={CascadeType.ALL}, fetch=FetchType.LAZY)
	private ImageWrapper consumerPortalLogo;
	@OneToOne(cascade={CascadeType.ALL}, fetch=FetchType.LAZY)
	private ImageWrapper agentFlyerLogo;
	@OneToOne(cascade={CascadeType.ALL}, fetch=FetchType.LAZY)
	private ImageWrapper banner;
	@OneToOne(cascade={CascadeType.ALL}, fetch=FetchType.LAZY)
	private ImageWrapper cmsLogo;
	
	/**
	 * Inverse side: BillableGroup's logos field owns the link, so setting company here alone does
	 * not store it.
	 */
	@OneToOne(mappedBy = "logos", fetch=FetchType.LAZY, targetEntity = BillableGroup.class)
	private BillableGroup company;
	
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	/**
	 * Uses reportCoverLogo when it is set. Otherwise it follows company, then the franchisor, then
	 * the franchisor's logo, and stops with null at any missing link. So a company without a
	 * franchisor and without a cover logo gets null.
	 */
	public ImageWrapper getDefaultLogo() {
		ImageWrapper defaultLogo = reportCoverLogo;
		if (defaultLogo == null && getCompany() != null && getCompany().getFranchisor() != null && getCompany().getFranchisor().getLogo() != null) {
			defaultLogo = getCompany().getFranchisor().getLogo();
		}
		
		return defaultLogo;
	}
	public ImageWrapper getReportCoverLogo() {
		return reportCoverLogo;
	}
	public void setReportCoverLogo(ImageWrapper logo) {
		this.reportCoverLogo = logo;
	}
	public ImageWrapper getReportLogo2() {
		return reportLogo2;
	}

	public void setReportLogo2(ImageWrapper reportLogo2) {
		this.reportLogo2 = reportLogo2;
	}
	public ImageWrapper getConsumerPortalLogo() {
		return consumerPortalLogo;
	}
	public void setConsumerPortalLogo(ImageWrapper consumerPortalLogo) {
		this.consumerPortalLogo = consumerPortalLogo;
	}
	public ImageWrapper getAgentFlyerLogo() {
		return agentFlyerLogo;
	}
	public void setAgentFlyerLogo(ImageWrapper agentFlyerLogo) {
		this.agentFlyerLogo = agentFlyerLogo;
	}
	public ImageWrapper getBanner() {
		return banner;
	}
	public void setBanner(ImageWrapper banner) {
		this.banner = banner;
	}
	public ImageWrapper getCmsLogo() {
		return cmsLogo;
	}
	public void setCmsLogo(ImageWrapper cmsLogo) {
		this.cmsLogo = cmsLogo;
	}

	public BillableGroup getCompany() {
		return company;
	}

	public void setCompany(BillableGroup company) {
		this.company = company;
	}
}
