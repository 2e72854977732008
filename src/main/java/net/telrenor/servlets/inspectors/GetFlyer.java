/*
 * Serves company-branded marketing PDFs. A request names a template key in the fileName parameter
 * and supplies a company id. doGet looks the company up through a PersistenceInterface, passes it
 * and the key's layout entry to one of four renderers (CompanyFlyer, RTFlyer, RCFaxForm or
 * WriteOnPdf), then streams the returned bytes back as application/pdf. The layout entries live in
 * eight static maps, keyed by template path, that the private builder methods fill once during
 * class initialization. Several keys appear in more than one map, and the fixed order of checks in
 * doGet decides which entry such a shared key uses. doPost behaves exactly like doGet.
 */
package net.telrenor.servlets.inspectors;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.FlyerInfo;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.pdf.Logo;
import net.telrenor.data.pdf.NewFlyerInfo;
import net.telrenor.data.pdf.Text;
import net.telrenor.pdf.marketing.inspectors.CompanyFlyer;
import net.telrenor.pdf.marketing.inspectors.RCFaxForm;
import net.telrenor.pdf.marketing.inspectors.RTFlyer;
import net.telrenor.pdf.marketing.inspectors.WriteOnPdf;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class for Servlet: GetFlyer
 * 
 */
public class GetFlyer extends HttpServlet {
	private static final long	serialVersionUID	= -74890785400425484L;
	/**
	 * Shared by every request. doGet writes one info line per flyer request, and warn lines for an
	 * unparsable companyId parameter or a company id with no matching record.
	 */
	private static Logger		log					= Logger.getLogger(GetFlyer.class);
	/**
	 * Name of the request parameter that holds the template key. Its value must equal a key in one
	 * of the maps below exactly, including the folder prefix and letter case.
	 */
	public static final String	FILE_NAME			= "fileName";
	/**
	 * Static fields are initialized in textual order, so this map is built first. While
	 * getLeadFilesFlyerInfos runs, this field is still null, so that method's early-return check
	 * falls through and the method builds a new map. The values are NewFlyerInfo templates whose
	 * Logo and Text slots doGet fills per request before WriteOnPdf renders them.
	 */
	public static final Map<String, NewFlyerInfo>	leadsFlyerInfos = getLeadFilesFlyerInfos();
	/**
	 * Layout entries for the RC_WTY and RC_AGENT templates, rendered by CompanyFlyer. Every
	 * RC_AGENT key here is also in filesFlyerInfos100Day, which doGet checks first, so requests
	 * reach this map only for its RC_WTY keys.
	 */
	public static final Map<String, FlyerInfo>		filesFlyerInfos = getFilesFlyerInfos();
	/**
	 * Checked first in doGet's dispatch. For any key this map shares with another map, its entry
	 * is the one passed to CompanyFlyer.
	 */
	public static final Map<String, FlyerInfo>		filesFlyerInfos100Day = getFilesFlyerInfos100Day();
	/**
	 * Four RecallTrak templates under recalltrak/. They are the only entries rendered with
	 * RTFlyer, and none of their keys appears in another map.
	 */
	public static final Map<String, FlyerInfo>		rtFlyerInfos = getRTFilesFlyerInfos();
	/**
	 * Two fax-form templates. They are the only entries rendered with RCFaxForm, and doGet checks
	 * them just before the lead templates.
	 */
	public static final Map<String, FlyerInfo>		rcFaxForms = getRCFaxForms();
	/**
	 * HM templates plus General RecallChek keys. For the mixed-case RC_Agent keys, doGet consults
	 * this map before winFlyerInfos and pillarToPostFlyerInfos, so the entries here are the ones
	 * used.
	 */
	public static final Map<String, FlyerInfo>		houseMasterFlyerInfos = getHouseMasterFilesFlyerInfos();
	/**
	 * Pillar To Post templates plus General RecallChek and RecallChek/Warranty keys. doGet checks
	 * this map after every other CompanyFlyer map, so a key it shares with one of those maps is
	 * served from the earlier map's entry.
	 */
	public static final Map<String, FlyerInfo>		pillarToPostFlyerInfos = getPillarToPostFilesFlyerInfos();
	/**
	 * WIN templates plus General keys. doGet checks this map after houseMasterFlyerInfos and
	 * before pillarToPostFlyerInfos.
	 */
	public static final Map<String, FlyerInfo>		winFlyerInfos = getWINFilesFlyerInfos();
	public static final String	FORM_ACTION			= "/isg/inspectors/GetFlyer";

	/**
	 * Handles one flyer download in five steps: resolve the company id, reject unknown template
	 * keys, load the company, render with the renderer tied to the first map that holds the key,
	 * and stream the PDF. Each early return leaves the response with no headers and no body.
	 * Exceptions from the company lookup, the rendering or the output stream propagate to the
	 * container after the finally block has closed the persistence handle.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// getSession() without arguments creates a session when none exists, so session is never
		// null here. A new session simply has no companyId attribute.
		HttpSession session = request.getSession();
		String fileName = request.getParameter(FILE_NAME);
		// The session attribute is cast to Long, so it must be stored as a Long. When the
		// attribute is absent, the id starts at 0, and 0 later ends the request.
		long companyId = session.getAttribute("companyId") == null ? 0 : ((Long) session.getAttribute("companyId")).longValue();
		try {
			// A companyId request parameter, when present, overrides the session value. Example:
			// the session holds 42 and the request sends companyId=7, so 7 is used. With no
			// parameter, 42 stays.
			companyId = request.getParameter("companyId") != null ? Long.parseLong(request.getParameter("companyId")) : companyId;
		} catch (NumberFormatException e) {
			// Reached when the parameter is not a valid long. companyId still holds the session
			// value, so the message reports that value. For session 42 and parameter abc, the log
			// reads "Invalid companyId submitted 42" and the request continues with 42.
			log.warn("Invalid companyId submitted " + companyId);
		}
		// Logged before the id and key checks, so requests rejected for id 0 or an unknown key
		// still leave an info line with the URI and the client address.
		log.info("Getting flier " + fileName + " for company " + companyId + " with request URL " + request.getRequestURI() + " from ip " + request.getRemoteAddr());
		// An id of 0 means neither the session nor the parameter supplied a company. The method
		// returns before opening persistence and writes nothing to the response.
		if (companyId == 0)
			return;

		// The key must be in at least one of the eight maps. A missing fileName parameter arrives
		// as null, and no map holds a null key, so that case also returns here. The order of these
		// checks is irrelevant because any single match passes; the dispatch chain below sets the
		// precedence.
		if (!this.leadsFlyerInfos.containsKey(fileName) 
				&& !this.winFlyerInfos.containsKey(fileName)
				&& !this.houseMasterFlyerInfos.containsKey(fileName)
				&& !this.pillarToPostFlyerInfos.containsKey(fileName)
				&& !this.filesFlyerInfos.containsKey(fileName)
				&& !this.filesFlyerInfos100Day.containsKey(fileName)
				&& !this.rtFlyerInfos.containsKey(fileName)
				&& !this.rcFaxForms.containsKey(fileName))
			return;

		// Declared outside the try so the finally block can close it even when the company lookup
		// or the rendering throws.
		PersistenceInterface pi = null;

		try {
			// Exactly one branch below assigns it. The guard above ensures the key is in at least
			// one map, and the chain tests all eight maps.
			ByteArrayOutputStream baos = null;
			// Opened only after the id check and the key check have passed, so a rejected request
			// never creates a persistence handle.
			pi = new PersistenceInterface();

			// Looks up the BillableGroup with this id through the open handle. The lead-template
			// branch reads its logos, name, phone number and website; the other branches pass the
			// whole object to their renderer.
			BillableGroup company = net.telrenor.util.DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			// An id that matches no company ends the request after a warning. The finally block
			// still closes pi on this return.
			if (company == null) {
				log.warn("Company could not be found with id " + companyId);
				return;
			}
			
			// The branch order is the precedence rule for keys stored in more than one map:
			// 100-day, files, HM, WIN, Pillar To Post, RecallTrak, fax forms, then lead templates.
			// Example: foragents/RC_AGENT_PRO1.pdf is in five maps and is always rendered with its
			// filesFlyerInfos100Day entry. Reordering these branches changes which layout a shared
			// key gets.
			if (this.filesFlyerInfos100Day.containsKey(fileName)) {
				// CompanyFlyer receives the company and the matching FlyerInfo, and createFlyer
				// receives the requested key. The next four branches repeat this pattern with a
				// different map each.
				CompanyFlyer companyFLyer = new CompanyFlyer(company, this.filesFlyerInfos100Day.get(fileName));
				baos = companyFLyer.createFlyer(fileName);
			} else if (this.filesFlyerInfos.containsKey(fileName)) {
				CompanyFlyer companyFLyer = new CompanyFlyer(company, this.filesFlyerInfos.get(fileName));
				baos = companyFLyer.createFlyer(fileName);
			} else if (this.houseMasterFlyerInfos.containsKey(fileName)) {
				CompanyFlyer companyFLyer = new CompanyFlyer(company, this.houseMasterFlyerInfos.get(fileName));
				baos = companyFLyer.createFlyer(fileName);
			} else if (this.winFlyerInfos.containsKey(fileName)) {
				CompanyFlyer companyFLyer = new CompanyFlyer(company, this.winFlyerInfos.get(fileName));
				baos = companyFLyer.createFlyer(fileName);
			} else if (this.pillarToPostFlyerInfos.containsKey(fileName)) {
				CompanyFlyer companyFLyer = new CompanyFlyer(company, this.pillarToPostFlyerInfos.get(fileName));
				baos = companyFLyer.createFlyer(fileName);
			} else if (this.rtFlyerInfos.containsKey(fileName)) {
				// RecallTrak keys use RTFlyer, which is called the same way as CompanyFlyer: a
				// constructor taking the company and the FlyerInfo, then createFlyer with the key.
				RTFlyer rtFlyer = new RTFlyer(company, this.rtFlyerInfos.get(fileName));
				baos = rtFlyer.createFlyer(fileName);
			} else if (this.rcFaxForms.containsKey(fileName)) {
				// Fax forms also receive the company and their FlyerInfo. Their two entries are
				// built from identical arguments, so only the key passed to createFlyer tells them
				// apart.
				RCFaxForm rcFaxForm = new RCFaxForm(company, this.rcFaxForms.get(fileName));
				baos = rcFaxForm.createFlyer(fileName);
			}else if (this.leadsFlyerInfos.containsKey(fileName)) {
				// The only branch that edits layout data per request. It builds a NewFlyerInfo
				// from the stored template, puts the company's logo bytes into the Logo slots and
				// the company's contact block into the Text slots, and then lets WriteOnPdf draw
				// the result.
				NewFlyerInfo flyerInfo = new NewFlyerInfo(this.leadsFlyerInfos.get(fileName));
				// The agent flyer logo takes precedence, and the default logo is used only when no
				// agent flyer logo exists. When both are null, no bytes are set on the Logo slots.
				// company.getLogos() is dereferenced directly, so the company must return a logos
				// object.
				if (company.getLogos().getAgentFlyerLogo() != null) {
					for (Logo logo : flyerInfo.getLogos()) {
						// Every Logo slot gets the same image. A half-sheet entry has two slots,
						// and both receive the agent flyer logo.
						logo.setLogo(company.getLogos().getAgentFlyerLogo().getFileBytes());
					}
				} else if (company.getLogos().getDefaultLogo() != null) {
					for (Logo logo : flyerInfo.getLogos()) {
						logo.setLogo(company.getLogos().getDefaultLogo().getFileBytes());
					}
				}
				// Every Text slot gets the same contact block, rebuilt on each pass. Templates
				// with no Text slots, such as 90Day.pdf, skip this loop entirely.
				for (Text text : flyerInfo.getTexts()) {
					// The block starts with the company name, a newline, and the phone number as
					// returned by FormatUtility.formatPhoneNumber.
					String content = company.getCompanyName() + "\n"
							+ FormatUtility.formatPhoneNumber(company.getPhoneNumber());
					// The website is appended as a third line only when it is non-null. Example: a
					// company with a website gets name, phone and website lines; with a null
					// website, the block ends after the phone line.
					if (company.getWebsite() != null) {
						content += "\n" + company.getWebsite();						
					}
					text.setContent(content);
				}
				// WriteOnPdf takes the filled NewFlyerInfo, and createFlyer receives the key, just
				// as in the other branches.
				WriteOnPdf pdf = new WriteOnPdf(flyerInfo);
				baos = pdf.createFlyer(fileName);
			}
			
			// Headers are set only after rendering has returned. If rendering throws, the
			// exception leaves before any header or body byte has been written.
			response.setContentType("application/pdf");
			// The template key, including any folder prefix such as foragents/, goes into the
			// quoted filename parameter. No disposition type precedes it.
			response.setHeader("Content-Disposition", "filename=\"" + fileName + "\"");
			response.setHeader("Expires", "0"); // eliminates browser caching
			response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
			response.setHeader("Pragma", "public"); // HTTP 1.0

			// The whole PDF is buffered in memory before this point, so its exact length is known
			// and can be declared before any body byte is sent.
			response.setContentLength(baos.size());
			// writeTo copies the buffer's bytes straight into the servlet output stream without
			// creating another array.
			baos.writeTo(response.getOutputStream());
			// The flush pushes the PDF to the client while pi is still open; the finally block
			// closes pi afterwards.
			response.getOutputStream().flush();

		} finally {
			// Runs on every exit from the try, including the missing-company return and any
			// exception, so the handle opened for this request is closed once.
			if (pi != null)
				pi.close();
		}
	}

	/**
	 * POST requests are handled identically: fileName and companyId come from the request
	 * parameters in the same way, with the same session fallback.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Builds the map of RC_WTY and RC_AGENT template keys to FlyerInfo layout values rendered by
	 * CompanyFlyer. LinkedHashMap keeps insertion order, so iterating the map yields entries in
	 * the order written here. Each numbered template appears as a Professional Printer variant
	 * (PRO in the key) followed by a Do-It-Yourself variant with its own argument values.
	 */
	private static Map<String, FlyerInfo> getFilesFlyerInfos() {
		Map<String, FlyerInfo> filesFlyerInfos = new LinkedHashMap<String, FlyerInfo>();
		// Every FlyerInfo in this map uses the eleven-argument form: a String label, four ints, a
		// Color, two ints, a second Color and two more ints. FlyerInfo and its renderer interpret
		// the numbers.
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO1.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer1(Professional Printer)", 
			46, 686, 306, 771, 
			Color.BLACK, 42, 65, 
			Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT1.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer1(Do-It-Yourself Printer)", 
			50, 665, 260, 731,
			Color.BLACK, 56, 65,
			Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO2.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer2(Professional Printer)", 
			46, 686, 306, 771, 
			Color.BLACK, 42, 71, 
			Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT2.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer2(Do-It-Yourself Printer)", 
			50, 665, 260, 731,
			Color.BLACK, 65, 65,
			Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO3.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer3(Professional Printer)", 
			46, 700, 306, 775, 
			Color.BLACK, 50, 60, 
			Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT3.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer3(Do-It-Yourself Printer)", 
			50, 655, 260, 736,
			Color.BLACK, 65, 65, 
			Color.WHITE,205, 95));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO4.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer4(Professional Printer)", 
			46, 709, 306, 784, 
			Color.BLACK, 42, 71, 
			Color.BLACK,255, 90));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT4.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer4(Do-It-Yourself Printer)", 
			40, 648, 260, 734,
			Color.BLACK, 55, 65, 
			Color.WHITE,205, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO5.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer5(Professional Printer)", 
			40, 675, 306, 770, 
			Color.BLACK, 50, 65, 
			Color.WHITE,255, 110));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT5.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer5(Do-It-Yourself Printer)", 
			50, 641, 260, 727,
			Color.BLACK, 55, 70, 
			Color.BLACK,205, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO6.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer6(Professional Printer)", 
			46, 686, 306, 771, 
			Color.BLACK, 42, 61, 
			Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT6.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer6(Do-It-Yourself Printer)", 
			40, 610, 260, 726,
			Color.BLACK, 60, 75, 
			Color.WHITE,205, 130));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO7.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer7(Professional Printer)", 
			46, 686, 306, 771, 
			Color.BLACK, 42, 61, 
			Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT7.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer7(Do-It-Yourself Printer)", 
			40, 620, 260, 716,
			Color.BLACK, 50, 65, 
			Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO8.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer8(Professional Printer)", 
			46, 709, 306, 771, 
			Color.BLACK, 42, 61, 
			Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT8.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer8(Do-It-Yourself Printer)", 
			40, 620, 260, 716,
			Color.BLACK, 70, 50, 
			Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO9.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer9(Professional Printer)", 
			46, 709, 306, 771, 
			Color.BLACK, 42, 61, 
			Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT9.pdf", new FlyerInfo(
			"RecallChek/Warranty Agent Flyer9(Do-It-Yourself Printer)", 
			40, 620, 260, 716,
			Color.BLACK, 70, 50, 
			Color.WHITE,205, 110));
		// Plain RC_AGENT keys follow, numbered 1, 2 and 4 through 9. Entries with the same keys,
		// labels and values also sit in filesFlyerInfos100Day, which doGet checks first.
		filesFlyerInfos.put("foragents/RC_AGENT_PRO1.pdf", new FlyerInfo(
			"RecallChek Agent Flyer1(Professional Printer)", 
			46, 686, 306, 771, 
			Color.BLACK, 42, 65, 
			Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_AGENT1.pdf", new FlyerInfo(
			"RecallChek Agent Flyer1(Do-It-Yourself Printer)", 
			50, 665, 260, 731,
			Color.BLACK, 56, 65,
			Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO2.pdf", new FlyerInfo(
			"RecallChek Agent Flyer2(Professional Printer)", 
			46, 686, 306, 771, 
			Color.BLACK, 42, 71, 
			Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_AGENT2.pdf", new FlyerInfo(
			"RecallChek Agent Flyer2(Do-It-Yourself Printer)", 
			50, 665, 260, 731,
			Color.BLACK, 65, 65,
			Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO4.pdf", new FlyerInfo(
			"RecallChek Agent Flyer4(Professional Printer)", 
			46, 709, 306, 784, 
			Color.BLACK, 42, 60, 
			Color.BLACK,255, 90));
		filesFlyerInfos.put("foragents/RC_AGENT4.pdf", new FlyerInfo(
			"RecallChek Agent Flyer4(Do-It-Yourself Printer)", 
			40, 648, 260, 734,
			Color.BLACK, 55, 65, 
			Color.WHITE,205, 100));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO5.pdf", new FlyerInfo(
			"RecallChek Agent Flyer5(Professional Printer)", 
			40, 675, 306, 770, 
			Color.BLACK, 65, 65, 
			Color.WHITE,255, 110));
		filesFlyerInfos.put("foragents/RC_AGENT5.pdf", new FlyerInfo(
			"RecallChek Agent Flyer5(Do-It-Yourself Printer)", 
			50, 641, 260, 727,
			Color.BLACK, 55, 70, 
			Color.BLACK,205, 100));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO6.pdf", new FlyerInfo(
			"RecallChek Agent Flyer6(Professional Printer)", 
			46, 686, 306, 771, 
			Color.BLACK, 42, 61, 
			Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_AGENT6.pdf", new FlyerInfo(
			"RecallChek Agent Flyer6(Do-It-Yourself Printer)", 
			40, 610, 260, 726,
			Color.BLACK, 60, 75, 
			Color.WHITE,205, 130));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO7.pdf", new FlyerInfo(
			"RecallChek Agent Flyer7(Professional Printer)", 
			46, 686, 306, 771, 
			Color.BLACK, 42, 61, 
			Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_AGENT7.pdf", new FlyerInfo(
			"RecallChek Agent Flyer7(Do-It-Yourself Printer)", 
			40, 620, 260, 716,
			Color.BLACK, 50, 65, 
			Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO8.pdf", new FlyerInfo(
			"RecallChek Agent Flyer8(Professional Printer)", 
			46, 709, 306, 771, 
			Color.BLACK, 42, 61, 
			Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_AGENT8.pdf", new FlyerInfo(
			"RecallChek Agent Flyer8(Do-It-Yourself Printer)", 
			40, 620, 260, 716,
			Color.BLACK, 70, 50, 
			Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO9.pdf", new FlyerInfo(
			"RecallChek Agent Flyer9(Professional Printer)", 
			46, 709, 306, 771, 
			Color.BLACK, 42, 61, 
			Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_AGENT9.pdf", new FlyerInfo(
			"RecallChek Agent Flyer9(Do-It-Yourself Printer)", 
			40, 620, 260, 716,
			Color.BLACK, 70, 50, 
			Color.WHITE,205, 110));
		
		// The returned map goes into a public static final field and is shared by all requests.
		// final fixes the field's reference, not the map's contents.
		return filesFlyerInfos;
	}
	
	/**
	 * Builds the 100-day map: RC_100DAYWTY keys in Professional and Do-It-Yourself form for
	 * variants 1 to 9, followed by the same RC_AGENT entries as getFilesFlyerInfos. doGet checks
	 * this map first, so its entries decide how every upper-case RC_AGENT key is rendered.
	 */
	private static Map<String, FlyerInfo> getFilesFlyerInfos100Day() {
		Map<String, FlyerInfo> filesFlyerInfos = new LinkedHashMap<String, FlyerInfo>();
		// Each 100-day entry reuses the label and argument values of the RC_WTY entry with the
		// same variant number in getFilesFlyerInfos. Only the key differs. Example:
		// RC_100DAYWTY_AGENT_PRO1 and RC_WTY_AGENT_PRO1 both pass 46, 686, 306, 771.
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT_PRO1.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer1(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 65, 
				Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT1.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer1(Do-It-Yourself Printer)", 
				50, 665, 260, 731,
				Color.BLACK, 56, 65,
				Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT_PRO2.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer2(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 71, 
				Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT2.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer2(Do-It-Yourself Printer)", 
				50, 665, 260, 731,
				Color.BLACK, 65, 65,
				Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT_PRO3.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer3(Professional Printer)", 
				46, 700, 306, 775, 
				Color.BLACK, 50, 60, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT3.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer3(Do-It-Yourself Printer)", 
				50, 655, 260, 736,
				Color.BLACK, 65, 65, 
				Color.WHITE,205, 95));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT_PRO4.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer4(Professional Printer)", 
				46, 709, 306, 784, 
				Color.BLACK, 42, 71, 
				Color.BLACK,255, 90));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT4.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer4(Do-It-Yourself Printer)", 
				40, 648, 260, 734,
				Color.BLACK, 55, 65, 
				Color.WHITE,205, 100));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT_PRO5.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer5(Professional Printer)", 
				40, 675, 306, 770, 
				Color.BLACK, 50, 65, 
				Color.WHITE,255, 110));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT5.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer5(Do-It-Yourself Printer)", 
				50, 641, 260, 727,
				Color.BLACK, 55, 70, 
				Color.BLACK,205, 100));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT_PRO6.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer6(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT6.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer6(Do-It-Yourself Printer)", 
				40, 610, 260, 726,
				Color.BLACK, 60, 75, 
				Color.WHITE,205, 130));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT_PRO7.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer7(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT7.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer7(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 50, 65, 
				Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT_PRO8.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer8(Professional Printer)", 
				46, 709, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT8.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer8(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 70, 50, 
				Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT_PRO9.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer9(Professional Printer)", 
				46, 709, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_100DAYWTY_AGENT9.pdf", new FlyerInfo(
				"RecallChek/Warranty Agent Flyer9(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 70, 50, 
				Color.WHITE,205, 110));
		// Matches the RC_AGENT block in getFilesFlyerInfos exactly, labels included. doGet reaches
		// this map first, so a requested RC_AGENT key is served from this block.
		filesFlyerInfos.put("foragents/RC_AGENT_PRO1.pdf", new FlyerInfo(
				"RecallChek Agent Flyer1(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 65, 
				Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_AGENT1.pdf", new FlyerInfo(
				"RecallChek Agent Flyer1(Do-It-Yourself Printer)", 
				50, 665, 260, 731,
				Color.BLACK, 56, 65,
				Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO2.pdf", new FlyerInfo(
				"RecallChek Agent Flyer2(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 71, 
				Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_AGENT2.pdf", new FlyerInfo(
				"RecallChek Agent Flyer2(Do-It-Yourself Printer)", 
				50, 665, 260, 731,
				Color.BLACK, 65, 65,
				Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO4.pdf", new FlyerInfo(
				"RecallChek Agent Flyer4(Professional Printer)", 
				46, 709, 306, 784, 
				Color.BLACK, 42, 60, 
				Color.BLACK,255, 90));
		filesFlyerInfos.put("foragents/RC_AGENT4.pdf", new FlyerInfo(
				"RecallChek Agent Flyer4(Do-It-Yourself Printer)", 
				40, 648, 260, 734,
				Color.BLACK, 55, 65, 
				Color.WHITE,205, 100));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO5.pdf", new FlyerInfo(
				"RecallChek Agent Flyer5(Professional Printer)", 
				40, 675, 306, 770, 
				Color.BLACK, 65, 65, 
				Color.WHITE,255, 110));
		filesFlyerInfos.put("foragents/RC_AGENT5.pdf", new FlyerInfo(
				"RecallChek Agent Flyer5(Do-It-Yourself Printer)", 
				50, 641, 260, 727,
				Color.BLACK, 55, 70, 
				Color.BLACK,205, 100));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO6.pdf", new FlyerInfo(
				"RecallChek Agent Flyer6(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_AGENT6.pdf", new FlyerInfo(
				"RecallChek Agent Flyer6(Do-It-Yourself Printer)", 
				40, 610, 260, 726,
				Color.BLACK, 60, 75, 
				Color.WHITE,205, 130));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO7.pdf", new FlyerInfo(
				"RecallChek Agent Flyer7(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_AGENT7.pdf", new FlyerInfo(
				"RecallChek Agent Flyer7(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 50, 65, 
				Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO8.pdf", new FlyerInfo(
				"RecallChek Agent Flyer8(Professional Printer)", 
				46, 709, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_AGENT8.pdf", new FlyerInfo(
				"RecallChek Agent Flyer8(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 70, 50, 
				Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO9.pdf", new FlyerInfo(
				"RecallChek Agent Flyer9(Professional Printer)", 
				46, 709, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_AGENT9.pdf", new FlyerInfo(
				"RecallChek Agent Flyer9(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 70, 50, 
				Color.WHITE,205, 110));
		
		return filesFlyerInfos;
	}

	/**
	 * Builds the HM map. It holds HM_AGENT keys under foragents/housemaster/ for variants 1 to 10,
	 * each in Professional and Do-It-Yourself form, then General RecallChek keys whose labels
	 * carry a General prefix. doGet checks this map third, after the 100-day and files maps and
	 * before the WIN and Pillar To Post maps.
	 */
	private static Map<String, FlyerInfo> getHouseMasterFilesFlyerInfos() {
		Map<String, FlyerInfo> filesFlyerInfos = new LinkedHashMap<String, FlyerInfo>();
		// HM entries pass 0, 0 as their last two ints, where the General entries below pass pairs
		// such as 255, 100. FlyerInfo and CompanyFlyer decide what those ints control.
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT_PRO1.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer1(Professional Printer)", 
				50, 665, 280, 786, 
				Color.BLACK, 46, 65, 
				Color.BLACK,0, 0));
		// Some entries add a twelfth int, 11 or 12 in this map, which selects a second FlyerInfo
		// constructor; the rest use the eleven-argument constructor. Both forms occur among
		// Professional and Do-It-Yourself variants. For example, HM_AGENT_PRO4 uses the
		// twelve-argument form while HM_AGENT_PRO1 does not.
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT1.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer1(Do-It-Yourself Printer)", 
				50, 665, 280, 731, 
				Color.BLACK, 61, 75, 
				Color.BLACK,0, 0, 12));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT_PRO2.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer2(Professional Printer)", 
				50, 665, 280, 761, 
				Color.BLACK, 415, 115, 
				Color.WHITE,0, 0));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT2.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer2(Do-It-Yourself Printer)", 
				50, 665, 280, 741, 
				Color.BLACK, 350, 275, 
				Color.WHITE, 0, 0, 12));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT_PRO3.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer3(Professional Printer)", 
				50, 655, 280, 776, 
				Color.BLACK, 45, 65, 
				Color.WHITE,0, 0));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT3.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer3(Do-It-Yourself Printer)", 
				50, 655, 280, 741, 
				Color.BLACK, 55, 65, 
				Color.BLACK, 0, 0, 12));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT_PRO4.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer4(Professional Printer)", 
				40, 648, 320, 764, 
				Color.BLACK, 45, 65, 
				Color.BLACK,0, 0, 12));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT4.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer4(Do-It-Yourself Printer)", 
				40, 648, 300, 741,
				Color.BLACK, 55, 75, 
				Color.BLACK,0, 0, 11));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT_PRO5.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer5(Professional Printer)", 
				50, 641, 300, 777, 
				Color.BLACK, 45, 60, 
				Color.WHITE,0, 0));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT5.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer5(Do-It-Yourself Printer)", 
				50, 641, 300, 727, 
				Color.BLACK, 55, 75, 
				Color.WHITE,0, 0, 11));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT_PRO6.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer6(Professional Printer)", 
				40, 610, 300, 776, 
				Color.BLACK, 60, 65, 
				Color.WHITE,0, 0));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT6.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer6(Do-It-Yourself Printer)", 
				40, 610, 300, 726, 
				Color.BLACK, 60, 75, 
				Color.WHITE,0, 0, 12));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT_PRO7.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer7(Professional Printer)", 
				40, 620, 300, 780, 
				Color.BLACK, 50, 65, 
				Color.WHITE,0, 0));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT7.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer7(Do-It-Yourself Printer)", 
				40, 620, 300, 741, 
				Color.BLACK, 50, 75, 
				Color.WHITE,0, 0, 12));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT_PRO8.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer8(Professional Printer)", 
				40, 620, 300, 780, 
				Color.BLACK, 380, 270, 
				Color.WHITE,0, 0));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT8.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer8(Do-It-Yourself Printer)", 
				40, 620, 300, 730, 
				Color.BLACK, 350, 275, 
				Color.WHITE,0, 0, 12));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT_PRO9.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer9(Professional Printer)", 
				40, 620, 300, 786, 
				Color.BLACK, 50, 65, 
				Color.WHITE,0, 0));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT9.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer9(Do-It-Yourself Printer)", 
				40, 620, 300, 716, 
				Color.BLACK, 55, 80, 
				Color.WHITE,0, 0, 12));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT_PRO10.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer10(Professional Printer)", 
				40, 620, 295, 786, 
				Color.BLACK, 55, 80, 
				Color.WHITE,0, 0));
		filesFlyerInfos.put("foragents/housemaster/HM_AGENT10.pdf", new FlyerInfo(
				"House Master RecallChek Agent Flyer10(Do-It-Yourself Printer)", 
				40, 620, 300, 730, 
				Color.BLACK, 55, 80, 
				Color.WHITE,0, 0, 12));
		// These General RC_AGENT_PRO keys use the same upper-case spelling as
		// filesFlyerInfos100Day, so doGet serves them from that map. There the values are the
		// same, but the label lacks the General prefix.
		filesFlyerInfos.put("foragents/RC_AGENT_PRO1.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer1(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 65, 
				Color.BLACK,255, 100));
		// The Do-It-Yourself General keys are spelled RC_Agent in mixed case, unlike RC_AGENT in
		// the files maps. Map lookup is case-sensitive, so foragents/RC_Agent1.pdf and
		// foragents/RC_AGENT1.pdf are different keys. doGet serves the mixed-case key from this
		// map, because HM is checked before WIN and Pillar To Post.
		filesFlyerInfos.put("foragents/RC_Agent1.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer1(Do-It-Yourself Printer)", 
				50, 665, 260, 731,
				Color.BLACK, 56, 65,
				Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO2.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer2(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 71, 
				Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_Agent2.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer2(Do-It-Yourself Printer)", 
				50, 665, 260, 731,
				Color.BLACK, 65, 65,
				Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO4.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer4(Professional Printer)", 
				46, 709, 306, 784, 
				Color.BLACK, 42, 60, 
				Color.BLACK,255, 90));
		filesFlyerInfos.put("foragents/RC_Agent4.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer4(Do-It-Yourself Printer)", 
				40, 648, 260, 734,
				Color.BLACK, 55, 65, 
				Color.WHITE,205, 100));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO5.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer5(Professional Printer)", 
				40, 675, 306, 770, 
				Color.BLACK, 65, 65, 
				Color.WHITE,255, 110));
		filesFlyerInfos.put("foragents/RC_Agent5.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer5(Do-It-Yourself Printer)", 
				50, 641, 260, 727,
				Color.BLACK, 55, 70, 
				Color.BLACK,205, 100));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO6.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer6(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_Agent6.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer6(Do-It-Yourself Printer)", 
				40, 610, 260, 726,
				Color.BLACK, 60, 75, 
				Color.WHITE,205, 130));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO7.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer7(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_Agent7.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer7(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 50, 65, 
				Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO8.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer8(Professional Printer)", 
				46, 709, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_Agent8.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer8(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 70, 50, 
				Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO9.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer9(Professional Printer)", 
				46, 709, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_Agent9.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer9(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 70, 50, 
				Color.WHITE,205, 110));
		
		return filesFlyerInfos;
	}

	/**
	 * Builds the Pillar To Post map. It holds AGENT keys under foragents/pillartopost/ for
	 * variants 1 to 10, then General RecallChek RC_AGENT and RC_Agent entries, then General
	 * RecallChek/Warranty RC_WTY entries. This is the last CompanyFlyer map doGet checks, so for
	 * any key it shares with an earlier map, the earlier entry is used.
	 */
	private static Map<String, FlyerInfo> getPillarToPostFilesFlyerInfos() {
		Map<String, FlyerInfo> filesFlyerInfos = new LinkedHashMap<String, FlyerInfo>();
		// Pillar To Post keys share file names with the WIN keys (AGENT_PRO1.pdf and so on) but
		// not the folder, so the two maps hold distinct keys.
		filesFlyerInfos.put("foragents/pillartopost/AGENT_PRO1.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer1(Professional Printer)", 
				50, 665, 280, 766, 
				Color.BLACK, 46, 35, 
				Color.BLACK,0, 0));
		filesFlyerInfos.put("foragents/pillartopost/AGENT1.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer1(Do-It-Yourself Printer)", 
				50, 665, 280, 731, 
				Color.BLACK, 55, 50, 
				Color.BLACK,0, 0, 12));
		filesFlyerInfos.put("foragents/pillartopost/AGENT_PRO2.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer2(Professional Printer)", 
				50, 665, 280, 761, 
				Color.BLACK, 46, 35, 
				Color.WHITE,0, 0));
		filesFlyerInfos.put("foragents/pillartopost/AGENT2.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer2(Do-It-Yourself Printer)", 
				50, 665, 280, 741, 
				Color.BLACK, 55, 45, 
				Color.WHITE, 0, 0, 12));
		filesFlyerInfos.put("foragents/pillartopost/AGENT_PRO3.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer3(Professional Printer)", 
				50, 655, 280, 766, 
				Color.BLACK, 46, 45, 
				Color.BLACK,0, 0));
		filesFlyerInfos.put("foragents/pillartopost/AGENT3.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer3(Do-It-Yourself Printer)", 
				50, 655, 280, 711, 
				Color.BLACK, 55, 65, 
				Color.BLACK, 0, 0, 12));
		// PRO4 is the only Professional variant in this map that passes the twelfth int, as
		// HM_AGENT_PRO4 and the WIN AGENT_PRO4 also do.
		filesFlyerInfos.put("foragents/pillartopost/AGENT_PRO4.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer4(Professional Printer)", 
				40, 648, 320, 764, 
				Color.BLACK, 45, 30, 
				Color.WHITE,0, 0, 12));
		filesFlyerInfos.put("foragents/pillartopost/AGENT4.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer4(Do-It-Yourself Printer)", 
				40, 648, 300, 741,
				Color.BLACK, 55, 50, 
				Color.WHITE,0, 0, 11));
		filesFlyerInfos.put("foragents/pillartopost/AGENT_PRO5.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer5(Professional Printer)", 
				50, 641, 280, 766, 
				Color.BLACK, 45, 35, 
				Color.BLACK,0, 0));
		filesFlyerInfos.put("foragents/pillartopost/AGENT5.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer5(Do-It-Yourself Printer)", 
				50, 641, 300, 727, 
				Color.BLACK, 55, 50, 
				Color.BLACK,0, 0, 11));
		filesFlyerInfos.put("foragents/pillartopost/AGENT_PRO6.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer6(Professional Printer)", 
				40, 610, 280, 766, 
				Color.BLACK, 45, 30, 
				Color.BLACK,0, 0));
		filesFlyerInfos.put("foragents/pillartopost/AGENT6.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer6(Do-It-Yourself Printer)", 
				40, 610, 300, 726, 
				Color.BLACK, 55, 50, 
				Color.BLACK,0, 0, 12));
		filesFlyerInfos.put("foragents/pillartopost/AGENT_PRO7.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer7(Professional Printer)", 
				40, 620, 280, 766, 
				Color.BLACK, 45, 30, 
				Color.BLACK,0, 0));
		filesFlyerInfos.put("foragents/pillartopost/AGENT7.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer7(Do-It-Yourself Printer)", 
				40, 620, 300, 741, 
				Color.BLACK, 55, 65, 
				Color.BLACK,0, 0, 12));
		filesFlyerInfos.put("foragents/pillartopost/AGENT_PRO8.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer8(Professional Printer)", 
				40, 620, 280, 760, 
				Color.BLACK, 46, 45, 
				Color.BLACK,0, 0));
		filesFlyerInfos.put("foragents/pillartopost/AGENT8.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer8(Do-It-Yourself Printer)", 
				40, 620, 300, 730, 
				Color.BLACK, 55, 50, 
				Color.BLACK,0, 0, 12));
		filesFlyerInfos.put("foragents/pillartopost/AGENT_PRO9.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer9(Professional Printer)", 
				40, 620, 280, 766, 
				Color.BLACK, 46, 35, 
				Color.BLACK,0, 0));
		filesFlyerInfos.put("foragents/pillartopost/AGENT9.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer9(Do-It-Yourself Printer)", 
				40, 620, 300, 716, 
				Color.BLACK, 55, 33, 
				Color.WHITE,0, 0, 12));
		filesFlyerInfos.put("foragents/pillartopost/AGENT_PRO10.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer10(Professional Printer)", 
				40, 620, 280, 766, 
				Color.BLACK, 46, 35, 
				Color.BLACK,0, 0));
		filesFlyerInfos.put("foragents/pillartopost/AGENT10.pdf", new FlyerInfo(
				"Pillar To Post Agent Flyer10(Do-It-Yourself Printer)", 
				40, 620, 300, 730, 
				Color.BLACK, 55, 65, 
				Color.BLACK,0, 0, 12));
		// This General RecallChek block repeats the one in getHouseMasterFilesFlyerInfos key for
		// key, including the mixed-case RC_Agent spelling. doGet resolves both spellings from
		// earlier maps.
		filesFlyerInfos.put("foragents/RC_AGENT_PRO1.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer1(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 65, 
				Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_Agent1.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer1(Do-It-Yourself Printer)", 
				50, 665, 260, 731,
				Color.BLACK, 56, 65,
				Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO2.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer2(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 71, 
				Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_Agent2.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer2(Do-It-Yourself Printer)", 
				50, 665, 260, 731,
				Color.BLACK, 65, 65,
				Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO4.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer4(Professional Printer)", 
				46, 709, 306, 784, 
				Color.BLACK, 42, 60, 
				Color.BLACK,255, 90));
		filesFlyerInfos.put("foragents/RC_Agent4.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer4(Do-It-Yourself Printer)", 
				40, 648, 260, 734,
				Color.BLACK, 55, 65, 
				Color.WHITE,205, 100));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO5.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer5(Professional Printer)", 
				40, 675, 306, 770, 
				Color.BLACK, 65, 65, 
				Color.WHITE,255, 110));
		filesFlyerInfos.put("foragents/RC_Agent5.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer5(Do-It-Yourself Printer)", 
				50, 641, 260, 727,
				Color.BLACK, 55, 70, 
				Color.BLACK,205, 100));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO6.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer6(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_Agent6.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer6(Do-It-Yourself Printer)", 
				40, 610, 260, 726,
				Color.BLACK, 60, 75, 
				Color.WHITE,205, 130));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO7.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer7(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_Agent7.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer7(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 50, 65, 
				Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO8.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer8(Professional Printer)", 
				46, 709, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_Agent8.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer8(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 70, 50, 
				Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO9.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer9(Professional Printer)", 
				46, 709, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_Agent9.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer9(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 70, 50, 
				Color.WHITE,205, 110));
		// These RC_WTY keys also exist in filesFlyerInfos, which doGet consults before this map. A
		// request for one of them is therefore rendered with that map's entry, whose label has no
		// General prefix.
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO1.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer1(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 65, 
				Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT1.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer1(Do-It-Yourself Printer)", 
				50, 665, 260, 731,
				Color.BLACK, 56, 65,
				Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO2.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer2(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 71, 
				Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT2.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer2(Do-It-Yourself Printer)", 
				50, 665, 260, 731,
				Color.BLACK, 65, 65,
				Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO3.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer3(Professional Printer)", 
				46, 700, 306, 775, 
				Color.BLACK, 50, 60, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT3.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer3(Do-It-Yourself Printer)", 
				50, 655, 260, 736,
				Color.BLACK, 65, 65, 
				Color.WHITE,205, 95));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO4.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer4(Professional Printer)", 
				46, 709, 306, 784, 
				Color.BLACK, 42, 71, 
				Color.BLACK,255, 90));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT4.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer4(Do-It-Yourself Printer)", 
				40, 648, 260, 734,
				Color.BLACK, 55, 65, 
				Color.WHITE,205, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO5.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer5(Professional Printer)", 
				40, 675, 306, 770, 
				Color.BLACK, 50, 65, 
				Color.WHITE,255, 110));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT5.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer5(Do-It-Yourself Printer)", 
				50, 641, 260, 727,
				Color.BLACK, 55, 70, 
				Color.BLACK,205, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO6.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer6(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT6.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer6(Do-It-Yourself Printer)", 
				40, 610, 260, 726,
				Color.BLACK, 60, 75, 
				Color.WHITE,205, 130));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO7.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer7(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT7.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer7(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 50, 65, 
				Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO8.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer8(Professional Printer)", 
				46, 709, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT8.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer8(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 70, 50, 
				Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO9.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer9(Professional Printer)", 
				46, 709, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT9.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer9(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 70, 50, 
				Color.WHITE,205, 110));
		
		return filesFlyerInfos;
	}

	/**
	 * Builds the WIN map, laid out like the Pillar To Post map: AGENT keys under foragents/win/
	 * for variants 1 to 10, then the General RecallChek and General RecallChek/Warranty entries.
	 * doGet checks this map after the HM map and before the Pillar To Post map.
	 */
	private static Map<String, FlyerInfo> getWINFilesFlyerInfos() {
		Map<String, FlyerInfo> filesFlyerInfos = new LinkedHashMap<String, FlyerInfo>();
		// WIN entries can differ from the Pillar To Post entry with the same variant number. For
		// example, AGENT_PRO1 passes 761 here and 766 there as its fourth int, so each map must be
		// edited separately.
		filesFlyerInfos.put("foragents/win/AGENT_PRO1.pdf", new FlyerInfo(
				"WIN Agent Flyer1(Professional Printer)", 
				50, 665, 280, 761, 
				Color.BLACK, 46, 20, 
				Color.WHITE,0, 0));
		filesFlyerInfos.put("foragents/win/AGENT1.pdf", new FlyerInfo(
				"WIN Agent Flyer1(Do-It-Yourself Printer)", 
				50, 665, 280, 731, 
				Color.BLACK, 55, 45, 
				Color.BLACK,0, 0, 12));
		filesFlyerInfos.put("foragents/win/AGENT_PRO2.pdf", new FlyerInfo(
				"WIN Agent Flyer2(Professional Printer)", 
				50, 665, 280, 761, 
				Color.BLACK, 46, 20, 
				Color.WHITE,0, 0));
		filesFlyerInfos.put("foragents/win/AGENT2.pdf", new FlyerInfo(
				"WIN Agent Flyer2(Do-It-Yourself Printer)", 
				50, 665, 280, 741, 
				Color.BLACK, 55, 45, 
				Color.WHITE, 0, 0, 12));
		filesFlyerInfos.put("foragents/win/AGENT_PRO3.pdf", new FlyerInfo(
				"WIN Agent Flyer3(Professional Printer)", 
				50, 655, 280, 761, 
				Color.BLACK, 46, 35, 
				Color.BLACK,0, 0));
		filesFlyerInfos.put("foragents/win/AGENT3.pdf", new FlyerInfo(
				"WIN Agent Flyer3(Do-It-Yourself Printer)", 
				50, 655, 280, 731, 
				Color.BLACK, 55, 55, 
				Color.BLACK, 0, 0, 12));
		filesFlyerInfos.put("foragents/win/AGENT_PRO4.pdf", new FlyerInfo(
				"WIN Agent Flyer4(Professional Printer)", 
				40, 648, 320, 761, 
				Color.BLACK, 45, 35, 
				Color.WHITE,0, 0, 12));
		filesFlyerInfos.put("foragents/win/AGENT4.pdf", new FlyerInfo(
				"WIN Agent Flyer4(Do-It-Yourself Printer)", 
				40, 648, 300, 741,
				Color.BLACK, 55, 50, 
				Color.WHITE,0, 0, 11));
		filesFlyerInfos.put("foragents/win/AGENT_PRO5.pdf", new FlyerInfo(
				"WIN Agent Flyer5(Professional Printer)", 
				50, 641, 280, 761, 
				Color.BLACK, 45, 45, 
				Color.BLACK,0, 0));
		filesFlyerInfos.put("foragents/win/AGENT5.pdf", new FlyerInfo(
				"WIN Agent Flyer5(Do-It-Yourself Printer)", 
				50, 641, 300, 727, 
				Color.BLACK, 55, 50, 
				Color.BLACK,0, 0, 11));
		filesFlyerInfos.put("foragents/win/AGENT_PRO6.pdf", new FlyerInfo(
				"WIN Agent Flyer6(Professional Printer)", 
				40, 610, 280, 761, 
				Color.BLACK, 45, 45, 
				Color.WHITE,0, 0));
		filesFlyerInfos.put("foragents/win/AGENT6.pdf", new FlyerInfo(
				"WIN Agent Flyer6(Do-It-Yourself Printer)", 
				40, 610, 300, 736, 
				Color.BLACK, 55, 50, 
				Color.WHITE,0, 0, 12));
		filesFlyerInfos.put("foragents/win/AGENT_PRO7.pdf", new FlyerInfo(
				"WIN Agent Flyer7(Professional Printer)", 
				40, 620, 280, 761, 
				Color.BLACK, 50, 69, 
				Color.BLACK,0, 0));
		filesFlyerInfos.put("foragents/win/AGENT7.pdf", new FlyerInfo(
				"WIN Agent Flyer7(Do-It-Yourself Printer)", 
				40, 620, 300, 741, 
				Color.BLACK, 55, 25, 
				Color.BLACK,0, 0, 12));
		filesFlyerInfos.put("foragents/win/AGENT_PRO8.pdf", new FlyerInfo(
				"WIN Agent Flyer8(Professional Printer)", 
				40, 620, 280, 761, 
				Color.BLACK, 46, 45, 
				Color.BLACK,0, 0));
		filesFlyerInfos.put("foragents/win/AGENT8.pdf", new FlyerInfo(
				"WIN Agent Flyer8(Do-It-Yourself Printer)", 
				40, 620, 300, 730, 
				Color.BLACK, 55, 50, 
				Color.BLACK,0, 0, 12));
		filesFlyerInfos.put("foragents/win/AGENT_PRO9.pdf", new FlyerInfo(
				"WIN Agent Flyer9(Professional Printer)", 
				40, 620, 280, 761, 
				Color.BLACK, 46, 25, 
				Color.BLACK,0, 0));
		filesFlyerInfos.put("foragents/win/AGENT9.pdf", new FlyerInfo(
				"WIN Agent Flyer9(Do-It-Yourself Printer)", 
				40, 620, 300, 716, 
				Color.BLACK, 55, 33, 
				Color.BLACK,0, 0, 12));
		filesFlyerInfos.put("foragents/win/AGENT_PRO10.pdf", new FlyerInfo(
				"WIN Agent Flyer10(Professional Printer)", 
				40, 620, 280, 761, 
				Color.BLACK, 46, 25, 
				Color.WHITE, 0, 0));
		filesFlyerInfos.put("foragents/win/AGENT10.pdf", new FlyerInfo(
				"WIN Agent Flyer10(Do-It-Yourself Printer)", 
				40, 620, 300, 730, 
				Color.BLACK, 55, 50, 
				Color.WHITE,0, 0, 12));
		// Same General RecallChek block as in the HM and Pillar To Post maps. doGet serves the
		// upper-case RC_AGENT keys from filesFlyerInfos100Day and the mixed-case RC_Agent keys
		// from the HM map.
		filesFlyerInfos.put("foragents/RC_AGENT_PRO1.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer1(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 65, 
				Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_Agent1.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer1(Do-It-Yourself Printer)", 
				50, 665, 260, 731,
				Color.BLACK, 56, 65,
				Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO2.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer2(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 71, 
				Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_Agent2.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer2(Do-It-Yourself Printer)", 
				50, 665, 260, 731,
				Color.BLACK, 65, 65,
				Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO4.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer4(Professional Printer)", 
				46, 709, 306, 784, 
				Color.BLACK, 42, 60, 
				Color.BLACK,255, 90));
		filesFlyerInfos.put("foragents/RC_Agent4.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer4(Do-It-Yourself Printer)", 
				40, 648, 260, 734,
				Color.BLACK, 55, 65, 
				Color.WHITE,205, 100));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO5.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer5(Professional Printer)", 
				40, 675, 306, 770, 
				Color.BLACK, 65, 65, 
				Color.WHITE,255, 110));
		filesFlyerInfos.put("foragents/RC_Agent5.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer5(Do-It-Yourself Printer)", 
				50, 641, 260, 727,
				Color.BLACK, 55, 70, 
				Color.BLACK,205, 100));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO6.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer6(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_Agent6.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer6(Do-It-Yourself Printer)", 
				40, 610, 260, 726,
				Color.BLACK, 60, 75, 
				Color.WHITE,205, 130));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO7.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer7(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_Agent7.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer7(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 50, 65, 
				Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO8.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer8(Professional Printer)", 
				46, 709, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_Agent8.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer8(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 70, 50, 
				Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_AGENT_PRO9.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer9(Professional Printer)", 
				46, 709, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_Agent9.pdf", new FlyerInfo(
				"General RecallChek Agent Flyer9(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 70, 50, 
				Color.WHITE,205, 110));
		// Same General RecallChek/Warranty block as in the Pillar To Post map. Requests for these
		// keys are served from filesFlyerInfos, which doGet checks earlier.
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO1.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer1(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 65, 
				Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT1.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer1(Do-It-Yourself Printer)", 
				50, 665, 260, 731,
				Color.BLACK, 56, 65,
				Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO2.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer2(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 71, 
				Color.BLACK,255, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT2.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer2(Do-It-Yourself Printer)", 
				50, 665, 260, 731,
				Color.BLACK, 65, 65,
				Color.BLACK,205, 80));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO3.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer3(Professional Printer)", 
				46, 700, 306, 775, 
				Color.BLACK, 50, 60, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT3.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer3(Do-It-Yourself Printer)", 
				50, 655, 260, 736,
				Color.BLACK, 65, 65, 
				Color.WHITE,205, 95));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO4.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer4(Professional Printer)", 
				46, 709, 306, 784, 
				Color.BLACK, 42, 71, 
				Color.BLACK,255, 90));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT4.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer4(Do-It-Yourself Printer)", 
				40, 648, 260, 734,
				Color.BLACK, 55, 65, 
				Color.WHITE,205, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO5.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer5(Professional Printer)", 
				40, 675, 306, 770, 
				Color.BLACK, 50, 65, 
				Color.WHITE,255, 110));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT5.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer5(Do-It-Yourself Printer)", 
				50, 641, 260, 727,
				Color.BLACK, 55, 70, 
				Color.BLACK,205, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO6.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer6(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT6.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer6(Do-It-Yourself Printer)", 
				40, 610, 260, 726,
				Color.BLACK, 60, 75, 
				Color.WHITE,205, 130));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO7.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer7(Professional Printer)", 
				46, 686, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 100));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT7.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer7(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 50, 65, 
				Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO8.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer8(Professional Printer)", 
				46, 709, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT8.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer8(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 70, 50, 
				Color.WHITE,205, 110));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT_PRO9.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer9(Professional Printer)", 
				46, 709, 306, 771, 
				Color.BLACK, 42, 61, 
				Color.WHITE,255, 90));
		filesFlyerInfos.put("foragents/RC_WTY_AGENT9.pdf", new FlyerInfo(
				"General RecallChek/Warranty Agent Flyer9(Do-It-Yourself Printer)", 
				40, 620, 260, 716,
				Color.BLACK, 70, 50, 
				Color.WHITE,205, 110));
		
		return filesFlyerInfos;
	}

	/**
	 * Builds the RecallTrak map: a plain and a Canadian template, each in Do-It-Yourself and
	 * Professional form, all rendered by RTFlyer. Unlike the agent maps, the second Color here is
	 * Color.WHITE in every entry, and the last two ints are 70, 70 in all four.
	 */
	private static Map<String, FlyerInfo> getRTFilesFlyerInfos() {
		Map<String, FlyerInfo> filesFlyerInfos = new LinkedHashMap<String, FlyerInfo>();
		// Keys are matched literally, parentheses included. getParameter returns the decoded
		// value, so a request must decode to exactly recalltrak/RT_FLYER(Canadian).pdf for the
		// Canadian form to match.
		filesFlyerInfos.put("recalltrak/RT_FLYER.pdf", new FlyerInfo(
				"RecallTrak Flyer(Do-It-Yourself Printer)", 
				370, 170, 450, 246, 
				Color.BLACK, 287, 165,
				Color.WHITE, 70, 70));
		filesFlyerInfos.put("recalltrak/RT_FLYER_PRO.pdf", new FlyerInfo(
				"RecallTrak Flyer(Professional Printer)", 
				380, 161, 457, 235, 
				Color.BLACK, 287, 150,
				Color.WHITE, 70, 70));
		filesFlyerInfos.put("recalltrak/RT_FLYER(Canadian).pdf", new FlyerInfo(
				"RecallTrak Flyer Canada(Do-It-Yourself Printer)", 
				371, 170, 451, 246, 
				Color.BLACK, 282, 169,
				Color.WHITE, 70, 70));
		filesFlyerInfos.put("recalltrak/RT_FLYER_PRO(Canadian).pdf", new FlyerInfo(
				"RecallTrak Flyer Canada(Professional Printer)", 
				380, 156, 457, 230, 
				Color.BLACK, 285, 153,
				Color.WHITE, 70, 70));
		return filesFlyerInfos;
	}

	/**
	 * Builds the fax-form map: two top-level keys with no folder prefix, each mapped to a
	 * FlyerInfo made from identical arguments. RCFaxForm receives the company and the entry, and
	 * createFlyer receives the key, which is the only thing that separates the two forms.
	 */
	private static Map<String, FlyerInfo> getRCFaxForms() {
		Map<String, FlyerInfo> filesFlyerInfos = new LinkedHashMap<String, FlyerInfo>();
		filesFlyerInfos.put("Dealer_RC_Fax_No_SN.pdf", new FlyerInfo(
				"", 
				0, 0, 0, 0, 
				Color.BLACK, 0, 0,
				Color.WHITE, 0, 0));
		filesFlyerInfos.put("Dealer_RC_Fax.pdf", new FlyerInfo(
				"", 
				0, 0, 0, 0, 
				Color.BLACK, 0, 0,
				Color.WHITE, 0, 0));
		return filesFlyerInfos;
	}
	
	/**
	 * Builds the lead-template map of NewFlyerInfo objects, each holding Logo slots and Text slots
	 * that doGet later fills with the company's logo and contact block. The method returns the
	 * existing map when the field is already set. During class initialization the field is still
	 * null, so the full map is built at that point.
	 */
	private static Map<String, NewFlyerInfo> getLeadFilesFlyerInfos() {
		if (leadsFlyerInfos != null)
			return leadsFlyerInfos;
		Map<String, NewFlyerInfo> filesFlyerInfos = new LinkedHashMap<String, NewFlyerInfo>();
		// Half-sheet templates under leads/halfsheets/ get two Logo slots and two Text slots,
		// added as logo then text for each pair.
		NewFlyerInfo flyerInfo = new NewFlyerInfo();
		// doGet supplies this Text's content later through setContent. The arguments are two ints,
		// a Text color constant, a String that is null in every entry but one, and an int. Some
		// entries add a sixth int and use the six-argument constructor.
		Text text = new Text(
				212, 200, 
				Text.WHITE, 
				null, 8);
		// Logo is built from four ints and no image. doGet sets the image bytes per request
		// through setLogo.
		Logo logo = new Logo(112, 175, 90, 65);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		// Reassigning text and logo creates new objects. The ones already added stay in the lists,
		// so the second slot pair is independent of the first.
		text = new Text(
				610, 200, 
				Text.WHITE, 
				null, 8);
		logo = new Logo(510, 175, 90, 65);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		// Both slot pairs sit under one key, and doGet fills every slot of the entry with the same
		// logo and the same text.
		filesFlyerInfos.put("leads/halfsheets/alarmleadsflyer_option06.pdf", flyerInfo);

		// A new NewFlyerInfo for each key keeps every template's slot lists separate. Reusing the
		// previous object would also add its slots to the next entry.
		flyerInfo = new NewFlyerInfo();
		text = new Text(
				219, 201, 
				Text.WHITE, 
				null, 8);
		logo = new Logo(114, 185, 90, 65);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		text = new Text(
				618, 201, 
				Text.WHITE, 
				null, 8);
		logo = new Logo(510, 185, 90, 65);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/halfsheets/alarmleadsflyer_option06bleed.pdf", flyerInfo);

		// option07 repeats the exact text and logo values of option06. Only the key passed on to
		// createFlyer differs.
		flyerInfo = new NewFlyerInfo();
		text = new Text(
				212, 200, 
				Text.WHITE, 
				null, 8);
		logo = new Logo(112, 175, 90, 65);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		text = new Text(
				610, 200, 
				Text.WHITE, 
				null, 8);
		logo = new Logo(510, 175, 90, 65);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/halfsheets/alarmleadsflyer_option07.pdf", flyerInfo);

		// The bleed half sheets shift the coordinates of the plain versions by a few units. For
		// example, option07bleed puts its first logo at 114, 178 where option07 uses 112, 175.
		flyerInfo = new NewFlyerInfo();
		text = new Text(
				212, 201, 
				Text.WHITE, 
				null, 8);
		logo = new Logo(114, 178, 90, 65);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		text = new Text(
				609, 201, 
				Text.WHITE, 
				null, 8);
		logo = new Logo(510, 178, 90, 65);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/halfsheets/alarmleadsflyer_option07bleed.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				212, 190, 
				Text.WHITE, 
				null, 8);
		logo = new Logo(112, 159, 90, 65);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		text = new Text(
				610, 190, 
				Text.WHITE, 
				null, 8);
		logo = new Logo(510, 159, 90, 65);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/halfsheets/alarmleadsflyer_option08.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				212, 201, 
				Text.WHITE, 
				null, 8);
		logo = new Logo(114, 172, 90, 65);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		text = new Text(
				609, 201, 
				Text.WHITE, 
				null, 8);
		logo = new Logo(510, 172, 90, 65);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/halfsheets/alarmleadsflyer_option08bleed.pdf", flyerInfo);

		// The option09 half sheet uses Text.BLACK and the six-argument Text constructor with a
		// trailing 1. The earlier half sheets use Text.WHITE and the five-argument form.
		flyerInfo = new NewFlyerInfo();
		text = new Text(
				195, 186, 
				Text.BLACK, 
				null, 8, 1);
		logo = new Logo(159, 240, 90, 70);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		text = new Text(
				590, 186, 
				Text.BLACK, 
				null, 8, 1);
		logo = new Logo(553, 240, 90, 70);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/halfsheets/alarmleadsflyer_option09.pdf", flyerInfo);

		// Full-sheet templates directly under leads/ carry one Logo slot and one Text slot. For
		// option06 to option08, the _bw keys use Text.BLACK and the others use Text.WHITE, each
		// with a trailing 0.
		flyerInfo = new NewFlyerInfo();
		text = new Text(
				265, 270, 
				Text.WHITE, 
				null, 8, 0);
		logo = new Logo(159, 225, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		// option06 and option06_nobleed share every value. They are separate keys, and each is
		// passed as-is to createFlyer.
		filesFlyerInfos.put("leads/alarmleadsflyer_option06.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				265, 270, 
				Text.WHITE, 
				null, 8, 0);
		logo = new Logo(159, 225, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option06_nobleed.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				265, 270, 
				Text.BLACK, 
				null, 8, 0);
		logo = new Logo(159, 220, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option06_bw.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				265, 270, 
				Text.BLACK, 
				null, 8, 0);
		logo = new Logo(159, 225, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option06_nobleed_bw.pdf", flyerInfo);

		// The option07 variants vary their Text x value among 300, 312, 315 and 320, and their
		// Logo position as well, so each key needs its own entry.
		flyerInfo = new NewFlyerInfo();
		text = new Text(
				315, 270, 
				Text.WHITE, 
				null, 8, 0);
		logo = new Logo(169, 221, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option07.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				312, 270, 
				Text.WHITE, 
				null, 8, 0);
		logo = new Logo(179, 235, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option07_nobleed.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				320, 270, 
				Text.BLACK, 
				null, 8, 0);
		logo = new Logo(183, 224, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option07_bw.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				300, 270, 
				Text.BLACK, 
				null, 8, 0);
		logo = new Logo(180, 230, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option07_nobleed_bw.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				305, 285, 
				Text.WHITE, 
				null, 8, 0);
		logo = new Logo(169, 245, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option08.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				305, 285, 
				Text.WHITE, 
				null, 8, 0);
		logo = new Logo(169, 245, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option08_nobleed.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				304, 270, 
				Text.BLACK, 
				null, 8, 0);
		logo = new Logo(170, 223, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option08_bw.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				304, 270, 
				Text.BLACK, 
				null, 8, 0);
		logo = new Logo(175, 230, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option08_nobleed_bw.pdf", flyerInfo);

		// The option09 full sheet passes different Logo arguments (120, 103 as its last two) from
		// the other full sheets, and its Text has a trailing 1.
		flyerInfo = new NewFlyerInfo();
		text = new Text(
				305, 210, 
				Text.BLACK, 
				null, 8, 1);
		logo = new Logo(260, 280, 120, 103);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option09.pdf", flyerInfo);

		// option12 and option13 use Text.BLACK in every variant, _bw or not, each with a trailing
		// 0.
		flyerInfo = new NewFlyerInfo();
		text = new Text(
				73, 172, 
				Text.BLACK, 
				null, 8, 0);
		logo = new Logo(73, 176, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option12.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				73, 172, 
				Text.BLACK, 
				null, 8, 0);
		logo = new Logo(73, 190, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option12_bw.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				90, 185, 
				Text.BLACK, 
				null, 8, 0);
		logo = new Logo(90, 192, 90, 67);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option12_nobleed.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				90, 185, 
				Text.BLACK, 
				null, 8, 0);
		logo = new Logo(90, 205, 90, 67);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option12_nobleed_bw.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				68, 163, 
				Text.BLACK, 
				null, 8, 0);
		logo = new Logo(70, 170, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option13.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				68, 163, 
				Text.BLACK, 
				null, 8, 0);
		logo = new Logo(70, 180, 90, 75);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option13_bw.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				73, 179, 
				Text.BLACK, 
				null, 8, 0);
		logo = new Logo(73, 186, 90, 70);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option13_nobleed.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		text = new Text(
				73, 179, 
				Text.BLACK, 
				null, 8, 0);
		logo = new Logo(73, 186, 90, 70);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("leads/alarmleadsflyer_option13_nobleed_bw.pdf", flyerInfo);

		// This key has no folder prefix and contains spaces, so the fileName parameter must decode
		// to exactly this text. It passes 14 where most lead entries pass 8, and a trailing 1.
		flyerInfo = new NewFlyerInfo();
		text = new Text(
				295, 450, 
				Text.BLACK, 
				null, 14, 1);
		logo = new Logo(230, 480, 130, 130);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("Termite Protection Plan.pdf", flyerInfo);

		// 90Day.pdf and 90Day_PRO.pdf carry only a Logo slot, so doGet's text loop has nothing to
		// fill and WriteOnPdf receives just the logo.
		flyerInfo = new NewFlyerInfo();
		logo = new Logo(155, 400, 300, 200);
		flyerInfo.getLogos().add(logo);
		filesFlyerInfos.put("90Day.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		logo = new Logo(180, 400, 300, 200);
		flyerInfo.getLogos().add(logo);
		filesFlyerInfos.put("90Day_PRO.pdf", flyerInfo);

		// The alarminspection agent and customer templates, in FL01B and FL01NB forms, all pass
		// the same Logo and Text numbers. Each creates its logo before its text and adds the logo
		// first.
		flyerInfo = new NewFlyerInfo();
		logo = new Logo(70, 30, 110, 110);
		text = new Text(
				300, 110, 
				Text.BLACK, 
				null, 14, 0);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("alarminspection/AIC_Agent_FL01B.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		logo = new Logo(70, 30, 110, 110);
		text = new Text(
				300, 110, 
				Text.BLACK, 
				null, 14, 0);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("alarminspection/AIC_Agent_FL01NB.pdf", flyerInfo);

		flyerInfo = new NewFlyerInfo();
		logo = new Logo(70, 30, 110, 110);
		text = new Text(
				300, 110, 
				Text.BLACK, 
				null, 14, 0);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("alarminspection/AIC_Customer_FL01B.pdf", flyerInfo);

		// The only Text in this map whose fourth argument is not null: it passes Times-Bold, one
		// of the standard PDF base font names. Every other entry passes null here.
		flyerInfo = new NewFlyerInfo();
		logo = new Logo(70, 30, 110, 110);
		text = new Text(
				300, 110, 
				Text.BLACK, 
				"Times-Bold", 14, 0);
		flyerInfo.getLogos().add(logo);
		flyerInfo.getTexts().add(text);
		filesFlyerInfos.put("alarminspection/AIC_Customer_FL01NB.pdf", flyerInfo);
		
		// During class initialization this map is assigned to leadsFlyerInfos and, like the other
		// seven maps, is then shared by every request.
		return filesFlyerInfos;
	}

}
