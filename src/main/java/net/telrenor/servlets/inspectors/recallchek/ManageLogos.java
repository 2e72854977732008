/*
 * Lets an inspector company upload logo images for itself or for one of its sub-accounts. A GET
 * reads the companyId from the session, loads the company, picks the target account from the
 * companySelect parameter, stores that choice in the session, and forwards to the JSP with the
 * list of account names. A POST parses a multipart upload whose size cap depends on the request
 * path, then saveLogos reads the stored choice back to find the account. The request path also
 * picks which logo slot receives the file. A GET should therefore come before the POST for a
 * sub-account to be targeted.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.data.ImageWrapper;
import net.rws.common.util.ImageUtility;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class ManageLogos extends HttpServlet {
	private static Logger log = Logger.getLogger(ManageLogos.class);
	private static final long serialVersionUID = -2705800443754057270L;
	private static final String JSP = "/isg/inspectors/recallchek/ManageLogos.fjsp";
	
	/**
	 * Per-file byte limits for the multipart parser: the agent flyer path allows 1,000,000 bytes,
	 * and every other path allows 500,000.
	 */
	private static final int MAX_FILE_SIZE = 500000;
	private static final int MAX_FILE_SIZE_AGENT = 1000000;

	/**
	 * Request paths this servlet answers. doPost and saveLogos compare the request URI against
	 * these exactly to choose the size limit and the logo slot.
	 */
	private static final String REPORT_COVER_URI="/isg/inspectors/recallchek/ManageLogosReportCover";
	private static final String REPORT_LOGO2_URI="/isg/inspectors/recallchek/ManageLogosReport2";
	private static final String CONSUMER_PORTAL_URI="/isg/inspectors/recallchek/ManageLogosConsumer";
	private static final String AGENT_FLYER_URI="/isg/inspectors/recallchek/ManageLogosAgentFlyer";
	private static final String CMS_LOGO_URI="/isg/inspectors/recallchek/ManageLogosCMSLogo";
	private static final String FORM_ACTION="/isg/inspectors/recallchek/ManageLogos";

	/**
	 * Used both as the request parameter read in doGet and as the session attribute that saveLogos
	 * reads back.
	 */
	public static final String COMPANY_NAME_SELECTED = "companySelect";
	public static final String POSSIBLE_COMPANIES = "possibleCompanies";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PersistenceInterface pi=null;
		HttpSession session = request.getSession();
		try {
			
			// Unboxing throws when the session holds no companyId; this happens before pi is
			// opened.
			long companyId = (Long)session.getAttribute("companyId"); 
			pi = new PersistenceInterface();
			BillableGroup currentInspectorGroup=null;
			currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
			
			String companyNameSelect = request.getParameter(COMPANY_NAME_SELECTED);			
			BillableGroup toChange=null;
			// A missing selection, or the parent's own name, targets the parent group. Any other
			// name is looked up among the sub-accounts by exact name.
			if (companyNameSelect!=null && !companyNameSelect.equals(currentInspectorGroup.getCompanyName())) {
				toChange = ManageSubAccounts.getSubAccountByName(companyNameSelect, currentInspectorGroup.getSubAccounts());
			} else {
				toChange=currentInspectorGroup;
			}
			
			if (toChange.getLogos().getDefaultLogo()==null) {
				request.setAttribute("message","Our records indicate that you have not uploaded your company logo.  Please take a moment to upload your company logo." );
			}
			
			request.setAttribute(POSSIBLE_COMPANIES, getAllAccountNames(currentInspectorGroup));
			// Kept in the session because doPost parses its body as multipart and reads no form
			// fields, so saveLogos takes the selection from here. A GET without the parameter
			// stores null, which points later uploads back at the parent.
			session.setAttribute(COMPANY_NAME_SELECTED, companyNameSelect);
			request.setAttribute("companyId", toChange.getId());
		} finally {
			if (pi!=null) {
				pi.close();
			}
		}
		// Forwarding happens after the finally block, so pi is already closed when the JSP
		// renders.
		request.getRequestDispatcher(JSP).forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Map<String, String> errors = new HashMap<String, String>();
		DiskFileItemFactory fileItemFactory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(fileItemFactory);
		byte[] logoBytes = null;
		String fileName = null;
		String requestURI = request.getRequestURI();			
		// The cap is set before parsing. A file over the cap makes parseRequest throw, so no bytes
		// are kept.
		if (AGENT_FLYER_URI.equals(requestURI)) {
			upload.setFileSizeMax(MAX_FILE_SIZE_AGENT);
		} else {
			upload.setFileSizeMax(MAX_FILE_SIZE);
		}
		try {
			List<FileItem> items = upload.parseRequest(request);
			for (FileItem item : items) {
				// Skips form fields and empty file inputs. If several files arrive, the last
				// non-empty one wins, because logoBytes and fileName are overwritten on each pass.
				// The content is read into memory before delete removes the item's storage.
				if (!item.isFormField() && item.getSize()!=0) {
					byte[] bytes = item.get();
					item.delete();
					if (bytes.length==0) continue;
					logoBytes=bytes;
					fileName = item.getName();				
				} 
			}
		} catch( FileUploadException e ) {
			// Any parse failure lands here. logoBytes stays null, so saveLogos only refreshes the
			// page attributes.
			errors.put("error","ERROR:  Image file must not exceed 500KB");
		} 

		
		// Runs even after a parse failure, because it also sets the account list and selection
		// attributes the JSP needs.
		saveLogos(request, fileName, logoBytes,requestURI,errors);
		// The whole map goes under "error", while the individual messages are stored inside it
		// under the key "error".
		request.setAttribute("error", errors);
		request.getRequestDispatcher(JSP).forward(request, response);
	}

	/**
	 * Resolves the target account again from the session, refreshes the page attributes, and
	 * stores the upload in the slot chosen by requestURI. A slot that already holds a wrapper is
	 * rewritten in place through saveFile. An empty slot gets a new wrapper attached through its
	 * matching setter.
	 */
	private void saveLogos(HttpServletRequest request, String fileName,
			byte[] logoBytes, String requestURI,Map<String, String> errors) {
		PersistenceInterface pi=null;
		HttpSession session = request.getSession();
		BillableGroup toChange=null;
		try {
			long companyId = (Long)session.getAttribute("companyId"); 
			pi = new PersistenceInterface();
			BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);				
			String companyNameSelect = (String)session.getAttribute(COMPANY_NAME_SELECTED);			
			if (companyNameSelect!=null && !companyNameSelect.equals(currentInspectorGroup.getCompanyName())) {
				toChange = ManageSubAccounts.getSubAccountByName(companyNameSelect, currentInspectorGroup.getSubAccounts());
			} else {
				toChange=currentInspectorGroup;
			}		
					
			request.setAttribute(POSSIBLE_COMPANIES, getAllAccountNames(currentInspectorGroup));
			request.setAttribute(COMPANY_NAME_SELECTED, companyNameSelect);
			request.setAttribute("companyId", toChange.getId());
			
			// Both values must be present; a failed or empty upload skips storage and only the
			// attributes are set.
			if (logoBytes!=null && fileName!=null) {
				ImageWrapper image = null;
				// The check receives only the file name. A rejected name adds an error and stores
				// nothing.
				if (!ImageUtility.isValidImageFile(fileName)) {
					errors.put("error","Image file must be of type jpeg, png, or gif");
				} else {
					// Each URI maps to one logo slot; the page's own path takes the company logo,
					// which is the report cover logo. An unmatched URI leaves image null, and the
					// new wrapper below is attached to no slot.
					if (requestURI.equals(REPORT_COVER_URI) || requestURI.equals(FORM_ACTION)) {
						image = toChange.getLogos().getReportCoverLogo();
					} else if (requestURI.equals(REPORT_LOGO2_URI)) {
						image = toChange.getLogos().getReportLogo2();						
					} else if (requestURI.equals(CONSUMER_PORTAL_URI)) {
						image = toChange.getLogos().getConsumerPortalLogo();
					} else if (requestURI.equals(AGENT_FLYER_URI)) {
						image = toChange.getLogos().getAgentFlyerLogo();
					} else if (requestURI.equals(CMS_LOGO_URI)) {
						image = toChange.getLogos().getCmsLogo();
					}
					if (image==null) {
						image = new ImageWrapper(logoBytes,fileName);
						if (requestURI.equals(REPORT_COVER_URI) || requestURI.equals(FORM_ACTION)) {
							toChange.getLogos().setReportCoverLogo(image);
						} else if (requestURI.equals(REPORT_LOGO2_URI)) {
							toChange.getLogos().setReportLogo2(image);				
						} else if (requestURI.equals(CONSUMER_PORTAL_URI)) {
							toChange.getLogos().setConsumerPortalLogo(image);
						} else if (requestURI.equals(AGENT_FLYER_URI)) {
							toChange.getLogos().setAgentFlyerLogo(image);
						} else if (requestURI.equals(CMS_LOGO_URI)) {
							toChange.getLogos().setCmsLogo(image);
						}
					} else {
						// Reusing the existing wrapper keeps the same object in the slot and
						// replaces its content and name.
						image.saveFile(logoBytes, fileName);
					}
				}
			}
		} catch (Exception e) {
			// Any failure after the target company is resolved falls back to emailing the file for
			// manual handling. The user then sees a pending message instead of an error.
			if (toChange==null) {
				// With no resolved account there is no company name or phone number to put in an
				// email, so the user gets an error instead.
				log.error("Unable to resolve company for logo upload", e);
				errors.put("error","ERROR:  Your logo could not be saved.  Please try again.");
				return;
			}
			emailLogo(logoBytes,fileName,requestURI,toChange);
			request.setAttribute("message", "Your logo has been submitted for processing and will be available within 24 hours.");
			return;
		} finally {
			if (pi!=null) {
				pi.close();
			}
		}
	}
	
	/**
	 * Puts the parent name at index 0, followed by the sub-account names in list order. Inserting
	 * at index 0 works because getCompanyNames builds a fresh ArrayList.
	 */
	private List<String> getAllAccountNames(BillableGroup company){
		List<String> companyNames=ManageSubAccounts.getCompanyNames(company.getSubAccounts());
		companyNames.add(0,company.getCompanyName());
		
		return companyNames;
	}
	
	/**
	 * Sends a single attachment made of the uploaded bytes under the uploaded name. The body
	 * carries the account name, phone number and request path so the intended slot can be
	 * identified. It is static, so it can be called without a servlet instance.
	 */
	public static void emailLogo(byte[] logo, String fileName,String requestURI,BillableGroup company){
		String html="Logo for "+company.getCompanyName()  + " - "+company.getPhoneNumber()+" needs processing for request "+requestURI+"<br/><br/>";
		String subject="Logo Upload Failure for "+company.getCompanyName() ;
		List<byte[]> files = new ArrayList<byte[]>();
		List<String> fileNames = new ArrayList<String>();
		files.add(logo);
		fileNames.add(fileName);
		SendEmail.sendHtmlEmailWithAttachments("logos@support.example", files, fileNames, subject, html);
	}

}
