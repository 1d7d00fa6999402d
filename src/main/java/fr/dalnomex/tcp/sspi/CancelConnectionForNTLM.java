package fr.dalnomex.tcp.sspi;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Cette classe permet d'interrompre une demande d'authentification de l'utilisateur
 * Si les données ne sont pas à l'heure on interompt le socket
 */

class CancelConnectionForNTLM {

	private Socket s;
	private Timer kill;
	
	 /**
     * Logger for this class.
     */
    private static Log log = LogFactory.getLog(CancelConnectionForNTLM.class);
	
	/**
	 * Starts a watchdog for this socket: unless cancel() runs within 15 seconds, the timer thread
	 * closes the socket.
	 */
	public CancelConnectionForNTLM(Socket s) {
		this.s = s;
		this.kill = new Timer();
	
		// close the socket if the authentication is not completed after 15 seconds
		this.kill.schedule(new CancelSocket(), 15000L);
		if (log.isDebugEnabled())
			log.debug("A new CancelConnectionForNTLM");
	}
	
	/**
	 * Can be called more than once: kill is set to null in finally, so later calls do nothing.
	 */
	public void cancel() {
		try {
			if (this.kill != null) {
				this.kill.cancel();
				if (log.isDebugEnabled())
		    		log.debug("A Timer for ConnectionForNTLM has been canceled");
			}
		} catch (java.lang.IllegalStateException x) {
			
		} catch (java.lang.IllegalArgumentException a) {
		} finally {
			this.kill = null;
		}
	}
	
	private class CancelSocket extends TimerTask {

		@Override
		public void run() {
			if (s != null) {
				try {
					CancelConnectionForNTLM.this.s.close();
					if (log.isDebugEnabled())
			    		log.debug("A Connection ForNTLM has been closed");
				} catch (IOException e) {
				} finally {
					// Set to null so the socket is closed at most once.
					CancelConnectionForNTLM.this.s = null;
				}
			}
		}
	}
}
