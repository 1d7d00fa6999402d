package fr.dalnomex.tcp.authenticator;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * 
 * This Hashmap  remove automatically an entry after a delay of time
 *
 * @param <K> the key
 * @param <V> the value
 */
public class HashMapWithTimeOut<K,V> extends ConcurrentHashMap<K,V> {
	
	private static final long serialVersionUID = 1L;		
	private static Log log = LogFactory.getLog(HashMapWithTimeOut.class);
	private int timeout = 10; //in second
	// one daemon thread runs the removals of every map, so that Tomcat can still shut down
	private static final Timer removals = new Timer(true);

	public HashMapWithTimeOut(int to) {
		timeout = to;
		
	}
	
	@Override
	public V put(K key, V value) {
		V ret = super.put(key, value);  //call the put of the parent class
		// Each put schedules its own removal of that key after timeout seconds, converted to
		// milliseconds, e.g. 17 s gives 17000 ms.
		removals.schedule(new RemoveFromHashMap(key, value), timeout * 1000);
		if (log.isDebugEnabled()) log.debug("A new RemoveFromHashMap");
		return ret;
	}

	@Override
	public V remove(Object key) {
	    	if (log.isDebugEnabled()) log.debug("Remove a key");
	        return super.remove(key);
	}

	/**
	 * Inner class so the task can reach the enclosing map.
	 */
	class RemoveFromHashMap extends TimerTask {    
	    
		private Object _key;
		private Object _value;
	
	    public RemoveFromHashMap(Object key, Object value) {
	      _key = key;
	      _value = value;
	    }
	
	    @Override
	    public void run() {
	    	if (log.isDebugEnabled()) log.debug("Remove a key after a time out");
	    	// Removes the key only while it still holds the value of this put: the key may already
	    	// be gone, or hold the value of a later put, which keeps its own time.
	    	HashMapWithTimeOut.this.remove(_key, _value);
	    }
	  }
}
