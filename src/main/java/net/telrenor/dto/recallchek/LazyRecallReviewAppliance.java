/*
 * Serves pages of appliance rows to a PrimeFaces table, filtered by reviewer, by review date range
 * and by whether recalls were identified. Each load call opens a PersistenceInterface and runs a
 * projected criteria search for the page. It then fetches the identified recalls for the returned
 * appliance ids with one native SQL query. Each row becomes an ApplianceDTO carrying its recalls
 * and a model-match flag, and the interface is closed in a finally block. The filters are fixed at
 * construction. The distinct-appliance count runs only on the first load and is then kept in
 * totalResults for later pages.
 */
package net.telrenor.dto.recallchek;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.Recall;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;

/**
 * LazyRecallReviewAppliance
 * 
 * Provides a LazyDataModel of ApplianceDTO's used by PrimeFaces.
 */
public class LazyRecallReviewAppliance extends LazyDataModel<ApplianceDTO> {

  private static final long serialVersionUID = 4255458343620373158L;
  private static Logger log = Logger.getLogger(LazyRecallReviewAppliance.class);
  private Long recallReviewById;
  private Date reviewStartDate;
  private Date reviewEndDate;
  /**
   * Null or empty means no recall filter; "YES" adds an identifiedRecalls alias, and any other
   * valid string adds an IS_EMPTY constraint on identifiedRecalls.
   */
  private String hasRecall;
  /**
   * Used as the direction of both ORDER_BY constraints, review date first and then id.
   */
  private String sort;
  /**
   * Avoids calling the row counter every time PrimeFaces requests a list of
   * results.
   */
  private Integer totalResults = null;

  public LazyRecallReviewAppliance(Long recallReviewById, Date reviewStartDate, Date reviewEndDate,
      String hasRecall, String sort) {
    setRecallReviewById(recallReviewById);
    setReviewStartDate(reviewStartDate);
    setReviewEndDate(reviewEndDate);
    setHasRecall(hasRecall);
    setSort(sort);
  }

  /**
   * <p>
   * PrimeFaces LazyDataModel requires this method to be overwritten to create a
   * list to display results. This counts the number of results once and sets
   * the total rows that the DataModel can provide. It also builds a list of
   * ApplianceDTO's to pass back to the LazyDataModel which PrimeFaces will use
   * for rendering the results table.
   * </p>
   * <p>
   * The overwritten load method signature below provides additional fields that
   * this method doesn't use. Filtering is not implemented.
   * </p>
   */
  @Override
  public List<ApplianceDTO> load(int first, int pageSize, String sortField, SortOrder sortOrder,
      Map<String, FilterMeta> filters) {
    List<ApplianceDTO> applianceDTOs = new ArrayList<ApplianceDTO>();
    PersistenceInterface pi = null;
    List<Object[]> applianceResults = null;
    Map<Long, List<IdentifiedRecallDTO>> recallDTOs = null;
    try {
      pi = new PersistenceInterface();
      // A pageSize of -1 fetches every matching row; any other value fetches pageSize rows
      // starting at offset first.
      applianceResults = pageSize == -1 ? pi.searchClassByCriteria(Appliance.class,
          getSearchConstraintsWithProjections()) : pi.searchClassByCriteria(Appliance.class,
          getSearchConstraintsWithProjections(), pageSize, first);
      recallDTOs = getRecallDTOsByAppliance(pi, applianceResults);
      // The count search returns one row whose first element is cast to Integer. Once set, the
      // cached value is reused, so rows added or removed later do not change the row count of this
      // instance.
      totalResults =
          totalResults == null ? (Integer) pi
              .searchClassByCriteria(Appliance.class, getCountConstraints()).get(0) : totalResults;

      setRowCount(totalResults);
      applianceDTOs.addAll(getApplianceDTOs(pi, applianceResults, recallDTOs));
    } finally {
      if (pi != null) {
        pi.close();
      }
    }
    return applianceDTOs;
  }

  private List<ApplianceDTO> getApplianceDTOs(PersistenceInterface pi,
      List<Object[]> applianceResults, Map<Long, List<IdentifiedRecallDTO>> recallDTOs) {
    List<ApplianceDTO> dtos = new ArrayList<ApplianceDTO>();
    // Reads columns by position, so indexes 0 to 9 must follow the projection order in
    // getSearchConstraintsWithProjections: id, property id, product name, brand, model, serial,
    // notes, photo id, reviewer user name, review date.
    for (Object[] applianceResult : applianceResults) {
      long applianceId = (Long) applianceResult[0];
      long propertyId = (Long) applianceResult[1];
      String nameOfProduct = (String) applianceResult[2];
      String brand = (String) applianceResult[3];
      String modelNumber = (String) applianceResult[4];
      String serialNumber = (String) applianceResult[5];
      String notes = (String) applianceResult[6];
      Long imageId = (Long) applianceResult[7];
      String recallReviewBy = (String) applianceResult[8];
      Date recallReviewDate = (Date) applianceResult[9];
      // Runs the full recall scan of doesModelMatchRecall once for each row.
      boolean modelMatchesRecall = doesModelMatchRecall(pi, modelNumber, brand, nameOfProduct);
      ApplianceDTO applianceDTO =
          new ApplianceDTO(applianceId, propertyId, nameOfProduct, brand, modelNumber, serialNumber,
              notes, imageId, recallReviewBy, recallReviewDate, modelMatchesRecall);
      // Appliances with no identified recall get no setRecalls call.
      if (recallDTOs.containsKey(applianceId)) {
        applianceDTO.setRecalls(recallDTOs.get(applianceId));
      }
      dtos.add(applianceDTO);
    }
    return dtos;
  }

  // Build a map of recall DTOs from Appliance query results
  private Map<Long, List<IdentifiedRecallDTO>> getRecallDTOsByAppliance(PersistenceInterface pi,
      List<Object[]> applianceResults) {
    // Maps each appliance id to its identified recalls; an appliance without any recall has no
    // key.
    Map<Long, List<IdentifiedRecallDTO>> recallDTOs = new HashMap<Long, List<IdentifiedRecallDTO>>();
    List<Long> applianceIds = getApplianceIds(applianceResults);
    // The ids are joined into the IN list, so ids 5 and 9 give "in (5, 9)". Rows come back oldest
    // report first, so each appliance's list is in ascending datereported order.
    String query =
        "select air.appliances_id, ir.datereported, cast(ir.minimumsimilarity as float), ir.recall_id "
            + "from appliances_identifiedrecall air " + "inner join identifiedrecall ir "
            + "on ir.id=air.identifiedrecalls_id " + "where air.appliances_id in ("
            + StringUtils.join(applianceIds, ", ") + ") " + "order by ir.datereported asc";
    // can't run a query when results are empty
    List<Object[]> results =
        applianceResults.size() > 0 ? pi.getSession().createSQLQuery(query).list()
            : new ArrayList<Object[]>();
    for (Object[] result : results) {
      // The native query returns ids as BigInteger and the cast similarity as Double, which is why
      // these conversions are made; a different column type would fail these casts.
      long applianceId = ((BigInteger) result[0]).longValue();
      Date dateReported = (Date) result[1];
      float minSim = new BigDecimal((Double) result[2]).floatValue();
      long recallId = ((BigInteger) result[3]).longValue();
      // Product name, brand and model come from the Recall entity, fetched once per result row
      // even when several rows share a recall id.
      Recall recall = pi.getRecallById(recallId);
      String nameOfProduct = recall.getNameOfProduct();
      String brand = recall.getBrand();
      String modelNumber = recall.getModelNumber();
      IdentifiedRecallDTO dto =
          new IdentifiedRecallDTO(recallId, dateReported, nameOfProduct, brand, modelNumber, minSim);
      // Creates the list on the first row for an appliance and appends to it on later rows.
      if (!recallDTOs.containsKey(applianceId)) {
        recallDTOs.put(applianceId, new ArrayList<IdentifiedRecallDTO>());
      }
      recallDTOs.get(applianceId).add(dto);
    }
    return recallDTOs;
  }

  private List<Long> getApplianceIds(List<Object[]> applianceResults) {
    List<Long> applianceIds = new ArrayList<Long>();
    for (Object[] result : applianceResults) {
      applianceIds.add((Long) result[0]);
    }
    return applianceIds;
  }

  /**
   * Reuses the filter constraints and adds a distinct count of id, so the total counts each
   * appliance once under the same filters as the page query.
   */
  private List<SearchCriteria> getCountConstraints() {
    List<SearchCriteria> constraints = getSearchConstraints();
    constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.DISTINCT_COUNT));
    return constraints;
  }

  private List<SearchCriteria> getSearchConstraints() {
    // Built fresh on every call, so the count and projection variants each append to their own
    // list.
    List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
    constraints.add(new SearchCriteria("recallChek", "recallChek", SearchCriteria.searchTypes.ALIAS));
    constraints.add(new SearchCriteria("recallChek.property", "property",
        SearchCriteria.searchTypes.ALIAS));
    constraints.add(new SearchCriteria("recallReviewBy", "recallReviewBy",
        SearchCriteria.searchTypes.ALIAS));
    constraints.add(new SearchCriteria("appliancePhoto", "appliancePhoto",
        SearchCriteria.searchTypes.ALIAS_LEFT));
    // The start date is moved to the beginning of its day and the end date to the end of its day,
    // so a range from one date to the same date covers that whole day.
    constraints.add(new SearchCriteria("recallReviewedDate",
        FormatUtility.adjustDateBeginningOfDay(getReviewStartDate()),
        FormatUtility.adjustDateEndOfDay(getReviewEndDate()), SearchCriteria.searchTypes.DATE));
    // The reviewer filter applies only when an id was given.
    if (getRecallReviewById() != null) {
      constraints.add(new SearchCriteria("recallReviewBy.id", getRecallReviewById(),
          SearchCriteria.searchTypes.EQUALITY));
    }
    if (ValidationUtility.isValidString(getHasRecall())) {
      log.info("Has Recalls: " + getHasRecall());
      if ("YES".equals(getHasRecall())) {
        log.info("Yes recalls");
        constraints.add(new SearchCriteria("identifiedRecalls", "identifiedRecalls",
            SearchCriteria.searchTypes.ALIAS));
      } else {
        log.info("No Recalls");
        constraints.add(new SearchCriteria("identifiedRecalls", "identifiedRecalls",
            SearchCriteria.searchTypes.IS_EMPTY));
      }
    }
    return constraints;
  }

  private List<SearchCriteria> getSearchConstraintsWithProjections() {
    List<SearchCriteria> constraints = getSearchConstraints();
    // The order of these projections fixes the layout of each Object[] row read in
    // getApplianceDTOs.
    constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.DISTINCT_PROJECTION));
    constraints.add(new SearchCriteria("property.id", "property.id",
        SearchCriteria.searchTypes.PROJECTION));
    constraints
        .add(new SearchCriteria("nameOfProduct", "nameOfProduct",
            SearchCriteria.searchTypes.PROJECTION));
    constraints.add(new SearchCriteria("brand", "brand", SearchCriteria.searchTypes.PROJECTION));
    constraints.add(new SearchCriteria("modelNumber", "modelNumber",
        SearchCriteria.searchTypes.PROJECTION));
    constraints.add(new SearchCriteria("serialNumber", "serialNumber",
        SearchCriteria.searchTypes.PROJECTION));
    constraints.add(new SearchCriteria("notes", "notes", SearchCriteria.searchTypes.PROJECTION));
    constraints.add(new SearchCriteria("appliancePhoto.id", "appliancePhoto.id",
        SearchCriteria.searchTypes.PROJECTION));
    constraints.add(new SearchCriteria("recallReviewBy.userName", "recallReviewBy.userName",
        SearchCriteria.searchTypes.PROJECTION));
    constraints.add(new SearchCriteria("recallReviewedDate", "recallReviewedDate",
        SearchCriteria.searchTypes.PROJECTION));
    // Sorts by review date and then by id in the same direction, so rows with equal dates keep a
    // fixed order across pages.
    constraints.add(new SearchCriteria("recallReviewedDate", getSort(),
        SearchCriteria.searchTypes.ORDER_BY));
    constraints.add(new SearchCriteria("id", getSort(), SearchCriteria.searchTypes.ORDER_BY));
    return constraints;
  }

  /**
   * Returns false for a blank model number; otherwise it scans the recalls and stops at the first
   * match. When a recall has a model number, both models go through getDataPlateTransform, are cut
   * to the shorter length and are compared ignoring case. A common prefix of four or more
   * characters matches on its own. A shorter prefix also needs the recall brand to contain the
   * appliance brand, or the recall's common product names to contain the appliance type. A recall
   * without a model number matches only when both containment tests pass.
   */
  private boolean doesModelMatchRecall(PersistenceInterface pi, String modelNumber, String brand,
      String applianceType) {
    boolean modelMatchesRecall = false;
    if (!ValidationUtility.isValidString(modelNumber)) {
      return modelMatchesRecall;
    }
    // pi.getRecalls() is called again for every appliance row that is checked.
    for (Recall recall : pi.getRecalls()) {
      if (ValidationUtility.isValidString(recall.getModelNumber())) {
        String formattedRecallModelNumber = RecallUtility.getDataPlateTransform(recall
            .getModelNumber());
        String formattedModelNumber = RecallUtility.getDataPlateTransform(modelNumber);
        // For example, if the transforms give "ABC123" and "abc1", both are cut to four
        // characters, compare equal and match outright. "AB" against "AB7" compares only two
        // characters and then needs the brand or type test.
        int shortestStringLength =
            formattedRecallModelNumber.length() <= formattedModelNumber.length() ? formattedRecallModelNumber
                .length() : formattedModelNumber.length();
        formattedRecallModelNumber = formattedRecallModelNumber.substring(0, shortestStringLength);
        formattedModelNumber = formattedModelNumber.substring(0, shortestStringLength);
        // If a transform yields an empty string, the shortest length is 0 and the empty prefixes
        // compare equal, which leaves the result to the brand or type test.
        if (formattedRecallModelNumber.equalsIgnoreCase(formattedModelNumber)) {
          if (shortestStringLength >= 4) {
            modelMatchesRecall = true;
          } else if (ValidationUtility.isValidString(brand)
              && ValidationUtility.isValidString(recall.getBrand())
              && recall.getBrand().toUpperCase().contains(brand.toUpperCase())) {
            modelMatchesRecall = true;
          } else if (ValidationUtility.isValidString(applianceType)
              && ValidationUtility.isValidString(recall.getCommonProductNames())
              && recall.getCommonProductNames().toUpperCase().contains(applianceType.toUpperCase())) {
            modelMatchesRecall = true;
          }
          if (modelMatchesRecall) {
            break;
          }
        }
      } else {
        if (ValidationUtility.isValidString(brand)
            && ValidationUtility.isValidString(recall.getBrand())
            && recall.getBrand().toUpperCase().contains(brand.toUpperCase())
            && ValidationUtility.isValidString(applianceType)
            && ValidationUtility.isValidString(recall.getCommonProductNames())
            && recall.getCommonProductNames().toUpperCase().contains(applianceType.toUpperCase())) {
          modelMatchesRecall = true;
          break;
        }
      }
    }
    return modelMatchesRecall;
  }

  public Date getReviewStartDate() {
    return reviewStartDate;
  }

  public void setReviewStartDate(Date reviewStartDate) {
    this.reviewStartDate = reviewStartDate;
  }

  public Date getReviewEndDate() {
    return reviewEndDate;
  }

  public void setReviewEndDate(Date reviewEndDate) {
    this.reviewEndDate = reviewEndDate;
  }

  public String getSort() {
    return sort;
  }

  public void setSort(String sort) {
    this.sort = sort;
  }

  public Long getRecallReviewById() {
    return recallReviewById;
  }

  public void setRecallReviewById(Long recallReviewById) {
    this.recallReviewById = recallReviewById;
  }

  public String getHasRecall() {
    return hasRecall;
  }

  public void setHasRecall(String hasRecall) {
    this.hasRecall = hasRecall;
  }
}
