/*
 * Holds an SSPAuthentication in a transient field, so serialization drops it and deserialized
 * copies hold null.
 */
package fr.dalnomex.tcp.sspi;

import java.io.Serializable;

public class SSPAuthShadow implements Serializable {

	public transient SSPAuthentication ssp =null;
	private static final long serialVersionUID = 42L;

	public SSPAuthentication getSSPAuth() {
		return ssp;
	}
	
	public void setSSPAuth(SSPAuthentication ssp) {
		this.ssp = ssp;
	}
	
}
