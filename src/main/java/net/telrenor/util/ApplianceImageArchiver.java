/*
 * Moves appliance photos out of the database onto an FTP server as a standalone job started from
 * main. main does nothing when ControllerUtility reports a process under this class name.
 * Otherwise it archives released RecallChek submissions from a fixed start date up to seven days
 * ago. archiveApplianceImages lists the matching appliance ids and reloads each one. It uploads
 * the photo bytes into a folder built from submission date, company and property, then deletes the
 * stored photo once the upload succeeds.
 */
package net.telrenor.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.telrenor.controllers.recallchek.ControllerUtility;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.rws.common.FormatUtility;
import net.rws.common.util.FTPUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class ApplianceImageArchiver {
	
	private static Logger log = Logger.getLogger(ApplianceImageArchiver.class);
	/**
	 * Host and port can be overridden with the livedrive.ftp.host and livedrive.ftp.port system
	 * properties.
	 */
	public static final String LIVE_DRIVE_SERVER = System.getProperty("livedrive.ftp.host", "ftp.livedrive.com");
	public static final int LIVE_DRIVE_PORT = Integer.getInteger("livedrive.ftp.port", 21);
	public static final String LIVE_DRIVE_USER = "archive-user@mail.example";
	public static final String LIVE_DRIVE_PASSWORD = "<PASSWORD>";
	
	public static void main(String... args)
	{
    	try
    	{    	 
    		if (ControllerUtility.isProcessRunning("net.telrenor.util.ApplianceImageArchiver"))
    		{
    			log.error("Cannot start ApplianceImageArchiver while existing process running. Shutting down");
    			return;
    		}
    		Date startDate = FormatUtility.getDateFromField("1/1/2010");
    		// Only submissions older than a week are archived.
    		Date endDate = new DateTime().minusDays(7).toDate();
    		archiveApplianceImages(startDate, endDate);
    	}
    	catch (Exception e)
    	{
    		// Any exception ends the run after being logged.
    		log.error(e, e);
    	}		
	}
	
	public static void archiveApplianceImages(Date startDate, Date endDate)
	{
		PersistenceInterface pi = new PersistenceInterface();
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("recallChek", "recallChek", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("appliancePhoto", "appliancePhoto", SearchCriteria.searchTypes.ALIAS));
		// The criteria select only released submissions dated in range and project just the id and
		// submission date, ordered by id. Each appliance is then loaded on its own.
		constraints.add(new SearchCriteria("recallChek.dateSubmitted", startDate, endDate, SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("recallChek.releaseStatus", RecallChek.ReleaseStatus.RELEASED, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("recallChek.dateSubmitted", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("id", "asc", SearchCriteria.searchTypes.ORDER_BY));
		try
		{
		List<Object[]> applianceInfos = (List<Object[]>) pi.searchClassByCriteria(Appliance.class, constraints);
		// Starts at 1 and grows only on a successful upload, so the session is first replaced
		// after 99 uploads (count 100). Skipped or failed rows do not advance it.
		int uploadedCount = 1;
		for (Object[] applianceInfo : applianceInfos)
		{
			if (uploadedCount % 100 == 0)
			{
				log.info("Resetting DB");
				pi.close();
				pi = new PersistenceInterface();
			}
			long applianceId = (Long) applianceInfo[0];
			Date dateSubmitted = (Date) applianceInfo[1];
			
			Appliance appliance = DatabaseRoutines.getObjectById(pi, applianceId, Appliance.class);
			if (appliance == null || appliance.getAppliancePhoto() == null || appliance.getAppliancePhoto().getFileBytes() == null)
			{
				log.info("Skipping appliance " + applianceId);
				continue;
			}
		
			long propertyId = appliance.getRecallChek().getProperty().getId();
			long companyId = appliance.getRecallChek().getProperty().getCompany().getId();
			// Date.getYear gives years since 1900 and getMonth counts from 0, and those raw values
			// become the folder names.
			int year = dateSubmitted.getYear();
			int month = dateSubmitted.getMonth();
			int day = dateSubmitted.getDate();
			
			String directory = "/Appliance Images/" + year + "/" + month + "/" + day + "/" + companyId + "/" + propertyId + "/";
			String fileName = applianceId + ".jpg";
			byte[] file = appliance.getAppliancePhoto().getFileBytes();
			boolean uploadSuccessful = FTPUtility.uploadFile(LIVE_DRIVE_SERVER, LIVE_DRIVE_PORT, LIVE_DRIVE_USER, LIVE_DRIVE_PASSWORD, file, directory, fileName, true);
    		if (uploadSuccessful)
    		{
    			log.info("Uploaded file " + directory + fileName + " for appliance " + applianceId + " with photo wrapper " + appliance.getAppliancePhoto().getId() + " to " + LIVE_DRIVE_SERVER + ": " + uploadedCount);
    			// Delete the archived photo and detach it from the appliance
    			pi.delete(appliance.getAppliancePhoto());
    			appliance.setAppliancePhoto(null);
    			uploadedCount++;
    		}
    		else
    		{
    			// A failed upload leaves the photo in place, so a later run over the same range
    			// tries it again.
    			log.warn("Failed to upload file " + directory + fileName + " for appliance " + applianceId + " with photo wrapper " + appliance.getAppliancePhoto().getId() + " to " + LIVE_DRIVE_SERVER);
    		}
		}
		}
		finally
		{
			// Closes whichever persistence session is current, including one opened by a reset.
			pi.close();
		}
	}
}
