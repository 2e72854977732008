/*
 * Loads recall records from a CSV file into a list of Recall objects. The name-based overload
 * finds the file through the thread's context class loader, opens a stream and hands it to the
 * stream overload, then closes the stream itself. The stream overload reads UTF-8 records one at a
 * time, copies 33 columns by fixed position into Recall setters after trimming each one, and
 * collects the results. A missing resource or a failure to open it gives null, while a read
 * failure part-way gives the records read so far.
 */
package net.telrenor.data.export.recallchek;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import net.telrenor.data.recallchek.Recall;

import org.apache.log4j.Logger;

public class RecallCSV
{
    private static Logger log = Logger.getLogger(RecallCSV.class);

    /**
     * Resolves fileName as a classpath resource, so it is a path relative to the classpath roots,
     * not the file system.
     */
    public static List<Recall> readCSV(String fileName)
    {
        URL resource = Thread.currentThread().getContextClassLoader().getResource(fileName);
        // Stays null if openStream throws, so an open failure returns null rather than an empty
        // list.
        List<Recall> recalls = null;
        if (resource == null) {
            log.error("Recall csv resource not found: " + fileName);
            return null;
        }
        InputStream in = null;
        try {
            in = resource.openStream();
            recalls = readCSV(in);
        } catch (IOException e) {
            log.error(e);
        } finally {
            // in is still null when openStream itself threw, so there is nothing to close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
        return recalls;
    }

    /**
     * Does not close in; the caller owns the stream. Every record becomes a Recall, because no
     * header row is skipped before the loop.
     */
    public static List<Recall> readCSV(InputStream in)
    {
        List<Recall> recalls = new ArrayList<Recall>();
        try {

            CsvReader csvReader = new CsvReader(in, Charset.forName("UTF-8"));
            // readRecord returns false at end of input, which ends the loop normally.
            while (csvReader.readRecord()) {

                Recall recall = new Recall();
                /**
                 * csv field to recall property MAPPING
                 */
                recall.setBrand(csvReader.get(0).trim());

                recall.setCommonProductNames(csvReader.get(1).trim());

                recall.setConsumerContactNotes(csvReader.get(2).trim());

                recall.setContactNumber1(csvReader.get(3).trim());

                recall.setContactNumber2(csvReader.get(4).trim());

                recall.setContactNumber3(csvReader.get(5).trim());

                recall.setContactNumber4(csvReader.get(6).trim());

                recall.setContactNumber5(csvReader.get(7).trim());

                recall.setContactType1(csvReader.get(8).trim());

                recall.setContactType2(csvReader.get(9).trim());

                recall.setContactType3(csvReader.get(10).trim());

                recall.setContactType4(csvReader.get(11).trim());

                recall.setContactType5(csvReader.get(12).trim());

                recall.setCorrespondingDocumentation(csvReader.get(13).trim());

                recall.setMadeIn(csvReader.get(14).trim());

                recall.setDateCode(csvReader.get(15).trim());

                recall.setDescription(csvReader.get(16).trim());

                recall.setHazard(csvReader.get(17).trim());

                recall.setIncidents(csvReader.get(18).trim());

                recall.setManufacturer(csvReader.get(19).trim());

                recall.setMfgNumber(csvReader.get(20).trim());

                recall.setModelNumber(csvReader.get(21).trim());

                recall.setModelNumberFirst5(csvReader.get(22).trim());

                recall.setNameOfProduct(csvReader.get(23).trim());

                recall.setOriginalDate(csvReader.get(24).trim());

                recall.setReleaseNumber1(csvReader.get(25).trim());

                recall.setReleaseNumber2(csvReader.get(26).trim());

                recall.setRemedy(csvReader.get(27).trim());

                recall.setRevisedDate(csvReader.get(28).trim());

                recall.setSerialNumberFirst6(csvReader.get(29).trim());

                recall.setSoldAt(csvReader.get(30).trim());

                recall.setSource(csvReader.get(31).trim());

                // Column 32 is the last one mapped, so each record is expected to have at least 33
                // fields.
                recall.setUnitsSold(csvReader.get(32).trim());


                recalls.add(recall);
            }

        } catch (IOException e) {
            // The list built so far is still returned, so callers cannot tell a partial read from
            // a complete one except by this log entry.
            log.error("Failed to read recall csv file; returning " + recalls.size() + " records read before the error", e);
        }

        return recalls;
    }

}
