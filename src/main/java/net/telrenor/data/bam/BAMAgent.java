/*
 * Holds one agent record as a mutable bean of contact details, social and web links, dates,
 * counters and flags. It has one plain getter and setter per field and no other logic. Field names
 * keep their snake_case and capitalized spellings, and bean property names derived from the
 * accessors follow those spellings. Numbers are boxed Integers and several date-like values are
 * Strings, so every field can be null until set, and no value is checked or converted.
 */
package net.telrenor.data.bam;

import java.util.Date;

public class BAMAgent {
    
    /**
     * Boxed Integer, so an unset id is null; a caller that unboxes it to int would throw
     * NullPointerException.
     */
    private Integer id;
    /**
     * The office and rep ids are stored as raw numbers, not as linked objects, and nothing here
     * looks them up or checks that they match a record.
     */
    private Integer office_id;
    private Integer rep_id;
    /**
     * Kept as a String, unlike the Integer id above, so no numeric parsing or range check applies.
     */
    private String rcAgentId;
    private String rcHistory;
    /**
     * Date-like value kept as text in whatever format the setter receives; nothing parses or
     * validates it.
     */
    private String rcHistory_dte;
    private String fname;
    private String lname;
    private String license_num;
    private String email;
    private String alternate_email;
    private String cellphone;
    private String officephone;
    private String agent_fax;
    private String assistant;
    private String assistant_phone;
    private String assistant_email;
    private String website;
    /**
     * The four contact preference fields are Integers rather than booleans, so each can be null or
     * any number; nothing here maps them to yes or no.
     */
    private Integer contact_preference_phone;
    private Integer contact_preference_text;
    private Integer contact_preference_email;
    private Integer contact_preference_assistant;
    private String fb_profile;
    private String fb_fanpage;
    private String fb_appid;
    private String fb_add_to_page_link;
    /**
     * Only these two date fields use java.util.Date. The object passed to the setter is stored as
     * is and returned by the getter, so mutating it afterwards changes this agent's value.
     */
    private Date dte_created;
    private Date dte_last;
    private Integer folder;
    private Integer fpfs_signup;
    private String fpfs_wp_url;
    private String custom_group_name;
    private String filemaker_id;
    private String uploaded_agent_photo;
    private String uploaded_logo_photo;
    /**
     * The role markers are nullable Integers with no enforced range; null and 0 are different
     * states here.
     */
    private Integer broker;
    private Integer managing_broker;
    private Integer officemanager;
    private Integer gatekeeper;
    /**
     * The counters are nullable Integers, so an unset count reads as null, not 0.
     */
    private Integer numInspections;
    private String dateSinceInspection;
    private Integer numListings;
    private String company;
    private String birthday;
    private String wine_pref;
    private Integer num_notes;
    private Integer num_emails;
    /**
     * From here on, the capitalized field names differ from their setter parameters, which is why
     * those setters assign without the this. prefix.
     */
    private String ConciergeStatus;
    private Integer HomeOwnersResource;
    private Integer FeedbackSurveys;
    private Integer WarrantyDiscounts;
    private Integer EAndODeductibleProtection;
    private Integer FreeWebsitesHosting;
    private String sales_stage;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * The accessor names keep the underscore, so bean introspection derives the property name
     * office_id from getOffice_id.
     */
    public Integer getOffice_id() {
        return office_id;
    }

    public void setOffice_id(Integer office_id) {
        this.office_id = office_id;
    }

    public Integer getRep_id() {
        return rep_id;
    }

    public void setRep_id(Integer rep_id) {
        this.rep_id = rep_id;
    }

    public String getRcAgentId() {
        return rcAgentId;
    }

    public void setRcAgentId(String rcAgentId) {
        this.rcAgentId = rcAgentId;
    }

    public String getRcHistory() {
        return rcHistory;
    }

    public void setRcHistory(String rcHistory) {
        this.rcHistory = rcHistory;
    }

    public String getRcHistory_dte() {
        return rcHistory_dte;
    }

    public void setRcHistory_dte(String rcHistory_dte) {
        this.rcHistory_dte = rcHistory_dte;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getLicense_num() {
        return license_num;
    }

    public void setLicense_num(String license_num) {
        this.license_num = license_num;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAlternate_email() {
        return alternate_email;
    }

    public void setAlternate_email(String alternate_email) {
        this.alternate_email = alternate_email;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getOfficephone() {
        return officephone;
    }

    public void setOfficephone(String officephone) {
        this.officephone = officephone;
    }

    public String getAgent_fax() {
        return agent_fax;
    }

    public void setAgent_fax(String agent_fax) {
        this.agent_fax = agent_fax;
    }

    public String getAssistant() {
        return assistant;
    }

    public void setAssistant(String assistant) {
        this.assistant = assistant;
    }

    public String getAssistant_phone() {
        return assistant_phone;
    }

    public void setAssistant_phone(String assistant_phone) {
        this.assistant_phone = assistant_phone;
    }

    public String getAssistant_email() {
        return assistant_email;
    }

    public void setAssistant_email(String assistant_email) {
        this.assistant_email = assistant_email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public Integer getContact_preference_phone() {
        return contact_preference_phone;
    }

    public void setContact_preference_phone(Integer contact_preference_phone) {
        this.contact_preference_phone = contact_preference_phone;
    }

    public Integer getContact_preference_text() {
        return contact_preference_text;
    }

    public void setContact_preference_text(Integer contact_preference_text) {
        this.contact_preference_text = contact_preference_text;
    }

    public Integer getContact_preference_email() {
        return contact_preference_email;
    }

    public void setContact_preference_email(Integer contact_preference_email) {
        this.contact_preference_email = contact_preference_email;
    }

    public Integer getContact_preference_assistant() {
        return contact_preference_assistant;
    }

    public void setContact_preference_assistant(Integer contact_preference_assistant) {
        this.contact_preference_assistant = contact_preference_assistant;
    }

    public String getFb_profile() {
        return fb_profile;
    }

    public void setFb_profile(String fb_profile) {
        this.fb_profile = fb_profile;
    }

    public String getFb_fanpage() {
        return fb_fanpage;
    }

    public void setFb_fanpage(String fb_fanpage) {
        this.fb_fanpage = fb_fanpage;
    }

    public String getFb_appid() {
        return fb_appid;
    }

    public void setFb_appid(String fb_appid) {
        this.fb_appid = fb_appid;
    }

    public String getFb_add_to_page_link() {
        return fb_add_to_page_link;
    }

    public void setFb_add_to_page_link(String fb_add_to_page_link) {
        this.fb_add_to_page_link = fb_add_to_page_link;
    }

    /**
     * Returns the stored Date object itself, not a copy.
     */
    public Date getDte_created() {
        return dte_created;
    }

    /**
     * Stores the caller's Date reference; a later change to that object shows through
     * getDte_created.
     */
    public void setDte_created(Date dte_created) {
        this.dte_created = dte_created;
    }

    public Date getDte_last() {
        return dte_last;
    }

    public void setDte_last(Date dte_last) {
        this.dte_last = dte_last;
    }

    public Integer getFolder() {
        return folder;
    }

    public void setFolder(Integer folder) {
        this.folder = folder;
    }

    public Integer getFpfs_signup() {
        return fpfs_signup;
    }

    public void setFpfs_signup(Integer fpfs_signup) {
        this.fpfs_signup = fpfs_signup;
    }

    public String getFpfs_wp_url() {
        return fpfs_wp_url;
    }

    public void setFpfs_wp_url(String fpfs_wp_url) {
        this.fpfs_wp_url = fpfs_wp_url;
    }

    public String getCustom_group_name() {
        return custom_group_name;
    }

    public void setCustom_group_name(String custom_group_name) {
        this.custom_group_name = custom_group_name;
    }

    public String getFilemaker_id() {
        return filemaker_id;
    }

    public void setFilemaker_id(String filemaker_id) {
        this.filemaker_id = filemaker_id;
    }

    public String getUploaded_agent_photo() {
        return uploaded_agent_photo;
    }

    public void setUploaded_agent_photo(String uploaded_agent_photo) {
        this.uploaded_agent_photo = uploaded_agent_photo;
    }

    public String getUploaded_logo_photo() {
        return uploaded_logo_photo;
    }

    public void setUploaded_logo_photo(String uploaded_logo_photo) {
        this.uploaded_logo_photo = uploaded_logo_photo;
    }

    public Integer getBroker() {
        return broker;
    }

    public void setBroker(Integer broker) {
        this.broker = broker;
    }

    public Integer getManaging_broker() {
        return managing_broker;
    }

    public void setManaging_broker(Integer managing_broker) {
        this.managing_broker = managing_broker;
    }

    public Integer getOfficemanager() {
        return officemanager;
    }

    public void setOfficemanager(Integer officemanager) {
        this.officemanager = officemanager;
    }

    public Integer getGatekeeper() {
        return gatekeeper;
    }

    public void setGatekeeper(Integer gatekeeper) {
        this.gatekeeper = gatekeeper;
    }

    public Integer getNumInspections() {
        return numInspections;
    }

    public void setNumInspections(Integer numInspections) {
        this.numInspections = numInspections;
    }

    public String getDateSinceInspection() {
        return dateSinceInspection;
    }

    public void setDateSinceInspection(String dateSinceInspection) {
        this.dateSinceInspection = dateSinceInspection;
    }

    public Integer getNumListings() {
        return numListings;
    }

    public void setNumListings(Integer numListings) {
        this.numListings = numListings;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getWine_pref() {
        return wine_pref;
    }

    public void setWine_pref(String wine_pref) {
        this.wine_pref = wine_pref;
    }

    public Integer getNum_notes() {
        return num_notes;
    }

    public void setNum_notes(Integer num_notes) {
        this.num_notes = num_notes;
    }

    public Integer getNum_emails() {
        return num_emails;
    }

    public void setNum_emails(Integer num_emails) {
        this.num_emails = num_emails;
    }

    /**
     * The property name derived from this getter is conciergeStatus, while the field is
     * ConciergeStatus, so field-based and accessor-based reflection see different names.
     */
    public String getConciergeStatus() {
        return ConciergeStatus;
    }

    /**
     * Plain assignment works because conciergeStatus and ConciergeStatus are different
     * identifiers. Renaming the parameter to match the field would make it shadow the field, and
     * the line would assign the parameter to itself.
     */
    public void setConciergeStatus(String conciergeStatus) {
        ConciergeStatus = conciergeStatus;
    }

    public Integer getHomeOwnersResource() {
        return HomeOwnersResource;
    }

    public void setHomeOwnersResource(Integer homeOwnersResource) {
        HomeOwnersResource = homeOwnersResource;
    }

    public Integer getFeedbackSurveys() {
        return FeedbackSurveys;
    }

    public void setFeedbackSurveys(Integer feedbackSurveys) {
        FeedbackSurveys = feedbackSurveys;
    }

    public Integer getWarrantyDiscounts() {
        return WarrantyDiscounts;
    }

    public void setWarrantyDiscounts(Integer warrantyDiscounts) {
        WarrantyDiscounts = warrantyDiscounts;
    }

    /**
     * Introspection leaves this property name as EAndODeductibleProtection, because its first two
     * characters are both uppercase, while the other capitalized fields get a lowercased first
     * letter.
     */
    public Integer getEAndODeductibleProtection() {
        return EAndODeductibleProtection;
    }

    /**
     * Only the lowercase leading e separates the parameter from the field; without it the
     * assignment would shadow the field and change nothing.
     */
    public void setEAndODeductibleProtection(Integer eAndODeductibleProtection) {
        EAndODeductibleProtection = eAndODeductibleProtection;
    }

    public Integer getFreeWebsitesHosting() {
        return FreeWebsitesHosting;
    }

    public void setFreeWebsitesHosting(Integer freeWebsitesHosting) {
        FreeWebsitesHosting = freeWebsitesHosting;
    }

    /**
     * Returned as stored, with no default, so it is null until the setter runs.
     */
    public String getSales_stage() {
        return sales_stage;
    }

    public void setSales_stage(String sales_stage) {
        this.sales_stage = sales_stage;
    }
    
}
