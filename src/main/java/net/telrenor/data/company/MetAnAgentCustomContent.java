package net.telrenor.data.company;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import org.hibernate.annotations.CollectionOfElements;

/**
 * A company's own text for one field of one Met An Agent template. Every edit adds a new version
 * to content, so emails already sent still resolve the version they carry; a new record starts
 * active at version 1.
 */
@Entity
public class MetAnAgentCustomContent implements Serializable {

	private static final long serialVersionUID = 1833713818003099389L;

	@Id @GeneratedValue
	private long id;
	@ManyToOne(targetEntity = MetAnAgentConfig.class)
	private MetAnAgentConfig metAnAgentConfig;
	private int templateNumber;
	private int fieldNumber;
	private int version = 1;
	private boolean active = true;
	@CollectionOfElements
	@Column(name = "element", length = 50000)
	@MapKeyColumn(name = "mapkey")
	private Map<Integer, String> content;

	public MetAnAgentCustomContent() {
	}

	public MetAnAgentCustomContent(MetAnAgentConfig metAnAgentConfig) {
		this.metAnAgentConfig = metAnAgentConfig;
	}

	public Map<Integer, String> getContent() {
		if (content == null) {
			content = new HashMap<Integer, String>();
		}
		return content;
	}

	public long getId() {
		return id;
	}

	public void setTemplateNumber(int templateNumber) {
		this.templateNumber = templateNumber;
	}

	public int getFieldNumber() {
		return fieldNumber;
	}

	public void setFieldNumber(int fieldNumber) {
		this.fieldNumber = fieldNumber;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
