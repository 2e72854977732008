/*
 * Holds one recall identified for an appliance: the recall id, the date it was reported, the
 * recall's product name, brand and model number, and a float match strength. The constructor
 * passes each value through its setter. The strength can be turned into a label through the
 * reverse strength map kept in ServletConstants.
 */
package net.telrenor.dto.recallchek;

import java.io.Serializable;
import java.util.Date;

import net.telrenor.servlets.recallchek.ServletConstants;

public class IdentifiedRecallDTO implements Serializable {
  private static final long serialVersionUID = -2034241606972447371L;
  private long recallId;
  private Date dateReported;
  private String nameOfProduct;
  private String brand;
  private String modelNumber;
  private float matchStrength;

  public IdentifiedRecallDTO(long recallId, Date dateReported, String nameOfProduct, String brand,
      String modelNumber, float matchStrength) {
    setRecallId(recallId);
    setDateReported(dateReported);
    setNameOfProduct(nameOfProduct);
    setBrand(brand);
    setModelNumber(modelNumber);
    setMatchStrength(matchStrength);
  }

  public long getRecallId() {
    return recallId;
  }

  public void setRecallId(long recallId) {
    this.recallId = recallId;
  }

  public Date getDateReported() {
    return dateReported;
  }

  public void setDateReported(Date dateReported) {
    this.dateReported = dateReported;
  }

  public String getNameOfProduct() {
    return nameOfProduct;
  }

  public void setNameOfProduct(String nameOfProduct) {
    this.nameOfProduct = nameOfProduct;
  }

  public String getBrand() {
    return brand;
  }

  public void setBrand(String brand) {
    this.brand = brand;
  }

  public String getModelNumber() {
    return modelNumber;
  }

  public void setModelNumber(String modelNumber) {
    this.modelNumber = modelNumber;
  }

  public float getMatchStrength() {
    return matchStrength;
  }

  public void setMatchStrength(float matchStrength) {
    this.matchStrength = matchStrength;
  }

  /**
   * Boxes the float and uses it as a Float key, so a label is found only when the stored strength
   * equals a key exactly; when no key is equal, the Map lookup returns null.
   */
  public String getMatchStrengthString() {
    return ServletConstants.getReverseMatchStrengthMap().get(getMatchStrength());
  }
}
