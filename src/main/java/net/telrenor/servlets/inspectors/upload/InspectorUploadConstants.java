/*
 * Holds the session and request attribute keys, servlet paths and the full-name field key shared
 * by the Excel upload servlets.
 */
package net.telrenor.servlets.inspectors.upload;

public class InspectorUploadConstants {

	public static final String EXCEL_UPLOAD_FILE_PACKET = "excelUploadFilePacket";
	public static final String PROPERTY_INFOS = "propertyInfos";
	public static final String MATCH_EXCEL_FIELDS_FORM_ACTION = "/isg/inspectors/upload/MatchExcelFields";
	public static final String UPLOAD_PROPERTIES_EXCEL_FORM_ACTION = "/isg/inspectors/upload/UploadPropertiesExcel";
	public static final String FINALIZE_PROPERTIES_EXCEL_FORM_ACTION = "/isg/inspectors/upload/FinalizePropertiesExcel";
	
	/**
	 * Must equal the "clientsName" key that both servlets use for a single full-name column.
	 */
	public static final String FULL_NAME = "clientsName";
}
