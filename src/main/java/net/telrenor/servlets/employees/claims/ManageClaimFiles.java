/*
 * Builds the page that lists a claim's files grouped by category. doGet loads the claim through a
 * "recalls" persistence session. getFiles merges the claim's supporting files with the files of
 * every estimate into per-category maps keyed by timestamp, and orderFiles sorts those categories
 * by name. The result is set as request attributes before the request is forwarded to the JSP.
 * Each stored file key must hold a category and a timestamp separated by a tab. getCategoryLabel
 * is a static helper that turns a category key into a spaced display label.
 */
package net.telrenor.servlets.employees.claims;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.products.claims.ClaimEstimate;
import net.telrenor.data.products.claims.ClaimV2;
import net.rws.common.data.ImageWrapper;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

public class ManageClaimFiles extends GenericForm {
	
	private static final long serialVersionUID = -9139353935394085958L;

	public final static String FORM_ACTION = "/isg/employees/claims/ManageClaimFiles";
    public final static String FOCUS = "focus";
    public final static String FILES = "files";
    public final static String CLAIM_ID= "claimId";

    private static final String JSP = "/isg/employees/warranty/ManageClaimFiles.jsp";
    
    public ManageClaimFiles()
    {
    	
    }    

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	PersistenceInterface pi = null;
    	Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());
    	// Long.parseLong below throws NumberFormatException if this value is missing or not
    	// numeric; the finally block still closes the session.
    	String claimId = (String)values.get("id");
    	String 	focus = (String)values.get("focus");
    	ClaimV2 claim = null;
    	Map<String, Map<String,ImageWrapper>> files = null;
    	
    	try
    	{
    		pi = new PersistenceInterface("recalls");
    		claim = DatabaseRoutines.getObjectById(pi, Long.parseLong(claimId), ClaimV2.class);
    		files = getFiles(claim);

			request.setAttribute(FOCUS , focus);
			request.setAttribute(FILES, files);
			request.setAttribute(CLAIM_ID, claimId);
    	}finally
    	{
    		if (pi != null)
    			pi.close();
    	}
    	
    	request.getRequestDispatcher(JSP).forward(request, response);
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	
    }

    protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
	
	/**
	 * Rebuilds the map in alphabetical key order; a LinkedHashMap keeps that order for the view.
	 * The inner maps are put by reference, not copied. For example, keys supportingFile and
	 * estimateFile1 come out as estimateFile1, then supportingFile.
	 */
	private Map<String, Map<String,ImageWrapper>> orderFiles(Map<String, Map<String,ImageWrapper>> files)
	{
		Map<String, Map<String,ImageWrapper>> orderedFiles = new LinkedHashMap<String, Map<String,ImageWrapper>>();
		List<String> categories = new ArrayList<String>();
		
		for (Map.Entry<String, Map<String,ImageWrapper>> entry: files.entrySet())
		{
			categories.add(entry.getKey());
		}
		
		Collections.sort(categories);
		
		for (String category: categories)
		{
			orderedFiles.put(category, files.get(category));
		}
		return orderedFiles;
	}
	
	/**
	 * Supporting files go in first, then each estimate's files in list order, so within a category
	 * the inner LinkedHashMap keeps that insertion order until the final sort of categories.
	 */
	private Map<String, Map<String,ImageWrapper>> getFiles(ClaimV2 claim)
	{
		Map<String, Map<String,ImageWrapper>> filesMap = new LinkedHashMap<String, Map<String, ImageWrapper>>();
		
		addFiles(filesMap, claim.getSupportingFiles());
		
		for (ClaimEstimate estimate: claim.getClaimEstimates())
		{
			addFiles(filesMap, estimate.getEstimateFiles());
		}
		return orderFiles(filesMap);
	}
	
	private void addFiles(Map<String, Map<String,ImageWrapper>> filesMap, Map<String, ImageWrapper> files)
	{
		for (Map.Entry<String, ImageWrapper> entry: files.entrySet())
		{
			// Splits the key at the tab: "estimateFile1\t<time>" goes to category estimateFile1
			// under that time. A key with no tab leaves index 1 out of range and throws. If two
			// sources share a category and timestamp, the later put replaces the earlier file.
			String category = entry.getKey().split("\t")[0];
			String timestamp = entry.getKey().split("\t")[1];
			if (!filesMap.containsKey(category))
			{
				filesMap.put(category, new LinkedHashMap<String, ImageWrapper>());
			}
			filesMap.get(category).put(timestamp, entry.getValue());
		}
	}
	
	/**
	 * Upper-cases the first character and puts a space before each later ASCII capital or digit,
	 * so "estimateFile1" becomes "Estimate File 1" and "file12" becomes "File 1 2". An empty
	 * string returns "".
	 */
	public static String getCategoryLabel(String category)
	{
		String categoryLabel = "";
		for (int i = 0; i < category.length(); i++)
		{
			char character = category.charAt(i);
			if (i == 0)
			{
				categoryLabel += character;
				categoryLabel = categoryLabel.toUpperCase();
			}
			else if (character >= 'A' && character <= 'Z')
			{
				categoryLabel+= " ";
				categoryLabel+= character;
			} else if (character >= '0' && character <= '9')
			{
				categoryLabel+= " ";
				categoryLabel+= character;
			}
			else
			{
				categoryLabel+= character;
			}
		}
		return categoryLabel;
	}
  
}
