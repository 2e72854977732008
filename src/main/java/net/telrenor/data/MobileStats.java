/*
 * Collects one device report as a persisted row. Every descriptive field has a setter but no
 * getter, so within this class the values can only be written, and the id is generated on save.
 */
package net.telrenor.data;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Device details reported by the mobile app; creationDate is the moment of construction.
 */
@Entity
public class MobileStats implements Serializable {

	private static final long serialVersionUID = 3184152105462650752L;

	@Id @GeneratedValue
	private long id;
	/**
	 * Initialised when the object is built, so it marks when the report object was created rather
	 * than when it was persisted. There is no setter.
	 */
	private Date creationDate = new Date();
	private String deviceName;
	private String devicePlatform;
	private String deviceUUID;
	private String deviceVersion;
	private String email;
	private String moreinfo;
	/**
	 * Screen height, width and colour depth are kept as text exactly as reported, so no numeric
	 * parsing or range check happens here.
	 */
	private String screenColorDepth;
	private String screenHeight;
	private String screenWidth;
	private String software;
	private String softwareVersion;

	public long getId() {
		return id;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDevicePlatform(String devicePlatform) {
		this.devicePlatform = devicePlatform;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setMoreinfo(String moreinfo) {
		this.moreinfo = moreinfo;
	}

	public void setScreenColorDepth(String screenColorDepth) {
		this.screenColorDepth = screenColorDepth;
	}

	public void setScreenHeight(String screenHeight) {
		this.screenHeight = screenHeight;
	}

	public void setScreenWidth(String screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setSoftware(String software) {
		this.software = software;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}
}
