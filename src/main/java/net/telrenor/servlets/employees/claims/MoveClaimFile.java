/*
 * Moves one stored file of a claim to another file type, which can place it in a different
 * estimate. doGet only passes claimId and imageId on to the form JSP. doPost finds the file by
 * image id, first among the claim's supporting files and then in each estimate's files. It removes
 * the file from where it sits and re-inserts it under a new "type\ttimestamp" key that keeps its
 * old timestamp. After that session closes, clearEmptyClaimEstimates reopens the claim in a new
 * session and deletes estimates left with no content. The user is then redirected to the claim's
 * edit page.
 */
package net.telrenor.servlets.employees.claims;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.products.claims.ClaimEstimate;
import net.telrenor.data.products.claims.ClaimV2;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.ImageWrapper;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class MoveClaimFile extends GenericForm {
	
	private static final long serialVersionUID = -9139353935394085278L;
	private static Logger log = Logger.getLogger(MoveClaimFile.class);
	
	public final static String CLAIM_ID = "claimId";
	public final static String IMAGE_ID = "imageId";
	/**
	 * Request field holding the target type; values starting with "estimateFile" pick an estimate
	 * by their last character, anything else goes to supporting files.
	 */
	public final static String NEW_FILE_TYPE = "newFileType";
	
	public final static String FORM_ACTION = "/isg/employees/claims/MoveClaimFile";
	
	
	
	private static final String JSP = "/isg/employees/warranty/MoveClaimFile.jsp";
    
    public MoveClaimFile()
    {
    	
    }
    
    

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());
    	String 	claimId = (String)values.get(CLAIM_ID);
    	String imageId = (String)values.get(IMAGE_ID);
    	
		request.setAttribute(CLAIM_ID, claimId);
		request.setAttribute(IMAGE_ID, imageId);
		
    	request.getRequestDispatcher(JSP).forward(request, response);
    }
    
    

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	PersistenceInterface pi = null;
    	Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());
    	String claimId = (String)values.get(CLAIM_ID);
    	String  imageId = (String)values.get(IMAGE_ID);
    	String newFileType = (String)values.get(NEW_FILE_TYPE);
    	ImageWrapper file = null;
    	
    	// Fallback timestamp of the current time; once the file is found it is replaced by the
    	// timestamp part of the old key, so a moved file keeps its original time.
    	String timeStamp = FormatUtility.getDateTimeSQLString(new Date());
    	
    	try
    	{
    		pi = new PersistenceInterface("recalls");
    		ClaimV2 claim = DatabaseRoutines.getObjectById(pi, Long.parseLong(claimId), ClaimV2.class);
    		Map<String, ImageWrapper> supportingFiles = claim.getSupportingFiles();
    		List<ClaimEstimate> claimEstimates = claim.getClaimEstimates();
    		// find the file in supporting files
    		Iterator<Map.Entry<String, ImageWrapper>> supportingFilesIterator =supportingFiles.entrySet().iterator(); 
    		while (supportingFilesIterator.hasNext())
    		{
    			Map.Entry<String, ImageWrapper> entry = supportingFilesIterator.next();
    			// Ids are compared as long values; a non-numeric imageId makes Long.parseLong
    			// throw NumberFormatException on the first entry.
    			if (entry.getValue().getId() == Long.parseLong(imageId))
    			{
    				file = entry.getValue();
    				timeStamp = entry.getKey().split("\t")[1];
    				// Removing through the map while iterating works here only because the loop
    				// breaks right after, so the iterator is never advanced again.
    				supportingFiles.remove(entry.getKey());
    				pi.flush();
    				log.info("Located File to Move: " + entry.getKey());
    				break;
    			}
    		}
    		
    		// Estimates are searched only when the image was not among the supporting files.
    		if (file == null)
    		{
    			for (ClaimEstimate claimEstimate: claimEstimates)
    			{
    				Map<String, ImageWrapper> estimateFiles = claimEstimate.getEstimateFiles();
    				Iterator<Map.Entry<String, ImageWrapper>> estimateFilesIterator = estimateFiles.entrySet().iterator();
    				while (estimateFilesIterator.hasNext())
    				{
    					Map.Entry<String, ImageWrapper> entry = estimateFilesIterator.next();
    					if (entry.getValue().getId() == Long.parseLong(imageId))
        				{
        					file = entry.getValue();
        					timeStamp = entry.getKey().split("\t")[1];
        					claimEstimate.getEstimateFiles().remove(entry.getKey());
        					pi.flush();
        					log.info("Located Estimate File to Move: " +entry.getKey());
        					break;
        				}
    				}
    				// stop searching the remaining estimates once the file is found
    				if (file != null)
    					break;
    			}
    		}
    		// lets move it
    		if (file == null)
    		{
    			// When nothing matched, nothing is moved, but the estimate cleanup and the
    			// redirect below still run.
    			log.warn("File to Move not found: " + imageId);
    		}
    		else if (newFileType.startsWith("estimateFile"))
    		{
    			
    			// By now the file is already out of its old map. Only the last character is
    			// parsed, so "estimateFile2" gives 2 and refers to claimEstimates.get(1); a
    			// non-digit last character throws NumberFormatException.
    			int claimEstimateIndex = Integer.parseInt(newFileType.substring(newFileType.length() - 1));
    			// A number above the current estimate count appends one new estimate linked to the
    			// claim. For example, with one estimate, "estimateFile2" creates the second.
    			if (claimEstimates.size() < claimEstimateIndex)
    			{
    				ClaimEstimate newClaimEstimate = new ClaimEstimate(claim);
    				newClaimEstimate.setClaim(claim);
    				newClaimEstimate.getEstimateFiles().put(newFileType + "\t" + timeStamp, file);
    				claimEstimates.add(newClaimEstimate);
    				log.info("Moved File to: " + newFileType + "\t" + timeStamp);
    			}
    			else
    			{
    				log.info("Moved File to: " + newFileType + "\t" + timeStamp);
    				claimEstimates.get(claimEstimateIndex-1).getEstimateFiles().put(newFileType + "\t" + timeStamp, file);
    			}
    		}
    		else
    		{
    			log.info("Moved File to: " + newFileType + "\t" + timeStamp);
    			// Any other type goes back into the supporting files, which also covers changing a
    			// supporting file's category in place.
    			supportingFiles.put(newFileType + "\t" + timeStamp, file);
    		}
    	}finally
    	{
    		
    		if (pi != null)
    			pi.close();
    	}
    	// Runs with its own persistence session, opened after the finally block has closed the
    	// first one.
    	clearEmptyClaimEstimates(Long.parseLong(claimId));
    	response.sendRedirect("/isg/employees/claims/EditClaim?claimId=" + claimId);
    }
	
	/**
	 * Deletes each estimate of the claim with an empty files map, no contractor, no gross total,
	 * and diagnosis and work performed that fail ValidationUtility.isValidString. Moving an
	 * estimate's last file out can therefore drop that estimate if it holds nothing else.
	 */
	private void clearEmptyClaimEstimates(long claimId)
	{
		PersistenceInterface pi = null;
    	ClaimV2 claim = null;
    	List<ClaimEstimate> claimEstimates = null;
    	Iterator<ClaimEstimate> claimEstimateIterator = null;
    	try
    	{
    		pi = new PersistenceInterface("recalls");
    		claim = DatabaseRoutines.getObjectById(pi, claimId, ClaimV2.class);
    		claimEstimates = claim.getClaimEstimates();
    		claimEstimateIterator = claimEstimates.iterator();
    		while (claimEstimateIterator.hasNext())
    		{
    			ClaimEstimate claimEstimate = claimEstimateIterator.next();
    			if (claimEstimate.getEstimateFiles().isEmpty()
    				&& claimEstimate.getContractor() == null
    				&& !ValidationUtility.isValidString(claimEstimate.getDiagnosis())
    				&& !ValidationUtility.isValidString(claimEstimate.getWorkPerformed())
    				&& claimEstimate.getGrossTotal() == null)
    			{
    				// The estimate is loaded by id in this session, dropped from the claim's list
    				// through the iterator so the loop stays valid, unlinked from the claim, then
    				// deleted and flushed.
    				ClaimEstimate claimEstimateFromDB = DatabaseRoutines.getObjectById(pi, claimEstimate.getId(), ClaimEstimate.class);
    				claimEstimateIterator.remove();
    				claimEstimateFromDB.setClaim(null);
    				pi.delete(claimEstimateFromDB);
    				pi.flush();
    			}
    		}
    	}finally
    	{
    		if (pi!= null)
    		{
    			pi.close();
    		}
    	}
	}
	
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
  
}
