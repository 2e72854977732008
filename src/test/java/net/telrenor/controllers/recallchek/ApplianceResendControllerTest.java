/*
 * Stores a property with a RecallChek product and writes an Excel sheet with a header row and one
 * data row pairing a homeowner address with the property id. It runs
 * ApplianceResendController.main with "homeowners" and the sheet path, then waits on the GreenMail
 * server for a message. It checks the recipient and that the body holds the resubmit link built
 * from the RecallChek's encrypted id.
 */
package net.telrenor.controllers.recallchek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import net.telrenor.LocalServers;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

/** The appliance resend job: each homeowner in the sheet is mailed the resubmit link of the property. */
public class ApplianceResendControllerTest {

	@BeforeClass
	public static void servers() {
		LocalServers.start();
	}

	@Test
	public void homeownerInTheSheetIsMailedTheResubmitLinkOfTheProperty() throws Exception {
		// Purging first makes the message at index 0 below the one this run sent.
		LocalServers.MAIL.purgeEmailFromAllMailboxes();
		PersistenceInterface pi = new PersistenceInterface();
		ResidentialProperty property = new ResidentialProperty();
		property.setStreet("9 Resend Ave");
		pi.save(property);
		RecallChek recallChek = new RecallChek();
		recallChek.setProperty(property);
		pi.save(recallChek);
		pi.close();
		// Label takes column then row, so row 0 holds the headers and row 1 the data.
		File sheet = File.createTempFile("homeowners", ".xls");
		WritableWorkbook workbook = Workbook.createWorkbook(sheet);
		WritableSheet rows = workbook.createSheet("Homeowners", 0);
		rows.addCell(new Label(0, 0, "HomeownerEmail"));
		rows.addCell(new Label(1, 0, "PropertyId"));
		rows.addCell(new Label(0, 1, "owner@resend-test.example"));
		rows.addCell(new Label(1, 1, "" + property.getId()));
		// write then close finishes the file before the job opens it.
		workbook.write();
		workbook.close();

		ApplianceResendController.main("homeowners", sheet.getPath());

		// Waits up to 5000 ms for at least one message; on timeout it returns false and the
		// assertion fails instead of hanging.
		assertTrue(LocalServers.MAIL.waitForIncomingEmail(5000, 1));
		MimeMessage mail = LocalServers.MAIL.getReceivedMessages()[0];
		assertEquals("owner@resend-test.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		assertTrue(GreenMailUtil.getBody(mail).contains("ApplianceResubmit?propertyId=" + recallChek.getEncryptedId()));
	}
}
