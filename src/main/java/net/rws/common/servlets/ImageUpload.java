/*
 * Reads a multipart post, takes the first non-empty file part, wraps its bytes and name in an
 * ImageWrapper and saves it in the getDBName() database. The reply is the plain-text address of
 * the stored image, or 400 when no file came and 500 when saving or closing failed.
 */
package net.rws.common.servlets;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.rws.common.data.ImageWrapper;
import net.rws.common.data.PersistenceInterface;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * Stores an uploaded image (multipart post, first file) as an ImageWrapper in the getDBName()
 * database and answers with its address, getURL() + "?id=" + id.
 */
public abstract class ImageUpload extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(ImageUpload.class);

	protected abstract String getDBName();

	protected abstract String getURL();

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		FileItem file = null;
		try {
			if (ServletFileUpload.isMultipartContent(request)) {
				List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
				for (FileItem item : items) {
					// Plain form fields and empty file parts are skipped, and only the first
					// matching file is kept.
					if (!item.isFormField() && item.getSize() > 0) {
						file = item;
						break;
					}
				}
			}
		} catch (FileUploadException e) {
			// A parse failure is only logged; file stays null, so the client gets 400.
			log.error(e, e);
		}
		if (file == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No image uploaded");
			return;
		}
		ImageWrapper image = new ImageWrapper(file.get(), file.getName());
		// The bytes are already in the wrapper, so the upload's temporary storage can be released.
		file.delete();
		PersistenceInterface pi = new PersistenceInterface(getDBName());
		boolean saved = false;
		try {
			saved = pi.save(image);
		} finally {
			// The image counts as saved only when both the save and the close report success.
			saved = pi.close() && saved;
		}
		if (!saved) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The image could not be stored");
			return;
		}
		response.setContentType("text/plain");
		// The id is read from the wrapper after saving.
		response.getWriter().print(getURL() + "?id=" + image.getId());
	}
}
