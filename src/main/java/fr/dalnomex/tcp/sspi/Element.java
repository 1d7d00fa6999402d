/*
 * Pairs a socket with the time it was wrapped, which the pool uses to judge its age.
 */
package fr.dalnomex.tcp.sspi;

import java.net.Socket;
import java.util.Date;

class Element {

	private Socket s;
	private Date d;
	
	public Element(Socket s) {
		this.s = s;
		this.d = new Date();
	}
	
	public Date getDate() {
		return d;
	}
	
	public Socket getSocket() {
		return s;
	}
}
