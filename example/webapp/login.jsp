<%@ page contentType="text/plain" session="false" %><%
try {
  request.login(request.getParameter("user"), request.getParameter("password"));
  out.println("signed in: " + request.getRemoteUser());
} catch (ServletException e) {
  out.println("login failed: " + e.getMessage());
}
%>
