/*
 * Streams the small or large thumbnail image stored on a flier template, found by name through
 * GetFlier's criteria or else by id. The content type is guessed from the image bytes. When no
 * thumbnail is found, an error is logged and an empty response is committed. Other failures inside
 * the lookup become a 500 if nothing has been sent yet.
 */
package net.telrenor.servlets.inspectors;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.pdf.NewFlyerInfo;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.data.ImageWrapper;

import org.apache.log4j.Logger;

public class GetThumbnail extends HttpServlet {
	
	private static final long serialVersionUID = -74890785400425484L;
	private static Logger log = Logger.getLogger(GetThumbnail.class);
	
	public static final String FORM_ACTION = "/isg/inspectors/GetThumbnail";
	/**
	 * These are the accepted values and parameter name for the thumbnail size.
	 */
	public static String SMALL 	= "small";
	public static String LARGE 	= "large";
	public static String SIZE 	= "size";
	public static final String FLIER_NAME = "name";
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
		
		// A missing id becomes 0, which is used only when no name is given.
		long flierInfoId     		= (request.getParameter("id") != null) ? Long.parseLong(request.getParameter("id")) : 0;
		String flierName  			= request.getParameter("name");
		String size					= request.getParameter(SIZE);
		
		PersistenceInterface pi = null;
		
		List<NewFlyerInfo> flyerInfos = null;
		NewFlyerInfo flyerInfo = null;
		ImageWrapper logo = null;
		try {
			pi = new PersistenceInterface();
			
			if (flierName != null) {
				flyerInfos = pi.searchClassByCriteria(NewFlyerInfo.class, GetFlier.getFlierByNameConstraints(flierName));
				flyerInfo = (flyerInfos.size() > 0) ? flyerInfos.get(0) : null;
			} else {
				flyerInfo = DatabaseRoutines.getObjectById(pi, flierInfoId, NewFlyerInfo.class);
			}
			// The size must be exactly "small" or "large"; any other or missing value leaves logo
			// null and falls to the not-found branch.
			if(SMALL.equals(size)){
				logo	= ((flyerInfo != null)? flyerInfo.getSmallThumbnail():null);
			}else if(LARGE.equals(size)){
				logo	= ((flyerInfo != null)? flyerInfo.getLargeThumbnail():null);
			}
			if( logo != null ){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The type is guessed from the leading bytes of the image, with
				// application/octet-stream used when no type is recognised.
				String contentType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(logo.getFileBytes()));
				response.setContentType(contentType != null ? contentType : "application/octet-stream");
				response.setHeader("Expires", "0");
				response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
				response.setHeader("Pragma", "public");
				// The bytes are buffered first so the Content-Length can be set before writing.
				baos.write(logo.getFileBytes());
				response.setContentLength(baos.size());
				baos.writeTo(response.getOutputStream());
				baos.flush();
			}else{
				log.error("Could not locate thumbnail w/ flier name: "+flierName +" or flier id: "+flierInfoId);
				// Flushing commits an empty response with the default status and no image.
				response.flushBuffer();
			}
		}catch (Exception e){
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
	 * POST requests are handled exactly like GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
