<%@ page contentType="text/plain" session="false" %><%
out.println("remote user: " + request.getRemoteUser());
out.println("auth type: " + request.getAuthType());
for (String role : new String[] { "users", "admins", "auditors" }) {
  out.println("in role " + role + ": " + request.isUserInRole(role));
}
%>
