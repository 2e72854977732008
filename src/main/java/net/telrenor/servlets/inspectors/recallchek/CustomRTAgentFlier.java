/*
 * Produces a personalised marketing flier PDF for an agent and sends it as a download. A GET with
 * an id parameter loads that agent, refuses it unless it is among the session company's agents,
 * and fills a CustomRTAgentFlierInfo from the stored record. A POST builds the same object from
 * the validated form, and a GET without an id only shows that form. Both routes end in handlePdf,
 * which loads the NewFlyerInfo template chosen by the print option, has populateFlyerInfo add
 * company details plus an agent box, text and logos at layout-specific coordinates, and streams
 * the rendered PDF.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.CustomRTAgentFlierInfo;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.pdf.Logo;
import net.telrenor.data.pdf.NewFlyerInfo;
import net.telrenor.data.pdf.Text;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.pdf.marketing.inspectors.NewWriteOnPdf;
import net.telrenor.servlets.inspectors.GetFlier;
import net.rws.common.FormatUtility;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericAddForm;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class CustomRTAgentFlier extends GenericAddForm {
	private static final long serialVersionUID = 4019511519037687647L;
	private static Logger log = Logger.getLogger(CustomRTAgentFlier.class);
	private static final String JSP = "/GenericForm.jsp";
	private static final int MAX_FILE_SIZE = 5000000;
	/**
	 * The map is built once when the class loads and is only read afterwards.
	 */
	private static Map<String, Long> flierInfos = getFlierInfos();

	
	/**
	 * Maps each print option name to the id of its NewFlyerInfo template. The keys must match the
	 * strings tested in populateFlyerInfo, and each Canada option has its own template id even
	 * though its coordinates match the non-Canada option.
	 */
	private static Map<String, Long> getFlierInfos() {
		Map<String, Long> flierInfos = new HashMap<String, Long>();
		flierInfos.put("Do-It-Yourself", 14590970L);
		flierInfos.put("Do-It-Yourself Canada", 14591365L);
		flierInfos.put("Professional", 14590506L);
		flierInfos.put("Professional Canada", 14590613L);
		return flierInfos;
	}

	@Override
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		log.info(this.getDesignatedClass() + " Get by " + request.getRemoteUser());
		// With an id, the flier is generated at once from the stored agent; without one, the blank
		// form is shown.
		String agentId = request.getParameter("id");
		
		Object inputConditions = new Object[] { request, this.getDesignatedClass() };
		PersistenceInterface pi = null;
		try {
			if (agentId != null) {
				HttpSession session = request.getSession();
				// A companyId Long must be in the session, and it limits which agents may be used.
				long companyId = (Long) session.getAttribute("companyId");
				pi = new net.telrenor.data.export.PersistenceInterface();
				Agent agent = DatabaseRoutines.getObjectById(pi, Long.parseLong(agentId), Agent.class);
				// The agent must exist and its id must be among the company's agent ids; otherwise
				// the request ends with 403 and nothing else is written.
				if (agent == null || !net.telrenor.util.DatabaseRoutines.getAgentIdsByCompany(pi, companyId).contains(agent.getId())) {
					log.warn("Restricted agent attempted in flier " + agentId + " " + request.getRemoteUser());
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
				CustomRTAgentFlierInfo agentFlierInfo = new CustomRTAgentFlierInfo();
				// The agent's photo and company logo are optional; a missing one stays null, so
				// populateFlyerInfo leaves that image out.
				byte[] agentPhoto = agent.getLogo() != null ? agent.getLogo().getFileBytes() : null;
				byte[] agentCompanyLogo = agent.getCompanyLogo() != null ? agent.getCompanyLogo().getFileBytes() : null;
				agentFlierInfo.setAgentLogo(agentPhoto);
				agentFlierInfo.setOfficeLogo(agentCompanyLogo);
				agentFlierInfo.setAgentName(agent.getFirstName() + " " + agent.getLastName());
				agentFlierInfo.setOfficeName(agent.getCompanyName());
				agentFlierInfo.setPhoneNumber(agent.getPhoneNumber());
				agentFlierInfo.setWebsite(agent.getWebsite());
				// A GET always uses the Do-It-Yourself layout, so the other layouts can only be
				// reached through the form.
				agentFlierInfo.setPrintOptions("Do-It-Yourself");
				handlePdf(response, pi, agentFlierInfo, company);
			}
			else {
				this.setRequiredAttributes(request, inputConditions, this.getFormAction(), this.getFormName(), this.getHeader(), this.getDescription());
				this.setInputsAttribute(request, inputConditions);
				request.getRequestDispatcher(this.getJsp()).forward(request, response);
			}
		}
		catch (SQLException e) {
			// SQL failures are logged and rethrown as ServletException, while a URISyntaxException
			// is only logged.
			log.error(e,e);
			throw new ServletException(e);
		} catch (URISyntaxException e) {
			log.error(e,e);
		}
		finally {
			// Once opened, the interface is closed on every path, including the early 403 return.
			if (pi != null)
				pi.close();
		}
	}
	
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		log.info(this.getDesignatedClass() + " Post by " + request.getRemoteUser());
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = this.getValuesMap(request, errors);
		
		Object inputConditions = new Object[] { request, this.getDesignatedClass() };
		errors.putAll(this.validateInput(values, inputConditions));
		
		// Only a form with no conversion or validation errors produces a flier.
		if (errors.size() == 0) {
			HttpSession session = request.getSession();
			PersistenceInterface pi = null;
			long companyId = (Long) session.getAttribute("companyId");
			try {
				log.info("Creating Custom RT Flier");
				pi = this.getPersistenceInterface();
				DBObject formObject = getFormObject(this.getDesignatedClass(), values, request);
					CustomRTAgentFlierInfo flierInfo = (CustomRTAgentFlierInfo) formObject;
					BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
					// The submitted print option must be one of the flierInfos keys, since
					// handlePdf looks it up there.
					handlePdf(response, pi, flierInfo, company);
			} catch (IllegalArgumentException e) {
				log.error(e,e);
			}
			catch (SecurityException e) {
				log.error(e,e);
			} catch (SQLException e) {
				log.error(e,e);
				throw new ServletException(e);
			} catch (URISyntaxException e) {
				log.error(e,e);
			}
			finally {
				if (pi != null)
					pi.close();
			}
		}
		else {
			request.setAttribute("error", errors);
			setValuesAttribute(request, values);
			setRequiredAttributes(request, inputConditions, this.getFormAction(), this.getFormName(), this.getHeader());
			setInputsAttribute(request, inputConditions);
			request.getRequestDispatcher(this.getJsp()).forward(request, response);
		}
	}

	/**
	 * Supplies MAX_FILE_SIZE, 5,000,000, as this form's maximum file size.
	 */
	protected int getMaxFileSize() {
		return MAX_FILE_SIZE;
	}

	/**
	 * Both request paths share this method, and the template is loaded from the database again for
	 * each flier.
	 */
	protected void handlePdf(HttpServletResponse response,
			PersistenceInterface pi, CustomRTAgentFlierInfo flierInfo,
			BillableGroup company) throws SQLException, IOException,
			URISyntaxException {
			// The print option must be a flierInfos key. An unknown one yields null, and unboxing
			// it to long throws before anything is written.
			long flierInfoId = flierInfos.get(flierInfo.getPrintOptions());
	        NewFlyerInfo flyerInfo = DatabaseRoutines.getObjectById(pi, flierInfoId, NewFlyerInfo.class);
            flyerInfo = populateFlyerInfo(company, flyerInfo, flierInfo);
            NewWriteOnPdf pdf = new NewWriteOnPdf(flyerInfo);
            ByteArrayOutputStream baos = pdf.createFlyer();
            response.setContentType("application/force-download");
            // The download name comes from the info object's getFileName, so it can differ per
            // request.
            response.setHeader("Content-Disposition","filename=\""+flierInfo.getFileName()+"\"");
	        response.setHeader("Expires", "0");
	        response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
	        response.setHeader("Pragma", "public");
		    // The length is known because the flier is fully rendered into the buffer first.
		    response.setContentLength(baos.size());
		    baos.writeTo(response.getOutputStream());
		    response.getOutputStream().flush();
	}
	
	/**
	 * First copies general company details into the template through GetFlier.populateFlyerInfo,
	 * then adds a box, a text block and up to two images. The two Do-It-Yourself options share one
	 * set of coordinates and the two Professional options share another. Every Professional
	 * position is the Do-It-Yourself one shifted by 36 in x and 45 in y: the box moves from
	 * (280,574) to (316,619) and the text from (283,593) to (319,638).
	 */
	protected NewFlyerInfo populateFlyerInfo(BillableGroup company, NewFlyerInfo flyerInfo, CustomRTAgentFlierInfo flierInfo) throws SQLException, IOException, URISyntaxException {
		//populate flyer info with general company information
		flyerInfo = GetFlier.populateFlyerInfo(company, null, null, flyerInfo);
		
		Logo logo = null;
		Text text = null;
		// Each layout puts the box at its own origin, and the last two Logo arguments are 85 and
		// 70 in both.
		if ("Do-It-Yourself".equals(flierInfo.getPrintOptions())) {
			logo = new Logo(280,574,85,70);
		}
		else if ("Do-It-Yourself Canada".equals(flierInfo.getPrintOptions())) {
			logo = new Logo(280,574,85,70);
		}
		else if ("Professional".equals(flierInfo.getPrintOptions())) {
			logo = new Logo(316,619,85,70);
		}
		else if ("Professional Canada".equals(flierInfo.getPrintOptions())) {
			logo = new Logo(316,619,85,70);
		}
		// logo is assigned only for the four known options, and the earlier flierInfos lookup
		// already requires one of them.
		logo.setLogoType(Logo.FILL);
		// The box is a FILL logo with a fixed colour code rather than an image.
		logo.setColorCode("147,149,152");
		flyerInfo.getLogos().add(logo);
		
		// The text sits 3 further in x and 19 further in y than the box origin, for example 280 to
		// 283 and 574 to 593.
		if ("Do-It-Yourself".equals(flierInfo.getPrintOptions())) {
			text = new Text(283, 593, Text.WHITE, "", 5, 0);
		}
		else if ("Do-It-Yourself Canada".equals(flierInfo.getPrintOptions())) {
			text = new Text(283, 593, Text.WHITE, "", 5, 0);
		}
		else if ("Professional".equals(flierInfo.getPrintOptions())) {
			text = new Text(319,638, Text.WHITE, "", 5, 0);
		}
		else if ("Professional Canada".equals(flierInfo.getPrintOptions())) {
			text = new Text(319,638, Text.WHITE, "", 5, 0);
		}
		// The text has four lines in a fixed order: agent name, office name, website and phone
		// number, each passed through FormatUtility.getString.
		String content = FormatUtility.getString(flierInfo.getAgentName()) + "\n" +
							FormatUtility.getString(flierInfo.getOfficeName()) + "\n" +
							FormatUtility.getString(flierInfo.getWebsite()) + "\n" +
							FormatUtility.getString(flierInfo.getPhoneNumber()); 
		text.setContent(content);
		flyerInfo.getTexts().add(text);
		// The photo is offset 4 in x and 26 in y from the box origin in both layouts, for example
		// (280,574) to (284,600).
		if (flierInfo.getAgentLogo() != null) {
			if ("Do-It-Yourself".equals(flierInfo.getPrintOptions())) {
				logo = new Logo(284, 600, 30, 35);
			}
			else if ("Do-It-Yourself Canada".equals(flierInfo.getPrintOptions())) {
				logo = new Logo(284, 600, 30, 35);
			}
			else if ("Professional".equals(flierInfo.getPrintOptions())) {
				logo = new Logo(320,645,30,35);
			}
			else if ("Professional Canada".equals(flierInfo.getPrintOptions())) {
				logo = new Logo(320,645,30,35);
			}
			logo.setLogo(flierInfo.getAgentLogo());
			flyerInfo.getLogos().add(logo);
		}
		// The office logo uses the same y and the same size as the photo but sits 33 further in x,
		// for example 284 to 317 or 320 to 353, so the two images sit side by side.
		if (flierInfo.getOfficeLogo() != null) {
			if ("Do-It-Yourself".equals(flierInfo.getPrintOptions())) {
				logo = new Logo(317, 600, 30, 35);
			}
			else if ("Do-It-Yourself Canada".equals(flierInfo.getPrintOptions())) {
				logo = new Logo(317, 600, 30, 35);
			}
			else if ("Professional".equals(flierInfo.getPrintOptions())) {
				logo = new Logo(353,645,30,35);
			}
			else if ("Professional Canada".equals(flierInfo.getPrintOptions())) {
				logo = new Logo(353,645,30,35);
			}
			logo.setLogo(flierInfo.getOfficeLogo());
			flyerInfo.getLogos().add(logo);
		}
		// Returns the object GetFlier gave back, now holding the added logos and text.
		return flyerInfo;
	}
	@Override
	protected String getJsp() {
		return JSP;
	}
	
	protected Class getDesignatedClass() {
		return CustomRTAgentFlierInfo.class;
	}
	
	protected PersistenceInterface getPersistenceInterface() {
		return new net.telrenor.data.export.PersistenceInterface();
	}

	protected String getSubmitLabel() {
		return "Download Flier";
	}
	
	protected boolean isLockUI() {
		return false;
	}
}
