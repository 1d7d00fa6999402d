/*
 * Keeps idle sockets in a FIFO queue, each wrapped in an Element stamped when added. getSocket
 * hands out the first socket younger than TimeLifeSocket and closes the expired ones it passes. A
 * shared timer, started by the first add, closes aged sockets left in the queue.
 */
package fr.dalnomex.tcp.sspi;

import java.net.Socket;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * this object allows to store the socket TCP
 */
public class ConnectionTcpPool {

	private static Log log = LogFactory.getLog(ConnectionTcpPool.class);
	/**
	 * Milliseconds a pooled socket stays usable by getSocket: 300000 ms is five minutes.
	 */
	private static final int TimeLifeSocket = 300000; 
	private static final int TimeLifeCancelOldConnections = 320000 ; 
	private ConcurrentLinkedQueue<Element> list;
	// one daemon thread sweeps every pool, so that Tomcat can still shut down
	private static final Timer cancel = new Timer(true);
	// the sweep starts with the first socket, so that a pool that never holds one is not kept by the timer
	private final AtomicBoolean sweeping = new AtomicBoolean();
	
	
	public ConnectionTcpPool() {
		this.list = new ConcurrentLinkedQueue<Element>();
		if (log.isDebugEnabled())
			log.debug("A New ConnectionTcpPool!!");
	}
	
	public void add(Socket socket) {
		Element element = new Element(socket);
		this.list.add(element);
		// compareAndSet lets only the first add schedule the sweep, which runs 320000 ms later and
		// then every 320000 ms.
		if (sweeping.compareAndSet(false, true))
			cancel.schedule(new CancelOldConnections(), TimeLifeCancelOldConnections, TimeLifeCancelOldConnections);
		if (log.isDebugEnabled())
			log.debug("A socket added into the list");
	}
	
	public Socket getSocket() {
		Element element = this.list.poll();
		while (element != null) {
			if (log.isDebugEnabled())
				log.debug("Element is not null");
			// Example: a socket added at 0 s is returned at 299 s, but at 300 s it is closed and
			// skipped.
			if ((new Date().getTime() - element.getDate().getTime()) < TimeLifeSocket) {
				if (log.isDebugEnabled())
					log.debug("A socket removed from the list");
				return element.getSocket();
			} else {
				try {
					element.getSocket().close();
				} catch (Exception e) {}
			}
			element = this.list.poll();
		}
		if (log.isDebugEnabled())
			log.debug("Send a null socket");
		return null;
	}
	
	class CancelOldConnections extends TimerTask {

		@Override
		public void run() {
			if (log.isDebugEnabled())
				log.debug("Cancel Old Connections");
			Element element = ConnectionTcpPool.this.list.peek();
			while (element != null) {
				// Elements are appended as they are created, so the head is the oldest; the sweep
				// stops at the first one under 310000 ms.
				if ((new Date().getTime() - element.getDate().getTime()) < 310000L) break;
				try {
					// Closing only when remove succeeds avoids closing a socket that getSocket has
					// just polled and handed out.
					if (ConnectionTcpPool.this.list.remove(element)) {
						element.getSocket().close();
					}
					if (log.isDebugEnabled())
						log.debug("A connection has been canceled");
				} catch (Exception e) {}
				element = ConnectionTcpPool.this.list.peek();
			}
		}
	}
}
