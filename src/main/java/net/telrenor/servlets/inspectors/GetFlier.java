/*
 * Builds a marketing flier from a stored NewFlyerInfo template and streams it back as a PDF, or as
 * a JPG when asked. doGet resolves the template by name or id, then fills in a default company and
 * agent from the database when the session lacks them. It also checks that a requested property
 * belongs to the session company before calling populateFlyerInfo, which swaps logo images and
 * text placeholders on a copy of the template. NewWriteOnPdf renders the result, and getFile,
 * getContentType and getFileName shape the response for the chosen format. One
 * PersistenceInterface is opened per request and closed in the finally block.
 */
package net.telrenor.servlets.inspectors;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.pdf.Logo;
import net.telrenor.data.pdf.NewFlyerInfo;
import net.telrenor.data.pdf.Text;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.pdf.marketing.inspectors.NewWriteOnPdf;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;
import net.rws.common.FormatUtility;
import net.rws.common.util.PdfUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class GetFlier extends HttpServlet {
	
	private static final long serialVersionUID = -74890785400425484L;
	private static Logger log = Logger.getLogger(GetFlier.class);

	/**
	 * Classpath resource paths for the affiliate logo images; getImagePath picks one and
	 * populateFlyerInfo loads it through the context class loader.
	 */
	private static final String ASHI_LOGO = "/ASHI.png";
	private static final String NAHI_LOGO = "/NAHI.png";
	private static final String INTERNACHI_LOGO = "/INTERNACHI.png";
	private static final String ASHI_NAHI_LOGO = "/ASHI_NAHI.png";
	private static final String ASHI_INTERNACHI_LOGO = "/ASHI_InterNACHI.png";
	private static final String INTERNACHI_NAHI_LOGO = "/InterNACHI_NAHI.png";
	private static final String ASHI_INTERNACHI_NAHI_LOGO = "/ASHI_InterNACHI_NAHI.png";

	public static final String FORM_ACTION = "/isg/employees/GetFlier";
	public static final String FLIER_NAME = "name";
	public static final String BLANK 	  = "blank";
	/**
	 * Request parameter holding the output format, compared case-sensitively against JPG, so "jpg"
	 * in lower case still yields a PDF.
	 */
	public static final String FILE_FORMAT= "fileFormat";
	public static final String PDF     = "PDF";
	public static final String JPG 	  = "JPG";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		HttpSession session 		= request.getSession();
		// A missing id becomes 0; it is only used when no name is given, since a name lookup takes
		// precedence.
		long flierInfoId     		= (request.getParameter("id") != null) ? Long.parseLong(request.getParameter("id")) : 0;
		String flierName  			= request.getParameter("name");
		// The company comes from the session first, and a companyId request parameter below
		// overrides it.
		long companyId 	    		= ((session.getAttribute("companyId") != null)) ? (Long) session.getAttribute("companyId") : 0;
		long agentId 				= (session.getAttribute("agentId") != null) ? (Long) session.getAttribute("agentId") : 0;
		long propertyId 			= (request.getParameter("propertyId") != null) ? (Long.parseLong(request.getParameter("propertyId"))) : 0;
		// Only the presence of the blank parameter matters, not its value.
		boolean blank				= (request.getParameter(BLANK) != null);
		String fileFormat 			= (request.getParameter(FILE_FORMAT) != null) ? request.getParameter(FILE_FORMAT) : PDF;
		try{
			companyId 		= (request.getParameter("companyId") != null) ? Long.parseLong(request.getParameter("companyId")) : companyId;
		}catch (NumberFormatException nfe){
			// The value logged is the session companyId that is kept, not the rejected parameter
			// text.
			log.warn("Invalid companyId submitted " + companyId);
		}
		
		log.info("Getting flier " + flierInfoId + " for company " + companyId + " with property " + propertyId);
	
		PersistenceInterface pi = null;
		NewFlyerInfo flyerInfo = null;

		try {
			ByteArrayOutputStream baos 	= null;
			Agent agent           		= null;
			BillableGroup company   	= null;
			ResidentialProperty property= null;
			pi = new PersistenceInterface();
			
			//get flier
			if (flierName != null) {
				// Several templates may share a name; the first one returned is used.
				List<NewFlyerInfo> fliers = pi.searchClassByCriteria(NewFlyerInfo.class, getFlierByNameConstraints(flierName));
				flyerInfo = (fliers.size() > 0) ? fliers.get(0) : null;
			} else {
				flyerInfo = DatabaseRoutines.getObjectById(pi, flierInfoId, NewFlyerInfo.class);
			}
			
			// With no template found, nothing is written to the response; the finally block still
			// closes the persistence session.
			if (flyerInfo == null) {
				return;
			}
			//get company
			if (companyId == 0) {
				// With no company known, the id is taken from the first company returned that has
				// a website, a license number and a report cover logo, so the flier has data for
				// those placeholders and logos.
				List<SearchCriteria> companyConstraints = new ArrayList<SearchCriteria>();
				companyConstraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
				companyConstraints.add(new SearchCriteria("website", "id", SearchCriteria.searchTypes.NOT_NULL));
				companyConstraints.add(new SearchCriteria("licenseNumber", "id", SearchCriteria.searchTypes.NOT_NULL));
				// The alias joins the logos association so the next criterion can test
				// logos.reportCoverLogo.
				companyConstraints.add(new SearchCriteria("logos", "logos", SearchCriteria.searchTypes.ALIAS));
				companyConstraints.add(new SearchCriteria("logos.reportCoverLogo", "id", SearchCriteria.searchTypes.NOT_NULL));
				companyId = (Long) pi.searchClassByCriteria(BillableGroup.class, companyConstraints, 1, 0).get(0);
			}

			if (agentId == 0) {
				// Likewise, without a session agent the first agent returned that has both a
				// personal logo and a company logo is used.
				List<SearchCriteria> agentConstraints = new ArrayList<SearchCriteria>();
				agentConstraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
				agentConstraints.add(new SearchCriteria("logo", "id", SearchCriteria.searchTypes.NOT_NULL));
				agentConstraints.add(new SearchCriteria("companyLogo", "id", SearchCriteria.searchTypes.NOT_NULL));
				agentId = (Long)pi.searchClassByCriteria(Agent.class, agentConstraints, 1, 0).get(0);
			}

			//populate PDF
			if (propertyId != 0) {
				property    = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
				// the client of a property is shown to its company (or the parent of its sub-account) only
				Long sessionCompanyId = (Long) session.getAttribute("companyId");
				if (property != null && (sessionCompanyId == null
						|| !ServletUtility.isPropertyOfCompany(property, DatabaseRoutines.getObjectById(pi, sessionCompanyId, BillableGroup.class)))) {
					log.warn("Restricted property attempted in flier " + propertyId + " " + request.getRemoteUser());
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
			}

			// Company and agent are loaded only after the property check, so a refused request
			// does no further lookups.
			company 	    = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			agent           = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
			
			if (blank) {
				// For a blank flier, the logos and texts of a copy built from the template are
				// cleared, leaving only the template background to render.
				flyerInfo =  new NewFlyerInfo(flyerInfo);
				flyerInfo.getLogos().clear();
				flyerInfo.getTexts().clear();
			} else {
				flyerInfo = populateFlyerInfo(company, agent, property, flyerInfo);
			}

			NewWriteOnPdf pdf 	  = new NewWriteOnPdf(flyerInfo);
			byte[] fileBytes	  = null;
			baos = pdf.createFlyer();
			// When rendering fails, only an error is logged, and the response is flushed and
			// closed below with no content type or body.
			if(baos == null){
				log.error("Failed to Create Flier: w/ companyId: " + companyId + " agentId: " + agentId);
			}
			else {
				// Conversion happens before the headers so the Content-Length matches the bytes
				// actually sent, for example the smaller JPG rather than the source PDF.
				fileBytes = getFile(baos.toByteArray(), fileFormat);
				
				response.setContentType(getContentType(fileFormat));
				response.setHeader("Content-Disposition", "filename=\""+ getFileName(flyerInfo.getName(), fileFormat) +"\"");
				response.setHeader("Expires", "0");
				response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
				response.setHeader("Pragma", "public");
				response.setContentLength(fileBytes.length);
				response.getOutputStream().write(fileBytes);
			}
			
			response.getOutputStream().flush();
			response.getOutputStream().close();
			// The flier object is removed from the persistence session before that session is
			// closed in the finally block.
			pi.getSession().evict(flyerInfo);
		}catch (SQLException e) {
			log.error(e,e);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} catch (URISyntaxException e) {
			log.error(e,e);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}finally {
			if (pi!=null) {
				pi.close();
			}
		}
		
	}


	/**
	 * Only the exact value JPG converts; any other format, including an unknown one, returns the
	 * PDF bytes unchanged.
	 */
	private byte[] getFile(byte[] originalFile, String fileFormat) {
		byte[] formattedFile = originalFile;
		if (JPG.equals(fileFormat)){
			formattedFile = PdfUtility.pdfToImage(originalFile, fileFormat);
		}
		return formattedFile;
	}

	private String getContentType(String fileFormat) {
		String contentType = null;
		if (JPG.equals(fileFormat)){
			contentType = "image/jpg";
		}else{
			contentType = "application/pdf";
		}
		return contentType;
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	
	/**
	 * A name containing "pdf" anywhere keeps it: "Open House.pdf" stays as is for PDF and becomes
	 * "Open House.jpg" for JPG, and replaceAll swaps every occurrence, so "pdfFlyer" becomes
	 * "jpgFlyer"; "Spring" becomes "Spring.pdf" or "Spring.jpg".
	 */
	private String getFileName(String flyerInfoName , String fileFormat){
		String fileName = (flyerInfoName.contains("pdf")) ? flyerInfoName: flyerInfoName+".pdf";
		if (JPG.equals(fileFormat)){
			fileName = (flyerInfoName.contains("pdf")) ? flyerInfoName.replaceAll("pdf", "jpg"): flyerInfoName+".jpg";
		}else{
			fileName = (flyerInfoName.contains("pdf")) ? flyerInfoName: flyerInfoName+".pdf";
		}		
		return fileName;
	}
	
	/**
	 * Combinations are tested from three flags down to single flags, so the most specific image
	 * wins: ashi and interNachi true with nahi false gives ASHI_INTERNACHI_LOGO. With no flag set
	 * it returns null, and the caller then leaves the affiliate logo alone.
	 */
	private static String getImagePath(boolean ashi, boolean nahi, boolean interNachi) {
		String path = null;
		
		if (ashi && nahi && interNachi) {
			path = ASHI_INTERNACHI_NAHI_LOGO;
		}
		else if (ashi && nahi) {
			path = ASHI_NAHI_LOGO;
		}
		else if (ashi && interNachi) {
			path = ASHI_INTERNACHI_LOGO;
		}
		else if (interNachi && nahi) {
			path = INTERNACHI_NAHI_LOGO;
		}
		else if (interNachi) {
			path = INTERNACHI_LOGO;
		}
		else if (ashi) {
			path = ASHI_LOGO;
		}
		else if (nahi) {
			path = NAHI_LOGO;
		}
		
		return path;
	}

	/**
	 * An exact-match criterion on the flier name, shared with GetThumbnail so both servlets
	 * resolve names the same way.
	 */
	public static List<SearchCriteria> getFlierByNameConstraints(String flierName) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("name", flierName, SearchCriteria.searchTypes.EQUALITY));
		return constraints;
	}

	public static NewFlyerInfo populateFlyerInfo(BillableGroup company, Agent agent,
			ResidentialProperty property, NewFlyerInfo flyerInfo)
			throws SQLException, IOException, URISyntaxException {
		// create copy of PDF
		flyerInfo = new NewFlyerInfo(flyerInfo);

		String firstName		= (property != null && property.getFirstName() != null) ? property.getFirstName() : "";
		String lastName			= (property != null && property.getLastName() != null) ? property.getLastName() : "";
		// Missing parts become empty strings, so firstName "Ann" with no last name gives "Ann "
		// and no property gives a single space.
		String clientName  		= (firstName + " " + lastName);
		// Falls back from the property's inspector to the company contact name, then to an empty
		// string when there is no company either.
		String inspectorName  	= (property != null && property.getInspectorName() != null) ? property.getInspectorName() : ((company != null) ? company.getContactName() : "");		
		String propertyStreet  	= (property != null && property.getStreet() != null) ? property.getStreet() : "";
		String propertyCityStateZip 	= (property != null) ? FormatUtility.getCityStateZipcodeString(property.getCity(), property.getState(), property.getZipcode()) : "";
		String propertyId 		= (property != null) ? ("" + property.getId()) : "";
		String companyId  		= (company != null) ? ("" + company.getId()) : "";		

		// OVERWRITE LOGOS W/ Certified image
		for (Logo logo : flyerInfo.getLogos()) {
			if (Logo.COMPANY.equals(logo.getLogoType()) && company != null) {
				// For the company slot, the agent flyer logo is preferred over the default logo.
				if (company.getLogos().getAgentFlyerLogo() != null) {
					logo.setLogo(company.getLogos().getAgentFlyerLogo().getFileBytes());
				}
				else if (company.getLogos().getDefaultLogo() != null) {
					logo.setLogo(company.getLogos().getDefaultLogo().getFileBytes());
				}
			}
			else if (Logo.AGENT.equals(logo.getLogoType()) && agent != null) {
				if (agent.getLogo() != null) {
					logo.setLogo(agent.getLogo().getFileBytes());
				}
			}
			else if (Logo.AGENT_COMPANY.equals(logo.getLogoType()) && agent != null) {
				if (agent.getCompanyLogo() != null) {
					logo.setLogo(agent.getCompanyLogo().getFileBytes());
				}
			}			
			else if (Logo.AFFILIATE.equals(logo.getLogoType()) && company != null) {
				String imagePath = getImagePath(company.isAshi(),	company.isNahi(), company.isInterNachi());
				if (imagePath != null) {
					// The resource URL is turned into a File, which works only when the image sits
					// on the file system; toURI may throw URISyntaxException, which doGet turns
					// into a 500.
					byte[] affiliateLogo = FileUtils.readFileToByteArray(new File(Thread.currentThread().getContextClassLoader().getResource(imagePath).toURI()));
					logo.setLogo(affiliateLogo);
				}
			}
			else if (Logo.COMPANY_BANNER.equals(logo.getLogoType()) && company != null) {
				if (company.getLogos().getBanner() != null) {
					logo.setLogo(company.getLogos().getBanner().getFileBytes());
				}
			}
			else if(Logo.COMPANY_BARCODE.equals(logo.getLogoType()) && company != null){
				Font font = new Font("Helvetica", Font.PLAIN, 12);
				// The barcode encodes the company id as text, drawn with a plain 12-point
				// Helvetica font.
				logo.setLogo(PdfUtility.getBarcode("" + company.getId(), 2, 50, font));
			}
		}

		// REPLACE TEXT W/ Certified info
		for (Text text : flyerInfo.getTexts()) {
			for (String wildCard : LeadUtility.WILD_CARDS) {
				if (text.getContent().contains(wildCard)) {
					if (wildCard.equals("$AGENT_NAME")) {
						text.setContent(text.getContent().replace("$AGENT_NAME", FormatUtility.filterNull(agent.getFirstName() + " " + agent.getLastName())));
					}
					else if (wildCard.equals("$AGENT_PHONE")) {
						text.setContent(text.getContent().replace("$AGENT_PHONE", FormatUtility.filterNull(FormatUtility.formatPhoneNumber(agent.getPhoneNumber()))));
					}
					else if (wildCard.equals("$COMPANY")) {
						text.setContent(text.getContent().replace("$COMPANY", FormatUtility.filterNull(company.getCompanyName())));
					}
					else if (wildCard.equals("$COMPANY_PHONE")) {
						text.setContent(text.getContent().replace("$COMPANY_PHONE", FormatUtility.formatPhoneNumber(company.getPhoneNumber())));
					}
					else if (wildCard.equals("$COMPANY_WEBSITE")) {
						if (company.getWebsite() != null) {
							text.setContent(text.getContent().replace("$COMPANY_WEBSITE", FormatUtility.filterNull(company.getWebsite())));
						}
						else {
							// With no website, the placeholder is removed together with its
							// preceding line break or " | " separator. CRLF is tried before a lone
							// CR or LF so no stray "\r" is left; "555-1234 | $COMPANY_WEBSITE"
							// becomes "555-1234".
							text.setContent(text.getContent().replace("\r\n$COMPANY_WEBSITE", ""));
							text.setContent(text.getContent().replace("\r$COMPANY_WEBSITE", ""));
							text.setContent(text.getContent().replace("\n$COMPANY_WEBSITE", ""));
							text.setContent(text.getContent().replace(" | $COMPANY_WEBSITE", ""));
							text.setContent(text.getContent().replace("$COMPANY_WEBSITE", ""));
						}
					}
					else if (wildCard.equals("$COMPANY_LICENSE")) {
						if (company.getLicenseNumber() != null) {
							text.setContent(text.getContent().replace("$COMPANY_LICENSE", FormatUtility.filterNull(company.getLicenseNumber())));
						}
						else {
							// Same removal order as for the website, so a missing license number
							// leaves no empty line or dangling separator.
							text.setContent(text.getContent().replace("\r\n$COMPANY_LICENSE", ""));
							text.setContent(text.getContent().replace("\r$COMPANY_LICENSE", ""));
							text.setContent(text.getContent().replace("\n$COMPANY_LICENSE", ""));
							text.setContent(text.getContent().replace(" | $COMPANY_LICENSE", ""));
							text.setContent(text.getContent().replace("$COMPANY_LICENSE", ""));

						}
					}
					else if(wildCard.equals("$INSPECTOR_NAME")){
						text.setContent(text.getContent().replace("$INSPECTOR_NAME", inspectorName));
					}
					else if(wildCard.equals("$PROPERTY_ID")){
						text.setContent(text.getContent().replace("$PROPERTY_ID", propertyId));
					}
					else if(wildCard.equals("$CLIENT_NAME")){
						text.setContent(text.getContent().replace("$CLIENT_NAME", clientName));
					}
					else if(wildCard.equals("$CLIENT_STREET")){
						text.setContent(text.getContent().replace("$CLIENT_STREET", propertyStreet));
					}
					else if(wildCard.equals("$CLIENT_CITY_STATE_ZIP")){
						text.setContent(text.getContent().replace("$CLIENT_CITY_STATE_ZIP", propertyCityStateZip));
					}
					else if(wildCard.equals("$COMPANY_ID")){
						text.setContent(text.getContent().replace("$COMPANY_ID", companyId));
					}
					else if (wildCard.equals("$COMPANY_DEALER_WEBSITE")) {
						// The dealer website comes from the company's one-year warranty
						// preferences (its inspection order link).
						text.setContent(text.getContent().replace("$COMPANY_DEALER_WEBSITE", FormatUtility.filterNull(company.getOneYearWarrantyPreferences().getInspectionOrderLink())));
					}
				}
			}
		}

		return flyerInfo;
	}	
}
