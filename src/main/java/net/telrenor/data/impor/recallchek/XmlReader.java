/*
 * Reads an XML list of residential properties with XStream and validates them. The XStream
 * instance denies all types by default. It then allows nulls, primitives, strings, dates, numbers,
 * collections, maps and the data package's own classes, with short element aliases and a custom
 * converter for the inspection date field.
 */
package net.telrenor.data.impor.recallchek;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.read.biff.BiffException;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.servlets.integration.recallchek.SubmitProperty;

import org.apache.log4j.Logger;

public class XmlReader {
	private static Logger log = Logger.getLogger(XmlReader.class);
	
	/**
	 * Keys are 0-based list positions, and only properties with at least one error get an entry,
	 * so an empty map means every property passed.
	 */
	public static Map<Integer, Map<String, Boolean>> validateProperties(List<ResidentialProperty> properties) {
		Map<Integer, Map<String, Boolean>> errorList = new HashMap<Integer, Map<String, Boolean>>();
		
		for(int i = 0; i < properties.size(); i++) {
			ResidentialProperty property = properties.get(i);
			Map<String, Boolean> errors =  SubmitProperty.validateFormData(property);
			
			if(errors.size() > 0) {
				errorList.put(i, errors);	
			}
		}
		
		return errorList;
	}

    public static List<ResidentialProperty> getProperties(byte[] file) throws BiffException, IOException, StreamException {
    	log.info("Getting list of properties from xml file");
    	XStream xstream = getXstream();

    	List<ResidentialProperty> properties = new ArrayList<ResidentialProperty>();
    	
    	// fromXML fills the supplied list as the root object. XML that is not well formed surfaces
    	// as StreamException.
    	properties = (List<ResidentialProperty>)xstream.fromXML(new ByteArrayInputStream(file), properties);
    	
        return properties;
    }
    
    
    private static XStream getXstream() {
    	XStream xstream = new XStream(new DomDriver());
    	
    	// NONE comes first, so every type is denied unless a later call here allows it.
    	xstream.addPermission(NoTypePermission.NONE);
    	xstream.addPermission(NullPermission.NULL);
    	xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
    	xstream.allowTypes(new Class[] { String.class, Date.class });
    	xstream.allowTypeHierarchy(Number.class);
    	xstream.allowTypeHierarchy(Collection.class);
    	xstream.allowTypeHierarchy(Map.class);
    	// Allows every class under net.telrenor.data and its subpackages.
    	xstream.allowTypesByWildcard(new String[] { "net.telrenor.data.**" });
    	
    	xstream.alias("property", ResidentialProperty.class);
    	xstream.alias("appliance", Appliance.class);
    	xstream.alias("emailType", ResidentialProperty.EmailType.class);
    	// The root element "properties" maps to List, so the document is one properties element
    	// holding property elements; "appliance" and "emailType" name those classes wherever they
    	// appear.
    	xstream.alias("properties", List.class);
    	
		xstream.registerLocalConverter(ResidentialProperty.class, "inspectionDate", new MyDateConverter());
    	
    	return xstream;
    }
}
