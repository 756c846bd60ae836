/* Stand-in for the provider's port-test server (the applet's host, "vobb"): a small working replacement on real sockets, doing what PortScanner's calls need. */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PortTestServer {

	private static final int TIMEOUT = 2000;

	// What arrived, and how each probe ended, one entry a line: "udp 20000: APLT", "probe udp 20000: OK", ...
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	// The address the last TCP connection came from: the applet's local address.
	public volatile InetAddress client = null;

	public PortTestServer() throws IOException {
		serveTcp(80);
	}

	// Keeps the line that each connection on port sends.
	public void serveTcp(final int port) throws IOException {
		final ServerSocket serverSocket = new ServerSocket(port);
		new Thread() {
			public void run() {
				while (true) {
					try (Socket socket = serverSocket.accept()) {
						client = socket.getInetAddress();
						String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
						if (line != null)
							received.add("tcp " + port + ": " + line);
					} catch (IOException e) {
						return;
					}
				}
			}
		}.start();
	}

	// Keeps the next datagram on port and answers it "RCV"; the port is freed first, for the applet's own RTP server.
	public Thread serveUdp(final int port) throws IOException {
		final DatagramSocket socket = new DatagramSocket(port);
		Thread serving = new Thread() {
			public void run() {
				DatagramPacket packet = new DatagramPacket(new byte[512], 512);
				try (DatagramSocket reply = new DatagramSocket()) {
					socket.receive(packet);
					socket.close();
					received.add("udp " + port + ": " + new String(packet.getData(), 0, packet.getLength()));
					reply.send(new DatagramPacket("RCV".getBytes(), 3, packet.getSocketAddress()));
				} catch (IOException e) {
					received.add("udp " + port + ": " + e.getMessage());
				}
			}
		};
		serving.start();
		return serving;
	}

	// Sends a 4-byte datagram to the applet's port and waits for its "OK".
	public void probeUdp(int port) {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(TIMEOUT);
			socket.send(new DatagramPacket("VOBB".getBytes(), 4, client, port));
			DatagramPacket answer = new DatagramPacket(new byte[2], 2);
			socket.receive(answer);
			received.add("probe udp " + port + ": " + new String(answer.getData(), 0, answer.getLength()));
		} catch (IOException e) {
			received.add("probe udp " + port + ": " + e.getMessage());
		}
	}

	// Sends the applet's SIP server a few lines, keeping the answer to each, then "DONE".
	public void probeSip(int port) {
		try (Socket socket = new Socket(client, port)) {
			socket.setSoTimeout(TIMEOUT);
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			for (String line : new String[] { "OPTIONS sip:applet SIP/2.0", "Via: SIP/2.0/TCP vobb" }) {
				out.println(line);
				received.add("probe sip " + port + ": " + line + " -> " + in.readLine());
			}
			out.println("DONE");
		} catch (IOException e) {
			received.add("probe sip " + port + ": " + e.getMessage());
		}
	}
}
