/*
 * Lets a technician company upload logo images for itself or one of its sub-accounts. GET resolves
 * the company from the session's companyId and the companySelect parameter, stores that selection
 * in the session and renders the page with the account names. Each POST path sets a size limit and
 * a logo slot. The last non-empty uploaded file goes to saveLogos, which resolves the same company
 * from the session, checks the file name, processes the image and stores it in that slot. If
 * saving fails, the raw file goes to the inspector ManageLogos emailLogo and the user is told it
 * will be processed later.
 */
package net.telrenor.servlets.technicians;

import java.io.IOException;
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
import net.telrenor.servlets.inspectors.recallchek.ManageSubAccounts;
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
	private static final String JSP = "/isg/technicians/ManageLogos.fjsp";
	/**
	 * Upload limits in bytes: 500,000 for every path except the banner, which allows 3,000,000.
	 */
	private static final int MAX_FILE_SIZE = 500000;
	private static final int MAX_FILE_SIZE_BANNER = 3000000;
	/**
	 * Each of these four paths, plus FORM_ACTION, selects which logo slot saveLogos fills.
	 */
	public static final String REPORT_COVER_URI = "/isg/technicians/ManageLogosReportCover";
	public static final String REPORT_LOGO2_URI = "/isg/technicians/ManageLogosReport2";
	public static final String CONSUMER_PORTAL_URI = "/isg/technicians/ManageLogosConsumer";
	public static final String BANNER_URI = "/isg/technicians/ManageLogosBanner";
	public static final String COMPANY_NAME_SELECTED = "companySelect";
	public static final String POSSIBLE_COMPANIES = "possibleCompanies";
	public static final String FORM_ACTION = "/isg/technicians/ManageLogos";
	
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		PersistenceInterface pi = null;
				
		HttpSession session = request.getSession();
		try {
			// Unboxes the session's companyId; an absent attribute throws here, before any
			// connection is opened.
			long companyId = (long)session.getAttribute("companyId");
			pi = new PersistenceInterface();
		
			BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
			String companyNameSelect = request.getParameter(COMPANY_NAME_SELECTED);
			BillableGroup toChange = null;
			// No selection, or one equal to the main company's name, edits the main company; any
			// other name is looked up among its sub-accounts, e.g. choosing sub-account B edits
			// B's logos.
			if (companyNameSelect != null && !companyNameSelect.equals(currentInspectorGroup.getCompanyName())){
				toChange = ManageSubAccounts.getSubAccountByName(companyNameSelect, currentInspectorGroup.getSubAccounts());
			}
			else
			{
				toChange = currentInspectorGroup;
			}
			
			if (toChange.getLogos().getDefaultLogo() == null) {
				request.setAttribute("message", "Our records indicate that you have not uploaded your company logo.  Please take a moment to upload your company logo.");
			}
			
			request.setAttribute(POSSIBLE_COMPANIES, getAllAccountNames(currentInspectorGroup));
			// The POST body is multipart, so saveLogos reads the selection from this session key
			// instead of a parameter; a null selection reads back as null and falls back to the
			// main company.
			session.setAttribute(COMPANY_NAME_SELECTED, companyNameSelect);
			request.setAttribute("companyId", toChange.getId());
		}
		finally {
			if (pi != null){
				pi.close();
			}
		}
		// Forwarding comes after the finally block, so the persistence connection is closed before
		// the page renders.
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
		
		// Only the banner path gets the larger limit; an oversized file makes parseRequest throw
		// FileUploadException, handled below.
		if (BANNER_URI.equals(requestURI)){
			upload.setFileSizeMax(MAX_FILE_SIZE_BANNER);
		}
		else
		{
			upload.setFileSizeMax(MAX_FILE_SIZE);
		}
		
		try
		{
			List<FileItem> items = upload.parseRequest(request);
			for(FileItem item : items) {
				
				// Form fields and empty file parts are skipped; if several files arrive, the last
				// non-empty one wins.
				if (!item.isFormField() && item.getSize() != 0) {
					
					byte[] bytes = item.get();
					item.delete();
					if (bytes.length == 0){
						continue;
					}
				
					logoBytes = bytes;
					fileName = item.getName();
				}
			}
		} catch (FileUploadException e)
		{
			// The message shows the limit that applied to this request, in KB.
			errors.put("error", "ERROR:  Image file must not exceed " + ((BANNER_URI.equals(requestURI) ? MAX_FILE_SIZE_BANNER : MAX_FILE_SIZE)/1000) +  "KB");
		}
		
		// Runs even when parsing failed or no file came, because it also sets the account list and
		// company id the page needs; with logoBytes null it saves nothing.
		saveLogos(request, fileName, logoBytes, requestURI, errors);


		request.setAttribute("error", errors);
		request.getRequestDispatcher(JSP).forward(request, response);

	}	
	
	/**
	 * Resolves the company the same way as doGet but from the session, then stores a valid image
	 * in the slot chosen by requestURI; a path matching none of the branches stores nothing.
	 */
	private void saveLogos(HttpServletRequest request, String fileName,
			byte[] logoBytes, String requestURI, Map<String, String> errors) {
		PersistenceInterface pi = null;
		
		HttpSession session = request.getSession();
		BillableGroup toChange = null;
		
		try {
			long companyId = (long)session.getAttribute("companyId");
			
			pi = new PersistenceInterface();	
			BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
			String companyNameSelect = (String)session.getAttribute(COMPANY_NAME_SELECTED);
			
			if (companyNameSelect != null && !companyNameSelect.equals(currentInspectorGroup.getCompanyName())){
				toChange = ManageSubAccounts.getSubAccountByName(companyNameSelect, currentInspectorGroup.getSubAccounts());
			}
			else
			{
				toChange = currentInspectorGroup;
			}
			request.setAttribute(POSSIBLE_COMPANIES, getAllAccountNames(currentInspectorGroup));
			request.setAttribute(COMPANY_NAME_SELECTED, companyNameSelect);
			request.setAttribute("companyId", toChange.getId());
		
			// Both must be present; with no upload only the page attributes are set.
			if (logoBytes != null && fileName != null){
			
				if (!ImageUtility.isValidImageFile(fileName)) {
					errors.put("error", "Image file must be of type jpeg, png, or gif");
				}
				else
				{
					ImageWrapper image = new ImageWrapper(ImageUtility.processImage(logoBytes), fileName);
				
					// The page's own path takes the company logo, which is the report cover logo.
					if (requestURI.equals(REPORT_COVER_URI) || requestURI.equals(FORM_ACTION))
					{
						toChange.getLogos().setReportCoverLogo(image);
					} 
					else if (requestURI.equals(REPORT_LOGO2_URI))
					{
						toChange.getLogos().setReportLogo2(image);
					}
					else if (requestURI.equals(CONSUMER_PORTAL_URI))
					{
						toChange.getLogos().setConsumerPortalLogo(image);
					}
					else if (requestURI.equals(BANNER_URI)){
						toChange.getLogos().setBanner(image);
					}
				}
			}
		} catch (Exception e){
			// Any exception, including one from image processing, sends the raw upload on instead;
			// toChange is still null if the failure came before the company was resolved.
			net.telrenor.servlets.inspectors.recallchek.ManageLogos.emailLogo(logoBytes, fileName, requestURI, toChange);
			request.setAttribute("message", "Your logo has been submitted for processing and will be available within 24 hours.");
		} finally {
			if (pi != null){
				pi.close();
			}
		}	
	}
	
	/**
	 * Main company first, then its sub-account names: a company A with sub-accounts B and C gives
	 * [A, B, C], the choices the page offers.
	 */
	private List<String> getAllAccountNames(BillableGroup company) {
		List<String> companyNames = ManageSubAccounts.getCompanyNames(company.getSubAccounts());
		companyNames.add(0, company.getCompanyName());
		return companyNames;
	}

}
