/*
 * Holds a real-estate agent's details for a flier: names, phone, optional website and logos, and
 * one of four print options. The same four option constants fill the select list declared in
 * @Style and act as keys in the lookup that getFileName uses to pick a PDF template path. getId
 * always returns 0, so instances carry no database identity of their own.
 */
package net.telrenor.data;

import java.util.HashMap;
import java.util.Map;

import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;

public class CustomRTAgentFlierInfo implements DBObject {

    /**
     * These labels serve both as the values shown in the print-option select and as the keys in
     * fileNames; renaming one without the other makes getFileName return null for that choice.
     */
    public static final String DIY = "Do-It-Yourself";
    public static final String PRO = "Professional";
    public static final String DIY_CA = "Do-It-Yourself Canada";
    public static final String PRO_CA = "Professional Canada";
    
    private String agentName;
    private String officeName;
    private String phoneNumber;
    @GenericConfig(required = false)
    private String website;
    @GenericConfig(required = false)
    private byte[] agentLogo;
    @GenericConfig(required = false)
    private byte[] officeLogo;
    /**
     * The select offers exactly the four constants above, in the order listed.
     */
    @Style(htmlType = "select", options = { DIY, PRO, DIY_CA, PRO_CA })
    private String printOptions;

    /**
     * Fixed at 0 to satisfy DBObject; every instance reports the same id.
     */
    @Override
    public long getId() {
        return 0L;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getOfficeName() {
        return officeName;
    }

    public void setOfficeName(String officeName) {
        this.officeName = officeName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public byte[] getAgentLogo() {
        return agentLogo;
    }

    public void setAgentLogo(byte[] agentLogo) {
        this.agentLogo = agentLogo;
    }

    public byte[] getOfficeLogo() {
        return officeLogo;
    }

    public void setOfficeLogo(byte[] officeLogo) {
        this.officeLogo = officeLogo;
    }

    public String getPrintOptions() {
        return printOptions;
    }

    public void setPrintOptions(String printOptions) {
        this.printOptions = printOptions;
    }

    /**
     * Returns null when no print option is chosen or the value matches none of the four constants,
     * because HashMap.get finds no entry. For example PRO_CA yields the Canadian professional PDF
     * path.
     */
    public String getFileName() {
        return fileNames().get(getPrintOptions());
    }

    /**
     * A new map is built on each call, so every lookup from getFileName pays for four puts.
     */
    private static Map<String, String> fileNames() {
        Map<String, String> fileNames = new HashMap<String, String>();
        fileNames.put(DIY_CA, "recalltrak/blankagentheader/RT_Agent_DIY_Canada.pdf");
        fileNames.put(PRO_CA, "recalltrak/blankagentheader/RT_Agent_PRO_Canada.pdf");
        fileNames.put(PRO, "recalltrak/blankagentheader/RT_Agent_PRO_US.pdf");
        fileNames.put(DIY, "recalltrak/blankagentheader/RT_Agent_DIY_US.pdf");
        return fileNames;
    }

}
