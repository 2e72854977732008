/*
 * Accepts an image upload from the logged-in agent and stores it either as the agent's own photo
 * or as the company logo, depending on the URI the request came in on. GET copies the session's
 * agentId into the request and shows the upload page. POST parses the multipart body, keeps the
 * bytes and name of the last non-empty file part, and passes them to saveLogos. saveLogos checks
 * the file extension, converts the image to the RGB color space, stores it on the agent and sends
 * it through BAMDashboardAPI. If saving throws, the image is emailed for manual handling and the
 * transaction is rolled back; afterwards the upload page is shown again with any error.
 */
package net.telrenor.servlets.agents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.export.BAMDashboardAPI;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.data.ImageWrapper;
import net.rws.common.util.ImageUtility;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class ManageLogo extends HttpServlet {

	private static Logger log = Logger.getLogger(ManageLogo.class);
	private static final long serialVersionUID = -2705800443754057270L;
	private static final String JSP = "/isg/agents/ManageLogo.fjsp";
	/**
	 * Per-file limit in bytes passed to setFileSizeMax: 5,000,000 bytes, which the error message
	 * shows as 5000KB.
	 */
	private static final int MAX_FILE_SIZE = 5000000;
	/**
	 * Substrings of the request URI that choose the target; ManageCompanyLogo does not contain
	 * ManageLogo, so /isg/agents/ManageCompanyLogo skips the photo branch and takes the company
	 * branch.
	 */
	private static final String AGENT_PHOTO_URI = "ManageLogo";
	private static final String COMPANY_LOGO_URI = "ManageCompanyLogo";

	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		HttpSession session = request.getSession();
		// Requires a logged-in agent; unboxing throws if agentId is missing from the session.
		long agentId = (Long) session.getAttribute("agentId");
		//set agentId as request attribute
		request.setAttribute("agentId",agentId);

		request.getRequestDispatcher(JSP).forward(request, response);
	}
	
	@SuppressWarnings("unchecked")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		Map<String, String> errors = new HashMap<String, String>();
		DiskFileItemFactory fileItemFactory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(fileItemFactory);
		byte[] logoBytes = null;
		String fileName = null;
		String requestURI = request.getRequestURI();

		// A part over the limit makes parseRequest throw, so the size error below is reported and
		// no file is kept.
		upload.setFileSizeMax(MAX_FILE_SIZE);

		try {
			List<FileItem> items = upload.parseRequest(request);
			for (FileItem item : items) {
				// Plain form fields and empty file inputs are skipped; when several file parts are
				// sent, the last non-empty one wins.
				if (!item.isFormField() && item.getSize() != 0) {
					byte[] bytes = item.get();
					// The bytes are read out first, and then delete releases the item's temporary
					// storage.
					item.delete();
					if (bytes.length == 0) continue;
					logoBytes = bytes;
					fileName = item.getName();
				}
			}
		} catch (FileUploadException e) {
			errors.put("error", "ERROR:  Image file must not exceed 5000KB");
		}

		// saveLogos runs even after a parse error; with no bytes it saves nothing but still loads
		// the agent and sets agentId for the page.
		saveLogos(request, fileName, logoBytes, requestURI, errors);
		request.setAttribute("error", errors);
		request.getRequestDispatcher(JSP).forward(request, response);
	}

	/**
	 * Saves the uploaded image as the agent's photo or company logo, chosen by whether the request URI
	 * contains ManageLogo or ManageCompanyLogo.  Expects the agent to be logged in with agentId in the session.
	 * On failure the image is emailed for manual processing.
	 * 
	 * @param request
	 * @param fileName
	 * @param logoBytes
	 * @param requestURI
	 * @param errors
	 */
	private void saveLogos(HttpServletRequest request, String fileName, byte[] logoBytes, String requestURI, Map<String, String> errors) {
		PersistenceInterface pi = null;
		HttpSession session = request.getSession();
		Agent agent = null;
		Agent changedAgent = null;

		try {
			long agentId = (Long) session.getAttribute("agentId");
			pi = new PersistenceInterface();
			agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
			// The page needs agentId on both GET and POST responses.
			request.setAttribute("agentId",agent.getId());
			
			// Nothing is stored when no file was uploaded.
			if(logoBytes != null && fileName != null) {
				// The check uses only the file name's extension, not the file content.
				if (!isValidImageFile(fileName)) {
					errors.put("error","Image file must be of type jpeg, png, or gif");
				}
				else {
					byte[] resizedLogo = ImageUtility.convertColorSpace(logoBytes, "RGB");
					ImageWrapper wrapper = null;
					// changedAgent carries only the id and is passed to addUpdateAgent together
					// with the fully loaded agent and the new image bytes.
					changedAgent = new Agent();
					changedAgent.setId(agentId);
					
					if (requestURI.contains(AGENT_PHOTO_URI)) {
						if(agent.getLogo() != null) {
							// An existing image object is overwritten in place; otherwise a new
							// wrapper is attached to the agent.
							agent.getLogo().saveFile(resizedLogo,fileName);
						} 
						else {
							wrapper = new ImageWrapper(resizedLogo, fileName);
							agent.setLogo(wrapper);
						}
						// The photo bytes go in the first image slot with null in the second, and
						// the company branch below reverses this.
						BAMDashboardAPI.addUpdateAgent(changedAgent, agent, resizedLogo, null, agent.getSignupCompanyId());
					} else if (requestURI.contains(COMPANY_LOGO_URI)) {
						if(agent.getCompanyLogo() != null) {
							agent.getCompanyLogo().saveFile(resizedLogo, fileName);
						}
						else {
							wrapper = new ImageWrapper(resizedLogo, fileName);
							agent.setCompanyLogo(wrapper);
						}
						BAMDashboardAPI.addUpdateAgent(changedAgent, agent, null, resizedLogo, agent.getSignupCompanyId());
					}
				}
			}
		} catch(Exception e) {
			// Any failure after the agent was loaded emails the image and tells the user it will
			// be processed later, instead of showing an error.
			log.error(e,e);
			if (agent != null) {
				emailLogo(logoBytes, fileName, requestURI, agent);
				request.setAttribute("message", "Your logo has been submitted for processing and will be available within 24 hours.");
			}
			if (pi != null) {
				// Rolls back the open transaction and closes its session before the finally block
				// closes pi.
				pi.getSession().getTransaction().rollback();
				pi.getSession().close();
			}
		} finally {
			if (pi!=null) {
				pi.close();
			}
		}
	}

	/**
	 * Builds an HTML message naming the agent's emails, the agent id and the request URI, and
	 * sends the image as its single attachment.
	 */
	public static void emailLogo(byte[] logo, String fileName, String requestURI, Agent agent) {
        String html = "Logo for " + agent.getEmails() + " - " + agent.getId() + " needs processing for request "
				+ requestURI + "<br/><br/>";
        String subject = "Logo Upload Failure for Agent " + agent.getId();

		List<byte[]> files = new ArrayList<byte[]>();
		List<String> fileNames = new ArrayList<String>();
		files.add(logo);
		fileNames.add(fileName);
        SendEmail.sendHtmlEmailWithAttachments("uploads@mail.example", files, fileNames, subject, html);
	}
	
	private boolean isValidImageFile(String filename) {
		// Locale.ROOT keeps lower-casing independent of the server locale; for example LOGO.JPG
		// becomes logo.jpg and passes, while logo.bmp fails.
		String name = filename.toLowerCase(Locale.ROOT);
		return name.endsWith(".jpg") ||
			name.endsWith(".jpeg") ||
			name.endsWith(".png") ||
			name.endsWith(".gif");
	}
}
