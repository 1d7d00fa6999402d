package fr.dalnomex.tcp.authenticator;

import fr.dalnomex.tcp.sspi.ConnectionTcpPool;
import fr.dalnomex.tcp.sspi.SSPAuthentication;
import fr.dalnomex.tcp.sspi.TranslationRolesIntoSids;

/**
 * This class groups the data shared by all the authentications
 * 
 */
public class AuthenticationContext {
	
	//single instance used by each authentification
	TranslationRolesIntoSids translator = null;       //translate the common role list into SID
	ConnectionTcpPool pool = null;  //contain datas use for an connection TCP and a SSL connection TCP
	Parameters p = null;
	HashMapWithTimeOut<String, SSPAuthentication> ctxHashMap = null;  //contain the Hashmap contening information during thr NTLM negotiation (keey alive)
	
	
	public AuthenticationContext (Parameters p) {
		this.p = p;
		pool = new ConnectionTcpPool();
		// The NTLM context map exists only when authentication is bound to the TCP connection.
		// Otherwise getHashMapWithTimeOut returns null, so callers must check the same parameter
		// first.
		if (this.p.isAuthenticationBoundToTheTcpConnection()) {
			ctxHashMap = new HashMapWithTimeOut<String, SSPAuthentication>(this.p.getTimeOutNtlm());
		}
	}
	
	/**
	 * Stays null until setTranslationRolesIntoSids is called.
	 */
	public TranslationRolesIntoSids getTranslationRolesIntoSids () {
		return translator;
	}
	
	public void setTranslationRolesIntoSids (TranslationRolesIntoSids translator) {
		this.translator = translator;
	}
	
	public ConnectionTcpPool getSocketsPool () {
		return pool;
	}
	
	public Parameters getParameters() {
		return p;
	}
	
	public HashMapWithTimeOut<String, SSPAuthentication> getHashMapWithTimeOut() {
		return ctxHashMap;
	}

}
