package fr.dalnomex.tcp.sspi;

import fr.dalnomex.tcp.authenticator.AuthenticationContext;
import fr.dalnomex.tcp.authenticator.Parameters;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Sends role names to the server and keeps the returned sids and their count for this instance.
 */
public class TranslationRolesIntoSids {

	private static Log log = LogFactory.getLog(TranslationRolesIntoSids.class);


    /**
     * Time out in milliseconds when the server cannot answer to the request.
     */
    private static final int TIME_OUT_MS = 4000;
	
	private byte[][] sids_array;
	private byte[] sids;
	private Socket s = null;
	private Timer stop = null;
	private int sidsCount;
	private String[] groups;
	private Date creationDate;
	private boolean translated;
	private Parameters parameters;
	private AuthenticationContext authenticationContext;
	
	public TranslationRolesIntoSids(AuthenticationContext authenticationContext) {
		this.parameters = authenticationContext.getParameters();
		this.authenticationContext = authenticationContext;
		sids = new byte[0];
		sidsCount = 0;
		groups = new String[0];
		creationDate = new Date();
		translated = false;
		
	}


	/**
	 * Gets the count of sids corresponding to groups.
	 * 
	 * @param groups
	 * @return an int
	 * @throws SSPException
	 */
	public int getSidsCount(String[] groups) throws SSPException {
		
		if (log.isDebugEnabled()) {
			log.debug("Begin");
		}
		// Translation runs once per instance. Once it has succeeded, later calls ignore their
		// groups argument and return the stored count.
		if (!translated) {
			if (log.isDebugEnabled()) {
				log.debug("! translated");
			}
	
			if (! translateToSids(groups)) {
				throw new SSPException("Translation from roles to sids failed");				
			}
			verifySids();
			// Each role must map to exactly one sid. Otherwise the instance stays untranslated.
			if (groups.length != sidsCount) {
				throw new SSPException("Count of tomcat roles != count of sids");
			}
			this.groups = groups;
			translated = true;
		}
		return sidsCount;
	}


	public String[] getGroups() {
		return groups;
	}


	/**
	 * Returns the count of sids.
	 * 
	 * @return an int
	 * @throws SSPException
	 */
	public int getSidsCount() throws SSPException{
		
		// This only throws before translation. After a successful translation a count of 0 is
		// returned.
		if (sidsCount == 0 && ! translated) {
			throw new SSPException("Count of roles is zero");
		}
		return sidsCount;
	}

	
	/**
	 * Returns the sids.
	 * 
	 * @return an array of byte.
	 * @throws SSPException
	 */
	public byte[] getSids() throws SSPException{
		
		if (sidsCount == 0 && ! translated) {
			throw new SSPException("Count of roles is zero");
		}
		return sids;
	}
	
	/**
	 * 
	 * @return creationDate
	 */
	public Date getDate() {
		return creationDate;
	}

	private boolean translateToSids(String[] roles) throws SSPException {
		
		short type_of_request = 2;
		
		try {
			
			// roles : is an array of strings.
			// Each role is counted with its length + 1.
			long size = 0; // size of the list of roles sent to the windows server.
			for (int i = 0; i < roles.length; i++) {
				size += roles[i].length() + 1;
			}
			size += 2; // type_of_request and result
			// The total goes on the wire as a short, so it must fit in 15 bits. The value sent is
			// size - 1, which is 12 in the example.
			if (size > Short.MAX_VALUE){
				throw new SSPException("The length sent must be smaller than Short.MAX_VALUE");
			}
			// Example: roles {"admin","user"} give size = 6 + 5 + 2 = 13, so the buffer is 2*13 +
			// 2 = 28 bytes. That is exactly what is written: 1 + 1 + 2 + 2 + (2 + 10) + (2 + 8).
			long size_of_buffer = 2 * size; // every char is written on two bytes
			if (log.isDebugEnabled()){
				log.debug("sizeof liste of roles sent to the windows server: "+size);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream((int)size_of_buffer + 2);
			DataOutputStream dos = new DataOutputStream(baos);
			
			// order 0..0 : type of request : 1 byte
			dos.writeByte(type_of_request);
			
			// order 1..1 : result. Only on one byte.
			dos.writeByte(0x00); // filled by 0. Normally the value will be filled by the windows server
			
			// order 2..3 : Total : size
			dos.writeShort((short)(size - 1));
			
			// order 4..5 : number of elements in roles (group). 
			dos.writeShort(roles.length);
			for (int i = 0; i < roles.length; i++) {
				// length of the role
				dos.writeShort(roles[i].length());
				// the role, every char on two bytes
				dos.writeChars(roles[i]);
			}
			dos.flush();
			return connect(baos.toByteArray());

			
		} catch (IOException e) {
			throw new SSPException("IOException: "+e.getMessage());
		}

	}
    
	private boolean connect(byte[] request) throws IOException, SSPException{
		boolean result = false;
		ConnectionTcpPool pool = null;
		
		try {

            pool = authenticationContext.getSocketsPool();
            s = pool.getSocket();
	        
            // A failed write to a pooled socket closes that socket and takes the next one from the
            // pool. A new connection is opened only once the pool returns null.
            while (s != null){
            	
				OutputStream out = s.getOutputStream();
				// the socket comes from the pool
				try {
					// Initialise the CancelConnection object to cancel the translation of roles to sids.
					stop = new Timer(); 
					// If the write blocks longer than TIME_OUT_MS, CancelConnection closes the
					// socket, which makes the blocked write fail with an IOException.
					stop.schedule(new CancelConnection(), TIME_OUT_MS);                
					out.write(request, 0, request.length);
				}catch( IOException e) {
					cancelStopAndCloseSocket();
		            s = pool.getSocket();
					continue;
				}
				break;
            }
            
            if (s == null){
            	
            	// the socket comes from the user's parameters
            	createNewConnection(authenticationContext.getParameters());
            
				OutputStream out = s.getOutputStream();
				stop = new Timer(); 
				stop.schedule(new CancelConnection(), TIME_OUT_MS);                
				// a new connection is sent the request without its first byte
            	out.write(request, 1, request.length-1); 
            }
            
            // deactivate the call to the time out function when roles are sent to the windows server
            cancelstop();
            
			if (log.isDebugEnabled()){
				log.debug("List of roles sent to the windows server");
			}
            // order 0..1 : Total : length of sids
			InputStream in = s.getInputStream();
			byte header[] = new byte[2]; 
			int read_header = read_header(in, header);
			// A length of 0 is an empty reply and is kept as the 2-byte header alone. A length of
			// 1 cannot hold the 2-byte sid count, so it is rejected.
			if (read_header == 0){
				sids = header;
				sidsCount = 0;
			}else if (read_header >= 2) {
				// merge already read bytes and those read
				sids = read_other_bytes(read_header, in, header);
			}else{
				throw new SSPException("Sids sent by the windows server are inconsistent");							
			}
			result = true;
			if (log.isDebugEnabled()){
				log.debug("Count of read bytes : "+read_header);
			}
        }catch (Throwable e) {
			cancelstop();
            if (result == false){
                closeSocket();
            }
            else{
                pool.add(s);
                s = null;
            }
            throw e;
        }
        cancelstop();
        if (result == false){
            closeSocket();
        }
        else{
            pool.add(s);
            s = null;
        }
		return true;
	}
	
	private void createNewConnection(Parameters parameters) throws IOException, SSPException{
		
    	if (log.isDebugEnabled()){
			log.debug("To the translation Roles to Sids : new Socket");
		}		
		InetAddress inetAddressServer = parameters.getInetAddressServer(); 
		int port = parameters.getPort();
        InetSocketAddress address = new InetSocketAddress(inetAddressServer, port);
        if (log.isDebugEnabled()){
        	log.debug("Before new Socket");
        }
        s = new Socket();
        if (log.isDebugEnabled()){
        	log.debug("After new Socket");
        }
        // Reads on a new socket are bounded by the same timeout. The timer covers only the write.
        s.setSoTimeout(TIME_OUT_MS);
        s.connect(address,TIME_OUT_MS);
        String windowsServerName = parameters.getWindowsServerName();
        if (parameters.isSSLRequired()){
        	if (log.isDebugEnabled()){
        		log.debug("SSLRequired");
        	}
        	if (log.isDebugEnabled()){
        		log.debug("server name : " + windowsServerName);
        	}
        	try {
				// TLS is layered over the already connected plain socket. autoClose = true means
				// closing the TLS socket also closes the plain one.
				s = parameters.getSSLFactory().createSocket(s, windowsServerName, port, true);
				if (log.isDebugEnabled()){
					log.debug("SSL is used to send and receive the flow to authentication");
				}
			} catch (Exception e) {
				throw new SSPException("factory "+e.getMessage());
			} 
        }
	}
	
	private void closeSocket(){
        if (s != null) {
    			try {
                    s.close();
                }
                catch ( IOException e) {
                }
                s = null;
        }
	}
	
	/**
	 * Safe to call repeatedly. stop is always null afterwards.
	 */
	private void cancelstop(){
		try {
			if (stop != null){
	            stop.cancel();
				}
	        }
	    	catch ( IllegalStateException | IllegalArgumentException e) {
	        }
		finally {
			stop = null;	
		}
	}
    
    private void cancelStopAndCloseSocket(){
        cancelstop();
        closeSocket();
    }
    
    /**
     * Runs on the Timer thread and closes whatever socket s refers to when it fires. s itself is
     * left to the request thread, whose next use of the closed socket throws an IOException.
     */
    protected class CancelConnection extends TimerTask {
    	  public void run() {
              if (s != null) {
              	try {
    				s.close();
    			} catch (IOException e) {
    			}
              }
          }
    }


	/**
	 * Reads the two bytes of the array "header"
	 * <br>and returns the count of bytes still to read.
	 * <br>header.length = 2.
	 * 
	 * @param in
	 * @param header
	 * @return
	 * @throws IOException
	 * @throws SSPException
	 */
	private int read_header(InputStream in, byte[] header) throws IOException, SSPException {
		int size_of_sids;
		
		if (header.length != 2){
			throw new SSPException("Application is Inconsistent");
		}
		int chunk_size = 0;
		int remaining_to_read = header.length;
		int position = 0; 
		if (log.isDebugEnabled()){
			log.debug("remaining_to_read: "+remaining_to_read);
		}
		// A short read keeps filling from position. End of stream (-1) leaves remaining_to_read >
		// 0, and that is rejected below.
		while (true) { // a socket read may return fewer bytes than requested
			chunk_size = in.read(header, position, remaining_to_read);
			if (log.isDebugEnabled()){
				log.debug("chunk_size: "+chunk_size);
			}
			if (chunk_size == -1){
				break;
			}
			remaining_to_read -= chunk_size;
			if (log.isDebugEnabled()){
				log.debug("remaining_to_read: "+remaining_to_read);
			}
			position += chunk_size;
			if (remaining_to_read == 0) {
				break;
			}
		}
		if (log.isDebugEnabled()){
			log.debug("remaining_to_read: "+remaining_to_read+"   ,chunk_size: "+chunk_size);
		}
		if (remaining_to_read != 0) {
			throw new SSPException("read_header: Sids sent by the windows server are inconsistent");
		}
		// Big-endian unsigned 16-bit value, in the range 0..65535.
		size_of_sids = ((header[0] & 0xFF) << 8) + (header[1] & 0xFF);
		if (log.isDebugEnabled()){
			log.debug("chunk_size: "+chunk_size+"   ,count_of_bytes_to_read: "+size_of_sids);
		}
		return size_of_sids;
	}

	private byte[] read_other_bytes(int count_of_bytes_to_read, InputStream in, byte[] beginningData) throws IOException, SSPException {
		int chunk_size = 0;
		int remaining_to_read = count_of_bytes_to_read;
		// the first bytes are already filled by "header"
		int position = beginningData.length; 
		// The header is copied into bytes 0..1 after the read, so the array returned is the whole
		// reply.
		byte[] result = new byte[beginningData.length + count_of_bytes_to_read];
		while (true) {// a socket read may return fewer bytes than requested
			chunk_size = in.read(result, position, remaining_to_read);
			if (chunk_size == -1){
				break;
			}
			remaining_to_read -= chunk_size;
			position += chunk_size;
			if (remaining_to_read == 0) {
				break;
			}
		}
		if (remaining_to_read != 0) {
			if (log.isDebugEnabled()){
				log.debug("remaining_to_read: "+remaining_to_read+"   ,chunk_size: "+chunk_size);
			}
			throw new SSPException("read_other_bytes: Sids sent by the windows server are inconsistent");
		}
		result[0] = beginningData[0];
		result[1] = beginningData[1];
		// Bytes 2..3 of the reply hold the number of sids. getSidsCount compares this value to the
		// number of roles.
		sidsCount = ((result[2] & 0xFF) << 8) + (result[3] & 0xFF);
		return result;
	}

	/**
	 * Expected layout: [total:2][count:2] followed, for each sid, by [len:2][bytes]. The total
	 * counts every byte after itself. Example: one 12-byte sid gives total = 2 + 2 + 12 = 16 and
	 * an 18-byte array. position ends at 2 + 2*count + sum of lengths, which must equal total.
	 */
	private void verifySids() throws SSPException {
		
		int position = 0;
		byte[] sid;
		int sizeof_a_sid = 0; // the couple of bytes that represent the size of one sid
		int size_of_sids = ValueOfTwoBytesInSids(position);
		int sidslen = sids.length;
		if (log.isDebugEnabled()){
			log.debug("sidslen: "+sidslen+"   ,size_of_sids: "+size_of_sids);
		}
		if (sids.length != size_of_sids + 2){
			throw new SSPException("Sids sent by the windows server are inconsistent : sids.length != (size_of_sids + 2) ");						
		}
		// A total of 0 means no sids. sids_array is then left unset.
		if ( size_of_sids == position){
			return;
		}
		position += 2;
		if (size_of_sids < position){
			throw new SSPException("Sids sent by the windows server are inconsistent : size_of_sids < position");						
		}else{
			int count_of_sids = ValueOfTwoBytesInSids(position);
			sids_array = new byte[count_of_sids][];
			for (int indice = 0; indice < count_of_sids; indice++){
				if (log.isDebugEnabled()){
					log.debug("index : "+indice + "   ,position: "+position);
				}
				position += 2;
				if (size_of_sids < position){
					throw new SSPException("Sids sent by the windows server are inconsistent : size_of_sids < position");						
				}else{
					sizeof_a_sid = ValueOfTwoBytesInSids(position);
					position += sizeof_a_sid;
					if (size_of_sids < position){
						throw new SSPException("Sids sent by the windows server are inconsistent : size_of_sids < position");						
					}
					// The sid bytes start just after their 2-byte length. copyarray takes an
					// exclusive end index.
					sid = copyarray(sids, position - sizeof_a_sid + 2, position + 2);
					sids_array[indice] = sid;
					if (log.isDebugEnabled()){
						log.debug("indice : "+indice+"   ,sizeof_a_sid: "+sizeof_a_sid);
					}
				}
			}
			if (size_of_sids != position) {
				throw new SSPException("Sids sent by the windows server are inconsistent : size_of_sids < position");											
			}
		}
	}
	
	private byte[] copyarray(byte[] array, int from, int to){
		if (from >= 0 && from <= array.length){
			if (from > to){
                throw new java.lang.IllegalArgumentException();
			}
			byte[] copy = new byte[to - from];
            for (int i = 0; i < to - from; ++i) {
                copy[i] = array[i + from];
            }
        return copy;
		}else{
            throw new java.lang.ArrayIndexOutOfBoundsException();
		}
	}
	
	/**
	 * Reads the big-endian unsigned short at sids[position] and sids[position + 1].
	 */
	private int ValueOfTwoBytesInSids(int position){
		position++; // tab[position] -> tab[position + 1]
		return((sids[position - 1] & 0xFF) << 8) + (sids[position] & 0xFF);
	}


	public AuthenticationContext getAuthenticationContext() {
		return authenticationContext;
	}
    
}
