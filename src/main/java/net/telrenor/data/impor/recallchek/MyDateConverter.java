/*
 * Converts java.util.Date values for XStream. On writing it emits a child inspectionDate node
 * whose text comes from FormatUtility.getDateString, and on reading it parses text with the
 * yyyy-MM-dd pattern. XmlReader registers it for ResidentialProperty's inspectionDate field.
 */
package net.telrenor.data.impor.recallchek;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.rws.common.FormatUtility;

public class MyDateConverter implements Converter {
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
       	Date date = (Date)source;
        
        writer.startNode("inspectionDate");
        writer.setValue(FormatUtility.getDateString(date));
        writer.endNode();
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String value = reader.getValue();
        return getDateFromField(value);
    }

    public boolean canConvert(Class type) {
        return type.equals(Date.class);
      }
    
    // unparseable values yield null
    private Date getDateFromField(String field) {
		// A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
		// being shared between threads.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		
		if(field == null) {
			return null;
		}
		
		try {
			date = sdf1.parse(field);
		} catch (ParseException e) {
		}
	
		return date;
    }    
}
