/*
 * Counts, per database and per active employee user, how many logged form requests each URL and
 * HTTP method received on a given date, and prints the tallies to standard output. Log lines are
 * gathered by running egrep through a shell over fixed Tomcat log globs for each database. Users
 * come from SQL queries against the "recalls" and "rws" databases. Each log line is matched to a
 * user by the name field that follows the request and method. generateReport drives the whole
 * path; nothing is returned.
 */
package net.telrenor.reports;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.servlets.recallchek.ServletConstants;
import net.rws.common.data.PersistenceInterface;

import org.apache.commons.lang.StringUtils;
import org.testng.log4testng.Logger;

public class RequestEventsReport {

	private static Logger log = Logger.getLogger(RequestEventsReport.class);
	
	private static RequestEventsReport instance = null;
	
	private RequestEventsReport(){
		
	}
	
	/**
	 * Lazily creates the one shared instance on first call; the instance itself holds no state.
	 */
	public static RequestEventsReport getInstance() {
		if( instance == null ){
			instance = new RequestEventsReport();		
		}		
		return instance;
	}
	
	/**
	 * Prints one tab-separated line per entry, and a "Total Requests" line after each run of
	 * entries for the same user. Entries for a user are contiguous because getRequestEntries
	 * appends them user by user, so a change of userName is enough to close a group. Example: a
	 * user with counts 3 and 2, followed by another with 1, prints totals 5 and 1.
	 */
	public void generateReport(String date) {
		
		Map<String, List<RequestEntry>> requestEntries = getRequestEntries(date);
		for( Map.Entry<String, List<RequestEntry>> entry : requestEntries.entrySet()){
			
			int userCount = 0;
			String currentUser = null;
			
			for( RequestEntry requestEntry : entry.getValue() ){
				// currentUser starts null, so the first entry never triggers a total.
				boolean userChanged = currentUser != null  && !requestEntry.getUserName().equals(currentUser);
				currentUser = requestEntry.getUserName();
				if( userChanged){
					System.out.println("\t\t\tTotal Requests\t"+userCount);
					userCount = 0;
					System.out.println();
				}
				System.out.println(requestEntry.getUserName() + "\t" + requestEntry.getUserRole() + "\t" + requestEntry.getUrl() + "\t" + requestEntry.getMethod() + "\t" + requestEntry.getCount());
				userCount += requestEntry.getCount();
			}
			// Closes the last user's group; a database with no entries still prints a total of 0.
			System.out.println("\t\t\tTotal Requests\t"+userCount);
			userCount = 0;
			System.out.println();
		}		
	}

	/**
	 * Builds, per database, every user's entries from that database's log lines, appended in the
	 * user order from getUserInfos. The lookup of lines by database key depends on getLogFilesByDB
	 * and getUsersByDB using the same keys. Linked maps keep the recalls-then-rws order for
	 * printing.
	 */
	private Map<String, List<RequestEntry>> getRequestEntries(String date) {
		
		Map<String, List<String>> applicableRows = getApplicableRows(date);
		Map<String, Map<String, String>> usersByDB = getUsersByDB();
		
		Map<String, List<RequestEntry>> requestEntries = new LinkedHashMap<String, List<RequestEntry>>();
		
		for( Map.Entry<String, Map<String, String>> dbUsers : usersByDB.entrySet() ){
			log.info( "Checking DB: "+ dbUsers.getKey()+ " w/ "+applicableRows.get(dbUsers.getKey()).size());
			for( Map.Entry<String, String> users : dbUsers.getValue().entrySet()){
				if( !requestEntries.containsKey(dbUsers.getKey()) )
					requestEntries.put(dbUsers.getKey(), new ArrayList<RequestEntry>());
				
				// Each user rescans all of the database's lines, so the work grows with users
				// times lines.
				requestEntries.get(dbUsers.getKey()).addAll(getRequestEntries(users.getKey(), users.getValue(), applicableRows.get(dbUsers.getKey())));
			}
		}
		
		return requestEntries;
	}
	
	private List<RequestEntry> getRequestEntries(String username, String userInfo, List<String> applicableRows) {
		
		List<RequestEntry> requestEntries = new ArrayList<RequestEntry>();
		
		for(String applicableRow: applicableRows)
			addRequestEntry(requestEntries, username, userInfo, applicableRow);
		
		return requestEntries;
	}
	
	/**
	 * Takes the text after "GenericForm - " and splits it on " - " into request, method and user
	 * name. Example: "... GenericForm - /a/b - POST - user1 - ..." gives request /a/b, method POST
	 * and user user1. Lines for other users or for ignored URLs are skipped. A line lacking the
	 * marker or having fewer than three fields throws, is logged and is dropped.
	 */
	private void addRequestEntry(List<RequestEntry> requestEntries, String username, String userInfo, String applicableRow) {
		try{
			String row = applicableRow.split("GenericForm - ")[1];
			String[] split = row.split(" - ");
			String request = split[0];
			String method = split[1];
			String user = split[2];
			RequestEntry requestEntry = null;
			if( username.equals(user)  && !ignoreRequests().contains(request)){			
				requestEntry = getRequestEntry(requestEntries, request, method, username, userInfo);
				// A null result means an existing entry was incremented instead of a new one being
				// made.
				if( requestEntry != null )
					requestEntries.add(requestEntry);
			}
		} catch( Exception e){
			log.error("Cannot Parse: " + applicableRow);
		}
	}
	
	/**
	 * Builds a fresh list on every call, which happens once per parsed line.
	 */
	private List<String> ignoreRequests() {
		List<String> ignoreRequests = new ArrayList<String>();
		
		ignoreRequests.add( "/isg/employees/EditImage");
		ignoreRequests.add("/SimpleWarrantySignup");
		return ignoreRequests;
	}

	/**
	 * If an entry with the same URL, method and user exists, its count is raised by one and null
	 * is returned. Otherwise a new entry is built from userInfo, which must have the
	 * "role|first|last" shape that getUserInfos writes.
	 */
	private RequestEntry getRequestEntry( List<RequestEntry> requestEntries, String request, String method, String username, String userInfo ) {
		RequestEntry requestEntry = null;
		boolean foundEntry = false;
		for( RequestEntry existingRequestEntry: requestEntries ){
			if( request.equals(existingRequestEntry.getUrl()) && method.equals(existingRequestEntry.getMethod()) && username.equals(existingRequestEntry.getUserName())){
				existingRequestEntry.setCount(existingRequestEntry.getCount() + 1);
				foundEntry = true;
				break;
			}
		}
		
		if( !foundEntry ){
			String role = userInfo.split("\\|")[0];
			String firstName = userInfo.split("\\|")[1];
			String lastName= userInfo.split("\\|")[2];
			requestEntry = new RequestEntry(request, method, username, role, firstName, lastName);			
		}
		return requestEntry;
	}

	/**
	 * Collects, per database, the GET lines and then the POST lines of every log glob for the
	 * date. The first glob creates the database's list and later globs append to it.
	 */
	private Map<String, List<String>> getApplicableRows(String date) {
		
		Map<String, List<String>> logFilesByDB = getLogFilesByDB();
		Map<String, List<String>> applicableRows = new LinkedHashMap<String, List<String>>();
	
		for( Map.Entry<String, List<String>> entry : logFilesByDB.entrySet() ){
			for( String logFile : entry.getValue() )
				if( applicableRows.containsKey(entry.getKey()) ){
					applicableRows.get(entry.getKey()).addAll(getApplicableRows(logFile, "GET", date));
					applicableRows.get(entry.getKey()).addAll(getApplicableRows(logFile, "POST", date));
				}
				else{
					applicableRows.put(entry.getKey(), getApplicableRows( logFile, "GET", date));
					applicableRows.get(entry.getKey()).addAll(getApplicableRows( logFile, "POST", date));
				}
		}	
		return applicableRows;
	}
	
	/**
	 * Reads the command's standard output line by line; standard error is not read. The date and
	 * method are joined into one egrep extended regular expression, so a line must contain the
	 * date, then "GenericForm", then the method. On an I/O error the lines read so far are
	 * returned.
	 */
	private List<String> getApplicableRows(String logFile, String method, String date){
		
		Process p = null;
		BufferedReader stdInput = null;
		String line = null;
		List<String> applicableRows = new ArrayList<String>();
		
		// the pattern is passed as a positional argument so only the log file glob is expanded by the shell
		String[] commands = { "/bin/sh", "-c", "egrep -e \"$1\" " + logFile, "sh", date + ".*GenericForm.*" + method };
		try {
			p = Runtime.getRuntime().exec(commands);
			stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			while ((line = stdInput.readLine()) != null) {
				applicableRows.add(line);
			}

		} catch (IOException e) {
			log.error(e,e);
		} finally {
			if( stdInput != null ){
				try {
					stdInput.close();
				} catch (IOException e) {
					log.error(e,e);
				}
			}
			// The process is not waited for; once its output reaches end of stream, its streams
			// are closed and it is destroyed.
			if( p != null ){
				try {
					p.getOutputStream().close();
					p.getErrorStream().close();
				} catch (IOException e) {
					log.error(e,e);
				}
				p.destroy();
			}
		}
		return applicableRows;
	}

	/**
	 * These keys must match those of getLogFilesByDB, because log lines are looked up by them.
	 */
	private Map<String, Map<String, String>> getUsersByDB() {
		
		Map<String, Map<String, String>> usersByDB = new LinkedHashMap<String, Map<String, String>>();
		
		usersByDB.put("recalls", getRecallsUsers());
		usersByDB.put("rws", getRWSUsers());
		
		return usersByDB;
	}

	private List<String> rwsEmployeeRoles() {
		List<String> roles = new ArrayList<String>();
		
		roles.add("csrTeamLead");
		roles.add( "salesRepAdmin");
		roles.add( "csr");
		roles.add( "admin");
		roles.add( "csrRestricted");
		roles.add( "csrAdminPlus");
		roles.add( "salesRep");
		roles.add("csrAdmin");
		
		return roles;
	}
	
	/**
	 * Opens a persistence interface on the rws database only for this query and closes it after
	 * reading the users.
	 */
	public Map<String, String> getRWSUsers() {
		
		List<String> employeeRoles = rwsEmployeeRoles();
		PersistenceInterface rwsPi = new PersistenceInterface("rws");
		Map<String, String> users = getUserInfos(rwsPi, employeeRoles);
		rwsPi.close();
		return users;
	}
	
	private Map<String, String> getRecallsUsers() {
		
		List<String> employeeRoles = ServletConstants.EMPLOYEE_ROLES;
		PersistenceInterface rcPi = new PersistenceInterface("recalls");
		Map<String, String> users = getUserInfos(rcPi, employeeRoles);
		rcPi.close();
		return users;
	}

	/**
	 * Runs a native SQL query for active users whose role is in roles, with the roles joined into
	 * a quoted IN list, and maps username to "role|first|last". Example: roles [csr, admin] give
	 * role in ('csr','admin'). Rows are ordered by last then first name, and the linked map keeps
	 * that order, which sets the printing order. A repeated username keeps its first position but
	 * takes the later row's values.
	 */
	private Map<String, String> getUserInfos(PersistenceInterface pi, List<String> roles) {
		
		Map<String, String> userInfos = new LinkedHashMap<String, String>();
		String query = "select username, role, firstname, lastname from users where role in ('" + StringUtils.join(roles, "','") + "') and active is true order by lastname, firstname";
		@SuppressWarnings("unchecked")
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		for (Object[] result : results) {
			String username = (String)result[0];
			String role      = (String)result[1];
			String firstName = (String)result[2];
			String lastName  = (String)result[3];
			
			userInfos.put(username, role +"|" + firstName+"|" + lastName);
		}
		return userInfos;
	}
	
	private Map<String, List<String>> getLogFilesByDB(){
		
		Map<String, List<String>> logsByDB = new LinkedHashMap<String, List<String>>();
		
		logsByDB.put("recalls", getRecallsLogs());
		logsByDB.put( "rws", getRWSLogs());
		
		return logsByDB;
	}
	
	/**
	 * Each path ends in a shell glob, so every file whose name starts with the log name is
	 * searched.
	 */
	private List<String> getRWSLogs() {
		
		List<String> rwsLogs = new ArrayList<String>();
		
		rwsLogs.add("/usr/local/tomcat/logs/tomcat1/residentialwarrantyservices.log*");
		rwsLogs.add("/usr/local/tomcat/logs/tomcat2/residentialwarrantyservices.log*");
		
		return rwsLogs;
	}

	private List<String> getRecallsLogs() {
		
		List<String> recalls = new ArrayList<String>();
		
		recalls.add("/usr/local/tomcat/logs/tomcat1/recallchek.log*");
		recalls.add("/usr/local/tomcat/logs/tomcat1/InspectorLab.log*");
		recalls.add("/usr/local/tomcat/logs/tomcat2/recallchek.log*");
		recalls.add("/usr/local/tomcat/logs/tomcat2/InspectorLab.log*");
		
		return recalls;
	}
}
