/*
 * Defines a persisted product that records the appliances found at a property and tracks where
 * their recall report stands. The form builders (getInputFields, getRestrictedInputFields,
 * getAppointmentInputFields) return ordered maps of HTML elements whose keys carry a row index,
 * such as appliance0, make0 and serial0. The value readers (getValues, getValuesRestricted) fill
 * those same keys from the stored appliances. The savers (setValues, setValuesRestricted,
 * setAppliances) turn the submitted keys back into new Appliance objects and pass them to
 * mergeAppliances. That method either updates the stored records in place or deletes and replaces
 * them. Emails are kept on the owning property, while appliances1 and releaseStatus are the state
 * that the savers change.
 */
package net.telrenor.data.products;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Transient;

import net.authorize.aim.AIMTransactionResponse;
import net.telrenor.controllers.recallchek.EmailController;
import net.telrenor.data.FieldChangeEvents;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.servlets.employees.PropertyInputConditions;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.users.User;
import net.rws.common.data.LOBWrapper;
import net.rws.common.html.AutoCompleteText;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.html.TimePicker;
import net.rws.common.html.Zipcode;
import net.rws.common.util.ImageUtility;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;

/**
 * Class to hold information for the RecallChek product.
 */
@Entity
public class RecallChek extends Product
{
  private static final long serialVersionUID = 6416704107686276440L;

  private static Logger log = Logger.getLogger(RecallChek.class);

  /**
   * One shared cryptographic generator supplies the characters of every new encryptedId.
   */
  private static final SecureRandom ID_RANDOM = new SecureRandom();

  private static final String RESULTS_COLOR = "green";

  /**
   * The CSS class that setRecallChekClass puts on the email fields and the appliance table.
   * getHtmlClass returns it too, so the markup and the class name stay the same.
   */
  private static final String CLASS = "recallChekClass";

  /**
   * These are preview limits only. They are written into inline max-width and max-height styles
   * and never change the stored image.
   */
  private static final String DISPLAY_IMAGE_WIDTH = "700px";

  private static final String DISPLAY_IMAGE_HEIGHT = "550px";
  
  /**
   * Upper bound in pixels for both width and height when getFinalApplianceImage shrinks an
   * oversized upload.
   */
  public static final int SAVE_IMAGE_DIMENSION = 1500;
  
  /**
   * New instances start UNRELEASED. In this class a photo upload moves the status to
   * PENDING_IMAGE_ENTRY, an appointment save moves it to PENDING_DATA, and a replaced appliance
   * set moves it back to UNRELEASED.
   */
  private ReleaseStatus releaseStatus = ReleaseStatus.UNRELEASED;
  
  /**
   * The mapping is held by the recallChek field on Appliance and is loaded lazily. Ordering by id
   * keeps list position i in line with the form fields that end in i, which the readers, the
   * builders and mergeAppliances all rely on. Cascade ALL lets appliances added to this list be
   * persisted along with this entity.
   */
  @OneToMany(targetEntity = Appliance.class, cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "recallChek")
  @OrderBy(value = "id")
  private List<Appliance> appliances1;

  private boolean marketable;
  
  private String encryptedId;
  
  public enum ReleaseStatus
  {
    RELEASED,
    PENDING_RELEASE,
    UNRELEASED,
    FAILED,
    RT_REVIEW,
    PENDING_DATA,
    PENDING_IMAGE_ENTRY,
    SYSTEM_FAILURE
  }
  
  /**
   * Payment response, loaded eagerly and cascaded with this entity.
   */
  @OneToOne(targetEntity = AIMTransactionResponse.class, fetch = FetchType.EAGER, cascade = CascadeType.ALL)
  private AIMTransactionResponse transactionResponse;
  
  private String promoCode;
  
  private float price;
  
  private boolean underRTReview;
  
  /**
   * Besides being the owner, this user is also the one recorded on the change event when
   * mergeAppliances resets the status.
   */
  @OneToOne(cascade =  CascadeType.ALL, targetEntity = User.class)
  private User user;

  /**
   * Transient: never persisted, so it lasts only as long as this object.
   */
  @Transient
  private String userName;
  
  /**
   * Transient like userName, so it is never written to storage.
   */
  @Transient
  private String password;
  
  public String getUserName()
  {
    return userName;
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  /**
   * Sets the service identifiers on the inherited Product fields and marks the product marketable.
   * Each construction also draws a new encryptedId of EmailController.ENCRYPTED_ID_LENGTH
   * characters, using letters and digits only, from ID_RANDOM.
   */
  public RecallChek()
  {
    super();
    serviceName = "RecallChek";
    serviceId = "recallchek";
    marketable = true;
    setEncryptedId(RandomStringUtils.random(EmailController.ENCRYPTED_ID_LENGTH, 0, 0, true, true, null, ID_RANDOM));
  }

  public ReleaseStatus getReleaseStatus()
  {
    return releaseStatus;
  }
  
  /**
   * Audited setter. When the status really changes, including a change to or from null, it appends
   * a FieldChangeEvents record before assigning, so the old value is read first. Setting the
   * current value again records nothing. Example: going from UNRELEASED to PENDING_DATA adds one
   * event with old value "UNRELEASED", new value "PENDING_DATA" and the given user.
   */
  public void setReleaseStatus(ReleaseStatus releaseStatus, User user)
  {
    // The first clause covers a non-null value that differs from the current one. The second
    // covers null replacing a non-null status.
    if ((releaseStatus != null && !releaseStatus.equals(getReleaseStatus())) || (releaseStatus == null && releaseStatus != getReleaseStatus()))
    {
      FieldChangeEvents changeEvent = new FieldChangeEvents();
      changeEvent.setFieldName("releaseStatus");
      changeEvent.setNewValue(releaseStatus != null ? releaseStatus.toString() : null);
      changeEvent.setOldValue(this.releaseStatus != null ? this.releaseStatus.toString() : null);
      changeEvent.setUser(user);
      getFieldChangeEvents().add(changeEvent);
    }
    
    this.releaseStatus = releaseStatus;
  }
  
  /**
   * Unaudited setter. The upload and appointment paths below use it, so their status changes leave
   * no FieldChangeEvents record.
   */
  public void setReleaseStatus(ReleaseStatus releaseStatus)
  {
    this.releaseStatus = releaseStatus;
  }

  public boolean isMarketable()
  {
    return marketable;
  }


  public void setMarketable(boolean marketable)
  {
    this.marketable = marketable;
  }


  public String getEncryptedId()
  {
    return encryptedId;
  }


  public void setEncryptedId(String encryptedId)
  {
    this.encryptedId = encryptedId;
  }

  /**
   * Fetches and dereferences each of the four keys directly, so all four must already be in the
   * map. Both form builders add them before calling this method.
   */
  private void setRecallChekClass(Map<String, Element> elements)
  {
    (elements.get("sellersAttorneyEmail")).getAttributes().put("class", CLASS);
    (elements.get("buyersAttorneyEmail")).getAttributes().put("class", CLASS);
    (elements.get("otherEmail")).getAttributes().put("class", CLASS);
    (elements.get("appliance")).getAttributes().put("class", CLASS);
  }

  /** {@inheritDoc} */
  @Override
  public Map<String, Element> getInputFields(Object inputConditions)
  {
    // The caller must pass a PropertyInputConditions, or the cast fails.
    PropertyInputConditions propertyInputConditions = (PropertyInputConditions)inputConditions;
    propertyInputConditions.getPi();
    Map<String, Element> inputs = new LinkedHashMap<String, Element>();
    boolean hasHomePhoto = propertyInputConditions.isHasHomePhoto();
    // A propertyId of zero means a new property. Any other value means an edit, which changes the
    // address events and allows the Clear Appliances button.
    boolean isEditing = propertyInputConditions.getPropertyId() != 0;

    // For a new property, the address box also calls getExistingProperties with itself and the
    // company id. During an edit it only runs codeAddress.
    String addressEvents = isEditing ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + propertyInputConditions.getCompanyId() + ")";
    long propertyId = propertyInputConditions.getPropertyId();

    // With no current user the role is empty, which leaves editRecalls false.
    String role = propertyInputConditions.getCurrentUser() != null ? propertyInputConditions.getCurrentUser().getRole() : "";
    // Only the admin and employeeadmin roles get the per-row Manage Recalls link.
    boolean editRecalls = "admin".equals(role) || "employeeadmin".equals(role);

    // Names of client-side arrays that feed the autocomplete boxes. Both builders use the same
    // names.
    String applianceArray = "applianceArray";
    String makeArray = "makeArray";
    String notesArray = "notesArray";
    String agentEmailsArray = "buyersAgentEmailArray";
    String inspectorNamesArray = "inspectorNameArray";
    String streetsArray = "addressArray";

    // Because the map is a LinkedHashMap, the fields come back in the order they are put here.
    inputs.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Input.Validation.INTEGER, "", ""));
    inputs.put("propertyId", new Hidden("propertyId", "", false, Input.Validation.INTEGER, "", ""));
    inputs.put("numAppliance", new Hidden("numAppliance", "", false, Input.Validation.INTEGER, "", ""));
    inputs.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Input.Validation.STRING, "*Client's First Name Required", ""));
    inputs.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Input.Validation.STRING, "*Client's Last Name Required", ""));
    AutoCompleteText address = new AutoCompleteText("address", "Address", true, Input.Validation.STRING, "*Address Required", "", streetsArray);
    address.getAttributes().put("onfocus", addressEvents);
    address.getAttributes().put("onblur", addressEvents);
    inputs.put("address", address);
    
    inputs.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, propertyInputConditions.getFormName()));
    inputs.put("city", new Text("city", "City", true, Input.Validation.STRING, "*City Required", ""));
    inputs.put("state", new Text("state", "State/Province", true, Input.Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
    inputs.put("clientEmail", new Text("clientEmail", "Client Email", false, Input.Validation.EMAIL, "*Client Email Required", "*Email required in XXX@XXX.XXX format", 50));
    inputs.put("buyersAgentEmail", new AutoCompleteText("buyersAgentEmail", "Buyers Agent Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
    inputs.put("sellersAgentEmail", new AutoCompleteText("sellersAgentEmail", "Listing Agent Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
    inputs.put("buyersAttorneyEmail", new Text("buyersAttorneyEmail", "Buyers Attorney Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", 50));
    inputs.put("sellersAttorneyEmail", new Text("sellersAttorneyEmail", "Sellers Attorney Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", 50));
    inputs.put("otherEmail", new Text("otherEmail", "Other Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", 50));
    inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Input.Validation.PHONE, "", "*Phone number required in DDD-DDD-DDDD format"));
    inputs.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Input.Validation.STRING, "", "", inspectorNamesArray));
    inputs.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
    inputs.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
    // The option values are "T" for Buyer and "F" for Seller.
    Input input = new Select("serviceFor", "Performed Service For", true, Input.Validation.STRING, "", "");
    ((Select) input).getPossibleValues().put("Buyer", "T");
    ((Select) input).getPossibleValues().put("Seller", "F");
    inputs.put("serviceFor", input);
    // If a home photo exists, the label links to /ShowLogo for this propertyId. Otherwise the
    // label marks the photo as optional.
    if (hasHomePhoto)
    {
      inputs.put("homePhoto", new File("homePhoto", "House Photo(<a rel=\"shadowbox[];player=img;\" href=\"/ShowLogo?propertyId=" + propertyId + "\">View</a>)", false, Input.Validation.IMAGE_FILE, "", ""));
    }
    else
    {
      inputs.put("homePhoto", new File("homePhoto", "House Photo(Optional)", false, Input.Validation.IMAGE_FILE, "", ""));
    }

    // The header adds seven cells, and each appliance row adds seven: number, appliance, make,
    // model, serial, notes, and a button or blank. The extra rows for photos, recall links and
    // results also fill seven columns through colspans (1+2+4 or 1+6), which matches the 7 passed
    // to Table.
    java.util.List<Element> applianceTableElements = new ArrayList<Element>();
    // The row count comes from the request, not from the stored list, so it can be larger than
    // getAppliances1().size(). Every lookup of a stored appliance below checks the index first.
    int appliancesInProperty = propertyInputConditions.getNumberOfAppliances();
    applianceTableElements.add(new Element(""));
    applianceTableElements.add(new Element("Appliance"));
    applianceTableElements.add(new Element("Make"));
    applianceTableElements.add(new Element("Model Number"));
    applianceTableElements.add(new Element("Serial Number"));
    applianceTableElements.add(new Element("Notes"));
    applianceTableElements.add(new Element(""));
    int rows = 7;
    for (int i = 0; i < appliancesInProperty; i++)
    {
      applianceTableElements.add(new Element((i + 1) + "."));
      applianceTableElements.add(new AutoCompleteText("appliance" + i, "", false, Input.Validation.STRING, "", "", applianceArray));
      applianceTableElements.add(new AutoCompleteText("make" + i, "", false, Input.Validation.STRING, "", "", makeArray));
      applianceTableElements.add(new Text("model" + i, "", false, Input.Validation.STRING, "", ""));
      applianceTableElements.add(new Text("serial" + i, "", false, Input.Validation.STRING, "", ""));
      applianceTableElements.add(new AutoCompleteText("notes" + i, "", false, Input.Validation.STRING, "", "", notesArray));

      // Buttons fill the seventh cell of the first rows only: row 0 gets Add More Appliances, row
      // 1 the picture toggle, and row 2 Clear Appliances when editing. Example: a new property
      // with three rows gets a blank cell in row 2, and a one-row form shows only Add More
      // Appliances. Each button also receives isLockUI.
      if (i == 0)
      {
        applianceTableElements.add(new Submit("moreAppliances", "Add More Appliances", propertyInputConditions.isLockUI()));
      }
      else if (i == 1)
      {
        // The label reads Hide when the upload rows below are showing, because it uses the same
        // condition that opens them.
        if (ReleaseStatus.PENDING_IMAGE_ENTRY.equals(releaseStatus) || propertyInputConditions.isShowImages())
        {
          applianceTableElements.add(new Submit("showHideImages", "Hide Pic Upload", propertyInputConditions.isLockUI()));
        }
        else
        {
          applianceTableElements.add(new Submit("showHideImages", "Upload Data Plate Pics", propertyInputConditions.isLockUI()));
        }
      }
      else if (i == 2 && isEditing)
      {
        applianceTableElements.add(new Submit("clearAppliances", "Clear Appliances", propertyInputConditions.isLockUI()));
      }
      else
      {
        applianceTableElements.add(new Element(""));
      }
        
      // Upload rows open while the report awaits image entry, or when the user has asked for them.
      if (ReleaseStatus.PENDING_IMAGE_ENTRY.equals(releaseStatus) || propertyInputConditions.isShowImages())
      {
        File file = new File("appliancePhoto" + i, "Upload Data Plate Pic" + "<br/>", false, "", "");
        Element message = null;
        Element cancelMsg = new Element("<font color=\"red\">*Fill Out Appliance and Make Fields Above.<br/>Make sure Model Number is Visible in Image</font>");
        Element imageElement = null;
        // A stored preview is shown only when a persisted appliance exists at this index and has a
        // photo. It is served from /ShowLogo by appliance id.
        if (i < getAppliances1().size())
        {
          Appliance appliance = getAppliances1().get(i);
          if (appliance.getAppliancePhoto() != null)
          {
            imageElement = new Element("<img src=\"/ShowLogo?applianceId=" + appliance.getId() + "\" style=\"max-width: " + DISPLAY_IMAGE_WIDTH + "; max-height: " + DISPLAY_IMAGE_HEIGHT + "\"/>");
            imageElement.setColspan(6);
          }
        }

        // The red instruction appears only when the row has no image. Otherwise an empty message
        // cell still fills the four columns, so the row stays seven wide.
        if (imageElement == null)
        {
          message = new Element("<font color=\"red\">*Fill Out Appliance and Make Fields Above.<br/>Make sure Model Number is Visible in Image</font>");
        }
        else
        {
          message = new Element("");
        }
        
        file.setColspan(2);
        message.setColspan(4);
        message.setAlignment(Element.Alignment.left);
        applianceTableElements.add(new Element(""));
        applianceTableElements.add(file);
        applianceTableElements.add(message);
        // The image row is a blank number cell followed by the six-column image.
        if (imageElement != null)
        {
          applianceTableElements.add(new Element(""));
          applianceTableElements.add(imageElement);
        }
      }

      // The link passes the appliance id and row index to loadManageIdentifiedRecall. It is
      // therefore drawn only for stored appliances with a non-zero id.
      if (editRecalls && i < getAppliances1().size() && getAppliances1().get(i).getId() != 0)
      {
        Appliance appliance = getAppliances1().get(i);
        Element element = new Element("<a href=\"#\" onclick=\"return loadManageIdentifiedRecall('" + appliance.getId() + "', '" + i + "');\">Manage Recalls</a>", Element.Alignment.left);
        element.setColspan(6);
        applianceTableElements.add(new Element(""));
        applianceTableElements.add(element);
      }
      // Results are appended after each row's cells, so they appear directly under that appliance.
      addRecallResults(applianceTableElements, i);
    }

    Table applianceTable = new Table(applianceTableElements, rows);
    applianceTable.setName("appliance");
    inputs.put("appliance", applianceTable);

    setRecallChekClass(inputs);

    return inputs;
  }

  /**
   * Adds a row holding a div whose id is IdentifiedRecalls plus the index, wrapping the table from
   * ServletUtility.getIdentifiedRecallsTable. An index with no stored appliance adds nothing. The
   * indexed id gives each appliance's results its own element.
   */
  private void addRecallResults(List<Element> elements, int applianceIndex)
  {
    if (getAppliances1().size() <= applianceIndex)
    {
      return;
    }
    Appliance appliance = getAppliances1().get(applianceIndex);
    List<IdentifiedRecall> identifiedRecalls = appliance.getIdentifiedRecalls();
    Element identifiedRecallsElement = new Element("<div id=\"IdentifiedRecalls" + applianceIndex + "\">" + ServletUtility.getIdentifiedRecallsTable(identifiedRecalls) + "</div>", Element.Alignment.left);
    identifiedRecallsElement.setColspan(6);
    elements.add(new Element(""));
    elements.add(identifiedRecallsElement);
  }

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Element> getRestrictedInputFields(Object inputConditions)
  {
    // Restricted form. The address is plain text with no existing-property lookup, the serial and
    // notes columns are optional, and there are four toggle buttons. Image previews prefer an
    // upload still held in the file cache over the stored photo.
    PropertyInputConditions propertyInputConditions = (PropertyInputConditions)inputConditions;
    boolean isEditing = propertyInputConditions.getPropertyId() != 0;
    PersistenceInterface pi = propertyInputConditions.getPi();
    Map<String, Element> inputs = new LinkedHashMap<String, Element>();
    // Holds uploaded bytes under the field name plus "fileBytes", which lets the form preview an
    // image that is not yet saved.
    Map<String, byte[]> fileCache = propertyInputConditions.getFileCache();

    String applianceArray = "applianceArray";
    String makeArray = "makeArray";
    String notesArray = "notesArray";
    String agentEmailsArray = "buyersAgentEmailArray";
    String inspectorNamesArray = "inspectorNameArray";
    boolean hasHomePhoto = propertyInputConditions.isHasHomePhoto();
    long propertyId = propertyInputConditions.getPropertyId();

    inputs.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Input.Validation.INTEGER, "", ""));
    inputs.put("propertyId", new Hidden("propertyId", "", false, Input.Validation.INTEGER, "", ""));
    inputs.put("numAppliance", new Hidden("numAppliance", "", false, Input.Validation.INTEGER, "", ""));
    inputs.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Input.Validation.STRING, "*Client's First Name Required", ""));
    inputs.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Input.Validation.STRING, "*Client's Last Name Required", ""));
    // The address is a plain Text here, not an autocomplete box, and only runs codeAddress on
    // blur.
    Text address = new Text("address", "Address", true, Input.Validation.STRING, "*Address Required", "");
    address.getAttributes().put("onblur", "codeAddress()");
    inputs.put("address", address);
    inputs.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, propertyInputConditions.getFormName()));
    inputs.put("city", new Text("city", "City", true, Input.Validation.STRING, "*City Required", ""));
    inputs.put("state", new Text("state", "State/Province", true, Input.Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
    inputs.put("clientEmail", new Text("clientEmail", "Client Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", 50));
    inputs.put("buyersAgentEmail", new AutoCompleteText("buyersAgentEmail", "Buyers Agent Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
    inputs.put("sellersAgentEmail", new AutoCompleteText("sellersAgentEmail", "Listing Agent Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
    inputs.put("buyersAttorneyEmail", new Text("buyersAttorneyEmail", "Buyers Attorney Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", 50));
    inputs.put("sellersAttorneyEmail", new Text("sellersAttorneyEmail", "Sellers Attorney Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", 50));
    inputs.put("otherEmail", new Text("otherEmail", "Other Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", 50));
    inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Input.Validation.PHONE, "", "*Phone number required in DDD-DDD-DDDD format"));
    inputs.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Input.Validation.STRING, "", "", inspectorNamesArray));
    inputs.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
    inputs.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
    Input input = new Select("serviceFor", "Performed Service For", true, Input.Validation.STRING, "", "");
    ((Select) input).getPossibleValues().put("Buyer", "T");
    ((Select) input).getPossibleValues().put("Seller", "F");
    inputs.put("serviceFor", input);
    if (hasHomePhoto)
    {
      inputs.put("homePhoto", new File("homePhoto", "House Photo(<a rel=\"shadowbox[];player=img;\" href=\"/ShowLogo?propertyId=" + propertyId + "\">View</a>)", false, Input.Validation.IMAGE_FILE, "", ""));
    }
    else
    {
      inputs.put("homePhoto", new File("homePhoto", "House Photo(Optional)", false, Input.Validation.IMAGE_FILE, "", ""));
    }

    java.util.List<Element> applianceTableElements = new ArrayList<Element>();
    int appliancesInProperty = propertyInputConditions.getNumberOfAppliances();
    applianceTableElements.add(new Element(""));
    applianceTableElements.add(new Element("Appliance"));
    applianceTableElements.add(new Element("Make"));
    applianceTableElements.add(new Element("Model Number"));
    // When a column is hidden its header cell stays but is blank, so every row still has seven
    // cells.
    if (propertyInputConditions.isShowSN())
    {
      applianceTableElements.add(new Element("Serial Number"));
    }
    else
    {
      applianceTableElements.add(new Element(""));
    }
    
    if (propertyInputConditions.isShowNotes())
    {
      applianceTableElements.add(new Element("Notes"));
    }
    else
    {
      applianceTableElements.add(new Element(""));
    }
    applianceTableElements.add(new Element(""));
    int rows = 7;
    for (int i = 0; i < appliancesInProperty; i++)
    {
      applianceTableElements.add(new Element((i + 1) + "."));
      applianceTableElements.add(new AutoCompleteText("appliance" + i, "", false, Input.Validation.STRING, "", "", applianceArray));
      applianceTableElements.add(new AutoCompleteText("make" + i, "", false, Input.Validation.STRING, "", "", makeArray));
      applianceTableElements.add(new Text("model" + i, "", false, Input.Validation.STRING, "", ""));
   
      // A hidden column still gets a Hidden element with the same field name, so the cell is
      // filled and the indexed key stays in the form.
      if (propertyInputConditions.isShowSN())
      {
        applianceTableElements.add(new Text("serial" + i, "", false, Input.Validation.STRING, "", ""));
      }
      else
      {
        applianceTableElements.add(new Hidden("serial" + i, "", false, Input.Validation.STRING, "", ""));
      }
      
      if (propertyInputConditions.isShowNotes())
      {
        applianceTableElements.add(new AutoCompleteText("notes" + i, "", false, Input.Validation.STRING, "", "", notesArray));
      }
      else
      {
        applianceTableElements.add(new Hidden("notes" + i, "", false, Input.Validation.STRING, "", ""));
      }

      // Buttons by row: 0 adds rows, 1 toggles serials, 2 toggles notes, 3 toggles picture upload,
      // and 4 clears appliances when editing. A short form loses the later buttons. Example: with
      // two rows, only Add More Appliances and the serial toggle are drawn.
      if (i == 0)
      {
        applianceTableElements.add(new Submit("moreAppliances", "Add More Appliances", propertyInputConditions.isLockUI()));
      }
      else if (i == 1)
      {
        String label = propertyInputConditions.isShowSN() ? "Hide Serial Numbers" : "Show Serial Numbers"; 
        applianceTableElements.add(new Submit("showHideSN", label, propertyInputConditions.isLockUI()));
      }
      else if (i == 2)
      {
        String label = propertyInputConditions.isShowNotes() ? "Hide Notes" : "Show Notes"; 
        applianceTableElements.add(new Submit("showHideNotes", label, propertyInputConditions.isLockUI()));
      }
      else if (i == 3)
      {
        String label = propertyInputConditions.isShowImages() ? "Hide Pic Upload" : "Upload Data Plate Pic"; 
        applianceTableElements.add(new Submit("showHideImages", label, propertyInputConditions.isLockUI()));
      }
      else if (i == 4 && isEditing)
      {
        applianceTableElements.add(new Submit("clearAppliances", "Clear Appliances", propertyInputConditions.isLockUI()));
      }
      else
      {
        applianceTableElements.add(new Element(""));
      }
        
      // Unlike getInputFields, only the user's toggle opens the upload rows here. A
      // PENDING_IMAGE_ENTRY status alone does not.
      if (propertyInputConditions.isShowImages())
      {
        File file = new File("appliancePhoto" + i, "Upload Data Plate Pic" + "<br/>", false, "", "");
        Element message = null;
        Element cancelMsg = new Element("<font color=\"red\">*Fill Out Appliance and Make Fields Above.<br/>Make sure Model Number is Visible in Image</font>");
        Element imageElement = null;
        String appliancePhotoField = "appliancePhoto" + i + "fileBytes";
        // A fresh upload for this row takes precedence over the stored photo and is previewed
        // through /ShowLogo by its cache key.
        if (fileCache.containsKey(appliancePhotoField))
        {
          imageElement = new Element("<img src=\"/ShowLogo?fileName=" + appliancePhotoField + "\" style=\"max-width: " + DISPLAY_IMAGE_WIDTH + "; max-height: " + DISPLAY_IMAGE_HEIGHT + "\"/>");
          imageElement.setColspan(6);
        }
        else if (i < getAppliances1().size())
        {
          Appliance appliance = getAppliances1().get(i);
          if (appliance.getAppliancePhoto() != null)
          {
            imageElement = new Element("<img src=\"/ShowLogo?applianceId=" + appliance.getId() + "\" style=\"max-width: " + DISPLAY_IMAGE_WIDTH + "; max-height: " + DISPLAY_IMAGE_HEIGHT + "\"/>");
            imageElement.setColspan(6);
          }
        }

        if (imageElement == null)
        {
          message = new Element("<font color=\"red\">*Fill Out Appliance and Make Fields Above.<br/>Make sure Model Number is Visible in Image</font>");
        }
        else
        {
          message = new Element("");
        }

        file.setColspan(2);
        message.setColspan(4);
        message.setAlignment(Element.Alignment.left);
        applianceTableElements.add(new Element(""));
        applianceTableElements.add(file);
        applianceTableElements.add(message);
        if (imageElement != null)
        {
          applianceTableElements.add(new Element(""));
          applianceTableElements.add(imageElement);
        }
      }
    }

    Table applianceTable = new Table(applianceTableElements, rows);
    applianceTable.setName("appliance");
    inputs.put("appliance", applianceTable);

    setRecallChekClass(inputs);

    return inputs;
  }

  /** {@inheritDoc} */
  @Override
  public void setValues(Map<String, Object> values, PropertyInputConditions inputConditions)
  {
    // Saves the five email lists to the property, builds a new Appliance for each non-empty row,
    // and hands the result to mergeAppliances. Stored appliances stay untouched until the merge
    // decides what to do.
    List<Appliance> newAppliances = new ArrayList<Appliance>();
    PersistenceInterface pi = inputConditions.getPi();
    getProperty().setBuyersAgentEmails((String) values.get("buyersAgentEmail"));
    getProperty().setBuyersAttorneyEmails((String) values.get("buyersAttorneyEmail"));
    getProperty().setOtherEmails((String) values.get("otherEmail"));
    getProperty().setSellersAgentEmails((String) values.get("sellersAgentEmail"));
    getProperty().setSellersAttorneyEmails((String) values.get("sellersAttorneyEmail"));
    for (int i = 0; i < inputConditions.getNumberOfAppliances(); i++)
    {
      String nameOfProduct = (String) values.get("appliance" + i);
      String brand = (String) values.get("make" + i);
      String model = (String) values.get("model" + i);
      String serial = (String) values.get("serial" + i);
      String notes = (String) values.get("notes" + i);
      byte[] appliancePhoto = (byte[])values.get("appliancePhoto" + i + "fileBytes");
      // A row is kept when the name, make or model has non-blank text; a serial or notes value
      // alone is not enough. Example: a row with only serial "123" is dropped, while a row with
      // only make "Acme" is kept.
      if ((nameOfProduct != null && nameOfProduct.trim().length() > 0) || (brand != null && brand.trim().length() > 0) || (model != null && model.trim().length() > 0))
      {
        Appliance appliance = new Appliance(this);
        appliance.setBrand(brand);
        appliance.setModelNumber(model);
        appliance.setNameOfProduct(nameOfProduct);
        appliance.setNotes(notes);
        appliance.setSerialNumber(serial);
        // The photo is shrunk if it is large, wrapped for storage, and also kept as transient
        // bytes. The status then moves to PENDING_IMAGE_ENTRY through the unaudited setter.
        if (appliancePhoto != null)
        {
          byte[] finalApplianceImage = getFinalApplianceImage(appliancePhoto);
          appliance.setAppliancePhoto(new LOBWrapper(finalApplianceImage, true, "image.jpg"));
          appliance.getAppliancePhoto().setTransientFileBytes(finalApplianceImage);
          setReleaseStatus(ReleaseStatus.PENDING_IMAGE_ENTRY);
        }
        
        newAppliances.add(appliance);
      }
      else if (appliancePhoto != null)
      {
        Appliance appliance = new Appliance(this);
        byte[] finalApplianceImage = getFinalApplianceImage(appliancePhoto);
        appliance.setAppliancePhoto(new LOBWrapper(finalApplianceImage));
        appliance.getAppliancePhoto().setTransientFileBytes(finalApplianceImage);
        setReleaseStatus(ReleaseStatus.PENDING_IMAGE_ENTRY);
        newAppliances.add(appliance);
      }
    }

    // With multiInspectorSubmit false, every stored appliance takes part in the merge.
    mergeAppliances(pi, getAppliancesForMerge(getAppliances1(), false, null, inputConditions.getCurrentUser()), newAppliances, false);
  }

  /**
   * Chooses which stored appliances a submission may replace. A normal submit takes them all. A
   * multi-inspector submit takes only those whose integrator and submitter equal the given ones,
   * which leaves other submitters' appliances alone. The result is a new list, so removing from it
   * does not by itself change getAppliances1().
   */
  private List<Appliance> getAppliancesForMerge(List<Appliance> appliances, boolean multiInspectorSubmit, IntegrationAccount integrator, User submittedBy)
  {
    List<Appliance> appliancesForMerge = new ArrayList<Appliance>();
    for (Appliance appliance : appliances)
    {
      if (multiInspectorSubmit)
      {
        // In this mode integrator and submittedBy must be non-null, because equals is called on
        // them.
        if (integrator.equals(appliance.getIntegrator()) && submittedBy.equals(appliance.getSubmittedBy()))
        {
          appliancesForMerge.add(appliance);
        }
      }
      else
      {
        appliancesForMerge.add(appliance);
      }
    }
    return appliancesForMerge;
  }


  /**
   * Compares submitted and stored appliances position by position. A count mismatch, a pair that
   * isSameAppliance rejects, or any submitted photo causes all the selected stored appliances to
   * be deleted and the new ones added. Otherwise serial and notes are copied onto the stored
   * records, which keeps them and their identified recalls. Example: stored [Washer, Dryer]
   * against submitted [Washer, Dryer] with a new serial updates that serial, while submitting
   * [Washer, Dryer, Oven] deletes both and adds three.
   */
  private void mergeAppliances(PersistenceInterface pi, List<Appliance> existingAppliances, List<Appliance> newAppliances, boolean multiInspectorSubmit)
  {
    boolean appliancesChanged = false;
    // The loop runs to the longer list so an extra item on either side is noticed. The first
    // difference ends the scan.
    for (int i = 0; i < newAppliances.size() || i < existingAppliances.size(); i++)
    {
      Appliance newAppliance = i < newAppliances.size() ? newAppliances.get(i) : null;
      Appliance existingAppliance = i < existingAppliances.size() ? existingAppliances.get(i) : null;
      if (newAppliance != null && existingAppliance == null)
      {
        log.info("New Appliance detected. No existing appliance for index");
        appliancesChanged = true;
        break;
      }
      else if (newAppliance == null && existingAppliance != null)
      {
        log.info("Existing appliance detected. No new appliance for index");
        appliancesChanged = true;
        break;
      }
      else if (!newAppliance.isSameAppliance(existingAppliance))
      {
        log.info("Changes record for appliance " + existingAppliance.getModelNumber());
        appliancesChanged = true;
        break;
      }
      else if (newAppliance.getAppliancePhoto() != null)
      {
        log.info("New appliance image uploaded for " + newAppliance.getNameOfProduct() + " " + newAppliance.getBrand());
        appliancesChanged = true;
        break;
      }
      else
      {
        log.info("No changes recorded for appliance " + existingAppliance.getId() + " updating serial number to " + newAppliance.getSerialNumber());
        existingAppliance.setSerialNumber(newAppliance.getSerialNumber());
        existingAppliance.setNotes(newAppliance.getNotes());
      }
    }

    if (appliancesChanged)
    {
      log.info("Appliances changed.  Removing old appliances and replacing with new ones");
      // Each pass deletes the head, so i pairs the current head with the new appliance at the same
      // position. If the stored appliance has a photo and its new counterpart has none, the photo
      // moves across and is cleared on the old record before deletion. Example: with stored [A
      // with photo, B] and submitted [A2, B2] with no photos, A2 takes A's photo.
      int i = 0;
      while (existingAppliances.size() > 0)
      {
        Appliance existingAppliance = existingAppliances.get(0);
        if (existingAppliance.getAppliancePhoto() != null)
        {
          Appliance newAppliance = i < newAppliances.size() ? newAppliances.get(i) : null;
          if (newAppliance != null && newAppliance.getAppliancePhoto() == null)
          {
            log.info("Existing appliance " + existingAppliance.getId() + " has a photo, setting on new appliance without photo");
            newAppliance.setAppliancePhoto(existingAppliance.getAppliancePhoto());
            existingAppliance.setAppliancePhoto(null);
          }
        }
        
        // Removes the head from the merge list and from getAppliances1(), then deletes it through
        // pi. Shrinking the list this way is what ends the loop.
        deleteAppliance(pi, existingAppliances);
        
        i++;
      }
      
      // A pending image entry is left as it is. Any other status drops to UNRELEASED, recorded
      // against this entity's own user field.
      if (!ReleaseStatus.PENDING_IMAGE_ENTRY.equals(getReleaseStatus()))
      {
        setReleaseStatus(ReleaseStatus.UNRELEASED, user);
      }
      // The new appliances join the owned list, and cascade ALL on the mapping persists them with
      // this entity.
      getAppliances1().addAll(newAppliances);
    }
  }

  /**
   * The list must be non-empty, because remove(0) throws on an empty list.
   */
  private void deleteAppliance(PersistenceInterface pi, List<Appliance> appliances)
  {
    Appliance currentAppliance = appliances.remove(0);
    getAppliances1().remove(currentAppliance);
    pi.delete(currentAppliance);
  }
  
  /**
   * Keeps taking the head of the appliance's recall list and deleting it until the list is empty,
   * so the in-memory list and storage drop the same records.
   */
  private void deleteIdentifiedRecalls(PersistenceInterface pi, Appliance appliance)
  {
    while (appliance.getIdentifiedRecalls().size() > 0)
    {
      IdentifiedRecall currentRecall = appliance.getIdentifiedRecalls().remove(0);
      pi.delete(currentRecall);
    }
  }
  
  /**
   * Returns the same array when it is at or under the byte limit, and a resized copy when it is
   * over. Example: a 3,500,000-byte photo is resized to fit 1500 by 1500, while a 1,200,000-byte
   * photo is returned unchanged.
   */
  public static byte[] getFinalApplianceImage(byte[] appliancePhoto)
  {
    byte[] finalAppliancePhoto = appliancePhoto;
    //resize image to max width/height of SAVE_IMAGE_DIMENSION only if the original image is bigger than 2000000 bytes
    if (appliancePhoto.length > 2000000)
    {
      log.info("Sizing image");
      finalAppliancePhoto = ImageUtility.sizeImage(appliancePhoto, SAVE_IMAGE_DIMENSION, SAVE_IMAGE_DIMENSION);
    }
    return finalAppliancePhoto;
  }
  
  /**
   * Empties the owned list from the head. For each appliance it clears the photo, deletes its
   * identified recalls, and then deletes the appliance, so recalls are always removed before their
   * appliance.
   */
  @SuppressWarnings("unused")
  private void deleteOldAppliances(PersistenceInterface pi)
  {
    while (getAppliances1().size() > 0)
    {
      Appliance currentAppliance = getAppliances1().remove(0);
      currentAppliance.setAppliancePhoto(null);
      while (currentAppliance.getIdentifiedRecalls().size() > 0)
      {
        IdentifiedRecall currentRecall = currentAppliance.getIdentifiedRecalls().remove(0);
        pi.delete(currentRecall);
      }
      pi.delete(currentAppliance);
    }
  }

  /**
   * Moves PENDING_IMAGE_ENTRY to UNRELEASED through the audited setter once no appliance has a
   * photo with a null model number. Example: an appliance with a photo and model null keeps the
   * status pending, and after a model is entered the status changes and the user is recorded. An
   * empty-string model counts as entered, and any other status is left alone.
   */
  private void setImageEntryStatus(List<Appliance> appliances, User user)
  {
    if (ReleaseStatus.PENDING_IMAGE_ENTRY.equals(releaseStatus))
    {
      boolean needsData = false;
      for (Appliance appliance : appliances)
      {
        if (appliance.getAppliancePhoto() != null && appliance.getModelNumber() == null)
        {
          needsData = true;
        }
      }
      
      if (!needsData)
      {
        setReleaseStatus(ReleaseStatus.UNRELEASED, user);
      }
    }
  }
  
  /**
   * Returns the same class that setRecallChekClass puts on the fields.
   */
  @Override
  public String getHtmlClass()
  {
    return CLASS;
  }
  
  @Override
  public Map<String, Object> getValues(PropertyInputConditions inputConditions)
  {
    PersistenceInterface pi = inputConditions.getPi();
    Map<String, Object> values = new HashMap<String, Object>();
    
    values.put("buyersAgentEmail", getProperty().getBuyersAgentEmails());
    values.put("buyersAttorneyEmail", getProperty().getBuyersAttorneyEmails());
    values.put("sellersAgentEmail", getProperty().getSellersAgentEmails());
    values.put("sellersAttorneyEmail", getProperty().getSellersAttorneyEmails());
    values.put("otherEmail", getProperty().getOtherEmails());
    
    for (int i = 0; i < getAppliances1().size(); i++)
    {
      Appliance appliance = getAppliances1().get(i);
      values.put("appliance" + i, appliance.getNameOfProduct());
      values.put("make" + i, appliance.getBrand());
      values.put("model" + i, appliance.getModelNumber());
      values.put("serial" + i, appliance.getSerialNumber());
      values.put("notes" + i, appliance.getNotes());
    }
    
    return values;
  }

  /** {@inheritDoc} */
  @Override
  public Map<String, Object> getValuesRestricted(PropertyInputConditions inputConditions)
  {
    // Produces the same keys and values as getValues, because the restricted form uses the same
    // field names.
    Map<String, Object> values = new HashMap<String, Object>();
    
    values.put("buyersAgentEmail", getProperty().getBuyersAgentEmails());
    values.put("buyersAttorneyEmail", getProperty().getBuyersAttorneyEmails());
    values.put("sellersAgentEmail", getProperty().getSellersAgentEmails());
    values.put("sellersAttorneyEmail", getProperty().getSellersAttorneyEmails());
    values.put("otherEmail", getProperty().getOtherEmails());
    
    for (int i = 0; i < getAppliances1().size(); i++)
    {
      Appliance appliance = getAppliances1().get(i);
      values.put("appliance" + i, appliance.getNameOfProduct());
      values.put("make" + i, appliance.getBrand());
      values.put("model" + i, appliance.getModelNumber());
      values.put("serial" + i, appliance.getSerialNumber());
      values.put("notes" + i, appliance.getNotes());
    }
    
    return values;
  }

  /**
   * Parses rows by the same rule as setValues, and also stamps each appliance with the integrator
   * and submitter so a later multi-inspector submit can select them. Unlike setValues, it does not
   * set transient photo bytes. The merge then limits replacement to this submitter's appliances
   * when multiInspectorSubmit is true.
   */
  public void setAppliances(Map<String, Object> values, PropertyInputConditions inputConditions, IntegrationAccount integrator, User currentUser, boolean multiInspectorSubmit)
  {
    List<Appliance> newAppliances = new ArrayList<Appliance>();
    PersistenceInterface pi = inputConditions.getPi();
    for (int i = 0; i < inputConditions.getNumberOfAppliances(); i++)
    {
      String nameOfProduct = (String) values.get("appliance" + i);
      String brand = (String) values.get("make" + i);
      String model = (String) values.get("model" + i);
      String serial = (String) values.get("serial" + i);
      String notes = (String) values.get("notes" + i);
      byte[] appliancePhoto = (byte[])values.get("appliancePhoto" + i + "fileBytes");
      if ((nameOfProduct != null && nameOfProduct.trim().length() > 0) || (brand != null && brand.trim().length() > 0) || (model != null && model.trim().length() > 0))
      {
        Appliance appliance = new Appliance(this);
        appliance.setBrand(brand);
        appliance.setModelNumber(model);
        appliance.setNameOfProduct(nameOfProduct);
        appliance.setNotes(notes);
        appliance.setSerialNumber(serial);
        appliance.setIntegrator(integrator);
        appliance.setSubmittedBy(currentUser);
        
        if (appliancePhoto != null)
        {
          appliance.setAppliancePhoto(new LOBWrapper(getFinalApplianceImage(appliancePhoto), true, "image.jpg"));
          setReleaseStatus(ReleaseStatus.PENDING_IMAGE_ENTRY);
        }
        
        newAppliances.add(appliance);
      }
      else if (appliancePhoto != null)
      {
        Appliance appliance = new Appliance(this);
        appliance.setAppliancePhoto(new LOBWrapper(getFinalApplianceImage(appliancePhoto)));
        setReleaseStatus(ReleaseStatus.PENDING_IMAGE_ENTRY);
        newAppliances.add(appliance);
      }
    }

    mergeAppliances(pi, getAppliancesForMerge(getAppliances1(), multiInspectorSubmit, integrator, currentUser), newAppliances, multiInspectorSubmit);
  }

  /**
   * Copies the five email fields onto the property. A missing key sets that field to null.
   */
  public void setEmails(Map<String, Object> values)
  {
    getProperty().setBuyersAgentEmails((String) values.get("buyersAgentEmail"));
    getProperty().setBuyersAttorneyEmails((String) values.get("buyersAttorneyEmail"));
    getProperty().setOtherEmails((String) values.get("otherEmail"));
    getProperty().setSellersAgentEmails((String) values.get("sellersAgentEmail"));
    getProperty().setSellersAttorneyEmails((String) values.get("sellersAttorneyEmail"));
  }
  
  /**
   * Restricted save: the emails first, then the appliances with no integrator and an ordinary
   * merge over all stored appliances.
   */
  @Override
  public void setValuesRestricted(Map<String, Object> values, PropertyInputConditions inputConditions)
  {
    setEmails(values);
    setAppliances(values, inputConditions, null, inputConditions.getCurrentUser(), false);
  }

  /**
   * Returns identified recalls that are not Class Action Law Suits
   */
  public List<IdentifiedRecall> getIdentifiedRecalls()
  {
    // Walks each appliance's recalls in list order. Each recall must return a non-null
    // getRecall(), or the filter fails.
    List<IdentifiedRecall> recalls = new ArrayList<IdentifiedRecall>();
    for (Appliance appliance : getAppliances1())
    {
      for (IdentifiedRecall recall : appliance.getIdentifiedRecalls())
      {
        if (!recall.getRecall().isClassActionLawsuit())
        {
          recalls.add(recall);
        }
      }
    }
    return recalls;
  }

  /**
   * Returns identified recalls that are Class Action Law Suits
   */
  public List<IdentifiedRecall> getIdentifiedClassActionLawSuits()
  {
    // Same walk as getIdentifiedRecalls with the filter reversed, so each identified recall lands
    // in exactly one of the two lists.
    List<IdentifiedRecall> recalls = new ArrayList<IdentifiedRecall>();
    for (Appliance appliance : getAppliances1())
    {
      for (IdentifiedRecall recall : appliance.getIdentifiedRecalls())
      {
        if (recall.getRecall().isClassActionLawsuit())
        {
          recalls.add(recall);
        }
      }
    }
    return recalls;
  }
  
  /**
   * Returns the largest getMinimumSimilarity among the recalls that are not class actions. It
   * starts at 0, so no recalls, or only values of 0 or below, give 0. Example: 0.4, 0.9 and 0.7
   * give 0.9.
   */
  public float getHighestRecallMatch()
  {    
    float highestMatch = 0f;
    for (IdentifiedRecall recall : getIdentifiedRecalls())
    {
      if (recall.getMinimumSimilarity() > highestMatch)
      {
        highestMatch = recall.getMinimumSimilarity();
      }
    }
    
    return highestMatch;
  }

  public AIMTransactionResponse getTransactionResponse() {
    return transactionResponse;
  }

  public void setTransactionResponse(AIMTransactionResponse transactionResponse) {
    this.transactionResponse = transactionResponse;
  }

  public String getPromoCode() {
    return promoCode;
  }

  public void setPromoCode(String promoCode) {
    this.promoCode = promoCode;
  }

  public float getPrice() {
    return price;
  }

  public void setPrice(float price) {
    this.price = price;
  }
  
  /**
   * The lead-sales form has no product fields, so this returns an empty map that callers can still
   * add to.
   */
  @Override
  public Map<String, Element> getLeadSalesInputFields(Object inputConditions)
  {
    return new LinkedHashMap<String, Element>();
  }

  @Override
  public void setLeadSalesValues(Map<String, Object> values, PropertyInputConditions inputConditions)
  {
  }

  /**
   * There are no lead-sales values to pre-fill.
   */
  @Override
  public Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions)
  {
    return new HashMap<String, Object>();
  }

  /**
   * Reuses the restricted fields and puts a new start-time picker under the same key, so the
   * LinkedHashMap keeps its original position. The appliance table is then removed. Removing it
   * only after the build matters, because setRecallChekClass needs the appliance key while the
   * fields are built.
   */
  @Override
  public Map<String, Element> getAppointmentInputFields(Object inputConditions)
  {
    Map<String, Element> elements = getRestrictedInputFields(inputConditions);
    elements.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
    elements.remove("appliance");
    return elements; 
  }

  /**
   * Stores the emails and marks the report PENDING_DATA through the unaudited setter, so no change
   * event is recorded. Appliances are not touched.
   */
  @Override
  public void setAppointmentValues(Map<String, Object> values, PropertyInputConditions inputConditions)
  {
    getProperty().setBuyersAgentEmails((String) values.get("buyersAgentEmail"));
    getProperty().setBuyersAttorneyEmails((String) values.get("buyersAttorneyEmail"));
    getProperty().setOtherEmails((String) values.get("otherEmail"));
    getProperty().setSellersAgentEmails((String) values.get("sellersAgentEmail"));
    getProperty().setSellersAttorneyEmails((String) values.get("sellersAttorneyEmail"));
    setReleaseStatus(ReleaseStatus.PENDING_DATA);
  }

  /**
   * Appointment forms start empty.
   */
  @Override
  public Map<String, Object> getValuesAppointment(PropertyInputConditions inputConditions)
  {
    return new HashMap<String, Object>();
  }
  
  /**
   * Stops at the first appliance with a photo. An empty list gives false.
   */
  public boolean hasImages()
  {
    boolean hasImages = false;
    for (Appliance appliance : getAppliances1())
    {
      if (appliance.getAppliancePhoto() != null)
      {
        hasImages = true;
        break;
      }
    }
    return hasImages;
  }

/**
 * Creates and keeps an empty list when none is set, so callers never get null and items they add
 * stay on this entity.
 */
public List<Appliance> getAppliances1() 
{
	if (appliances1 == null)
	{
		appliances1 = new ArrayList<Appliance>();
	}
	return appliances1;
}

public void setAppliances1(List<Appliance> appliances1) 
{
	this.appliances1 = appliances1;
}

public User getUser()
{
  return user;
}

public void setUser(User user)
{
  this.user = user;
}

public boolean isUnderRTReview()
{
  return underRTReview;
}

public void setUnderRTReview(boolean underRTReview)
{
  this.underRTReview = underRTReview;
}

}
