/*
 * Stores one scored result of a cached search, a recall id with a similarity value, in the
 * searchcacheresult table under a generated id.
 */
package net.telrenor.data.recallchek.search;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "searchcacheresult")
public class CachedSearchResult implements Serializable {

	/**
     * Member variable serialVersionUID to help guarantee that future versions of
     * this class will be compatible with previous versions
     */
    private static final long serialVersionUID = 6261707576190135987L;
    
    @Id
    @GeneratedValue
    private long id;
    
    /**
     * A plain recall id number, not a mapped relation, so no recall row is loaded or checked with
     * it.
     */
    private long recallId;
    
    private float similarity;
    
    /**
     * No-argument constructor, which JPA needs to create instances when it loads rows.
     */
    public CachedSearchResult() {}
    
    /**
     * The id stays 0 until the entity is persisted and gets a generated value.
     */
    public CachedSearchResult(long recallId, 
                              float similarity) {
        
        this.recallId = recallId;
        this.similarity = similarity;
    }
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRecallId() {
        return recallId;
    }
    
    public void setRecallId(long recallId) {
        this.recallId = recallId;
    }
    
    public float getSimilarity() {
        return similarity;
    }
    
    public void setSimilarity(float similarity) {
        this.similarity = similarity;
    }
}
