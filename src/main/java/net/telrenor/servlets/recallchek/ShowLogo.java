/*
 * Serves an image for an agent, property, appliance, session-held upload, RecallTrak add or
 * company, choosing the source from whichever id parameter comes first in that order, with the
 * session's company id as last resort. The source yields an ImageWrapper, raw bytes, or, for a
 * public appliance photo with no size requested, a redirect to its stored URL. When maxHeight or
 * maxWidth is given, the bytes are resized with ImageUtility and the result is kept on the wrapper
 * under a size key so later requests for that size reuse it. Bytes are buffered to set
 * Content-Length and sent with no-cache headers; with nothing found the body stays empty.
 */
package net.telrenor.servlets.recallchek;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubAccount;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.RecallTrakAdd;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.data.ImageWrapper;
import net.rws.common.data.LOBWrapper;
import net.rws.common.util.ImageUtility;

import org.apache.log4j.Logger;

/**
 * Display an inspection company's logo. If an image id is not set, the default is displayed.
 */
public class ShowLogo extends HttpServlet {

    private static Logger log = Logger.getLogger(ShowLogo.class);


    /**
     * Request parameter and session attribute names; COMPANY_ID is read both as a parameter and as
     * the session attribute holding the current company id.
     */
    public static final String ID = "subAccountId";
    public static final String COMPANY_ID = "companyId";
    public static final String AGENT_ID = "agentId";
    public static final String PROPERTY_ID = "propertyId";
    public static final String APPLIANCE_ID = "applianceId";
    public static final String RT_ADD_ID = "rtAddId";
    public static final String LOGO_TYPE = "logoType";
    public static final String FILE_CACHE = "fileCache";
    public static final String FILE_NAME = "fileName";
    /**
     * Values of the logoType parameter; the company ones pick from the company's logo set, the
     * agent ones pick the agent's photo or company logo.
     */
    public static final String REPORT_COVER = "reportCover";
    public static final String REPORT_LOGO2 = "reportLogo2";
    public static final String CONSUMER_PORTAL = "consumerPortal";
    public static final String AGENT_FLYER = "agentFlyer";
    public static final String CMS_LOGO = "cmsLogo";
    public static final String BANNER = "banner";
    public static final String RT_FOOTER = "rtFooter";
    public static final String RT_MM = "rtMM";
    public static final String AGENT_PHOTO = "agentPhoto";
    public static final String AGENT_COMPANY_LOGO = "agentLogo";

    /**
     * The size parameter picks the RecallTrak add image; maxHeight and maxWidth request a resize
     * and together form the cache key.
     */
    public static final String SIZE = "size";
    public static final String SMALL = "small";
    public static final String LARGE = "large";
    public static final String MAX_HEIGHT = "maxHeight";
    public static final String MAX_WIDTH = "maxWidth";

    /**
     * Maps an image wrapper id to the last size key cached for it; shared by all requests and only
     * touched inside synchronized(cachedAlteredImages). It keeps one key per wrapper, so
     * alternating sizes each get cached again.
     */
    private static Map<Long, String> cachedAlteredImages = new HashMap<Long, String>();
    private static final long serialVersionUID = -3242304565319439793L;

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request  servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException      if an I/O error occurs
     */
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
            throws ServletException, IOException {
        PersistenceInterface pi = null;
        byte[] logoBytes = null;
        String redirect = null;
        try {
            HttpSession session = request.getSession(true);
            String id = request.getParameter(ID);
            String companyId = request.getParameter(COMPANY_ID);
            String agentId = request.getParameter(AGENT_ID);
            String propertyId = request.getParameter(PROPERTY_ID);
            String applianceId = request.getParameter(APPLIANCE_ID);
            String rtAddId = request.getParameter(RT_ADD_ID);
            // A missing session company id becomes 0, which the company branch below treats as
            // absent.
            long sessionId = session.getAttribute(COMPANY_ID) != null ?
                    (Long) session.getAttribute(COMPANY_ID) : 0L;
            BillableGroup currentInspectorGroup = null;
            String logoType = request.getParameter(LOGO_TYPE);
            String size = request.getParameter(SIZE);
            // The cache key is the two raw parameter strings joined, e.g. maxHeight=100 and
            // maxWidth=200 give "100200", and only maxHeight=100 gives "100null"; with neither,
            // the key is null and no resize happens.
            String key = (request.getParameter(MAX_HEIGHT) == null && request.getParameter(MAX_WIDTH) == null) ? null : request.getParameter(
                    MAX_HEIGHT) + request.getParameter(MAX_WIDTH);

            String fileName = request.getParameter(FILE_NAME);
            ImageWrapper wrapper = null;
            pi = new PersistenceInterface();

            // Only the first present id is used: agentId, then propertyId, applianceId, fileName,
            // rtAddId, and finally the company ids. A non-numeric id throws NumberFormatException,
            // caught at the end.
            if (agentId != null) {
                long agentIdLong = Long.parseLong(agentId);
                Agent agent = DatabaseRoutines.getObjectById(pi, agentIdLong, Agent.class);

                if (agent == null) {
                    log.warn("Invalid agent id");
                } else {
                    // No logoType means the agent's photo; any value other than the two agent
                    // types leaves wrapper null.
                    if ("agentPhoto".equals(logoType) || logoType == null) {
                        if (agent.getLogo() != null) {
                            wrapper = agent.getLogo();
                        }
                    } else if ("agentLogo".equals(logoType)) {
                        if (agent.getCompanyLogo() != null) {
                            wrapper = agent.getCompanyLogo();
                        }
                    }
                }
            } else if (propertyId != null) {
                long propertyIdLong = Long.parseLong(propertyId);
                ResidentialProperty property = DatabaseRoutines.getObjectById(
                        pi, propertyIdLong, ResidentialProperty.class);
                if (property != null) {
                    wrapper = property.getHomePhoto();
                }
            } else {
                if (applianceId != null) {
                    long applianceIdLong = Long.parseLong(applianceId);
                    Appliance appliance =
                            DatabaseRoutines.getObjectById(pi, applianceIdLong, Appliance.class);
                    LOBWrapper appliancePhoto = appliance != null ? appliance.getAppliancePhoto() : null;
                    if (appliancePhoto != null) {
                        // A public photo is redirected to only when no resize was asked for;
                        // otherwise its bytes are loaded so they can be resized here. These bytes
                        // have no wrapper, so their resizes are never cached.
                        if (key == null && appliancePhoto.isAllowPublicAccess()) {
                            redirect = appliancePhoto.getObjectUrl();
                        } else {
                            logoBytes = appliance.getAppliancePhoto().getFileBytes();
                        }
                    }
                } else if (fileName != null) {
                    // Uploaded files are looked up by name in the session's file cache; without
                    // one, an empty map is used and nothing is found.
                    Map<String, byte[]> fileCache = session.getAttribute(FILE_CACHE) != null ?
                            (Map<String, byte[]>) session.getAttribute(FILE_CACHE) : new HashMap<String, byte[]>();
                    if (fileCache.containsKey(fileName)) {
                        logoBytes = fileCache.get(fileName);
                    }
                } else if (rtAddId != null) {
                    long rtAddIdLong = Long.parseLong(rtAddId);
                    RecallTrakAdd rtAdd = DatabaseRoutines.getObjectById(pi, rtAddIdLong, RecallTrakAdd.class);

                    if (rtAdd != null) {
                        // A missing size or large gives the full image, small the small one; any
                        // other size gives nothing.
                        if (size == null || size.equals(LARGE)) {
                            wrapper = rtAdd.getImage() != null ? rtAdd.getImage() : null;
                        } else if (size.equals(SMALL)) {
                            wrapper = rtAdd.getImageSmall() != null ? rtAdd.getImageSmall() : null;
                        }
                    }

                } else {
                    // companyId wins over subAccountId, which wins over the session company; a
                    // sub-account is loaded as a SubAccount and used as the group.
                    if (companyId != null) {
                        currentInspectorGroup = (BillableGroup) pi.getSession().get(BillableGroup.class, Long.parseLong(companyId));
                    } else if (id != null) {
                        currentInspectorGroup = (BillableGroup) pi.getSession().get(SubAccount.class, Long.parseLong(id));
                    } else if (sessionId != 0) {
                        currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, sessionId);
                    }
                    if (currentInspectorGroup != null) {
                        // Each specific type applies only when that logo exists; otherwise the
                        // chain falls to the final else and serves the default logo, e.g.
                        // reportLogo2 with no second logo returns the default. cmsLogo differs:
                        // its null check is inside, so a missing CMS logo serves nothing.
                        // reportCover uses the default logo itself.
                        if (REPORT_COVER.equals(logoType) && currentInspectorGroup.getLogos()
                                .getDefaultLogo() != null) {
                            wrapper = currentInspectorGroup.getLogos()
                                    .getDefaultLogo();
                        }
                        else if (REPORT_LOGO2.equals(logoType) && currentInspectorGroup.getLogos()
                                .getReportLogo2() != null) {
                            wrapper = currentInspectorGroup.getLogos()
                                    .getReportLogo2();
                        }
                        else if (CONSUMER_PORTAL.equals(logoType) && currentInspectorGroup.getLogos()
                                .getConsumerPortalLogo() != null) {
                            wrapper = currentInspectorGroup.getLogos().getConsumerPortalLogo();
                        }
                        else if (AGENT_FLYER.equals(logoType) && currentInspectorGroup.getLogos()
                                .getAgentFlyerLogo() != null) {
                            wrapper = currentInspectorGroup.getLogos().getAgentFlyerLogo();
                        } else if (BANNER.equals(logoType) && currentInspectorGroup.getLogos()
                                .getBanner() != null) {
                            wrapper = currentInspectorGroup.getLogos().getBanner();
                        } else if (CMS_LOGO.equals(logoType)) {
                            if (currentInspectorGroup.getLogos().getCmsLogo() != null) {
                                wrapper = currentInspectorGroup.getLogos().getCmsLogo();
                            }
                        } else {
                            if (currentInspectorGroup.getLogos().getDefaultLogo() != null) {
                                wrapper = currentInspectorGroup.getLogos().getDefaultLogo();
                            }
                        }
                    }
                }
            }
            if (wrapper != null) {
                // If this size was cached on the wrapper, its stored bytes are already resized and
                // are sent unchanged.
                if (wrapper.getAlteredImages().containsKey(key)) {
                    log.info("Getting cached altered image for image wrapper " + wrapper.getId() + " with key " + key + " for logotype " + logoType);
                    logoBytes = wrapper.getAlteredImages().get(key).getFileBytes();
                } else {
                    logoBytes = wrapper.getFileBytes();
                }
            }

            if (logoBytes != null) {
                byte[] image = null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Resizing is skipped for cached sizes; sizeImage returns null when no size
                // parameter is present, and then the original bytes are sent.
                if (wrapper == null || !wrapper.getAlteredImages().containsKey(key)) {
                    image = sizeImage(request, logoBytes);
                }
                if (key != null && image != null && wrapper != null && !wrapper.getAlteredImages().containsKey(key)) {

                    synchronized (cachedAlteredImages) {
                        // Stores the resized copy unless this wrapper's last cached key is already
                        // this one.
                        if (!cachedAlteredImages.containsKey(wrapper.getId()) || !key.equals(cachedAlteredImages.get(wrapper.getId()))) {
                            log.info("Caching altered image for image wrapper " + wrapper.getId() + " with key " + key + " for logotype " + logoType);
                            setAlteredImage(wrapper, key, image);

                            cachedAlteredImages.put(wrapper.getId(), key);
                        }
                    }
                }

                // The type is guessed from the leading bytes of whatever will be sent, falling
                // back to application/octet-stream.
                String contentType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image != null ? image : logoBytes));
                response.setContentType(contentType != null ? contentType : "application/octet-stream");

                // These headers ask clients and proxies not to reuse a stored copy.
                response.setHeader("Expires", "0");
                response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                response.setHeader("Pragma", "public");

                if (image != null) {
                    baos.write(image);
                } else {
                    baos.write(logoBytes);
                }

                // Buffering first lets Content-Length be set before any bytes go out.
                response.setContentLength(baos.size());
                baos.writeTo(response.getOutputStream());
                baos.flush();
                baos.close();
                response.getOutputStream().flush();
                response.getOutputStream().close();
            } else if (redirect != null) {
                response.sendRedirect(redirect);
                response.getWriter().close();

            } else {
                // Nothing found: the stream is closed with no body and no content type.
                response.getOutputStream().flush();
                response.getOutputStream().close();
            }
        } catch (NumberFormatException nfe) {
            // A bad id parameter is only logged; no body is written.
            log.warn(nfe, nfe);
            logoBytes = null;
        } finally {
            // The persistence handle is closed on every path, including exceptions.
            if (pi != null) {
                pi.close();
            }
        }
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request  servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException      if an I/O error occurs
     */
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response)
            throws ServletException, IOException {
        doGet(request, response);
    }

    private void setAlteredImage(ImageWrapper wrapper, String key, byte[] image) {
        // The resized copy keeps the original file name and is stored in the wrapper's own map
        // under the size key.
        ImageWrapper alteredWrapper = new ImageWrapper(image, wrapper.getFileName());

        wrapper.getAlteredImages().put(key, alteredWrapper);
    }

    private byte[] sizeImage(HttpServletRequest request, byte[] logoBytes) {
        // Missing or non-numeric bounds are logged and passed to ImageUtility as 0; with neither
        // parameter present this returns null, meaning no resize.
        String maxHeightString = request.getParameter(MAX_HEIGHT), maxWidthString = request.getParameter(MAX_WIDTH);

        if (maxHeightString != null || maxWidthString != null) {

            int maxHeight = 0, maxWidth = 0;
            try {
                maxHeight = Integer.parseInt(maxHeightString);
            } catch (NumberFormatException nfe) {
                log.warn(nfe, nfe);
            }

            try {
                maxWidth = Integer.parseInt(maxWidthString);
            } catch (NumberFormatException nfe) {
                log.warn(nfe, nfe);
            }
            return ImageUtility.sizeImage(logoBytes, maxHeight, maxWidth);
        }
        return null;
    }


}
