package net.telrenor.data.company;

import java.io.Serializable;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import net.rws.common.data.ImageWrapper;
import net.telrenor.users.User;

/**
 * A franchise brand grouping companies (table franchisor, logo in logo_id). Its commission
 * rules point at it through FranchiseCommission.franchise.
 */
@Entity
public class Franchisor implements Serializable {

	private static final long serialVersionUID = 106841928616229935L;

	@Id @GeneratedValue
	private long id;
	private String name;
	private String email;
	@OneToOne(targetEntity = ImageWrapper.class, cascade = CascadeType.ALL)
	private ImageWrapper logo;
	/** Its login; UpdateFranchisorUser attaches a new one before it is saved. */
	@OneToOne(targetEntity = User.class, cascade = CascadeType.ALL)
	private User user;
	@OneToMany(targetEntity = FranchiseCommission.class, mappedBy = "franchise")
	private List<FranchiseCommission> commissions;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public ImageWrapper getLogo() {
		return logo;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<FranchiseCommission> getCommissions() {
		return commissions;
	}
}
