/*
 * Restores a previously saved consumer form. It loads the saved record by revisitId and accepts it
 * only if revisitKey matches the stored key. On a match it puts the record in the session as
 * tempData and redirects to the property info page; otherwise it writes a plain "No Record Found"
 * reply. POST is handled exactly like GET.
 */
package net.telrenor.servlets.recallchek.consumers;

import org.apache.log4j.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.consumers.TempConsumerData;
import net.telrenor.util.DatabaseRoutines;

/**
 * A Servlet to revisit a previously filled out consumer form.
 * 
 */
public class Revisit extends HttpServlet {

    private static final long serialVersionUID = 4444342889250493811L;
    private static final Logger log = Logger.getLogger(Revisit.class);

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String revisitId = request.getParameter("revisitId");
        String revisitKey = request.getParameter("revisitKey");
        PersistenceInterface pi = null;
        TempConsumerData tempData = null;
        try {
            pi = new PersistenceInterface();
            tempData = getTempData(pi, revisitId, revisitKey);
        } finally {
            // The store is closed before any response is written, since the record has already
            // been loaded.
            if (pi != null) {
                pi.close();
            }
        }

        if (tempData == null) {
            response.getWriter().write("No Record Found");
            response.flushBuffer();
        } else {
            // Creates a session if none exists, so the redirected page can read tempData.
            HttpSession session = request.getSession(true);
            session.setAttribute("tempData", tempData);
            response.sendRedirect("/recallchek/consumers/propertyinfo");
            response.flushBuffer();
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * A non-numeric id is logged and the lookup proceeds with id 0. The record is returned only
     * when its stored key equals the given key, so a null or wrong key yields null; for example,
     * id 15 with key abc matches only if record 15 stores abc.
     */
    private TempConsumerData getTempData(PersistenceInterface pi, String idString, String key) {
        long id = 0;
        try {
            id = Long.parseLong(idString);
        } catch (NumberFormatException e) {
            log.warn(e, e);
        }

        TempConsumerData data = DatabaseRoutines.getObjectById(pi, id, TempConsumerData.class);
        data = data != null && data.getKey().equals(key) ? data : null;
        return data;
    }


}
