/*
 * Persists a refund agreement tied to one question: client and inspector names, a refund amount,
 * an envelope identifier, a free-text status, the signing date, and two images for the certificate
 * and the contract. The id is generated on insert and has no setter, so only the persistence
 * provider assigns it.
 */
package net.telrenor.data.hor;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;

import net.rws.common.data.DBObject;
import net.rws.common.data.ImageWrapper;

@Entity
public class RefundContract implements DBObject {
	@Id
    @GeneratedValue
	private long id;
	
	/**
	 * This side holds the foreign key; HORQuestion.refundContract is mapped by this field and
	 * reads whatever is stored here.
	 */
	@OneToOne(targetEntity=Question.class)
    private HORQuestion question;
	private String clientName;
	private String inspectorName;
	private float refundAmount;
	private String envelopeId;
	private String status;
	private Date dateSigned;
	
	/**
	 * Cascade ALL saves and deletes each image wrapper together with the contract; replacing a
	 * reference does not by itself delete the previous wrapper row.
	 */
	@OneToOne(cascade = {CascadeType.ALL}, targetEntity=ImageWrapper.class)
    private ImageWrapper certificate;
	
	@OneToOne(cascade = {CascadeType.ALL}, targetEntity=ImageWrapper.class)
	private ImageWrapper contract;
	
	@Override
	public long getId() {
		return id;
	}

	public HORQuestion getQuestion() {
		return question;
	}

	public void setQuestion(HORQuestion question) {
		this.question = question;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getEnvelopeId() {
		return envelopeId;
	}

	public void setEnvelopeId(String envelopeId) {
		this.envelopeId = envelopeId;
	}
	
	public float getRefundAmount() {
		return refundAmount;
	}

	public void setRefundAmount(float refundAmount) {
		this.refundAmount = refundAmount;
	}

	public String getInspectorName() {
		return inspectorName;
	}

	public void setInspectorName(String inspectorName) {
		this.inspectorName = inspectorName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public ImageWrapper getCertificate() {
		return certificate;
	}

	public void setCertificate(ImageWrapper certificate) {
		this.certificate = certificate;
	}
	
	public ImageWrapper getContract() {
		return contract;
	}

	public void setContract(ImageWrapper contract) {
		this.contract = contract;
	}

	public Date getDateSigned() {
		return dateSigned;
	}

	public void setDateSigned(Date dateSigned) {
		this.dateSigned = dateSigned;
	}

}
