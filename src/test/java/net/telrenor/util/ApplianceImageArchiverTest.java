/*
 * Checks the image archiver job on one released RecallChek whose appliance has a photo. It saves a
 * company, a property, the RecallChek and the appliance, then runs the job once. The photo must
 * then be in the FTP user's home at a path built from the submit date and the ids, with identical
 * bytes, and the appliance's stored photo must be gone.
 */
package net.telrenor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import net.rws.common.data.LOBWrapper;
import net.telrenor.LocalServers;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

/** The image archiver job: a released appliance's photo is uploaded to the archive FTP and removed. */
public class ApplianceImageArchiverTest {

	@BeforeClass
	public static void servers() {
		LocalServers.start();
	}

	@Test
	public void releasedAppliancePhotoIsUploadedThenDeleted() throws Exception {
		byte[] photo = { 7, 7, 7, 1 };
		// The submit date is set thirty days back, and the upload path below is built from this
		// date.
		Date submitted = new DateTime().minusDays(30).toDate();
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Archive Test Inspections");
		pi.save(company);
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setStreet("3 Archive Rd");
		pi.save(property);
		RecallChek recallChek = new RecallChek();
		recallChek.setProperty(property);
		recallChek.setDateSubmitted(submitted);
		recallChek.setReleaseStatus(RecallChek.ReleaseStatus.RELEASED);
		pi.save(recallChek);
		Appliance appliance = new Appliance();
		appliance.setRecallChek(recallChek);
		appliance.setNameOfProduct("Dryer");
		appliance.setAppliancePhoto(new LOBWrapper(photo));
		pi.save(appliance);
		// The session is closed so the job, which opens its own session, reads the saved rows.
		pi.close();

		ApplianceImageArchiver.main();

		// getYear() counts from 1900 and getMonth() from zero, and the folder names use these raw
		// values, so the job must build its path the same way.
		File uploaded = new File(LocalServers.FTP.home(ApplianceImageArchiver.LIVE_DRIVE_USER), "Appliance Images/"
				+ submitted.getYear() + "/" + submitted.getMonth() + "/" + submitted.getDate() + "/" + company.getId() + "/"
				+ property.getId() + "/" + appliance.getId() + ".jpg");
		assertArrayEquals(photo, Files.readAllBytes(uploaded.toPath()));
		pi = new PersistenceInterface();
		try {
			// Only the photo field is expected to be null; the appliance row itself must still
			// exist.
			assertNull(((Appliance) pi.getSession().get(Appliance.class, appliance.getId())).getAppliancePhoto());
		} finally {
			pi.close();
		}
	}
}
