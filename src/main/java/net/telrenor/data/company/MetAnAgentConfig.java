/*
 * Persists one company's MetAnAgent settings: an active flag, two mail API key strings, header and
 * banner images, disabled template numbers, import switches and custom content rows. It links
 * one-to-one to its BillableGroup, and the company constructor seeds the default switches.
 */
package net.telrenor.data.company;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import net.rws.common.data.ImageWrapper;

import org.hibernate.annotations.CollectionOfElements;

@Entity
public class MetAnAgentConfig implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable while the field set remains compatible.
	 */
	private static final long serialVersionUID = 121741875801022075L;
	
	@Id @GeneratedValue
	private long id;
	
	private boolean active;
	private String mandrillAPIKey;
	private String sendGridAPIKey;
	
	/**
	 * Cascade ALL saves and deletes the header image together with this config; the banner below
	 * is mapped the same way.
	 */
	@OneToOne(targetEntity=ImageWrapper.class, cascade=CascadeType.ALL)
	private ImageWrapper emailHeader;
	@OneToOne(targetEntity=ImageWrapper.class, cascade=CascadeType.ALL)
	private ImageWrapper cpeCertificationBanner;	
	
	/**
	 * No cascade, so the group must already be persisted when this config is saved.
	 */
	@OneToOne(targetEntity=BillableGroup.class)
	private BillableGroup company;
	
	/**
	 * Stored in a separate element table of integers; getDisabledTemplates never returns null.
	 */
	@CollectionOfElements
	private List<Integer> disabledTemplates;
	
	private boolean importFromBAM;
	
	private boolean importFromInspections;
	private boolean importSourcedAgents;
	
	/**
	 * This is the inverse side: MetAnAgentCustomContent.metAnAgentConfig owns the link. Each item
	 * added here must also have that field set to this config, or it is not stored against it.
	 */
	@OneToMany(targetEntity=MetAnAgentCustomContent.class, cascade=CascadeType.ALL, mappedBy="metAnAgentConfig")
	private List<MetAnAgentCustomContent> customContent;
	
	/**
	 * No-argument constructor for JPA; it leaves every flag false and every reference null.
	 */
	public MetAnAgentConfig() {
		
	}
	
	/**
	 * Starts active and importing from inspections but not from BAM; importSourcedAgents keeps its
	 * false default.
	 */
	public MetAnAgentConfig(BillableGroup company) {
		setActive(true);
		setCompany(company);
		setImportFromBAM(false);
		setImportFromInspections(true);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMandrillAPIKey() {
		return mandrillAPIKey;
	}

	public void setMandrillAPIKey(String mandrillAPIKey) {
		this.mandrillAPIKey = mandrillAPIKey;
	}

	public ImageWrapper getEmailHeader() {
		return emailHeader;
	}

	public void setEmailHeader(ImageWrapper emailHeader) {
		this.emailHeader = emailHeader;
	}

	public BillableGroup getCompany() {
		return company;
	}

	public void setCompany(BillableGroup company) {
		this.company = company;
	}

	public ImageWrapper getCpeCertificationBanner() {
		return cpeCertificationBanner;
	}

	public void setCpeCertificationBanner(ImageWrapper cpeCertificationBanner) {
		this.cpeCertificationBanner = cpeCertificationBanner;
	}

	/**
	 * Creates and keeps an empty list on the first call, so callers can add to it directly.
	 */
	public List<Integer> getDisabledTemplates() {
		if (disabledTemplates == null) {
			disabledTemplates = new ArrayList<Integer>();
		}
			
		return disabledTemplates;
	}

	public void setDisabledTemplates(List<Integer> disabledTemplates) {
		this.disabledTemplates = disabledTemplates;
	}

	public String getSendGridAPIKey() {
		return sendGridAPIKey;
	}

	public void setSendGridAPIKey(String sendGridAPIKey) {
		this.sendGridAPIKey = sendGridAPIKey;
	}

	public boolean isImportFromBAM() {
		return importFromBAM;
	}

	public void setImportFromBAM(boolean importFromBAM) {
		this.importFromBAM = importFromBAM;
	}

	public boolean isImportFromInspections() {
		return importFromInspections;
	}

	public void setImportFromInspections(boolean importFromInspections) {
		this.importFromInspections = importFromInspections;
	}

	/**
	 * Unlike getDisabledTemplates, this may return null when no content has been set.
	 */
	public List<MetAnAgentCustomContent> getCustomContent() {
		return customContent;
	}

	public void setCustomContent(List<MetAnAgentCustomContent> customContent) {
		this.customContent = customContent;
	}

	public boolean isImportSourcedAgents() {
		return importSourcedAgents;
	}

	public void setImportSourcedAgents(boolean importSourcedAgents) {
		this.importSourcedAgents = importSourcedAgents;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
