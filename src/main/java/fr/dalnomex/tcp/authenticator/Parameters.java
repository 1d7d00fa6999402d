/*
 * Reads the servlet context's init parameters once, in the constructor, and turns each into a
 * typed setting. Missing or out-of-range values are replaced by defaults, and many flags are
 * switched on merely by the parameter being present. Where two parameters contradict each other,
 * the one tested later in the constructor wins. The getters return these settings. getSSLFactory
 * builds a TLS socket factory from a JKS truststore on its first call and keeps it, and
 * getInetAddressServer resolves the server name again on each call, falling back to localhost.
 */
package fr.dalnomex.tcp.authenticator;

import fr.dalnomex.tcp.sspi.SSPException;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.ServletContext;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/*
* This class contain the init parameters of the servlet context
* 
*/
public class Parameters {
	
	private static Log log = LogFactory.getLog(Parameters.class);
	
	String windowsServer;   //Server (Domain Controler) ask  for a check of authentication
	int port;
	InetAddress address_server;
	String truststoreName;
	String trustpassword;
	SSLSocketFactory sslfactory = null;
	String onlyntlm;     //Protocol SPNEGO off
	/**
	 * Public and mutable; it keeps "Negotiate" unless the onlyntlm parameter is present, in which
	 * case the constructor sets it to "NTLM".
	 */
	public String NEGOTIATE ="Negotiate";	
	int timelifeTranslation; //Time between 2 ask to translate the Common Role List => SID
	/**
	 * By default groups are looked up in AD and not in the realm; the constructor may change both
	 * flags.
	 */
	boolean aregroupsinad = true;
	boolean aregroupsinrealm = false;
	boolean clientNameWithoutDomainName =false;
	boolean isloginwithoutad =false;
	String commonrole =null;   //name of the servlet's common Role 

	boolean ischoiceoftheaccount = false;
	boolean isauthenticationboundtothetcpconnection = false;
	boolean mustcreatesession=true;
	boolean isonlykerberos=false;
	/**
	 * Seconds; 17 is both the default and the value restored whenever the parameter is absent or
	 * outside 17..120.
	 */
	int timeoutntlm=17;
	boolean ischoicebetwweenspnegoandntlm=false;
	
	public Parameters (ServletContext context) {	
		
		// getInitParameter returns null for an undeclared parameter, so presence-only flags below
		// test just for null, and any value, even an empty one, switches them on.
		String str_port = context.getInitParameter("port");
		truststoreName= context.getInitParameter("truststorepath");
		trustpassword= context.getInitParameter("truststorepassword");	
		windowsServer= context.getInitParameter("serveraddress");
		onlyntlm = context.getInitParameter("onlyntlm");
		String timelifetranslation = context.getInitParameter("timelifemaprolesintosids");
		String nogroupsinad = context.getInitParameter("nogroupsinad");	
		String groupsinad = context.getInitParameter("groupsinad");	
		String usernamewithoutdomainasprefix = context.getInitParameter("usernamewithoutdomainasprefix");	
		String usernamewithdomainasprefix = context.getInitParameter("usernamewithdomainasprefix");	
		String loginwithoutad = context.getInitParameter("loginauthenticationwithoutad");	
		String loginwithad = context.getInitParameter("loginauthenticationwithad");	
		commonrole=context.getInitParameter("commonrole");
		String choiceoftheaccount=context.getInitParameter("choiceoftheaccount");
		String realmsandgroups=context.getInitParameter("realmsandwindowsgroups");
		String  bindauthenticationtotcpconnection =context.getInitParameter("bindauthenticationtotcpconnection");
		String  simultaneousauthentications =context.getInitParameter("simultaneousauthentications");
		String  nocreatesessionafterauthentication =context.getInitParameter("nocreatesessionafterauthentication");
		String onlykerberos =context.getInitParameter("onlykerberos");
		String timeoutntlmauthentication =context.getInitParameter("timeoutntlmauthentication");
		String spnegoandntlm =context.getInitParameter("spnegoandntlm");
		if (log.isDebugEnabled()) {log.debug(" serveraddress: PARAMETER : " +windowsServer);
																 log.debug(" port: PARAMETER : " +str_port);
																 log.debug(" truststorepath: PARAMETER : " +truststoreName);
																 // The truststore password is masked so it never
																 // reaches the debug log.
																 log.debug(" truststorepassword: PARAMETER : " +(trustpassword == null ? null : "********"));
																 log.debug(" onlyntlm: PARAMETER : " +onlyntlm);
																 log.debug(" timelifemaprolesintosids: PARAMETER : " +timelifetranslation);		
																 log.debug(" nogroupsinad: PARAMETER : " +nogroupsinad);
																 log.debug(" groupsinad: PARAMETER : " +groupsinad);
																 log.debug(" usernamewithoutdomainasprefix: PARAMETER : " +usernamewithoutdomainasprefix);
																 log.debug(" usernamewithdomainasprefix: PARAMETER : " +usernamewithdomainasprefix);
																 log.debug(" loginauthenticationwithoutad: PARAMETER : " +loginwithoutad);
																 log.debug(" loginauthenticationwithad: PARAMETER : " +loginwithad);
																 log.debug(" commonrole : PARAMETER : " +commonrole);
																 log.debug(" choiceoftheaccount : PARAMETER: " +choiceoftheaccount);
																 log.debug(" realmsandwindowsgroups : PARAMETER : " +realmsandgroups);
																 log.debug(" bindauthenticationtotcpconnection : PARAMETER: " +bindauthenticationtotcpconnection);
																 log.debug(" simultaneousauthentications : PARAMETER: " +simultaneousauthentications);
																 log.debug(" nocreatesessionafterauthentication : PARAMETER: " +nocreatesessionafterauthentication);
																 log.debug(" timeoutntlmauthentication : PARAMETER: " +timeoutntlmauthentication);
																 log.debug(" onlykerberos : PARAMETER: " +onlykerberos);	
																 log.debug(" spnegoandntlm : PARAMETER: " +spnegoandntlm);	
			 	}
		if (windowsServer == null) {
			windowsServer = "localhost";
			if (log.isDebugEnabled()) log.debug("Parameter servername is not present: => localhost ");
		}
		
		// parseInt throws NumberFormatException on null or non-numeric text, so a missing port
		// becomes 0 and is then replaced by 21000.
		try {
			port = Integer.parseInt(str_port);
		} catch (NumberFormatException e) {
			port = 0;
		}
		// Valid TCP ports are 1..65535; for example "70000" is above 0xFFFF and "-5" is not
		// positive, and both end up as 21000.
		if (port <= 0 || port >0xFFFF) {
			 if (log.isDebugEnabled()) log.debug("Error in the parameters:  A port TCP must be > 0 and  < 65536");
			 if (log.isDebugEnabled()) log.debug("Parameter port is not present or incoherent: => port = 21000");
			 port = 21000;
		}		
			
		if (truststoreName != null)
			if (log.isDebugEnabled()) log.debug("truststoreName is not null");
			
		// As with the port, an absent or unparsable value becomes -2 and then falls into the <= 0
		// branch.
		try {
			timelifeTranslation = Integer.parseInt(timelifetranslation);
		} catch (NumberFormatException e) {
			timelifeTranslation = -2;
		}
		// Every non-positive result is normalised to -1, so "0" gives -1 while "300" is kept as
		// 300.
		if (timelifeTranslation <= 0) {
			 if (log.isDebugEnabled()) log.debug("Error in the parameters:  timelifeTranslation >0 or equals -1");
			 if (log.isDebugEnabled()) log.debug("Parameter timelifeTranslation is not present or incoherent: => timelifeTranslation = -1");
			 timelifeTranslation = -1;
		}		
	
		if (onlyntlm != null) {
			 if (log.isDebugEnabled()) log.debug("onlyntlm is not null");
			 NEGOTIATE = "NTLM";
		}
	
		if (spnegoandntlm != null) {
			 if (log.isDebugEnabled()) log.debug("spnegoandntlm is not null");
			 ischoicebetwweenspnegoandntlm = true;
		}
		
		if (groupsinad != null) {
			 if (log.isDebugEnabled()) log.debug("groupsinad is not null");
			 aregroupsinad = true;
			 aregroupsinrealm = false;
		}
		
		// Tested after groupsinad, so when both parameters are present nogroupsinad wins: groups
		// in the realm only.
		if (nogroupsinad != null) {
			 if (log.isDebugEnabled()) log.debug("nogroupsinad is not null");
			 aregroupsinad = false;
			 aregroupsinrealm = true;
		}
				
		if (usernamewithdomainasprefix != null) {
			 if (log.isDebugEnabled()) log.debug("usernamewithdomainasprefix is not null");
			 clientNameWithoutDomainName = false;
		}
	
		// Tested after usernamewithdomainasprefix, so when both are present the domain prefix is
		// dropped.
		if (usernamewithoutdomainasprefix != null) {
			 if (log.isDebugEnabled()) log.debug("usernamewithoutdomainasprefix is not null");
			 clientNameWithoutDomainName = true;
		}
			
		if (loginwithad != null) {
			 if (log.isDebugEnabled()) log.debug("loginauthenticationwithad is not null");
			 isloginwithoutad=false;
		}
	
		// Tested after loginauthenticationwithad, so when both are present login without AD wins.
		if (loginwithoutad != null) {
			 if (log.isDebugEnabled()) log.debug("loginauthenticationwithoutad is not null");
			 isloginwithoutad=true;
		}
		
		if (commonrole != null) {
			 if (log.isDebugEnabled()) log.debug("commonrole is not null");
			 // A declared but empty commonrole falls back to the literal name "commonrole"; a
			 // missing one stays null and disables the common role.
			 if (commonrole.length() == 0) {
				 commonrole = "commonrole";
				 if (log.isDebugEnabled()) log.debug("commonrole is defined but without value => commonrole = \"commonrole\"");
			 }
		}
	
		if (choiceoftheaccount != null) {
			 if (log.isDebugEnabled()) log.debug("choiceoftheaccount is not null");
			 ischoiceoftheaccount=true;
		}
	
		// Comes after the AD/realm parameters and overrides them, enabling both group sources at
		// once.
		if (realmsandgroups != null) {
			 aregroupsinad = true;
			 aregroupsinrealm = true;
		}
	
		// Either parameter name turns binding on; AuthenticationContext creates its timed NTLM map
		// only when this flag is true.
		if (bindauthenticationtotcpconnection != null || simultaneousauthentications != null) {
			 isauthenticationboundtothetcpconnection = true;
		}
	
		if (nocreatesessionafterauthentication != null)
			 mustcreatesession=false;
	
		if (onlykerberos != null)
			 isonlykerberos=true;
	
		// Absent or non-numeric text gives 17.
		try {
			timeoutntlm = Integer.parseInt(timeoutntlmauthentication);
		} catch (NumberFormatException e) {
			timeoutntlm = 17;
		}
		// Accepted range is 17..120 seconds: "16" gives 17, "60" stays 60, "121" gives 17.
		// HashMapWithTimeOut multiplies this by 1000 to get its removal delay in milliseconds.
		if (timeoutntlm <= 16 || timeoutntlm >120) {
			timeoutntlm = 17;
		}
	}
	
	
	/*
	 * Check if a SSL context is requested
	 */
	public boolean isSSLRequired () {
		// Only the presence of the truststore path decides this; the password is checked later, in
		// initSSL.
		return (truststoreName != null);
	}
	
	/*
	 * return the passord to open devoted trustore
	 */
	private String getTrustPassword () {
		return trustpassword;
		
	}
	
	/*
	 * Create an SSL factory
	 */
	private SSLSocketFactory initSSL() throws SSPException  {
		// Builds the factory: checks the password, loads the JKS file, derives trust managers with
		// the SunX509 algorithm and initialises a TLS context with no key managers. The result is
		// stored in sslfactory so that getSSLFactory can return it next time.
		if (truststoreName == null) {
			return null;
		}
		try {
			String truststorePassword = getTrustPassword();		
			// A truststore path without a password is reported as an SSPException rather than
			// attempting to load the store.
			if (truststorePassword  == null) {
				throw new SSPException("Exception avec SSL: Keystore password is unknown");
			}
		
			char[] trustPassword = truststorePassword.toCharArray();
			SSLContext ctx = SSLContext.getInstance ("TLS");
			KeyStore ks = KeyStore.getInstance("JKS");
			// try-with-resources closes the file even when load fails.
			try (FileInputStream truststore = new FileInputStream(truststoreName)) {
				ks.load(truststore, trustPassword);
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(ks);
			ctx.init (null, tmf.getTrustManagers(), null);
			sslfactory = ctx.getSocketFactory();
		} catch (IOException e) {
			throw new SSPException("Exception with SSL: truststore is not found " + e.getMessage());
		} catch (GeneralSecurityException e) {
			throw new SSPException("Exception with SSL: TLS or Key Management " + e.getMessage());
		} 
		return sslfactory;
	}
	
	public String getWindowsServerName() {
		return windowsServer;
	}
	
	/**
	 * Resolves the name on each call, so DNS changes are seen. An unknown host falls back to
	 * localhost instead of failing.
	 */
	public InetAddress getInetAddressServer() throws SSPException  {
		try {
			address_server = InetAddress.getByName(windowsServer);
		} catch (UnknownHostException e) {
			 if (log.isDebugEnabled()) log.debug("Parameter servername is not coherent:" + e.getMessage() + " => localhost  ");
			 try {
				 address_server = InetAddress.getByName("localhost");
			
			 } catch (Exception f) {  //cannot appear
				throw new SSPException("Irrecouvrable error in the parameters : " + f.getMessage());
			 }
		} 
		return address_server;
	}
	
	public int getPort() {
		return port;
	}
	
	/**
	 * Returns null when no truststore is configured. Otherwise it builds the factory on the first
	 * call and returns the stored one afterwards.
	 */
	public SSLSocketFactory getSSLFactory() throws SSPException {
		if (truststoreName == null) {
			return null;
		}
		if (sslfactory != null) {
			return sslfactory;
		}
		return initSSL();
	}
		
	
	public boolean isNTLMonly()  {
		return (onlyntlm != null);
	}
	
	public int getTimeLifeMappingRolesIntoSids()  {
		return timelifeTranslation;
	}	

	public boolean areGroupsInAd()  {
		return aregroupsinad;
	}

	public boolean areGroupsInRealm()  {
		return aregroupsinrealm;
	}
	
	public boolean isUserNameWithoutDomainName()  {
		return clientNameWithoutDomainName;
	}
	
	public boolean isLoginWithoutAD()  {
		return isloginwithoutad;
	}
	
	/**
	 * Returns the same flag as isLoginWithoutAD; isLoginWithAd is its negation.
	 */
	public boolean isLoginWithRealm()  {
		return isloginwithoutad;
	}
	
	public boolean isLoginWithAd()  {
		return !isloginwithoutad;
	}

	/**
	 * True for any declared commonrole, since an empty value was already replaced in the
	 * constructor.
	 */
	public boolean isWithCommonRole()  {
		return (commonrole != null);	
	}
	
	public String getCommonRole()  {
		return commonrole;	
	}
	
	public boolean canUserChooseAccount()  {
		return ischoiceoftheaccount;	
	}
	
	public boolean isAuthenticationBoundToTheTcpConnection()  {
		return isauthenticationboundtothetcpconnection;	
	}
	
	public boolean mustCreateSession() {
		return mustcreatesession;
	}
	
	public boolean isOnlyKerberos() {
		return isonlykerberos;
	}

	public int getTimeOutNtlm() {
		return timeoutntlm ;
	}
	
	/**
	 * True when the spnegoandntlm parameter is present with any value.
	 */
	public boolean canUserChooseBetwweenSpnegoAndNntlm() {
		return ischoicebetwweenspnegoandntlm ;
	}
	
}
