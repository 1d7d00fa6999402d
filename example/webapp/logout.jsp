<%@ page contentType="text/plain" session="false" %><%
request.logout();
out.println("remote user after logout: " + request.getRemoteUser());
%>
