/*
 * Moves appliance photos through Amazon Mechanical Turk so that workers can transcribe model
 * numbers, serial numbers and date codes. runImageOutsourcing runs the steps in this order. First
 * it approves or rejects finished work (finalizeHITs). Then it collects answers from reviewable
 * HITs or expires stale ones (updateOutstandingHITs). Next it marks newly eligible appliances.
 * Last it creates HITs for them (createApplianceImageHITs). Each Appliance's ImageReviewState
 * carries it between these steps, and a persisted ISGHIT record ties each HIT id to its appliance
 * and holds the submitted values. All service calls share one lazily built static client.
 */
package net.telrenor.util;

import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.mturk.AmazonMTurk;
import com.amazonaws.services.mturk.AmazonMTurkClientBuilder;
import com.amazonaws.services.mturk.model.ApproveAssignmentRequest;
import com.amazonaws.services.mturk.model.ApproveAssignmentResult;
import com.amazonaws.services.mturk.model.Assignment;
import com.amazonaws.services.mturk.model.Comparator;
import com.amazonaws.services.mturk.model.CreateAdditionalAssignmentsForHITRequest;
import com.amazonaws.services.mturk.model.CreateHITTypeRequest;
import com.amazonaws.services.mturk.model.CreateHITTypeResult;
import com.amazonaws.services.mturk.model.CreateHITWithHITTypeRequest;
import com.amazonaws.services.mturk.model.CreateHITWithHITTypeResult;
import com.amazonaws.services.mturk.model.DeleteHITRequest;
import com.amazonaws.services.mturk.model.GetAccountBalanceRequest;
import com.amazonaws.services.mturk.model.GetHITRequest;
import com.amazonaws.services.mturk.model.GetHITResult;
import com.amazonaws.services.mturk.model.HIT;
import com.amazonaws.services.mturk.model.HITLayoutParameter;
import com.amazonaws.services.mturk.model.HITStatus;
import com.amazonaws.services.mturk.model.ListAssignmentsForHITRequest;
import com.amazonaws.services.mturk.model.ListAssignmentsForHITResult;
import com.amazonaws.services.mturk.model.QualificationRequirement;
import com.amazonaws.services.mturk.model.RejectAssignmentRequest;
import com.amazonaws.services.mturk.model.ReviewPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.telrenor.data.mechanicalturk.Answer;
import net.telrenor.data.mechanicalturk.ISGHIT;
import net.telrenor.data.mechanicalturk.QuestionFormAnswers;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class MechanicalTurkUtil {
  private static Logger log = Logger.getLogger(MechanicalTurkUtil.class);
  /**
   * Layout parameter names that the HIT layout named by HIT_LAYOUT_ID substitutes into its
   * template, so they must match that layout's placeholders.
   */
  private static final String IMAGE_URL = "image_url";
  private static final String APPLIANCE_TYPE = "applianceType";
  private static final String APPLIANCE_BRAND = "applianceBrand";
  private static final String SHOW_IMAGE_URL = "http://images.example/ShowImage?id=";
  /**
   * DAY_IN_SECONDS is 86400. It is the lifetime of each created HIT, and times five it is the
   * auto-approval delay.
   */
  private static final long DAY_IN_SECONDS = 24L * 60 * 60;
  private static final long MINUTE_IN_SECONDS = 60L;
  /**
   * 30 * 60 = 1800 seconds is how long a worker may hold an assignment once it is accepted. It is
   * not the lifetime of the HIT.
   */
  private static final long LIFE_TIME = MINUTE_IN_SECONDS * 30;
  /**
   * Qualification type id required by premium HIT types, set through
   * getPremiumWorkerQualificationRequirement.
   */
  private static final String PREMIUM_WORKER_QUALIFICATION = "PREMIUM_WORKER_QUALIFICATION_TYPE_ID";
  /**
   * Compared with an assignment's worker id in handleApplianceImageEntryHIT. A match sends the
   * appliance straight to the second-round review state.
   */
  private static final String PREMIUM_WORKER_ID = "PREMIUM_WORKER_ID";
  /**
   * The two premium HIT type ids. createApplianceImageHITs picks one by reward, and handleStaleHIT
   * uses them to tell whether an expired HIT was premium.
   */
  private static final String PREMIUM_HIT_TYPE_ID_015 = "PREMIUM_HIT_TYPE_ID_015";
  private static final String PREMIUM_HIT_TYPE_ID_010 = "PREMIUM_HIT_TYPE_ID_010";
  private static final String HIT_LAYOUT_ID = "HIT_LAYOUT_ID";
  /**
   * Double.toString turns 0.05 into the reward string "0.05" for the base HIT type.
   * createApplianceImageHITs also uses it as the reward for non-premium HITs.
   */
  private static Double BASE_REWARD = .05;
  /**
   * Built on first use by getMTurkClient and then reused by every service call in this class.
   */
  private static AmazonMTurk client;

  /**
   * Production requester endpoint and its signing region. Calls made through this client act on
   * the live account balance and real workers.
   */
  private static final String PRODUCTION_ENDPOINT = "mturk-requester.us-east-1.amazonaws.com";
  private static final String SIGNING_REGION = "us-east-1";

  /**
   * Named profile read by ProfileCredentialsProvider from the local AWS credentials file.
   */
  private static final String AWS_PROFILE = "mturk";

  /**
   * Lazily builds the client on first call and returns the same instance afterwards. The builder
   * gets the fixed endpoint and the profile credentials, so every call uses the same account.
   */
  public static AmazonMTurk getMTurkClient() {
    if (client == null) {
      AmazonMTurkClientBuilder builder = AmazonMTurkClientBuilder.standard();
      builder.setEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(PRODUCTION_ENDPOINT, SIGNING_REGION));
      builder.setCredentials(new ProfileCredentialsProvider(AWS_PROFILE));
      client = builder.build();
    }

    return client;
  }

  /**
   * Returns a one-element array: the premium-worker requirement when premiumWorker is true,
   * otherwise the photo-master requirement.
   */
  private static QualificationRequirement[] getQualificationRequirements(boolean premiumWorker) {
    QualificationRequirement[] requirements = new QualificationRequirement[1];
    requirements[0] = premiumWorker ? getPremiumWorkerQualificationRequirement()
        : getPhotoMasterQualificationRequirement();

    return requirements;
  }

  /**
   * With Comparator.Exists a worker only needs to hold the qualification, whatever its value.
   * RequiredToPreview also hides the HIT from workers without it.
   */
  private static QualificationRequirement getPremiumWorkerQualificationRequirement() {
    QualificationRequirement qr = new QualificationRequirement();
    qr.setComparator(Comparator.Exists);
    qr.setQualificationTypeId(PREMIUM_WORKER_QUALIFICATION);
    qr.setRequiredToPreview(true);

    return qr;
  }

  /**
   * Same shape as the premium requirement, but keyed to the photo-master qualification type.
   */
  private static QualificationRequirement getPhotoMasterQualificationRequirement() {
    QualificationRequirement qr = new QualificationRequirement();
    qr.setComparator(Comparator.Exists);
    qr.setQualificationTypeId("PHOTO_MASTER_QUALIFICATION_TYPE_ID");
    qr.setRequiredToPreview(true);

    return qr;
  }

  /**
   * Setup call that creates the base HIT type: a 0.05 reward, the photo-master qualification,
   * 1800-second assignments and auto-approval after 432000 seconds (5 days). It only logs the
   * returned HITTypeID for use in configuration.
   */
  public static void registerHIT() {
    CreateHITTypeRequest createHITTypeRequest = new CreateHITTypeRequest();
    CreateHITTypeResult createHITTypeResult = null;

    createHITTypeRequest.setAssignmentDurationInSeconds(LIFE_TIME);
    createHITTypeRequest.setAutoApprovalDelayInSeconds(DAY_IN_SECONDS * 5l);
    createHITTypeRequest.setDescription("Enter the model and serial numbers from the image provided");
    createHITTypeRequest.setKeywords("Image Entry, Image Transcription, Write Image");
    createHITTypeRequest.setQualificationRequirements(Arrays.asList(getPhotoMasterQualificationRequirement()));
    createHITTypeRequest.setReward(BASE_REWARD.toString());
    createHITTypeRequest.setTitle("Appliance Image Entry");

    createHITTypeResult = getMTurkClient().createHITType(createHITTypeRequest);

    log.info("HITTypeID: " + createHITTypeResult.getHITTypeId());
  }

  /**
   * Premium counterpart of registerHIT. The only differences are the premium-worker qualification
   * and a fixed "0.10" reward.
   */
  public static void registerPremiumHIT() {
    CreateHITTypeRequest createHITTypeRequest = new CreateHITTypeRequest();
    CreateHITTypeResult createHITTypeResult = null;

    createHITTypeRequest.setAssignmentDurationInSeconds(LIFE_TIME);
    createHITTypeRequest.setAutoApprovalDelayInSeconds(DAY_IN_SECONDS * 5l);
    createHITTypeRequest.setDescription("Enter the model and serial numbers from the image provided");
    createHITTypeRequest.setKeywords("Image Entry, Image Transcription, Write Image");
    createHITTypeRequest.setQualificationRequirements(Arrays.asList(getPremiumWorkerQualificationRequirement()));
    createHITTypeRequest.setReward("0.10");
    createHITTypeRequest.setTitle("Appliance Image Entry");

    createHITTypeResult = getMTurkClient().createHITType(createHITTypeRequest);

    log.info("HITTypeID: " + createHITTypeResult.getHITTypeId());
  }

  /**
   * Finds the ISGHIT record whose associatedId is this appliance. With none it returns null after
   * a warning. With several it logs an error and returns the first, in whatever order the search
   * gives, since no ordering is requested.
   */
  private static ISGHIT getApplianceHIT(PersistenceInterface pi, Appliance appliance) {
    List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
    List<ISGHIT> isgHITs = null;
    ISGHIT isgHIT = null;

    constraints.add(new SearchCriteria("associatedId", appliance.getId(), SearchCriteria.searchTypes.EQUALITY));
    isgHITs = pi.searchClassByCriteria(ISGHIT.class, constraints);

    if (isgHITs.size() == 0) {
      log.warn("No HITs for appliance " + appliance.getId() + " set to "
          + Appliance.ImageReviewState.SEND_TO_THIRD_PARTY_2ND);
    } else if (isgHITs.size() > 1) {
      log.error("Multiple HITs for appliance " + appliance.getId() + " set to "
          + Appliance.ImageReviewState.SEND_TO_THIRD_PARTY_2ND);
      isgHIT = isgHITs.get(0);
    } else {
      isgHIT = isgHITs.get(0);
    }

    return isgHIT;
  }

  /**
   * For each appliance, creates or extends a HIT according to its image review state, then saves a
   * new ISGHIT record. newHITsAssigned counts new HITs, and the first premiumHITs of them get
   * premium treatment. Example with premiumHITs = 2 and three first-round appliances: the first
   * two go to premium HIT types and the third to the base type. New second-round HITs also
   * increase the count, so they use up premium slots even though they use the base type.
   */
  public static void createApplianceImageHITs(PersistenceInterface pi, List<Appliance> appliances, int premiumHITs,
      double premiumReward) throws InterruptedException {
    int newHITsAssigned = 0;

    for (Appliance appliance : appliances) {
      // The balance is fetched once per appliance. Below 1 the loop stops, and the remaining
      // appliances keep their state for a later run.
      if (Float.parseFloat(getMTurkClient().getAccountBalance(new GetAccountBalanceRequest()).getAvailableBalance()) < 1) {
        log.fatal("Insufficient Funds in Amazon Mechanical Turk Requester Account");
        break;
      }

      // Built fresh for each appliance and saved at the end of every iteration. In the
      // invalid-state branch it holds only its associated class and id.
      ISGHIT isgHIT = new ISGHIT();
      isgHIT.setAssociatedClass(Appliance.class);
      isgHIT.setAssociatedId(appliance.getId());

      if (Appliance.ImageReviewState.SEND_TO_THIRD_PARTY.equals(appliance.getImageReviewState())) {
        boolean premiumWorker = newHITsAssigned < premiumHITs;
        double reward = premiumWorker ? premiumReward : BASE_REWARD;

        HITLayoutParameter[] hitLayoutParameters = getHITLayoutParameters(appliance);
        QualificationRequirement[] qualificationRequirements = getQualificationRequirements(premiumWorker);
        // Non-premium work always uses the base type. For premium work, a reward of exactly 0.10
        // picks the _010 type and any other value picks _015, so both 0.15 and 0.12 give _015.
        String hitTypeId = !premiumWorker ? "BASE_HIT_TYPE_ID"
            : (reward == .10) ? PREMIUM_HIT_TYPE_ID_010 : PREMIUM_HIT_TYPE_ID_015;

        // One-day lifetime, with the layout plus the three parameters in place of a question. The
        // rewards and qualifications come from the chosen HIT type.
        HIT hit = createHIT(null, HIT_LAYOUT_ID, Arrays.asList(hitLayoutParameters), null, hitTypeId, DAY_IN_SECONDS,
            null, null);

        log.info("Created HIT: " + hit.getHITId());

        isgHIT.setHitId(hit.getHITId());
        isgHIT.setHitTypeId(hit.getHITTypeId());

        // The inspector* keys keep the appliance's own values so that a second round can copy them
        // back. The plain keys are overwritten by worker answers in handleApplianceImageEntryHIT
        // and compared against reviewer values in finalizeHITs.
        if (appliance.getModelNumber() != null && appliance.getModelNumber().trim().length() > 0) {
          isgHIT.getValues().put("inspectorModelNumber", appliance.getModelNumber());

          isgHIT.getValues().put("modelNumber", appliance.getModelNumber());
        }

        if (appliance.getSerialNumber() != null && appliance.getSerialNumber().trim().length() > 0) {
          isgHIT.getValues().put("inspectorSerialNumber", appliance.getSerialNumber());

          isgHIT.getValues().put("serialNumber", appliance.getSerialNumber());
        }

        // After this move the appliance no longer matches the IN query in
        // createApplianceImageHITs, so the next run does not send it again.
        appliance.setImageReviewState(Appliance.ImageReviewState.SENT_TO_3RD_PARTY);
        newHITsAssigned++;
      } else if (Appliance.ImageReviewState.SEND_TO_THIRD_PARTY_2ND.equals(appliance.getImageReviewState())) {
        // Second round: if a record for this appliance exists, the same HIT gets one more
        // assignment. A new HIT is created only when no record is found.
        ISGHIT existingHIT = getApplianceHIT(pi, appliance);

        if (existingHIT == null) {
          HITLayoutParameter[] hitLayoutParameters = getHITLayoutParameters(appliance);

          HIT hit = createHIT(null, HIT_LAYOUT_ID, Arrays.asList(hitLayoutParameters), null,
              "BASE_HIT_TYPE_ID", DAY_IN_SECONDS, null, null);

          log.info("Created HIT: " + hit.getHITId());

          isgHIT.setHitId(hit.getHITId());
          isgHIT.setHitTypeId(hit.getHITTypeId());

          if (appliance.getModelNumber() != null && appliance.getModelNumber().trim().length() > 0) {
            isgHIT.getValues().put("inspectorModelNumber", appliance.getModelNumber());

            isgHIT.getValues().put("modelNumber", appliance.getModelNumber());
          }

          if (appliance.getSerialNumber() != null && appliance.getSerialNumber().trim().length() > 0) {
            isgHIT.getValues().put("inspectorSerialNumber", appliance.getSerialNumber());

            isgHIT.getValues().put("serialNumber", appliance.getSerialNumber());
          }

          // Counts toward the premium quota even though this HIT uses the base type.
          newHITsAssigned++;
        } else {
          // The new record shares the old HIT id and takes its model and serial values from the
          // old record's inspector* keys. Afterwards two records share this associatedId, so a
          // later getApplianceHIT call takes the multiple-records branch.
          createAdditionalAssignmentsForHIT(existingHIT.getHitId());
          log.info("Extended HIT: " + existingHIT.getHitId());
          isgHIT.setHitId(existingHIT.getHitId());
          isgHIT.setHitTypeId(existingHIT.getHitTypeId());

          if (existingHIT.getValues().containsKey("inspectorModelNumber")) {
            isgHIT.getValues().put("modelNumber", existingHIT.getValues().get("inspectorModelNumber"));
          }

          if (existingHIT.getValues().containsKey("inspectorSerialNumber")) {
            isgHIT.getValues().put("serialNumber", existingHIT.getValues().get("inspectorSerialNumber"));
          }
        }

        // Reached after both the extend and the create paths, so either one leaves the appliance
        // in SENT_TO_3RD_PARTY_2ND.
        appliance.setImageReviewState(Appliance.ImageReviewState.SENT_TO_3RD_PARTY_2ND);
      } else {
        log.warn("Invalid Image Review State " + appliance.getImageReviewState() + " for Appliance: "
            + appliance.getId());
      }

      // Flushing per appliance keeps records already written if a later iteration fails or the
      // balance check stops the loop.
      pi.save(isgHIT);
      pi.flush();
    }
  }

  /**
   * Adds exactly one more assignment to an existing HIT. The HIT id is passed through unchecked.
   */
  private static void createAdditionalAssignmentsForHIT(String hITId) {
    CreateAdditionalAssignmentsForHITRequest request = new CreateAdditionalAssignmentsForHITRequest();

    request.setHITId(hITId);
    request.setNumberOfAdditionalAssignments(1);

    getMTurkClient().createAdditionalAssignmentsForHIT(request);
  }

  /**
   * Thin wrapper around CreateHITWithHITType. Null arguments leave those request fields unset, and
   * callers pass a layout id with parameters instead of question XML.
   */
  private static HIT createHIT(ReviewPolicy assignmentReviewPolicy, String hITLayoutId,
      List<HITLayoutParameter> hITLayoutParameters, ReviewPolicy hITReviewPolicy, String hITTypeId,
      Long lifetimeInSeconds, Integer maxAssignments, String question) {
    CreateHITWithHITTypeRequest createHITRequest = new CreateHITWithHITTypeRequest();
    CreateHITWithHITTypeResult createHITResult = null;

    createHITRequest.setAssignmentReviewPolicy(assignmentReviewPolicy);
    createHITRequest.setHITLayoutId(hITLayoutId);
    createHITRequest.setHITLayoutParameters(hITLayoutParameters);
    createHITRequest.setHITReviewPolicy(hITReviewPolicy);
    createHITRequest.setHITTypeId(hITTypeId);
    createHITRequest.setLifetimeInSeconds(lifetimeInSeconds);
    createHITRequest.setMaxAssignments(maxAssignments);
    createHITRequest.setQuestion(question);

    createHITResult = getMTurkClient().createHITWithHITType(createHITRequest);

    return createHITResult.getHIT();
  }

  /**
   * Returns the HIT, or null only if the client returns a null result.
   */
  public static HIT getHIT(String hitId) {
    GetHITRequest getHITRequest = new GetHITRequest();
    GetHITResult getHITResult = null;

    getHITRequest.setHITId(hitId);
    getHITResult = getMTurkClient().getHIT(getHITRequest);

    return getHITResult != null ? getHITResult.getHIT() : null;
  }

  /**
   * Polls every ISGHIT record still lacking dateReceived. A Reviewable HIT has its answers read
   * into the appliance. A HIT that is not reviewable and is more than one day old is deleted. Any
   * other HIT is left for the next poll. Only records whose associated class is Appliance are
   * acted on.
   */
  public static void updateOutstandingHITs(PersistenceInterface pi) throws InterruptedException {
    List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
    List<ISGHIT> isgHITs = null;

    constraints.add(new SearchCriteria("dateReceived", false, SearchCriteria.searchTypes.NULL));
    isgHITs = pi.searchClassByCriteria(ISGHIT.class, constraints);

    for (ISGHIT isgHIT : isgHITs) {
      HIT hit = getHIT(isgHIT.getHitId());

      if (HITStatus.Reviewable.toString().equals(hit.getHITStatus())) {
        log.info("Received reviewable HIT: " + isgHIT.getHitId() + " for " + isgHIT.getAssociatedClass() + " - "
            + isgHIT.getAssociatedId());

        if (Appliance.class.equals(isgHIT.getAssociatedClass())) {
          handleApplianceImageEntryHIT(pi, isgHIT);
        }
      } else if (isgHIT.getDateCreated().before(new DateTime().minusDays(1).toDate())) {
        log.warn("HIT " + isgHIT.getHitId()
            + " has been oustanding for more than a day.  Deleting HIT and sending appliance " + isgHIT.getAssociatedId()
            + " to internal review");

        if (Appliance.class.equals(isgHIT.getAssociatedClass())) {
          handleStaleHIT(pi, isgHIT);
        }

      } else {
        log.info("HIT " + isgHIT.getHitId() + " is not yet reviewable");
      }
    }
  }

  /**
   * Deletes the remote HIT, logging and ignoring any failure so that the local record is removed
   * either way. A premium HIT sends the appliance back to SEND_TO_THIRD_PARTY, where the next run
   * gives it a new HIT. A base HIT moves it to THIRD_PARTY_REVIEW.
   */
  private static void handleStaleHIT(PersistenceInterface pi, ISGHIT isgHIT) {
    Appliance appliance = DatabaseRoutines.getObjectById(pi, isgHIT.getAssociatedId(), Appliance.class);
    String hitTypeId = isgHIT.getHitTypeId();
    boolean isPremium = PREMIUM_HIT_TYPE_ID_015.equals(hitTypeId) || PREMIUM_HIT_TYPE_ID_010.equals(hitTypeId);
    DeleteHITRequest request = new DeleteHITRequest();

    request.setHITId(isgHIT.getHitId());

    try {
      getMTurkClient().deleteHIT(request);
    } catch (Exception e) {
      log.warn(e, e);
    }

    pi.delete(isgHIT);

    if (appliance != null) {
      if (isPremium) {
        appliance.setImageReviewState(Appliance.ImageReviewState.SEND_TO_THIRD_PARTY);
      } else {
        appliance.setImageReviewState(Appliance.ImageReviewState.THIRD_PARTY_REVIEW);
      }
    }
  }

  /**
   * Sends no page size, token or status filter, so it returns only the first page of assignments
   * the service gives back.
   */
  public static List<Assignment> getAssignmentsForHIT(String hitId) {
    ListAssignmentsForHITRequest listAssignmentsForHITRequest = new ListAssignmentsForHITRequest();
    ListAssignmentsForHITResult listAssignmentsForHITResult = null;
    List<Assignment> assignments = null;

    listAssignmentsForHITRequest.setHITId(hitId);
    listAssignmentsForHITResult = getMTurkClient().listAssignmentsForHIT(listAssignmentsForHITRequest);
    assignments = listAssignmentsForHITResult.getAssignments();

    return assignments;
  }

  /**
   * Copies the worker's answers from the last listed assignment into both the record's values and
   * the appliance, then advances the appliance's state. If the appliance no longer exists, the
   * record is deleted so it stops being polled. Tag1 to Tag4 carry the model number, serial
   * number, date code and cannot-identify reason.
   */
  private static void handleApplianceImageEntryHIT(PersistenceInterface pi, ISGHIT isgHIT) {
    Appliance appliance = DatabaseRoutines.getObjectById(pi, isgHIT.getAssociatedId(), Appliance.class);
    List<Assignment> assignments = getAssignmentsForHIT(isgHIT.getHitId());
    String assignmentId = null;
    String workerId = null;

    if (appliance == null) {
      log.info("Appliance " + isgHIT.getAssociatedId() + " no longer exists.  Removing ISGHIT");
      pi.delete(isgHIT);

      return;
    }

    if (assignments.size() > 0) {
      Assignment assignment = assignments.get(assignments.size() - 1);
      QuestionFormAnswers formAnswers = new QuestionFormAnswers(assignment.getAnswer());
      assignmentId = assignment.getAssignmentId();
      workerId = assignment.getWorkerId();

      for (Answer answer : formAnswers.getAnswers()) {
        if ("Tag1".equals(answer.getQuestionIdentifier())) {
          String modelNumber = answer.getFreeText();
          // Answers are uppercased and cut to 255 characters, judged by untrimmed length, and then
          // skipped if blank or made only of asterisks. Example: " ** " trims to "**" and is
          // ignored, while "ab*1" is stored as "AB*1".
          modelNumber = modelNumber != null ? modelNumber.toUpperCase() : modelNumber;
          modelNumber = (modelNumber != null && modelNumber.length() > 255) ? modelNumber.substring(0, 255)
              : modelNumber;

          if (modelNumber == null || !(modelNumber.trim().length() > 0 && !modelNumber.trim().matches("\\*+"))) {
          } else {
            isgHIT.getValues().put("modelNumber", modelNumber);

            appliance.setModelNumber(modelNumber);
          }
        } else if ("Tag2".equals(answer.getQuestionIdentifier())) {
          String serialNumber = answer.getFreeText();
          serialNumber = serialNumber != null ? serialNumber.toUpperCase() : serialNumber;
          serialNumber = (serialNumber != null && serialNumber.length() > 255) ? serialNumber.substring(0, 255)
              : serialNumber;

          if (serialNumber == null || !(serialNumber.trim().length() > 0 && !serialNumber.trim().matches("\\*+"))) {
          } else {
            isgHIT.getValues().put("serialNumber", serialNumber);

            appliance.setSerialNumber(serialNumber);
          }
        } else if ("Tag3".equals(answer.getQuestionIdentifier())) {
          String dateCode = answer.getFreeText();
          dateCode = dateCode != null ? dateCode.toUpperCase() : dateCode;
          dateCode = (dateCode != null && dateCode.length() > 255) ? dateCode.substring(0, 255) : dateCode;

          if (dateCode == null || !(dateCode.trim().length() > 0 && !dateCode.trim().matches("\\*+"))) {
          } else {
            isgHIT.getValues().put("dateCode", dateCode);

            appliance.setDateOfManufacture(dateCode);
          }
        } else if ("Tag4".equals(answer.getQuestionIdentifier())) {
          // The reason text is stored as typed, without uppercasing or truncation, whenever it is
          // non-blank.
          String cannotIdentify = answer.getFreeText();

          if (cannotIdentify == null || !(cannotIdentify.trim().length() > 0)) {
          } else {
            isgHIT.getValues().put("cannotIdentify", cannotIdentify);

            appliance.setCannotIdentifyReason(cannotIdentify);
          }
        }
      }
    }

    if (assignmentId != null) {
      // A premium worker's answer goes straight to the second-round review state whatever the
      // current state. Otherwise the state reached depends on whether the appliance was in the
      // first or second round.
      if (PREMIUM_WORKER_ID.equals(workerId)) {
        log.info("Setting Premium Work appliance " + appliance.getId() + " " + appliance.getImageReviewState()
            + " to Identify 3rd Party Review 2nd with model number " + appliance.getModelNumber()
            + " and serial number " + appliance.getSerialNumber() + " from assignment " + assignmentId);

        appliance.setImageReviewState(Appliance.ImageReviewState.IDENTIFY_THIRD_PARTY_REVIEW_2ND);
      } else if (Appliance.ImageReviewState.SENT_TO_3RD_PARTY.equals(appliance.getImageReviewState())) {
        log.info("Setting appliance " + appliance.getId() + " to Identify 3rd Party Review with model number "
            + appliance.getModelNumber() + " and serial number " + appliance.getSerialNumber() + " from assignment "
            + assignmentId);

        appliance.setImageReviewState(Appliance.ImageReviewState.IDENTIFY_THIRD_PARY_REVIEW);
      } else if (Appliance.ImageReviewState.SENT_TO_3RD_PARTY_2ND.equals(appliance.getImageReviewState())) {
        log.info("Setting appliance " + appliance.getId() + " " + appliance.getImageReviewState()
            + " to Identify 3rd Party Review 2nd with model number " + appliance.getModelNumber()
            + " and serial number " + appliance.getSerialNumber() + " from assignment " + assignmentId);

        appliance.setImageReviewState(Appliance.ImageReviewState.IDENTIFY_THIRD_PARTY_REVIEW_2ND);
      } else {
        log.warn("Invalid state for appliance " + appliance.getId() + " - " + appliance.getImageReviewState()
            + " with model number " + appliance.getModelNumber() + " and serial number " + appliance.getSerialNumber()
            + " from assignment " + assignmentId);
      }

      // Recorded in every branch, including the invalid-state warning, so the record leaves the
      // outstanding set either way.
      isgHIT.setDateReceived(new Date());
      isgHIT.setWorkerId(workerId);
      isgHIT.setAssignmentId(assignmentId);
    } else {
      log.warn("No assignmentId found for HIT: " + isgHIT.getHitId());

      // With no assignment the appliance goes to inspector review, and dateReceived is still set
      // so that polling stops.
      appliance.setImageReviewState(Appliance.ImageReviewState.INSPECTOR_REVIEW);
      isgHIT.setDateReceived(new Date());
    }
  }

  /**
   * Builds exactly three parameters: the image URL, then the product name and brand passed through
   * FormatUtility.getHtmlString.
   */
  private static HITLayoutParameter[] getHITLayoutParameters(Appliance appliance) {
    HITLayoutParameter[] hitLayoutParameters = new HITLayoutParameter[3];

    hitLayoutParameters[0] = getHITLayoutParameter(IMAGE_URL, getImageUrl(appliance));
    hitLayoutParameters[1] = getHITLayoutParameter(APPLIANCE_TYPE,
        FormatUtility.getHtmlString(appliance.getNameOfProduct()));
    hitLayoutParameters[2] = getHITLayoutParameter(APPLIANCE_BRAND,
        FormatUtility.getHtmlString(appliance.getBrand()));

    return hitLayoutParameters;
  }

  private static HITLayoutParameter getHITLayoutParameter(String name, String value) {
    HITLayoutParameter parameter = new HITLayoutParameter();

    parameter.setName(name);
    parameter.setValue(value);

    return parameter;
  }

  /**
   * Uses &amp; because the URL is inserted into the HTML layout. getRejectionInfo turns it back
   * into plain &.
   */
  private static String getImageUrl(Appliance appliance) {
    return "https://images.example/isg/EditImage.jsp?width=500&amp;height=400&amp;id="
        + appliance.getAppliancePhoto().getId();
  }

  /**
   * Entry point for one full cycle. A balance at or below 1000 logs a fatal message but does not
   * stop the run. Finalizing, polling and classifying each run on their own session, closed before
   * the next opens. HIT creation runs after the finally block in its own session, so it still runs
   * if an InterruptedException was caught.
   */
  public static void runImageOutsourcing(int premiumHITs, double premiumReward) {
    PersistenceInterface pi = null;

    try {
      pi = new PersistenceInterface("recalls");

      double requesterBalance = Double.parseDouble(getMTurkClient()
          .getAccountBalance(new GetAccountBalanceRequest()).getAvailableBalance());
      if (requesterBalance <= 1000.0) {
        log.fatal("Requester Balance of " + requesterBalance + " remains");
      }

      finalizeHITs(pi);
      pi.close();
      pi = new PersistenceInterface("recalls");
      updateOutstandingHITs(pi);
      pi.close();
      pi = new PersistenceInterface("recalls");

      List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
      constraints.add(new SearchCriteria("imageReviewState", "imageReviewState", SearchCriteria.searchTypes.NULL));
      constraints.add(new SearchCriteria("recallChek", "recallChek", SearchCriteria.searchTypes.ALIAS));
      constraints.add(new SearchCriteria("recallChek.releaseStatus", RecallChek.ReleaseStatus.PENDING_IMAGE_ENTRY,
          SearchCriteria.searchTypes.EQUALITY));
      // Newest submissions come first. The loop rechecks for a photo and a null state itself
      // rather than relying only on the query.
      constraints.add(new SearchCriteria("recallChek.dateSubmitted", "DESC", SearchCriteria.searchTypes.ORDER_BY));

      List<Appliance> appliances = pi.searchClassByCriteria(Appliance.class, constraints);

      // An appliance with a photo and no state goes to the Turk if its model or serial number is
      // missing or blank. With both present it goes to inspector review instead.
      for (Appliance appliance : appliances) {
        if (appliance.getAppliancePhoto() != null && appliance.getImageReviewState() == null
            && (appliance.getModelNumber() == null || appliance.getModelNumber().trim().length() == 0
                || appliance.getSerialNumber() == null || appliance.getSerialNumber().trim().length() == 0)) {
          appliance.setImageReviewState(Appliance.ImageReviewState.SEND_TO_THIRD_PARTY);
        } else if (appliance.getAppliancePhoto() != null && appliance.getImageReviewState() == null) {
          appliance.setImageReviewState(Appliance.ImageReviewState.IDENTIFY_INSPECTOR_REVIEW);
        }
      }
    } catch (InterruptedException e) {
      log.error(e, e);
    } finally {
      if (pi != null) {
        pi.close();
      }
    }

    createApplianceImageHITs(premiumHITs, premiumReward);
  }

  /**
   * Opens its own session and loads appliances in either SEND_TO_THIRD_PARTY or
   * SEND_TO_THIRD_PARTY_2ND, then delegates to the per-appliance overload.
   */
  public static void createApplianceImageHITs(int premiumHITs, double premiumReward) {
    PersistenceInterface pi = null;

    List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
    List<Appliance.ImageReviewState> imageReviewStates = new ArrayList<Appliance.ImageReviewState>();
    List<Appliance> appliances = null;

    imageReviewStates.add(Appliance.ImageReviewState.SEND_TO_THIRD_PARTY);
    imageReviewStates.add(Appliance.ImageReviewState.SEND_TO_THIRD_PARTY_2ND);
    constraints.add(new SearchCriteria("imageReviewState", imageReviewStates, SearchCriteria.searchTypes.IN));

    try {
      pi = new PersistenceInterface("recalls");

      appliances = pi.searchClassByCriteria(Appliance.class, constraints);
      createApplianceImageHITs(pi, appliances, premiumHITs, premiumReward);
    } catch (InterruptedException e) {
      log.error(e, e);
    } finally {
      if (pi != null) {
        pi.close();
      }
    }
  }

  /**
   * Linear search by assignment id. Returns null when none matches, and the caller then falls back
   * to the first assignment.
   */
  private static Assignment getAssignmentById(List<Assignment> assignments, String assignmentId) {
    Assignment locatedAssignment = null;

    for (Assignment assignment : assignments) {
      if (assignment.getAssignmentId().equals(assignmentId)) {
        locatedAssignment = assignment;

        break;
      }
    }

    return locatedAssignment;
  }

  /**
   * For appliances that reviewers marked APPROVE_THIRD_PARTY, compares each linked HIT's worker
   * values with the reviewed appliance values. It then rejects, escalates or approves the
   * assignment. Each row carries the appliance id as a Long at index 0. Records are handled in
   * ascending id order, so the last one decides the final state. An exception on one record is
   * logged and the loop moves on.
   */
  public static void finalizeHITs(PersistenceInterface pi) {
    List<Object[]> appliances = DatabaseRoutines.getImageAppliancesForReview(pi, 10000,
        Appliance.ImageReviewState.APPROVE_THIRD_PARTY, new ArrayList());

    for (Object[] appliance : appliances) {
      long applianceId = ((Long) appliance[0]).longValue();
      Appliance applianceRecord = DatabaseRoutines.getObjectById(pi, applianceId, Appliance.class);
      List<ISGHIT> isgHITs = getHITsByApplianceId(pi, applianceId);

      if (isgHITs.size() == 0) {
        log.error("Could not find HIT for appliance " + applianceId);
        applianceRecord.setImageReviewState(Appliance.ImageReviewState.REVIEWED);
      }

      for (int i = 0; i < isgHITs.size(); i++) {
        ISGHIT isgHIT = isgHITs.get(i);

        try {
          if (isgHIT.getWorkerId() == null) {
            log.error("No worker assigned to HIT: " + isgHIT.getId() + " for appliance " + applianceId);
            applianceRecord.setImageReviewState(Appliance.ImageReviewState.REVIEWED);
          } else if (!isgHIT.isAccepted()) {
            List<Assignment> assignments = getAssignmentsForHIT(isgHIT.getHitId());
            String providedModelNumber = isgHIT.getValues().get("modelNumber");
            String providedSerialNumber = isgHIT.getValues().get("serialNumber");
            String providedDateCode = isgHIT.getValues().get("dateCode");
            Assignment assignment = getAssignmentById(assignments, isgHIT.getAssignmentId());
            User reviewedBy = null;
            boolean reviewedByAdmin = false;
            boolean missedModelCutOff = false;
            boolean missedApplianceData = false;

            // An imageEntryBy of 0 means no reviewing user is recorded.
            reviewedBy = applianceRecord.getImageEntryBy() != 0
                ? DatabaseRoutines.getObjectById(pi, applianceRecord.getImageEntryBy(), User.class) : null;
            reviewedByAdmin = reviewedBy != null && "admin".equals(reviewedBy.getRole());
            // The reviewer said the model was cut off, yet the worker still gave a model number.
            missedModelCutOff = "modelCutOff".equals(applianceRecord.getCannotIdentifyReason())
                && ValidationUtility.isValidString(providedModelNumber);
            // The data comparison is skipped only when an admin reviewed the appliance and
            // recorded a cannot-identify reason.
            missedApplianceData = (!reviewedByAdmin
                || !ValidationUtility.isValidString(applianceRecord.getCannotIdentifyReason())) && missedApplianceData(
                providedModelNumber, providedSerialNumber, providedDateCode, applianceRecord.getModelNumber(),
                applianceRecord.getSerialNumber(), applianceRecord.getDateOfManufacture());

            // Falls back to the first listed assignment. An empty list throws here, and the catch
            // below logs it.
            assignment = assignment == null ? assignments.get(0) : assignment;

            log.info("Reviewing HIT " + isgHIT.getId() + " for appliance " + isgHIT.getAssociatedId() + " - Admin: "
                + reviewedByAdmin + " Missed Model Cutoff: " + missedModelCutOff + " Missed Appliance Data: "
                + missedApplianceData);

            // Admin-reviewed work with a miss is rejected with an explanation. A miss without
            // admin review goes to admin review and is neither approved nor rejected. Otherwise
            // the work is approved. Example: an admin filled in serial "123" where the worker left
            // it blank, so the assignment is rejected.
            if (reviewedByAdmin && (missedApplianceData || missedModelCutOff)) {
              log.info("Denying HIT " + isgHIT.getId() + " for appliance " + isgHIT.getAssociatedId());
              applianceRecord.setImageReviewState(Appliance.ImageReviewState.REVIEWED);
              rejectAssignment(assignment.getAssignmentId(),
                  getRejectionInfo(applianceRecord, isgHIT, assignment.getAssignmentId()));
            } else if (missedApplianceData) {
              log.info("HIT " + isgHIT.getId() + " for appliance " + isgHIT.getAssociatedId()
                  + " has missing data: sending to admin to review");
              applianceRecord.setImageReviewState(Appliance.ImageReviewState.THIRD_PARTY_ADMIN_REVIEW);
            } else {
              log.info("Approving HIT " + isgHIT.getId() + " for appliance " + isgHIT.getAssociatedId());
              isgHIT.setAccepted(true);
              approveAssignment(assignment.getAssignmentId());
              applianceRecord.setImageReviewState(Appliance.ImageReviewState.REVIEWED);
            }
          } else {
            // This HIT record was already approved, so the appliance only needs closing out.
            applianceRecord.setImageReviewState(Appliance.ImageReviewState.REVIEWED);
          }
        } catch (Exception e) {
          log.warn(e, e);
        }
      }
    }
  }

  /**
   * Approves with empty requester feedback.
   */
  private static void approveAssignment(String assignmentId) {
    ApproveAssignmentRequest approveAssignmentRequest = new ApproveAssignmentRequest();

    approveAssignmentRequest.setAssignmentId(assignmentId);
    approveAssignmentRequest.setRequesterFeedback("");
    getMTurkClient().approveAssignment(approveAssignmentRequest);
  }

  private static void rejectAssignment(String assignmentId, String requesterFeedback) {
    RejectAssignmentRequest rejectAssignmentRequest = new RejectAssignmentRequest();

    rejectAssignmentRequest.setAssignmentId(assignmentId);
    rejectAssignmentRequest.setRequesterFeedback(requesterFeedback);
    getMTurkClient().rejectAssignment(rejectAssignmentRequest);
  }

  /**
   * Sorted by id ascending, so second-round records follow the first-round record of the same
   * appliance.
   */
  private static List<ISGHIT> getHITsByApplianceId(PersistenceInterface pi, long applianceId) {
    List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
    List<ISGHIT> hits = null;

    constraints.add(new SearchCriteria("associatedId", applianceId, SearchCriteria.searchTypes.EQUALITY));
    constraints.add(new SearchCriteria("id", "asc", SearchCriteria.searchTypes.ORDER_BY));

    hits = pi.searchClassByCriteria(ISGHIT.class, constraints);

    return hits;
  }

  /**
   * Builds the feedback sent with a rejection: the plain image URL, the worker's values, the
   * reviewer's values, the assignment id and a note on disputing.
   */
  private static String getRejectionInfo(Appliance appliance, ISGHIT isgHIT, String assignmentId) {
    String imageURL = getImageUrl(appliance).replace("&amp;", "&") + "\n\n";
    String providedData = "Provided Model Number: "
        + FormatUtility.getString(isgHIT.getValues().get("modelNumber"))
        + "\nProvided Serial Number: " + FormatUtility.getString(isgHIT.getValues().get("serialNumber"))
        + "\nProvided DOM: " + FormatUtility.getString(isgHIT.getValues().get("dateCode")) + "\n\n";
    String actualData = "Desired Model Number: " + FormatUtility.getString(appliance.getModelNumber())
        + "\nDesired Serial Number: " + FormatUtility.getString(appliance.getSerialNumber())
        + "\nDesired DOM: " + FormatUtility.getString(appliance.getDateOfManufacture()) + "\n\n";
    String message = "If you wish to dispute this rejection please include the entire response above in your dispute to expedite the process.";

    return imageURL + "\r\n" + providedData + actualData + "\r\nAssignmentId: " + assignmentId + "\r\n" + message;
  }

  /**
   * Work counts as missed if the worker left the model or serial blank where the reviewer filled
   * it, or swapped model and serial. A blank date code counts only when the worker also gave no
   * serial. Example: worker model "ABC" with serial and date blank, reviewer serial "123", gives a
   * missed serial.
   */
  private static boolean missedApplianceData(String setModelNumber, String setSerialNumber, String setDateCode,
      String reviewedModelNumber, String reviewedSerialNumber, String reviewedDateCode) {
    boolean missedModel = missedApplianceData(setModelNumber, reviewedModelNumber);
    boolean missedSerial = missedApplianceData(setSerialNumber, reviewedSerialNumber);
    boolean missedDateCode = missedApplianceData(setDateCode, reviewedDateCode);
    boolean switchedModelSerial = switchedModelSerial(setModelNumber, setSerialNumber, reviewedModelNumber,
        reviewedSerialNumber);
    boolean missedData = missedModel || missedSerial || switchedModelSerial
        || (!ValidationUtility.isValidString(setSerialNumber) && missedDateCode);

    return missedData;
  }

  /**
   * Case-insensitive cross match. Example: reviewed model "X1" with worker serial "x1" returns
   * true. A null reviewed value never matches.
   */
  private static boolean switchedModelSerial(String setModelNumber, String setSerialNumber,
      String reviewedModelNumber, String reviewedSerialNumber) {
    return (reviewedModelNumber != null && reviewedModelNumber.equalsIgnoreCase(setSerialNumber))
        || (reviewedSerialNumber != null && reviewedSerialNumber.equalsIgnoreCase(setModelNumber));
  }

  /**
   * Missed when the worker's value is null or blank after trimming and the reviewer's value is
   * non-empty. The reviewer's value is not trimmed, so " " counts as provided.
   */
  private static boolean missedApplianceData(String setApplianceData, String reviewedApplianceData) {
    boolean missedData = (setApplianceData == null || setApplianceData.trim().length() == 0)
        && reviewedApplianceData != null && reviewedApplianceData.length() > 0;

    return missedData;
  }

  /**
   * OverrideRejection lets the service approve an assignment that was rejected earlier. The result
   * is not inspected.
   */
  public static void approveRejectedAssignment(String assignmentId) {
    ApproveAssignmentRequest request = new ApproveAssignmentRequest();
    ApproveAssignmentResult result = null;

    request.setAssignmentId(assignmentId);
    request.setOverrideRejection(true);
    request.setRequesterFeedback("");
    result = getMTurkClient().approveAssignment(request);
  }
}
