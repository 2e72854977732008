/*
 * Streams one downloadable CPE file for an agent on GET, chosen by the "fileType" request value: a
 * generated certificate PDF, a stored rebate PDF or one of two stored logo images. The request
 * must carry a numeric agent id and the agent's CPE certification date as epoch milliseconds, and
 * that date must equal the stored one exactly. Every rejected or failed request gets an empty,
 * closed response with no headers set. The persistence session is opened for the lookups and
 * closed in a finally block before any bytes are written, so the file is fully loaded into memory
 * first.
 */
package net.telrenor.servlets.agents;

import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.pdf.NewFlyerInfo;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.pdf.CPECertificate;
import net.telrenor.servlets.inspectors.agents.AddAgent;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class CPEFiles extends GenericForm {
  private static final long serialVersionUID = -3866543327362959461L;
  private static Logger log = Logger.getLogger(CPEFiles.class);
  public static final String FILE_TYPE = "fileType";
  public static final String CPE_CERTIFICATE = "cpeCertificate";
  public static final String CPE_LOGO = "cpeLogo";
  public static final String CPE_LOGO_2 = "cpeLogo2";
  public static final String CPE_REBATE = "cpeRebate";
  /**
   * Fixed record ids of the stored files served for the rebate and the two logo types.
   */
  private static final Long CPE_REBATE_ID = 319720117L;
  private static final Long CPE_LOGO_ID = 319720142L;
  private static final Long CPE_LOGO_2_ID = 319720148L;
  
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    PersistenceInterface pi = null;
    Map<String, Object> values = getValuesMap(request, new HashMap<String, String>());
    // A missing or non-numeric id becomes 0, which the guard below treats as absent.
    long agentId = ValidationUtility.isValidLong((String) values.get("id")) ? Long.parseLong((String)values.get("id")) : 0;
    String fileType = (String) values.get(FILE_TYPE);
    // The date is compared as a long with no parsing into a calendar, so it must be the exact
    // millisecond value.
    Long certificationDate = ValidationUtility.isValidLong((String)values.get(AddAgent.CPE_CERTIFICATION_DATE)) ?
        Long.parseLong((String)values.get(AddAgent.CPE_CERTIFICATION_DATE)) : 0;
    Agent agent = null;
    byte[] file = null;
    String fileName = null;
    NewFlyerInfo flyer = null;
    if (agentId == 0 || !ValidationUtility.isValidString(fileType) || certificationDate == 0) {
      response.getWriter().flush();
      response.getWriter().close();
      return;
    }
    try {
      pi = new PersistenceInterface("recalls");
      
      agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
      // The date acts as a second key with the id: an id of 42 with a stored date of 1000 ms
      // serves files only for a request whose date is 1000, and 1001 gets an empty response.
      if (agent == null || agent.getCpeCertificationDate() == null || 
          agent.getCpeCertificationDate().getTime() != certificationDate) {
        response.getWriter().flush();
        response.getWriter().close();
        return;
      }
      if (CPE_CERTIFICATE.equals(fileType)) {
        // The certificate is built from "first last" joined by one space and the stored
        // certification date.
        file = CPECertificate.getInstance().getCertificate(agent.getFirstName()+ " " + agent.getLastName(), agent.getCpeCertificationDate());
        fileName = "CPECertificate.pdf";
      } else if (CPE_REBATE.equals(fileType)) {
        flyer = DatabaseRoutines.getObjectById(pi, CPE_REBATE_ID, NewFlyerInfo.class);
        file = flyer.getPdf().getFileBytes();
        fileName = "CPERebate.pdf";
      } else if (CPE_LOGO.equals(fileType)) {
        flyer = DatabaseRoutines.getObjectById(pi, CPE_LOGO_ID, NewFlyerInfo.class);
        file = flyer.getLargeThumbnail().getFileBytes();
        fileName = flyer.getLargeThumbnail().getFileName();
      } else if (CPE_LOGO_2.equals(fileType)) {
        flyer = DatabaseRoutines.getObjectById(pi, CPE_LOGO_2_ID, NewFlyerInfo.class);
        file = flyer.getLargeThumbnail().getFileBytes();
        fileName = flyer.getLargeThumbnail().getFileName();
      } else {
        response.getWriter().flush();
        response.getWriter().close();
        return;
      }
      log.info("File Name: " + fileName);
      log.info("File Length: " + file.length);
    } catch (DocumentException e) {
      log.error(e,e);
      response.getWriter().flush();
      response.getWriter().close();
      return;
    } finally {
      if (pi != null) pi.close();
    }
    // The content type follows the name: "CPERebate.pdf" gets application/pdf, while a thumbnail
    // named "logo.png" gets application/octet-stream.
    if (fileName.endsWith(".pdf")) response.setContentType("application/pdf");
    else response.setContentType("application/octet-stream");
    response.setHeader("Expires", "0");
    response.setHeader("Cache-Control","must-revalidate, post-check=0, pre-check=0");
    response.setHeader("Pragma", "public"); 
    // The header carries only a filename parameter and no disposition type.
    response.setHeader("Content-Disposition", "filename=\"" + fileName + "\"");
    // The length is taken from the in-memory byte array, so it matches exactly what is written
    // below.
    response.setContentLength(file.length);
    
    response.getOutputStream().write(file);
    response.getOutputStream().flush();
    response.getOutputStream().close();
    
  }
  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  }

  protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
    return null;
  }

  @Override
  protected List<Element> getPossibleElements( Object inputConditions ) {
    return null;
  }
}
