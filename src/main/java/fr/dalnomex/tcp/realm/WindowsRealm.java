package fr.dalnomex.tcp.realm;

import java.security.Principal;
import java.security.cert.X509Certificate;

import org.apache.catalina.realm.RealmBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * RealmBase subclass that keeps no user store of its own: every lookup below returns null.
 */
public class WindowsRealm extends RealmBase {
	
	/**
	 * Logger for this class.
	 */
	private static Log log = LogFactory.getLog(WindowsRealm.class);

	/**
	 * Descriptive information about this Realm implementation.
	 */
	protected static final String info="fr.dalnomex.realm.WindowsRealm/1.0";
    /**
     * Return a short name for this Realm implementation.
     */
    @Override
    protected String getName() {
        return ("WindowsRealm");
    }
    /**
     * Returns null for every user name; no password is kept here.
     */
    @Override
    protected String getPassword(String username) {
        return (null);
    }
    @Override
    protected Principal getPrincipal(String username) {
        return (null);
    }
	/**
	 * Certificate logins map to no principal either.
	 */
	@Override
	protected Principal getPrincipal(X509Certificate certificate) {
		return null;
	}
}
