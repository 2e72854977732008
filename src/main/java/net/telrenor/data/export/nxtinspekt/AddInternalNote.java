/*
 * Request for the appointment sub-path's addInternalNote endpoint; the token, appointment UUID and
 * note go into the inherited parameter map, which the base class sends as a query string.
 */
package net.telrenor.data.export.nxtinspekt;

public class AddInternalNote extends NXTinspektAPIRequest {

    public AddInternalNote (String accessToken, String appointmentUuid, String note) {

        super(NXTInspektAPIConstants.SUB_BASE_URL_APPOINTMENT, NXTInspektAPIConstants.END_POINT_ADD_INTERNAL_NOTE);

        getParameters().put(NXTInspektAPIConstants.ACCESS_TOKEN, accessToken);
        getParameters().put(NXTInspektAPIConstants.APPOINTMENT_UUID, appointmentUuid);
        getParameters().put(NXTInspektAPIConstants.APPOINTMENT_NOTE, note);
    }
}
