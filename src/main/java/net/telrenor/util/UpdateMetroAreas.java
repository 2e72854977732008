/*
 * Loads a zipcode-to-county table from the counties.out classpath CSV and sets each county on the
 * matching stored Zipcode record. getMetroAreasByZipcode parses the file into an ordered map, then
 * updateMetroAreasOnZipcodes opens one PersistenceInterface, looks up each valid zipcode through
 * getZipcode, and sets the county when exactly one record matches. The interface is closed in a
 * finally block whenever it was created.
 */
package net.telrenor.util;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.Zipcode;
import net.telrenor.data.export.PersistenceInterface;
import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class UpdateMetroAreas {
	private static Logger log = Logger.getLogger( UpdateMetroAreas.class );

	public static void updateMetroAreasOnZipcodes(){
		PersistenceInterface pi = null;
		try{
			Map<String,String> metroAreasByZipcode = getMetroAreasByZipcode();
			// Created after the file is read, so an IOException while parsing leaves pi null,
			// which the finally block checks.
			pi = new PersistenceInterface();
			for( Map.Entry<String,String> metroEntry : metroAreasByZipcode.entrySet() ){
				String zipcodeString = metroEntry.getKey();
				String county = metroEntry.getValue();
				log.info( zipcodeString );

				// Entries failing ValidationUtility's zipcode check, and zipcodes without a single
				// match, are skipped without logging.
				if( ValidationUtility.isValidZipcode( zipcodeString ) ){
					Zipcode zipcode = getZipcode(pi, zipcodeString);
					if( zipcode != null ){
						zipcode.setCounty( county );
					}
				}

			}
		}catch( IOException e ){
			// An IOException ends the whole run after logging.
			log.error( e,e );
		}finally{
			if( pi != null ){
				pi.close();
			}
		}
	}

	public static Zipcode getZipcode(PersistenceInterface pi, String zipcodeString) {
		Zipcode zipcode = null;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add( new SearchCriteria( "zipcode" , zipcodeString , SearchCriteria.searchTypes.EQUALITY ) );
		List<Zipcode> zipcodes = pi.searchClassByCriteria(Zipcode.class, constraints);
		// Zero matches and several matches both give null.
		if( zipcodes.size() > 1 ){
			//ambiguous match, no zipcode is returned
		}else if( zipcodes.size() == 1 ){
			zipcode = zipcodes.get( 0 );
		}
		return zipcode;
	}

	private static Map<String,String> getMetroAreasByZipcode() throws IOException{
		// The resource must be on the context classpath; a missing file yields a null URL.
		URL resource = Thread.currentThread().getContextClassLoader().getResource( "counties.out" );
		CsvReader csvReader = new CsvReader( resource.openStream(), Charset.defaultCharset() );
		Map<String,String> zipcodeMetroMap = new LinkedHashMap<String,String>();
		try{
		// Column 0 holds the zipcode and column 3 the county.
		while( csvReader.readRecord() ){
			String zipcode = csvReader.get( 0 ).trim();
			String county = csvReader.get( 3 ).trim();
			//trim off the trailing word if present
			String[] countyArray = county.split( " " );
			// Removes every occurrence of a space plus the last word: "Cook County" becomes
			// "Cook", while a one-word name such as "Cook" is unchanged because " Cook" is not
			// found.
			county = county.replace( " " + countyArray[countyArray.length-1], "" );

			// A repeated zipcode overwrites the earlier county but keeps its first position in the
			// LinkedHashMap.
			zipcodeMetroMap.put( zipcode, county);
		}
		}finally{
			csvReader.close();
		}

		return zipcodeMetroMap;
	}
}
