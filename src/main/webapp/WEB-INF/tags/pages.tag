<%@ tag body-content="empty" %><%@ attribute name="a" required="true" %><%
// the paging of a search: "Displaying x - y of n" and Previous/Next links to a?firstResult=, from totalResults and firstResult
Object total = request.getAttribute("totalResults"), first = request.getAttribute("firstResult");
if (!(total instanceof Integer)) return;
int n = (Integer) total, f = first instanceof Integer ? (Integer) first : 0, size = 50;
out.print("<div>Displaying " + (n == 0 ? 0 : f + 1) + " - " + Math.min(f + size, n) + " of " + n);
if (f > 0) out.print(" <a href=\"" + a + "?firstResult=" + Math.max(0, f - size) + "\">Previous</a>");
if (f + size < n) out.print(" <a href=\"" + a + "?firstResult=" + (f + size) + "\">Next</a>");
out.print("</div>");
%>
