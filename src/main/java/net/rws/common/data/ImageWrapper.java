/*
 * Holds one stored image's bytes and name, plus resized variants keyed by a size string. Each
 * variant is itself an ImageWrapper row, linked through its own join table. saveFile swaps the
 * content and empties the variant map, and getAlteredImages creates the map when it is missing, so
 * callers can always put into it.
 */
package net.rws.common.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;

/**
 * An image file kept in the database, with its resized variants cached by a size key.
 */
@Entity
public class ImageWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;

	private String fileName;

	private byte[] fileBytes;

	/**
	 * Cascade ALL saves and deletes the variants together with this wrapper. Lazy fetch leaves
	 * them unloaded until the map is first read, which needs an open session.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JoinTable(name = "ImageWrapper_alteredImages")
	private Map<String, ImageWrapper> alteredImages = new HashMap<String, ImageWrapper>();

	public ImageWrapper() {
	}

	public ImageWrapper(byte[] fileBytes, String fileName) {
		this.fileBytes = fileBytes;
		this.fileName = fileName;
	}

	/**
	 * Replaces the content in place; the resized variants of the old content are dropped.
	 */
	public void saveFile(byte[] fileBytes, String fileName) {
		this.fileBytes = fileBytes;
		this.fileName = fileName;
		// Goes through the getter rather than the field, so a map nulled by setAlteredImages(null)
		// is replaced instead of throwing.
		getAlteredImages().clear();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getFileBytes() {
		return fileBytes;
	}

	public void setFileBytes(byte[] fileBytes) {
		this.fileBytes = fileBytes;
	}

	public Map<String, ImageWrapper> getAlteredImages() {
		// A null map, e.g. after setAlteredImages(null), becomes an empty one, so this never
		// returns null.
		if (alteredImages == null) {
			alteredImages = new HashMap<String, ImageWrapper>();
		}
		return alteredImages;
	}

	public void setAlteredImages(Map<String, ImageWrapper> alteredImages) {
		this.alteredImages = alteredImages;
	}
}
