/*
 * Models a flyer template as a JPA entity that owns lists of Logo and Text items plus a PDF and
 * two thumbnail images. The owned items point back to it through their flyerInfo field, which the
 * mappedBy settings name, and every relation cascades all operations from the flyer. The copy
 * constructor clones a template by building new Logo and Text entities tied to the new flyer.
 */
package net.telrenor.data.pdf;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import net.rws.common.annotations.GenericConfig;
import net.rws.common.data.DBObject;
import net.rws.common.data.ImageWrapper;

@Entity
public class NewFlyerInfo implements DBObject {
	@Id
	@GeneratedValue
	private long id;
	
	private String name;
	@GenericConfig(required=true)
	private String franchise;
	@GenericConfig(readOnly=true, required=false)
	private int numPages;
	@OneToMany(mappedBy="flyerInfo",targetEntity=Logo.class, cascade=CascadeType.ALL)
	private List<Logo> logos;
	@OneToMany(mappedBy="flyerInfo",targetEntity=Text.class, cascade=CascadeType.ALL)
	private List<Text> texts;	
	@OneToOne(targetEntity=ImageWrapper.class, cascade=CascadeType.ALL)
	@GenericConfig(required=false)
	private ImageWrapper pdf;
	@OneToOne(targetEntity=ImageWrapper.class, cascade=CascadeType.ALL)
	@GenericConfig(required=false, editableRoles={})
	private ImageWrapper smallThumbnail;
	@OneToOne(targetEntity=ImageWrapper.class, cascade=CascadeType.ALL)
	@GenericConfig(required=false, editableRoles={})
	private ImageWrapper largeThumbnail;
		
	public NewFlyerInfo() {
		super();
	}
	
	/**
	 * The lists are stored as given, not copied, so later changes to them show through this flyer.
	 */
	public NewFlyerInfo(List<Logo> logos, List<Text> texts) {
		setLogos(logos);
		setTexts(texts);
	}
	
	public NewFlyerInfo(NewFlyerInfo newFlyerInfo) {
		setName(newFlyerInfo.getName());
		setFranchise(newFlyerInfo.getFranchise());
		setNumPages(newFlyerInfo.getNumPages());
		// The PDF and thumbnail wrappers are the same objects as in the source; only logos and
		// texts are rebuilt.
		setPdf(newFlyerInfo.getPdf());
		setSmallThumbnail(newFlyerInfo.getSmallThumbnail());
		setLargeThumbnail(newFlyerInfo.getLargeThumbnail());
		// getLogos and getTexts never return null, so these loops run even when the source has no
		// lists; each new item is linked back to this flyer.
		for (Logo logo: newFlyerInfo.getLogos()) {
			this.getLogos().add(new Logo(logo,this));
		}
		for (Text text: newFlyerInfo.getTexts()) {
			this.getTexts().add(new Text(text,this));
		}
	}
	
	public List<Logo> getLogos() {
		// Creates and keeps an empty list on first use, so callers may add to the result directly.
		if (logos == null) 
			logos = new ArrayList<Logo>();
		return logos;
	}
	public void setLogos(List<Logo> logos) {
		this.logos = logos;
	}
	public List<Text> getTexts() {
		if (texts == null)
			texts = new ArrayList<Text>();
		return texts;
	}
	public void setTexts(List<Text> texts) {
		this.texts = texts;
	}

	public ImageWrapper getPdf() {
		return pdf;
	}

	public void setPdf(ImageWrapper pdf) {
		this.pdf = pdf;
	}

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
		
	public ImageWrapper getSmallThumbnail() {
		return smallThumbnail;
	}

	public void setSmallThumbnail(ImageWrapper smallThumbnail) {
		this.smallThumbnail = smallThumbnail;
	}

	public ImageWrapper getLargeThumbnail() {
		return largeThumbnail;
	}

	public void setLargeThumbnail(ImageWrapper largeThumbnail) {
		this.largeThumbnail = largeThumbnail;
	}

	public String getFranchise() {
		return franchise;
	}

	public void setFranchise(String franchise) {
		this.franchise = franchise;
	}

	public int getNumPages() {
		return numPages;
	}

	public void setNumPages(int numPages) {
		this.numPages = numPages;
	}

}
