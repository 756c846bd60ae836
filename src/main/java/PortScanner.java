/*
 * Lets page JavaScript test network reachability against a remote host from inside the browser. It
 * finds the local interface address, runs TCP listeners on two fixed ports, runs a UDP listener or
 * UDP send-and-wait on a requested port, and does one-shot TCP or UDP sends. Entry points that
 * start a worker thread first store the task in the shared startingServer and sendingPacket
 * fields, and run() reads them to pick the job. Network work runs inside
 * AccessController.doPrivileged, and progress and results go back to the page through window.eval
 * calls to named JavaScript functions. init must run first because it sets window and localIP,
 * which the other methods use.
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import netscape.javascript.JSObject;

public class PortScanner extends Applet implements Runnable {

	private static final long serialVersionUID = 2L;
	
	/**
	 * These two values also act as markers in startingServer. run() checks them before anything
	 * else, so a UDP port of 5060 or 5061 passed to beginRTPPortTest or createRTPServer starts the
	 * matching TCP listener instead.
	 */
	private static final int LOCAL_TCP_PORT0 = 5060;
	private static final int LOCAL_TCP_PORT1 = 5061;
	/**
	 * A received line equal to this string ends the TCP session and is reported to the page as a
	 * success.
	 */
	private static final String END_OF_MESSAGE = "DONE";
	
	/**
	 * Remote host used for the local-address probe on port 80 and for every outgoing TCP and UDP
	 * send.
	 */
	public String host = "porttest.provider.example";
	
	public int minSIP = 0;
	public int maxSIP = 0;
	
        public int minRTP = 0;
	public int maxRTP = 20000;
	/**
	 * Milliseconds that startSendingRtpPacket waits for a UDP reply after sending.
	 */
	public int timeout = 1000;
	
	public boolean fulltest = false;
	
	/**
	 * Set by getLocalAddress, and every listener binds to it. While it is still null, ServerSocket
	 * and InetSocketAddress bind to the wildcard address.
	 */
	public InetAddress localIP = null;
	
	/**
	 * SO_TIMEOUT in milliseconds for each receive in startRtpServer. Expiry raises an IOException
	 * that ends the listener.
	 */
	public int serverCreateTimeout = 2000;
	
	JSObject window = null;
	Thread thread;

	/**
	 * The UDP probes send "APLT". The TCP listeners reply "RCV" to each ordinary line, and the UDP
	 * listener replies "OK" to the first datagram it receives.
	 */
	private String message = "APLT";
	private String receiveMessage = "RCV";
	private String okMessage = "OK";
	
	/**
	 * Hands the target port from the public starters to run() on the new thread. Each starter
	 * overwrites it before calling start, so two starts close together share one field.
	 */
	private int startingServer = 0;
	
	private boolean sendingPacket = false;
	
    /**
     * Counts retries in getLocalAddress. It stops at 3, which allows at most four connection
     * attempts.
     */
    private int retry = 0;
    
    /**
     * Retry state for startRtpServer. run() clears both fields only after the whole chain of
     * recursive attempts has returned.
     */
    int serverCreateCounter = 0;
    boolean serverCreated = false;
    
    /**
     * window must be assigned before getLocalAddress, because that method reports through
     * window.eval.
     */
    public void init() {
        window = JSObject.getWindow(this);
        window.eval("javaLoaded()");
        getLocalAddress();
    }
    
    // Escapes text for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if (ch == '\'' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20 || ch == 0x2028 || ch == 0x2029) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
    
    /**
     * Connecting a TCP socket to host:80 with a one-second timeout makes the operating system pick
     * the outgoing interface. That interface's address is then read back as localIP. No data is
     * sent on the connection.
     */
    private void getLocalAddress(){
    	AccessController.doPrivileged( new PrivilegedAction()
        {
    		
            public Object run()
            {
                try
                {
                    Socket clientSocket = new Socket();
                    SocketAddress serverAddress = new InetSocketAddress(host, 80);
                    clientSocket.connect(serverAddress, 1000);
                    
                    localIP = clientSocket.getLocalAddress();
                
                    String localAddress = localIP.toString();
                    String inetAddress = clientSocket.getInetAddress().toString();
                    String localSocketAddress = clientSocket.getLocalSocketAddress().toString();
                    
                    window.eval("console.log('local address: "+localAddress+"')");
                    window.eval("console.log('local socket addr: "+localSocketAddress+"')");
					
                    clientSocket.close();
                    
        			window.setMember("local_address", localAddress);
        			window.setMember("inet_address", inetAddress);
        			window.setMember("local_socket_address", localSocketAddress);
                    
                }
                catch ( Exception exception ){
                	// After a failure it retries by recursion on the same stack. It does so only
                	// while localIP is still null, so an exception raised after the address was
                	// found, for example in eval, causes no retry.
                	if( retry < 3 && localIP == null ){
                		window.eval("console.log('error')");
                		window.eval("console.log('"+exception.getMessage()+"')");
                    	retry++;
                    	getLocalAddress();
					}
                }
                return null;
            }

        });
	}
   
		
    /**
     * sendingPacket must be set before start, because run() reads it to choose sending over
     * listening for a non-TCP port.
     */
    public void beginRTPPortTest(int port){
    	sendingPacket = true;
    	startingServer = port;
        thread = new Thread(this);
        thread.start();
    }
    
    public void createRTPServer(int port) {
        sendingPacket = false;
    	startingServer = port;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * This does not touch sendingPacket, since run() tests for the TCP ports first.
     */
    public void Tcp5060Server() {
    	startingServer = LOCAL_TCP_PORT0;
        thread = new Thread(this);
        thread.start();
    }
	
    public void Tcp5061Server() {
    	startingServer = LOCAL_TCP_PORT1;
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Runs on the worker thread and dispatches on startingServer, then on sendingPacket. It resets
     * the UDP retry state so the next createRTPServer starts again from zero.
     */
    public void run() {
    	if( startingServer == LOCAL_TCP_PORT0)
    		startSipServer5060();
    	else if(startingServer == LOCAL_TCP_PORT1)
    		startSipServer5061();
    	else{
	    	if( sendingPacket )
	    		startSendingRtpPacket(startingServer);
	    	else{
	    		startRtpServer(startingServer);
	    		serverCreateCounter = 0;
	    		serverCreated = false;
	    	}
    	}
    }
	
    /**
     * Holds the connection currently being served, so closePort0 can close it from another thread.
     */
    Socket clientSocket0 = null;
    boolean sipServer5060Created = false;
    public void startSipServer5060() {
        window.eval("console.log('applet: creating " + LOCAL_TCP_PORT0 + " server...')");
    	AccessController.doPrivileged( new PrivilegedAction()
        {
    		
            public Object run()
            {
                // Separates a bind failure from an exception that occurs later. The catch reports
                // failure to the page only when the bind itself failed.
                boolean created = false;
                // Backlog of 50, bound to localIP. Try-with-resources closes the listener when the
                // accept loop ends through an exception.
                try ( ServerSocket sipServerSocket = new ServerSocket(LOCAL_TCP_PORT0, 50, localIP);){
                	
                	created = true;
                	sipServer5060Created = created;
                	window.eval("sipServerCreated("+LOCAL_TCP_PORT0+", true)");
                	window.eval("console.log('applet: "+ LOCAL_TCP_PORT0 + " server created')");
                	
                	// Serves one client at a time. Only an exception leaves this loop.
                	while(true){
                		clientSocket0 = sipServerSocket.accept();
                		 
                        PrintWriter out0 = new PrintWriter(clientSocket0.getOutputStream(), true);
                        BufferedReader in0 = new BufferedReader(
                        		new InputStreamReader(clientSocket0.getInputStream()), 4);
                        String line0;
                        while ((line0 = in0.readLine()) != null) {
                        	
                        	window.eval("console.log('applet: received "+escapeJs(line0)+"')");
                        	
                        	// Closing the socket makes the next read fail once any buffered input
                        	// is used up. That leaves both loops through the catch, which closes
                        	// the listener without reporting failure because created is already
                        	// true.
                        	if( line0.equals(END_OF_MESSAGE )){
                        		clientSocket0.close();
                                window.eval("console.log('applet: socket "+LOCAL_TCP_PORT0+" closed ')");
                        		window.eval("appletSendResult("+LOCAL_TCP_PORT0+", true)");
                        	}else{
                        		// The PrintWriter autoflushes on println, so each acknowledgement
                        		// goes out right away.
                        		out0.println(receiveMessage);
                        		window.eval("console.log('applet: "+LOCAL_TCP_PORT0+" server reply RCV')");
                        	}
                        }
                        // Reached when the client closes its end (readLine returns null). The
                        // listener then waits for the next client.
                        clientSocket0.close();
                	}
                }
                catch (Exception e) {
                	sipServer5060Created = created;
                	if( !created ){
                		window.eval("sipServerCreated("+LOCAL_TCP_PORT0+", false)");
                    	window.eval("console.log('applet: failed to create "+LOCAL_TCP_PORT0+" server')");
                	}
                }
                return null;
            }

        });
    }
    
    Socket clientSocket1 = null;
    boolean sipServer5061Created = false;
	public void startSipServer5061() {
    	window.eval("console.log('applet: creating "+LOCAL_TCP_PORT1+" server...')");
    	AccessController.doPrivileged( new PrivilegedAction()
        {
    		
            public Object run()
            {
                boolean created = false;
                // Unlike the 5060 listener, sipServer5061Created is cleared on entry and updated
                // only when the listener exits.
                sipServer5061Created = created;
                try (ServerSocket sipServerSocket = new ServerSocket(LOCAL_TCP_PORT1, 50, localIP);){
                	created = true;
                	window.eval("sipServerCreated("+LOCAL_TCP_PORT1+", true)");
                	window.eval("console.log('applet: "+LOCAL_TCP_PORT1+" server created')");
                	
                	while(true){
                		clientSocket1 = sipServerSocket.accept();
                		 
                        PrintWriter out1 = new PrintWriter(clientSocket1.getOutputStream(), true);
                        BufferedReader in1 = new BufferedReader(
                        		new InputStreamReader(clientSocket1.getInputStream()), 4);
                        String line1;
                        while ((line1 = in1.readLine()) != null) {
                        	window.eval("console.log('received "+escapeJs(line1)+"')");
                        	if( line1.equals(END_OF_MESSAGE )){
                        		clientSocket1.close();
                        		window.eval("console.log('applet: socket "+LOCAL_TCP_PORT1+" closed ')");
                        		window.eval("appletSendResult("+LOCAL_TCP_PORT1+", true)");
                        	}else{
                        		out1.println(receiveMessage);
                        		window.eval("console.log('applet: "+LOCAL_TCP_PORT1+" server reply RCV')");
                        	}
                        }
                        clientSocket1.close();
                	}
                }
                catch ( Exception exception )
                { 
                	sipServer5061Created = created;
                	if( !created ){
                		window.eval("sipServerCreated("+LOCAL_TCP_PORT1+", false)");
                    	window.eval("console.log('applet: failed to create "+LOCAL_TCP_PORT1+" server')");
                	}
                }                
                return null;
            }

        });
    }
    
    /**
     * Binds UDP on localIP:port, asks the page to have the remote side send a packet, then waits
     * up to serverCreateTimeout. It replies "OK" to the first datagram's sender and closes the
     * socket. The next loop pass calls udpServerRequestTest again, then its receive on the closed
     * socket throws, which routes to the catch for the final report.
     */
    public void startRtpServer(int port) {

    	window.eval("console.log('applet: creating UDP server on port "+port+"...')");
    	
        AccessController.doPrivileged( new PrivilegedAction()
        {
            public Object run() {
        		boolean received = false;
        		DatagramSocket dsoc = null;
        		try
                {
        			// A four-byte buffer. Longer datagrams are truncated to four bytes, which fits
        			// "APLT" exactly.
        			byte[] buff = new byte[ 4 ];
                    DatagramPacket inbound =
                            new DatagramPacket( buff, buff.length );
                    
                    dsoc = new DatagramSocket(
                    		new InetSocketAddress(localIP, port)
                    	);
                    dsoc.setSoTimeout(serverCreateTimeout);
                    
                    while (true){

                    	window.eval("console.log('applet: receiving...')");
                    	window.eval("console.log('applet: request vobb to test...')");
                    	window.eval("udpServerRequestTest("+port+")");
                    	
                    	// Set just before the first receive, so a receive timeout after a
                    	// successful bind still counts as created. Only a failure in binding or in
                    	// setSoTimeout leaves it false and leads to the retry path.
                    	serverCreated = true;
                    	dsoc.receive(inbound);		    		 

        				byte[] data = inbound.getData();
        				String s = new String(data, 0, data.length);
        				received = true;        		
        				window.eval("console.log('applet: received "+escapeJs(s)+" from vobb')");
        			
        				window.eval("updateAppletReceiveStatus("+port+", true)");
        		    	
        				DatagramPacket outbound =
        						new DatagramPacket( okMessage.getBytes(), okMessage.length(), 
        								inbound.getAddress(), inbound.getPort() );
        				dsoc.send( outbound );
        				
        				dsoc.close();

        				window.eval("updateAppletSendStatus("+port+", true)");
        	            
                    }    
                    
        		} catch (IOException e) {
        			if( dsoc != null )
        				dsoc.close();
                        // Retry trace: each uncreated failure with a counter from 0 to 9
                        // increments it and recurses. The eleventh failed attempt sees 10 and
                        // reports failure, so the bind is tried at most 11 times.
                        window.eval("console.log('applet: "+serverCreateCounter+" retry on "+port+", server created? "+serverCreated+"')");
						if( !serverCreated ){
                        	if( serverCreateCounter < 10){
                        		serverCreateCounter++;
            					startRtpServer(port);
                        	}else{
                   			 	window.eval("udpServerCreated("+port+", false, false)");
                   			 	window.eval("console.log('applet: "+serverCreateCounter+": failed to create UDP server at "+port+"')");
                   			 	window.eval("console.log('applet: because "+e.getMessage()+"')");
            			 	
	            			 	window.eval("updateAppletReceiveStatus("+port+", false)");
                        	}
                        }else
        					window.eval("udpServerCreated("+port+", true, "+received+")");
						
        				return null;
				}
            }

        } );
    }

    /**
     * Sends "APLT" from an ephemeral port to host:port and waits timeout milliseconds for a reply
     * on the same socket. Any reply marks the port open, a timeout or error marks it closed, and a
     * failed send reports the integer 0.
     */
    public  void startSendingRtpPacket(int port) {

    	window.eval("console.log('applet: sending UDP packet to vobb:" + port+"')");
    	
        AccessController.doPrivileged( new PrivilegedAction()
        {
            public Object run() {
            	
				DatagramSocket dsoc = null;
				int sent = 0;
	    		try{
	    			dsoc = new DatagramSocket(  );
		            // send packet
		    		dsoc.send( new DatagramPacket(message.getBytes(), message.getBytes().length,
		    				InetAddress.getByName(host), port) );		
		    		sent = 1;
		    		window.eval("console.log('applet: UDP packet sent to "+port+"')");
	        	}catch (Exception ex){
	        		window.eval("console.log('applet: failed to send UDP packet')");
	        		window.eval("console.log('applet: because "+ex.getMessage()+"')");
	        	}

				if( sent == 1){

					// Three bytes, matching the length of "RCV". A longer reply is truncated.
					byte[] buff = new byte[ 3 ];
		            DatagramPacket packet =
		                    new DatagramPacket( buff, buff.length );
					try{
						dsoc.setSoTimeout(timeout);
		        		dsoc.receive( packet );
		        		 
		        		byte[] data = packet.getData();
		        		String s = new String(data, 0, data.length);
		        		window.eval("console.log('received "+escapeJs(s)+"')");
		        		
		        		// Any datagram counts as success. Comparing the reply with "RCV" only
		        		// decides the early close, and the socket is closed again below, where a
		        		// second close has no effect.
		        		window.eval("setReceiveStatus("+port+")");
		        		window.eval("setPortStatus("+port+", true)");
		        		
		        		if( s.equals(receiveMessage)){
		        			dsoc.close();
		        		}
	        		} catch (IOException e) {
	        			window.eval("console.log('failed to receive')");
	        			window.eval("console.log('"+e.getMessage()+"')");
	        			window.eval("setPortStatus("+port+", false)");
					}
				}else{
					// sent is always 0 here, so the page receives the number 0 rather than false.
					window.eval("setPortStatus("+port+", "+ sent+")");
				}
				if( dsoc != null )
					dsoc.close();
        		return null;
            }

        } );
    }  
    
    /**
     * Meant to be called from the page while the listener thread is blocked reading. Closing the
     * socket makes that read throw, which ends the listener thread. It reports false whether or
     * not close throws.
     */
    public void closePort0(){
    	if( null != clientSocket0){
    		try {
				clientSocket0.close();
				window.eval("console.log('applet: socket "+LOCAL_TCP_PORT0+" closed ')");
				window.eval("appletSendResult("+LOCAL_TCP_PORT0+", false)");
			} catch (IOException e) {
				window.eval("console.log('applet: socket "+LOCAL_TCP_PORT0+" closed ')");
				window.eval("appletSendResult("+LOCAL_TCP_PORT0+", false)");
			}
    	}
    } 
    
    public void closePort1(){
    	if( null != clientSocket1){
    		try {
    			clientSocket1.close();
				window.eval("console.log('applet: socket "+LOCAL_TCP_PORT1+" closed ')");
				window.eval("appletSendResult("+LOCAL_TCP_PORT1+", false)");
			} catch (IOException e) {
				window.eval("console.log('applet: socket "+LOCAL_TCP_PORT1+" closed ')");
				window.eval("appletSendResult("+LOCAL_TCP_PORT1+", false)");
			}
    	}
    }
	
    /**
     * Runs on the caller's thread. It connects to host:port, sends the single line APPLET_SEND and
     * closes. Failures are only logged, and no result is reported to the page.
     */
    public void sendTCPPacket(int port){
    	 AccessController.doPrivileged( new PrivilegedAction()
         {
             public Object run() {
     	        try{
     	        	Socket socket = new Socket(host, port);
     	        	
     	        	PrintWriter toServer = new PrintWriter(socket.getOutputStream(), true);

     	        	toServer.println("APPLET_SEND");
     	        	
     	        	socket.close();
     	        }
     			 catch (UnknownHostException e) {
     				 window.eval("console.log('applet: "+e.getMessage()+"')");
     			 } catch (IOException e) {
     				window.eval("console.log('applet: "+e.getMessage()+"')");
     			 }
     	        return null;
             }
          });
    }
    
    /**
     * Runs on the caller's thread and waits for no reply. It reports to updateAppletSendStatus
     * only whether the "APLT" datagram was handed to the socket.
     */
    public  void sendUDPPacket( int port ) {

    	 AccessController.doPrivileged( new PrivilegedAction()
         {
             public Object run() {
            	 
 				DatagramSocket dsoc = null;
         		try{
         			dsoc = new DatagramSocket(  );
		            // send packet
		    		dsoc.send( new DatagramPacket(message.getBytes(), message.getBytes().length,
		    				InetAddress.getByName(host), port) );
		    		window.eval("console.log('applet: UDP packet[" + message +"] sent to " + port + "')");
 		    		window.eval("updateAppletSendStatus(" + port + ", true)");
 	
		    		dsoc.close();
		    		
	         	}catch (Exception ex){
	         		window.eval("console.log('applet: failed to send UDP packet[" + message +"]')");
	         		window.eval("console.log('applet: because "+ex.getMessage()+"')");
 		    		window.eval("updateAppletSendStatus(" + port + ", false)");
 		    		if( dsoc != null )
 		    			dsoc.close();
	         	}
 				
         		return null;
             }

         } );
    }  
}
