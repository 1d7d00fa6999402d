package fr.dalnomex.tcp.authenticator;

import fr.dalnomex.tcp.base64.Base64;
import fr.dalnomex.tcp.base64.FormatBase64Exception;
import fr.dalnomex.tcp.sspi.SSPAuthShadow;
import fr.dalnomex.tcp.sspi.SSPAuthentication;
import fr.dalnomex.tcp.sspi.SSPException;
import fr.dalnomex.tcp.sspi.TranslationRolesIntoSids;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.Realm;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.connector.Request;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Tomcat authenticator valve for Negotiate and NTLM through SSPAuthentication. Handshake state is
 * kept per TCP connection or per session, and roles come from a realm, a common role and Windows
 * groups.
 */
public class SSPAuthenticator extends AuthenticatorBase {

  private static Log log = LogFactory.getLog(SSPAuthenticator.class);
  private final static String SSPIAUTHENTICATION_KEY = "fr.dalnomex.tcp.spnego.SSPIAuthentication";
  private final static String CONTEXT_KEY = "fr.dalnomex.tcp.authenticator.AuthenticationContext";
  private final static String ALREADYCALLED_KEY = "fr.dalnomex.v3.authenticator.NewCall";
  private final static String LOGIN_KEY = "fr.dalnomex.tcp.authentticator.Login";
  protected static final String info = "fr.dalnomex.tcp.authenticator.SSPAuthenticator/1.0";

  /**
   * Return descriptive information about this Valve implementation.
   */
  @Override
  public String getInfo() {

    return (info);

  }

  /**
   * 
   * Authenticate the user making this request, based on the specified login configuration. Return
   * <code>true</code> if any specified constraint has been satisfied, or <code>false</code> if we have created a response challenge already.
   * <p>
   * If the user need to choose between Negotiation mechanism and NTLM, the number of times of the called of this method is two (at least) if the user cet been
   * authenticated: <br/>
   * 1/ the method authenticate is called and the user does not cet been authenticated, the browser chooses NTLM and composes the header "Authoriazation" and
   * sent it to the client. The browser is authenticated and the request is considered to be a new one. 2/ The method authenticate if called by tomact, check on
   * the request object if an attribute has already cet been put (the request is handled in a filter and the chain is forwarded to the next filter). This
   * protection is sufficient for the multithreading.
   * 
   * @param request
   *          Request we are processing
   * @param response
   *          Response we are creating
   * @param config
   *          Login configuration describing how authentication should be performed
   * @exception IOException
   *              if an input/output error occurs
   */
  @Override
  public boolean authenticate(Request request, HttpServletResponse response, LoginConfig config) throws IOException {
    // We need to check whether the user has already been authenticated by spnego

    Principal principal = request.getUserPrincipal();

    if (principal != null) {
      if (log.isDebugEnabled()) {
        log.debug("Already authenticated '" + principal.getName() + "'");
      }

      // LOGIN_KEY is set by doLogin and consumed here exactly once. The first request after a form
      // login passes without looking at the Authorization header.
      HttpSession session = request.getSession(false);
      if (session != null) {
        Object url = session.getAttribute(LOGIN_KEY);
        if (url != null) {
          session.setAttribute(LOGIN_KEY, null);
          return true;
        }
      }
      // An existing principal is re-authenticated only when an Authorization header is present and
      // this request has not already been registered by this valve.
      if (!mustAuthenticate(request)) {
        return true;
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Header Authorization given by the navigator: we must authenticate the client");
        }
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("Entry in  authenticate. Principal does not exist or the browser send the header Authorization: authentication is required");
    }
    Realm realm = context.getRealm();
    // Without a realm nothing can be checked, so the client gets 503 rather than a challenge.
    if (realm == null) {
      log.warn("No  Realm is configured or defined");
      response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      return (false);
    }
    if (log.isDebugEnabled()) {
      log.debug("realm : " + realm);
    }

    TranslationRolesIntoSids trInSidsExist = null;

    /***************************
     * Create a instance of SSPAuthentication and get it
     *********************************/

    SSPAuthentication sspAuth;
    String clientName = null;
    Principal principalExist = null;

    // Initialise or get the context and its Parameters

    Context stdContext = request.getContext();
    // Null means the SSL factory could not be built. The client gets 503.
    AuthenticationContext context = getAuthenticationContext(stdContext);
    if (context == null) {
      response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      return (false);
    }
    Parameters params = context.getParameters();

    // Get or build the translation (for this instance of the class)
    // of the roles defined in the web.xml into the SIDs

    if (params.areGroupsInAd() || params.isLoginWithAd()) {
      trInSidsExist = getTranslationRolesIntoSids(stdContext, context);
      if (trInSidsExist == null) {
        response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        return (false);
      }
    }

    /***************************************
     * There is no header "Authorization" sent by the client and we must send it an error 401
     ************************************/
    if (request.getHeader("Authorization") == null) {// the client must receive the challenge
      setHeadersWWWAuthenticate(params, response);
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return (false);
    }

    /*********************************
     * The client can send the header authorization and we must process it
     *************************************/
    else {
      // Recreate the old SSPAuthentication, if it exists (in a map of ip : port or in a session)
      // or recreate a new one
      log.debug("before getSSPAuthentication");

      // Checked before any state is looked up or created. With isOnlyKerberos set, a header of
      // NEGOTIATE, a space and the fixed prefix tested in isNtlmAuthentication is refused with a
      // bare 401.
      if (params.isOnlyKerberos() && isNtlmAuthentication(params, request)) {
        if (log.isDebugEnabled()) {
          log.debug("Ntlm Authentication");
        }
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return (false);
      }

      sspAuth = getSSPAuthentication(request, context);

      // Processes the token of the header Authorization and, if the authentication
      // is not complete, sets the header WWW-Authenticate with the response token
      try {
        getHeaderAuthorizationAndSetWWW_Authenticate(request, response, sspAuth, params);
      } catch (FormatBase64Exception e) {
        RemoveSSPAuthenticationFromContainer(request, context);
        if (log.isDebugEnabled()) {
          log.debug(e.getClass().getName() + " : " + e.getMessage());
        }
        response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        return (false);
      }
      // Exactly one of three outcomes is handled. Established or failed drops the stored state.
      // Anything else stores it, so the next request continues the same handshake.
      if (sspAuth.isEstablished()) { // the authentication is over
        // we can remove SSPAuthentication
        RemoveSSPAuthenticationFromContainer(request, context);
        if (log.isDebugEnabled()) {
          log.debug("Authentication is established");
        }

        try {
          principalExist = null;
          clientName = sspAuth.getUserName();
        } catch (SSPException e) {
          log.fatal("This Exception could not exist: " + e.getMessage());
        }

        if (clientName != null) {
          if (params.isUserNameWithoutDomainName()) {
            // With no backslash, indexOf gives -1 and substring(0) keeps the whole name. "DOM\bob"
            // becomes "bob". The length test is always true, since index is at most length - 1.
            int index = clientName.indexOf('\\');
            String clientNameWithoutDomain = clientName;
            if (clientNameWithoutDomain.length() > index) {
              clientNameWithoutDomain = clientNameWithoutDomain.substring(index + 1);
            }
            if (log.isDebugEnabled()) {
              log.debug("clientName :" + clientNameWithoutDomain);
            }
            clientName = clientNameWithoutDomain;
          }
          principalExist = getPrincipal(params, clientName, trInSidsExist, sspAuth);

          if (principalExist != null) {
            // Create the session if required
            request.getSession(params.mustCreateSession());
            // replace the principal within the request with the new one
            register(request, response, principalExist, "DIGEST", clientName, clientName);
            if (log.isDebugEnabled()) {
              log.debug("the client is now registered");
            }
            // Marks this request as already handled for mustAuthenticate.
            request.setAttribute(ALREADYCALLED_KEY, "1");
            return (true);
          } else {
            if (log.isDebugEnabled()) {
              log.debug("User authenticated but we cannot create a new GenericPrincipal.");
            }
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return (false);
          }
        } else {
          if (log.isDebugEnabled()) {
            log.debug("clientName == null && authenticated!!! curious...");
          }
          response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
          return (false);

        }
      } // authentication == established
      else if (sspAuth.isFailed()) {
        RemoveSSPAuthenticationFromContainer(request, context);
        if (log.isDebugEnabled()) {
          log.debug("authentication is failed");
        }

        // Offers Negotiate again with the 401, so the client may retry with another account.
        if (params.canUserChooseAccount()) {
          response.setHeader("WWW-Authenticate", params.NEGOTIATE);
        }

        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);

        return (false);
      } else { // Another cycle "initsec/accept sec context" is needed
        if (log.isDebugEnabled()) {
          log.debug("Authentication is neither failed nor established: Another round between the client and the server is required");
        }
        // Stored by connection key or in the session, depending on whether the context has a
        // HashMapWithTimeOut. The 401 carries the WWW-Authenticate token already set by
        // getHeaderAuthorizationAndSetWWW_Authenticate.
        setSSPAuthenticationInContainer(request, sspAuth, context);
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return (false);

      }
    } // Whether the user has not the HeaderAuthorization or whether he has it being established, failed,...
  }

  /**
   * Builds the principal of the user from the roles given by the realm, the common role and the Windows groups.
   */
  private Principal getPrincipal(Parameters params, String userNameWithoutDomain, TranslationRolesIntoSids trInSidsExist, SSPAuthentication sspAuth) {
    Principal principal = null;
    ArrayList<String> roles = null;

    Realm realm = null;
    try {
      realm = context.getRealm();
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug("No realm defined!");
      }
      return null;
    }
    if (realm == null) {
      if (log.isDebugEnabled()) {
        log.debug("No realm defined!");
      }
      return null;
    }
    if (params.areGroupsInRealm()) {
      log.debug("groups are given by a realm");
      // The user name is passed as the password too. The realm is used only to look up roles,
      // since the identity was proven by SSP.
      principal = realm.authenticate(userNameWithoutDomain, userNameWithoutDomain);
      if (principal == null) {
        log.debug("principa null with " + userNameWithoutDomain);
      }
    }

    if (params.isWithCommonRole()) {
      roles = new ArrayList<String>();
      roles.add(params.getCommonRole());
    }

    if (params.areGroupsInAd()) {
      // roleExistInClientSids is read with the same index as groups, so it must have at least
      // groups.length entries in the same order.
      boolean roleExistInClientSids[] = sspAuth.areRolesInAccessToken();
      if (roles == null) {
        roles = new ArrayList<String>();
      }
      String groups[] = trInSidsExist.getGroups();
      for (int i = 0; i < groups.length; i++) {
        if (roleExistInClientSids[i]) {
          roles.add(groups[i]);
        }
      }
      log.debug("The roles are Windows groups");
    }

    // Role order is common role, then Windows groups, then realm roles. When no extra roles exist,
    // the realm principal is returned unchanged, or null.
    if (roles != null) {
      log.debug("There are some roles not given by a non windows realm");
      if (principal != null) {
        if (principal instanceof GenericPrincipal) {
          GenericPrincipal genPrincipal = (GenericPrincipal) principal;
          String[] roleNames = genPrincipal.getRoles();
          for (String s : roleNames) {
            roles.add(s);
          }
        } else {
          log.error("principal is not a GenericPrincipal!!!!, so we cannot add the common role and the windows groups to the principal");
        }
      }
      // The new principal replaces the realm one. A realm principal that is not a GenericPrincipal
      // contributes no roles.
      principal = new GenericPrincipal(userNameWithoutDomain, userNameWithoutDomain, roles);
    }

    return principal;
  }

  private boolean mustAuthenticate(Request request) {

    if (request.getHeader("Authorization") == null) {
      if (log.isDebugEnabled()) {
        log.debug("HeaderAuthorization is not present");
      }
      return false;
    }
    // request must be sent another time if the client is authenticated
    if (request.getAttribute(ALREADYCALLED_KEY) != null) {
      if (log.isDebugEnabled()) {
        log.debug("It is not the first call of the method authenticate by tomcat");
      }
      return false;
    }
    if (log.isDebugEnabled()) {
      log.debug("It is the first call of the method authenticate by tomcat");
    }
    return true;
  }

  private AuthenticationContext getAuthenticationContext(Context stdContext) {

    ServletContext servletContext = stdContext.getServletContext();
    AuthenticationContext context = null;
    // if the context exists, we return it
    context = (AuthenticationContext) servletContext.getAttribute(CONTEXT_KEY);
    if (context != null) {
      return context;
    }
    // the context does not exist and we can create it
    Parameters parameters = new Parameters(servletContext);
    // When SSL is required the factory is built up front. A failure yields null, and callers
    // answer 503 or throw.
    if (parameters.isSSLRequired()) {
      try {
        parameters.getSSLFactory();
      } catch (SSPException e) {
        if (log.isDebugEnabled()) {
          log.debug(e.getMessage());
        }
        return null;
      }
    }
    context = new AuthenticationContext(parameters);

    // set an attribute of the context so that we need not to recreate instances of Parameters and TranslationRolesIntoSids
    // when a user will use this webapp. Si each user who will use this WEbApp will use the same instance.
    if (!parameters.areGroupsInAd()) { // there is no ad
      servletContext.setAttribute(CONTEXT_KEY, context);
    }
    return context;
  }

  private TranslationRolesIntoSids getTranslationRolesIntoSids(Context stdContext, AuthenticationContext context) {

    TranslationRolesIntoSids trInSids = null;
    long elapsedTimeMs;
    Date newDate;

    trInSids = context.getTranslationRolesIntoSids();
    if (trInSids != null) { // If the translation has been built, we can use it if its live time <= max time value
      // we do not want that translation ran forever
      long maxTimeTranslation = context.getParameters().getTimeLifeMappingRolesIntoSids();
      // A negative lifetime keeps the translation forever. Otherwise it is rebuilt once elapsed >=
      // max. With max 3600000 ms, a translation built 3600000 ms ago is rebuilt, and a max of 0
      // rebuilds it on every call.
      if (maxTimeTranslation < 0) {
        if (log.isDebugEnabled()) {
          log.debug("get the instance of the current TranslationRolesIntoSids from the Context");
        }
        return trInSids;
      }

      newDate = new Date();
      Date oldDate = trInSids.getDate();
      elapsedTimeMs = newDate.getTime() - oldDate.getTime();

      if (elapsedTimeMs < maxTimeTranslation) {
        if (log.isDebugEnabled()) {
          log.debug("get the instance of the current TranslationRolesIntoSids from the Context");
        }
        return trInSids;
      } else {
        if (log.isDebugEnabled()) {
          log.debug("life time of TranslationRolesIntoSids > Max lifetimeTranslationMs");
        }
      }
    }

    return createTranslationNamesToSids(stdContext, context);
  }

  /**
   * Builds the translation of the roles of the context into SIDs and stores it in the AuthenticationContext
   */
  private TranslationRolesIntoSids createTranslationNamesToSids(Context stdContext, AuthenticationContext context) {

    ServletContext servletContext = stdContext.getServletContext();

    TranslationRolesIntoSids trInSids = new TranslationRolesIntoSids(context);
    // On failure nothing is stored and null is returned. Callers answer 503 or throw.
    if (translateRolesIntoSids(trInSids, stdContext)) {
      // save sids within the AuthenticationContext
      context.setTranslationRolesIntoSids(trInSids);
      servletContext.setAttribute(CONTEXT_KEY, context);
      return trInSids;
    } else {
      return null;
    }
  }

  /**
   * Translates the security roles of the context into SIDs
   * 
   * @param stdContext
   */
  private boolean translateRolesIntoSids(TranslationRolesIntoSids trInSids, Context stdContext) {

    String[] roles = stdContext.findSecurityRoles();
    if (log.isDebugEnabled()) {
      log.debug("Count of groups defined in the context : " + roles.length);
      for (int i = 0; i < roles.length; i++) {
        log.debug(roles[i]);
      }
    }
    try {
      int nSids = trInSids.getSidsCount(roles);
      if (log.isDebugEnabled()) {
        log.debug("roles have been translated into sids");
        log.debug("Count of sids defined in the context : " + nSids);
      }
      return true;
    } catch (SSPException e) {
      log.fatal("SSPexception in getSids  : The mapping from the roles to the Active Directory's groups cannot be build" + e.getMessage());
      return false;
    }
  }

  /*---------------------------------------------------------------------------------------------
   * Whether we use an HashMap which has a Time out or a session to save the SSPAuthentication, 
   * it is very important to give the object SSPAuthentication whether this object exists
   * or another instance will be created
   ****************************************************************************************************/

  private SSPAuthentication getSSPAuthentication(Request request, AuthenticationContext context) {
    SSPAuthentication sspAuth;

    // we try to get an SSPAuthentication in a map (an instance of HashMapWithTimeout)
    // of <ip address:port, SSPAuthentication>
    HashMapWithTimeOut<String, SSPAuthentication> concurrentMap = context.getHashMapWithTimeOut();
    if (concurrentMap != null) {// the map exists.
      // if it exists an entry for the current resource, we get it. Otherwise, sspAuth will be set to
      // null
      sspAuth = getSSPAuthenticationFromConnectionTcp(request, concurrentMap);
    } else { // we get an SSPAuthentication from the session (if this session exists)
      sspAuth = getSSPAuthenticationFromSession(request);
    }
    if (sspAuth == null) { // There is no SSPAuthentication, a new instance must be build
      if (log.isDebugEnabled()) {
        log.debug("Create a new instance of SSPIAuthentification");
      }
      sspAuth = new SSPAuthentication(context);
    }
    return sspAuth;
  }

  private SSPAuthentication getSSPAuthenticationFromSession(Request request) {

    // getSession(false) so that a lookup never creates a session.
    HttpSession session = request.getSession(false);
    if (session == null) {
      return null;
    }
    // The SSPAuthentication is stored wrapped in an SSPAuthShadow. The attribute is cast to that
    // type.
    SSPAuthShadow shadow = (SSPAuthShadow) session.getAttribute(SSPIAUTHENTICATION_KEY);
    if (shadow == null) {
      return null;
    }
    return shadow.ssp;
  }

  private SSPAuthentication getSSPAuthenticationFromConnectionTcp(Request request,
      HashMapWithTimeOut<String, SSPAuthentication> concurrentMap) {
    String key = request.getRemoteAddr() + ":" + request.getRemotePort();
    return concurrentMap.get(key);
  }

  private void setSSPAuthenticationInContainer(Request request, SSPAuthentication sspAuth, AuthenticationContext context) {

    HashMapWithTimeOut<String, SSPAuthentication> map = context.getHashMapWithTimeOut();
    if (map != null) {
      String key = request.getRemoteAddr() + ":" + request.getRemotePort();
      map.put(key, sspAuth);
      if (log.isDebugEnabled()) {
        log.debug("set SSPAuthentication in a HashMapWithTimeOut");
      }
    } else {
      setSSPAuthenticationInSession(request, sspAuth);
    }

  }

  private void setSSPAuthenticationInSession(Request request, SSPAuthentication sspAuth) {
    // getSession() creates a session when none exists. Without a map, the session is the only
    // place that carries the handshake to the next request.
    HttpSession s = request.getSession();
    SSPAuthShadow shadow = new SSPAuthShadow();
    shadow.ssp = sspAuth;
    s.setAttribute(SSPIAUTHENTICATION_KEY, shadow);
    if (log.isDebugEnabled()) {
      log.debug("set SSPAuthentication in a session");
    }
  }

  private void RemoveSSPAuthenticationFromContainer(Request request, AuthenticationContext context) {
    HashMapWithTimeOut<String, SSPAuthentication> map = context.getHashMapWithTimeOut();
    if (map != null) {
      RemoveSSPAuthenticationFromConnectionTcp(request, map);
    } else {
      RemoveSSPAuthenticationFromSession(request);
    }
  }

  /**
   * No session, it return. The attribute SSPIAUTHENTICATION_KEY does not exist, it return.
   */
  private void RemoveSSPAuthenticationFromSession(Request request) {
    // Removal never creates a session.
    HttpSession session = request.getSession(false);
    if (session == null) {
      return;
    }
    if (session.getAttribute(SSPIAUTHENTICATION_KEY) != null) {
      session.removeAttribute(SSPIAUTHENTICATION_KEY);
    }
  }

  private void RemoveSSPAuthenticationFromConnectionTcp(Request request, HashMapWithTimeOut<String, SSPAuthentication> map) {
    String key = request.getRemoteAddr() + ":" + request.getRemotePort();
    map.remove(key);
  }

  private void getHeaderAuthorizationAndSetWWW_Authenticate(HttpServletRequest request, HttpServletResponse response,
      SSPAuthentication sspAuth, Parameters params) throws FormatBase64Exception {
    String sspToken;
    log.debug("authentication SPNEGO: remote address: " + request.getRemoteAddr());
    String authorization = request.getHeader("Authorization");
    String authorizationType = null;
    if (authorization != null) {
      // An unrecognised scheme clears the header. The client then gets a fresh challenge, unless
      // the handshake has already ended.
      authorizationType = getAuthorizationType(authorization, params);
      if (authorizationType == null) {
        // We cannot go any further since the Authorization header does not contain an authentication type we understand
        authorization = null;
      }
    }
    if (authorization != null && log.isDebugEnabled()) {
      log.debug("Token received from the client, length: " + authorization.length());
    }

    sspToken = fromAuthorizationToWwwAuthenticate(authorization, authorizationType, sspAuth, params);

    if (sspToken != null) {
      // The response echoes the scheme the client used, followed by the base64 reply token.
      response.setHeader("WWW-Authenticate", authorizationType + " " + sspToken);
      if (log.isDebugEnabled()) {
        log.debug("Sending response token: {}" + sspToken);
      }

    } else if (!sspAuth.isEstablished() && !sspAuth.isFailed()) {// The client did not sent an Authorization header and the spnego server has not already sent an WWW-Authenticate header

      if (log.isDebugEnabled()) {
        log.debug(" The client did not send Authorization header: so NEGOTIATE is sent with the code 401");
      }

      setHeadersWWWAuthenticate(params, response);

    } else {
      if (log.isDebugEnabled()) {
        log.debug("Authentication is ended (failed or established), with a a request without  the haeder NEGOTIATE.");
      }
    }
  }

  private void setHeadersWWWAuthenticate(Parameters params, HttpServletResponse response) {
    if (params.canUserChooseBetwweenSpnegoAndNntlm()) {
      if (log.isDebugEnabled()) {
        log.debug(" The client can choose between Negotaite and NTLM");
      }
      // setHeader replaces any earlier WWW-Authenticate, and addHeader then adds a second one. The
      // client receives two separate challenges.
      response.setHeader("WWW-Authenticate", "Negotiate");
      response.addHeader("WWW-Authenticate", "NTLM");
    } else {
      if (log.isDebugEnabled()) {
        log.debug(" The client cannot choose between Negotiate and NTLM");
      }
      response.setHeader("WWW-Authenticate", params.NEGOTIATE);
    }
  }

  private String getAuthorizationType(String authorization, Parameters params) {
    if (authorization != null) {
      if (params.canUserChooseBetwweenSpnegoAndNntlm()) {
        if (authorization.startsWith("Negotiate")) {
          return "Negotiate";
        }
        if (authorization.startsWith("NTLM")) {
          return "NTLM";
        }
      } else {
        if (authorization.startsWith(params.NEGOTIATE)) {
          return params.NEGOTIATE;
        }
      }
      return null;
    }
    return null;
  }

  private String fromAuthorizationToWwwAuthenticate(String authorization, String authorizationType, SSPAuthentication sspAuth, Parameters params) throws FormatBase64Exception {
    byte[] base64Decoded;
    byte[] SSPToken;
    byte[] Base64Encoded;

    // Headers whose scheme getAuthorizationType recognised are decoded. Any other header gives null here.
    if (authorization != null && authorizationType != null) {

      if (log.isDebugEnabled()) {
        log.debug("Authorization != null && Authorization starts With " + authorizationType);
      }

      // Skips the scheme name and one separating space. For a scheme of length 9, the token starts
      // at index 10.
      String base64Token = authorization.substring(authorizationType.length() + 1);
      byte bytes[] = base64Token.getBytes();
      if (log.isDebugEnabled()) {
        log.debug("count of bytes received from the client: " + bytes.length);
      }

      base64Decoded = Base64.decodeFrom64(bytes);
      if (log.isDebugEnabled()) {
        log.debug("Count of decoded bytes received from the client after the translation from Base 64 : " + base64Decoded.length);
      }

      SSPToken = fromInitSecSecurityToAcceptSecurity(base64Decoded, sspAuth);

      // Null covers an SSPException, a null reply and the end of the handshake. The caller decides
      // through isEstablished and isFailed.
      if (SSPToken == null) {// The authentication is over or the acceptSecContext method returned an array of bytes set to null or acceptSecContext method encountered an exception
        if (log.isDebugEnabled()) {
          log.debug(" The array of bytes sent by SSPI == null");
        }
        return null;
      }

      Base64Encoded = Base64.encodeTo64(SSPToken);

      if (log.isDebugEnabled()) {
        log.debug("count of bytes sent to the client: " + SSPToken.length);
        log.debug("count of bytes sent (base 64) to the client : " + Base64Encoded.length);
      }
      return new String(Base64Encoded);
    }
    return null;

  }

  private byte[] fromInitSecSecurityToAcceptSecurity(byte[] sspToken, SSPAuthentication sspAuth) {
    if (sspToken == null) {
      return null;
    }

    byte bytes[] = null;
    try {
      if (log.isDebugEnabled()) {
        log.debug("before sspauth.acceptSecContext");
      }

      bytes = sspAuth.acceptSecContext(sspToken);

      if (log.isDebugEnabled() && bytes != null) {
        log.debug("count of bytes received from acceptSecContext : " + bytes.length);
      }
      if (sspAuth.isEstablished()) {
        if (log.isDebugEnabled()) {
          log.debug("Authenticated user : " + sspAuth.getUserName());
          log.debug("Security Service Provider Interface used : " + sspAuth.getSSP());
        }
      } else {// Another cycle initSecContext/acceptSecContext is required
        if (log.isDebugEnabled()) {
          log.debug("Another cycle initSecContext/acceptSecContext is required");
        }
      }

    } catch (SSPException e) {
      bytes = null;
      if (log.isDebugEnabled()) {
        log.debug("SSPIAuthentication : " + e.getMessage());
      }
    }
    if (bytes == null) {
      if (log.isDebugEnabled()) {
        log.debug("array of bytes sent by acceptSecContext (SSPI server) is null");
      }
    }
    return bytes;
  }

  private boolean isNtlmAuthentication(Parameters params, Request request) {
    String authorization = request.getHeader("Authorization");
    // Only the start of the header is compared. The token is not decoded here.
    if (authorization != null && authorization.startsWith(params.NEGOTIATE + " TlRMTVNTUA")) {
      return true;
    }
    return false;
  }

  /*
   * request : request must be not null username or password are depending upon the context Its infos are stored in the AuthenticationContext
   */
  @Override
  protected String getAuthMethod() {
    // Same value passed to register in authenticate.
    return "DIGEST";
  }

  @Override
  protected Principal doLogin(Request request, String username, String password) throws ServletException {
    // Empty or null credentials are refused before any context, realm or SSP work.
    if (username == null || username.length() == 0 || password == null || password.length() == 0 || request == null) {
      throw new ServletException("username or password or request is unknown");
    }

    if (log.isDebugEnabled()) {
      log.debug("Authentication via doLogin");
    }

    TranslationRolesIntoSids trInSidsExist = null;
    Context stdContext = request.getContext();
    AuthenticationContext context = getAuthenticationContext(stdContext);
    if (context == null) {
      if (log.isDebugEnabled()) {
        log.debug("Authentication Context cannot be created");
      }
      throw new ServletException("Authentication Context cannot be created");
    }
    Parameters params = context.getParameters();

    Principal principal;

    Realm realm = null;
    try {
      realm = this.context.getRealm();
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug("No realm defined!");
      }
      throw new ServletException("no realm defined.");
    }
    if (realm == null) {
      throw new ServletException("no realm defined.");
    }
    // the login is done without Active Directory
    if (params.isLoginWithoutAD()) {
      principal = realm.authenticate(username, password);
      if (principal != null) {
        // Initialise the session. The Session is needed to avoid that Tomcat considers at each request that the user is not authenticated
        HttpSession session = request.getSession(params.mustCreateSession());
        if (log.isDebugEnabled()) {
          log.debug("User authenticated with login/pawword");
        }
        if (session != null) {
          // Consumed by authenticate on the next request that already has a principal.
          session.setAttribute(LOGIN_KEY, "1");
        }
      } else {
        // Tomcat registers whatever doLogin returns, so a refusal must be thrown as in the AD branch.
        throw new ServletException(sm.getString("authenticator.loginFail"));
      }
      return (principal);
    }

    SSPAuthentication sspAuth;
    String clientName = null;

    if (params.areGroupsInAd()) {
      trInSidsExist = getTranslationRolesIntoSids(stdContext, context);
      if (trInSidsExist == null) {
        if (log.isDebugEnabled()) {
          log.debug("No translation of the roles into SIDs");
        }
        throw new ServletException("No translation of the roles into SIDs");
      }
    }

    // A fresh SSPAuthentication is used for each call. No handshake state is shared with
    // authenticate.
    sspAuth = new SSPAuthentication(context);
    try {
      sspAuth.login(username, password);
    } catch (SSPException e) {
      throw new ServletException(e.getMessage());
    }
    if (sspAuth.isEstablished()) {// the authentication is over

      if (log.isDebugEnabled()) {
        log.debug("Authentication is established");
      }

      try {
        clientName = sspAuth.getUserName();
      } catch (SSPException e) {
        log.fatal("This Exception could not exist: " + e.getMessage());
      }

      if (clientName != null) {
        if (params.isUserNameWithoutDomainName()) {
          // Same stripping as in authenticate: "DOM\bob" becomes "bob", and a name without a
          // backslash is kept whole.
          int index = clientName.indexOf('\\');
          String clientNameWithoutDomain = clientName;
          if (clientNameWithoutDomain.length() > index) {
            clientNameWithoutDomain = clientNameWithoutDomain.substring(index + 1);
          }
          if (log.isDebugEnabled()) {
            log.debug("clientName :" + clientNameWithoutDomain);
          }
          clientName = clientNameWithoutDomain;
        }
        if (params.areGroupsInAd()) {
          boolean roleExistInClientSids[] = sspAuth.areRolesInAccessToken();
          ArrayList<String> roles = new ArrayList<String>();

          String groups[] = trInSidsExist.getGroups();
          // Relies on the same index alignment between groups and roleExistInClientSids as
          // getPrincipal.
          for (int i = 0; i < groups.length; i++) {
            if (roleExistInClientSids[i]) {
              roles.add(groups[i]);
            }
          }

          // Unlike getPrincipal, this adds no common role and no realm roles, only the matched
          // Windows groups.
          principal = new GenericPrincipal(clientName, clientName, roles);
        } else {
          // Without AD groups, the realm is asked with the name as both user and password, only to
          // obtain roles.
          principal = realm.authenticate(clientName, clientName);
        }

        if (principal != null) {
          // Initialise the session. The Session is needed to avoid that Tomcat considers at each request that the user is not authenticated
          HttpSession session = request.getSession(params.mustCreateSession());
          if (log.isDebugEnabled()) {
            log.debug("the client is now authenticated");
          }
          if (session != null) {
            session.setAttribute(LOGIN_KEY, "1");
          }
          return (principal);
        } else {
          if (log.isDebugEnabled()) {
            log.debug("User authenticated but we cannot create a new GenericPrincipal.");
          }
          throw new ServletException(sm.getString("authenticator.loginFail"));
        }

      } else {
        if (log.isDebugEnabled()) {
          log.debug("clientName == null && authenticated!!! curious...");
        }
        throw new ServletException(sm.getString("authenticator.loginFail"));
      }
    } else {
      // authentication is neither failed nor established, so it is not its role to
      // propose another if block with isContinuenNeeded
      if (log.isDebugEnabled()) {
        log.debug("Authentication is failed");
      }
      throw new ServletException(sm.getString("authenticator.loginFail"));
    }
  }

  /**
   * Calls default implementation and then invalidates session.
   */
  @Override
  public void logout(Request request) throws ServletException {
    if (request == null) {
      throw new ServletException(" request is null");
    }

    // The session is invalidated after the default logout, so a stored handshake and LOGIN_KEY are
    // dropped with it.
    super.logout(request);

    HttpSession session = request.getSession(false);
    if (session != null) {
      session.invalidate();
    }
  }
}
