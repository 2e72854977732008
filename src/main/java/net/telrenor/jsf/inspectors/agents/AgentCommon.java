/*
 * Holds an agent photo taken from a file upload event, together with its file name, an uploaded
 * flag and a base64 copy for display. setAgentPhotoBytes keeps the base64 text in step with the
 * bytes, and both upload and delete pass through it. Subclasses read the bytes and name when
 * building the agent's logo.
 */
package net.telrenor.jsf.inspectors.agents;

import javax.xml.bind.DatatypeConverter;

import net.rws.common.CommonBean;

import org.primefaces.event.FileUploadEvent;

public class AgentCommon extends CommonBean {
	private boolean agentPhotoUploaded = false;
	private byte[] agentPhotoBytes;
	private String agentPhotoFileName;
	private String agentPhotoBase64;
	
	/**
	 * Content and name come from the same upload. Setting the bytes also re-encodes the base64
	 * copy.
	 */
	public void handleFileUpload(FileUploadEvent event) {
		setAgentPhotoUploaded(true);
		setAgentPhotoBytes(event.getFile().getContent());
		setAgentPhotoFileName(event.getFile().getFileName());
	}
	
	/**
	 * Clearing the bytes through the setter also clears the base64 copy, so the preview goes away
	 * too.
	 */
	public void deleteAgentPhoto() {
		setAgentPhotoUploaded(false);
		setAgentPhotoBytes(null);
		setAgentPhotoFileName(null);
	}
	
	private String encodePhoto(byte[] bytes) {
		return DatatypeConverter.printBase64Binary(bytes);
	}

	/**
	 * Null clears the base64 copy. Otherwise the copy is re-encoded from the new bytes before they
	 * are stored.
	 */
	public void setAgentPhotoBytes(byte[] agentPhotoBytes) {
		if (agentPhotoBytes != null) {
			setAgentPhotoBase64(encodePhoto(agentPhotoBytes));
		} else {
			setAgentPhotoBase64(null);
		}
		this.agentPhotoBytes = agentPhotoBytes;
	}

	public boolean isAgentPhotoUploaded() {
		return agentPhotoUploaded;
	}
	public void setAgentPhotoUploaded(boolean agentPhotoUploaded) {
		this.agentPhotoUploaded = agentPhotoUploaded;
	}

	public byte[] getAgentPhotoBytes() {
		return agentPhotoBytes;
	}

	public String getAgentPhotoFileName() {
		return agentPhotoFileName;
	}

	public void setAgentPhotoFileName(String agentPhotoFileName) {
		this.agentPhotoFileName = agentPhotoFileName;
	}

	public String getAgentPhotoBase64() {
		return agentPhotoBase64;
	}

	public void setAgentPhotoBase64(String agentPhotoBase64) {
		this.agentPhotoBase64 = agentPhotoBase64;
	}
	
}
