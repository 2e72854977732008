<%@ include file="/WEB-INF/page.jspf" %><%@ page import="java.util.*,net.rws.common.FormatUtility,net.rws.common.html.Element,net.rws.common.data.PersistenceInterface" %><%
// the day's calls of the internal call center members (the users with a call log address): calls made, calls matched to their phone's call log, talk time
Date start = FormatUtility.getDateFromField(request.getParameter("startDate"));
if (start == null) start = FormatUtility.adjustDateBeginningOfDay(new Date());
List<Object[]> rows;
PersistenceInterface pi = new PersistenceInterface("recalls");
try {
	rows = pi.getSession().createSQLQuery("select u.firstname, u.lastname, count(e.id) as calls, count(case when e.duration >= 0 then 1 end) as logged, coalesce(sum(case when e.duration > 0 then e.duration end), 0) as seconds "
			+ "from users u left join leadcallevents e on e.caller_id = u.id and e.datecreated >= :start and e.datecreated < :end "
			+ "where u.emailcalllog is not null and u.emailcalllog <> '' group by u.id, u.firstname, u.lastname order by u.lastname, u.firstname")
			.setParameter("start", start).setParameter("end", new Date(start.getTime() + 24L * 3600 * 1000)).list();
} finally {
	pi.close();
}
%><h2>Internal Alarm Sales Call Center Summary <%= FormatUtility.getDateString(start) %></h2>
<table class="results" border="1">
<tr><th>Caller</th><th>Calls</th><th>Calls in Call Log</th><th>Talk Time (min)</th></tr>
<% for (Object[] r : rows) { %><tr><td><%= Element.escape((r[0] == null ? "" : r[0]) + " " + (r[1] == null ? "" : r[1])) %></td><td><%= r[2] %></td><td><%= r[3] %></td><td><%= ((Number) r[4]).intValue() / 60 %></td></tr>
<% } %></table>
