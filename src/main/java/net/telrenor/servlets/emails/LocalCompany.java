/*
 * A package-private holder of a company's details, its preference flags, its logo ids and the
 * preference values for one chosen month. It has no setters, so every value is fixed by one of the
 * two constructors. One constructor takes each value directly. The other reads them from a
 * BillableGroup, its company preferences and its logos.
 */
package net.telrenor.servlets.emails;

import net.telrenor.data.company.BillableGroup;

class LocalCompany {

	private long		id;
	private String		companyName;
	private String		phoneNumber;
	private String		website;
	private String		licenseNumber;
	private BillableGroup.AccountType	accountType;
	private boolean		recallTrakAddsEnabled;
	private long		reportCoverLogoId;
	private long		bannerId;
	private boolean		removeAgentRecallTrak;
	/**
	 * Holds the id of the company's preferences record, kept as a plain number.
	 */
	private long		companyPreferecesId;
	/**
	 * These three values belong to the single month chosen when the object is built, not to all
	 * months.
	 */
	private String		maintenanceMinute;
	private String		solicitationsFromStart;
	private String		solicitationsByMonth;

	public LocalCompany(	long id, String companyName, String phoneNumber,
			String website, String licenseNumber, BillableGroup.AccountType accountType,
			boolean recallTrakAddsEnabled,
			long reportCoverLogoId, long bannerId, boolean removeAgentRecallTrak,
			long companyPreferencesId, String maintenanceMinute, String solicitationsFromStart,
			String solicitationsByMonth) {

		this.id = id;
		this.companyName = companyName;
		this.phoneNumber = phoneNumber;
		this.website = website;
		this.licenseNumber = licenseNumber;
		this.accountType = accountType;
		this.recallTrakAddsEnabled = recallTrakAddsEnabled;
		this.reportCoverLogoId = reportCoverLogoId;
		this.bannerId = bannerId;
		this.removeAgentRecallTrak = removeAgentRecallTrak;
		this.companyPreferecesId = companyPreferencesId;
		this.maintenanceMinute = maintenanceMinute;
		this.solicitationsFromStart = solicitationsFromStart;
		this.solicitationsByMonth = solicitationsByMonth;
	}


	/**
	 * currentMonth selects maintenanceMinute and solicitationsByMonth, while monthsFromStart
	 * selects solicitationsFromStart from the solicitations lookup. The company's preferences and
	 * logos must both be present, because their getters are called without null checks.
	 */
	public LocalCompany(BillableGroup company, int currentMonth, int monthsFromStart) {
		this.id = company.getId();
		this.companyName = company.getCompanyName();
		this.phoneNumber = company.getPhoneNumber();
		this.website = company.getWebsite();
		this.licenseNumber = company.getLicenseNumber();
		this.accountType = company.getAccountType();
		this.recallTrakAddsEnabled = company.getCompanyPreferences().isRecallTrakAddsEnabled();
		// A missing default logo or banner is stored as id 0 rather than as null.
		this.reportCoverLogoId = company.getLogos().getDefaultLogo() != null ? company.getLogos().getDefaultLogo().getId() : 0;
		this.bannerId = company.getLogos().getBanner() != null ? company.getLogos().getBanner().getId() : 0;
		this.removeAgentRecallTrak = company.getCompanyPreferences().isRemoveAgentRecallTrak();
		this.companyPreferecesId = company.getCompanyPreferences().getId();
		this.maintenanceMinute = company.getCompanyPreferences().getMaintenanceMinuteByMonth().get(currentMonth);
		this.solicitationsFromStart = company.getCompanyPreferences().getSolicitations().get(monthsFromStart);
		this.solicitationsByMonth =  company.getCompanyPreferences().getSolicitationsByMonth().get(currentMonth);
	}


	/**
	 * The primitive id is boxed, so this never returns null.
	 */
	public Long getId() {
		return id;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getWebsite() {
		return website;
	}

	public String getLicenseNumber() {
		return licenseNumber;
	}

	public BillableGroup.AccountType getAccountType() {
		return accountType;
	}

	public boolean isRecallTrakAddsEnabled() {
		return recallTrakAddsEnabled;
	}

	public long getReportCoverLogoId() {
		return reportCoverLogoId;
	}

	public long getBannerId() {
		return bannerId;
	}

	public boolean isRemoveAgentRecallTrak() {
		return removeAgentRecallTrak;
	}

	public long getCompanyPreferencesId() {
		return companyPreferecesId;
	}
	
	public String getMaintenanceMinute() {
		return maintenanceMinute;
	}
	
	public String getSolicitationsFromStart() {
		return solicitationsFromStart;
	}
	
	public String getSolicitationsByMonth() {
		return solicitationsByMonth;
	}
}
