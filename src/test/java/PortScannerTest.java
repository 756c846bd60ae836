/*
 * Exercises PortScanner against a page stub that records every script it evaluates and every
 * member it sets, and against a PortTestServer on real local sockets. The server is built once for
 * all tests, and its constructor binds TCP port 80. Each test loads a fresh applet through load,
 * calls one entry point, and then polls the page's evals or the server's received list with
 * waitFor, because the applet and the server answer on their own threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import netscape.javascript.JSObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class PortScannerTest {

	/**
	 * Shared by every test, since a second instance would try to bind port 80 again.
	 */
	static PortTestServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		server = new PortTestServer();
	}

	// Loads the applet into page as the plug-in does.
	static PortScanner load(PortTestPage page, String host) {
		// The stub's getWindow returns this static window, so it must be set before init runs.
		JSObject.setWindow(page);
		PortScanner applet = new PortScanner();
		applet.host = host;
		applet.init();
		return applet;
	}

	// A page that records what the applet evaluates and asks the server for nothing.
	static PortTestPage quietPage() {
		// Unlike the plain page, this one never starts a probe thread, so no server probe reaches
		// the applet.
		return new PortTestPage(server) {
			public Object eval(String script) {
				evals.add(script);
				return null;
			}
		};
	}

	@Test
	public void initSetsTheLocalAddressOrRetriesTheError() {
		PortTestPage page = new PortTestPage(server);
		load(page, "localhost");
		assertTrue(page.evals.contains("javaLoaded()"));
		// The server sets client on each accepted connection, so a match means init connected to
		// the server's port-80 listener.
		assertEquals(server.client.toString(), page.members.get("local_address"));

		page = quietPage();
		load(page, "nosuchhost.invalid");
		// For an unresolvable host, the test expects exactly three error logs and no
		// local_address.
		assertEquals(3, Collections.frequency(page.evals, "console.log('error')"));
		assertFalse(page.members.containsKey("local_address"));
	}

	@Test
	public void beginRTPPortTestReportsTheServersAnswer() throws Exception {
		PortTestPage page = new PortTestPage(server);
		PortScanner applet = load(page, "localhost");
		// The UDP listener is bound before the test starts, so the applet's datagram is received
		// and answered with "RCV".
		server.serveUdp(21000);
		applet.beginRTPPortTest(21000);
		assertTrue(PortTestPage.waitFor(page.evals, "setPortStatus(21000, true)"));
		assertTrue(page.evals.contains("setReceiveStatus(21000)"));
		assertTrue(server.received.contains("udp 21000: APLT"));

		// 70000 is above the largest port, 65535, and the expected status is 0 rather than false.
		applet.beginRTPPortTest(70000);
		assertTrue(PortTestPage.waitFor(page.evals, "setPortStatus(70000, 0)"));

		// This socket is bound but never reads or replies, so the expected result is false;
		// closing it frees port 21014 afterwards.
		try (DatagramSocket silent = new DatagramSocket(21014)) {
			applet.beginRTPPortTest(21014);
			assertTrue(PortTestPage.waitFor(page.evals, "setPortStatus(21014, false)"));
		}
	}

	@Test
	public void createRTPServerAnswersTheServersProbe() throws Exception {
		PortTestPage page = new PortTestPage(server);
		load(page, "localhost").createRTPServer(21002);
		assertTrue(PortTestPage.waitFor(page.evals, "udpServerCreated(21002,"));
		assertTrue(page.evals.containsAll(Arrays.asList("updateAppletReceiveStatus(21002, true)",
				"updateAppletSendStatus(21002, true)", "udpServerCreated(21002, true, true)")));
		assertTrue(PortTestPage.waitFor(server.received, "probe udp 21002: OK"));
	}

	@Test
	public void createRTPServerReportsATakenPortAndAMissingProbe() throws Exception {
		PortTestPage page = quietPage();
		PortScanner applet = load(page, "localhost");
		// With the port already bound on localIP, the test expects eleven creation attempts, all
		// logged, before failure is reported.
		try (DatagramSocket taken = new DatagramSocket(new InetSocketAddress(applet.localIP, 21004))) {
			applet.createRTPServer(21004);
			assertTrue(PortTestPage.waitFor(page.evals, "updateAppletReceiveStatus(21004,"));
		}
		assertTrue(page.evals.containsAll(Arrays.asList("udpServerCreated(21004, false, false)",
				"updateAppletReceiveStatus(21004, false)")));
		assertEquals(11, Collections.frequency(page.evals, "console.log('applet: creating UDP server on port 21004...')"));

		applet = load(page, "localhost");
		// With no probe and a 200 ms wait, the expected outcome is created but not answered: true,
		// false.
		applet.serverCreateTimeout = 200;
		applet.createRTPServer(21006);
		assertTrue(PortTestPage.waitFor(page.evals, "udpServerCreated(21006,"));
		assertTrue(page.evals.contains("udpServerCreated(21006, true, false)"));
		// Binding the port again and closing it shows that the applet released port 21006.
		new DatagramSocket(new InetSocketAddress(applet.localIP, 21006)).close();

		applet = load(page, "nosuchhost.invalid");
		applet.serverCreateTimeout = 200;
		applet.createRTPServer(21008);
		assertTrue(PortTestPage.waitFor(page.evals, "udpServerCreated(21008, true, false)"));
	}

	@Test
	public void sipServersAnswerEachLineUntilDone() throws Exception {
		PortTestPage page = new PortTestPage(server);
		PortScanner applet = load(page, "localhost");
		try (ServerSocket taken = new ServerSocket(5060, 50, applet.localIP)) {
			applet.Tcp5060Server();
			assertTrue(PortTestPage.waitFor(page.evals, "sipServerCreated(5060, false)"));
		}
		applet.Tcp5060Server();
		assertTrue(PortTestPage.waitFor(page.evals, "appletSendResult(5060, true)"));
		// Joining lets this server's thread finish before the next call reassigns thread.
		applet.thread.join(5000);
		applet.Tcp5061Server();
		assertTrue(PortTestPage.waitFor(page.evals, "appletSendResult(5061, true)"));
		applet.thread.join(5000);
		assertTrue(page.evals.containsAll(Arrays.asList("sipServerCreated(5060, true)", "sipServerCreated(5061, true)")));
		// Every line the server's SIP probe sent should have been answered "RCV".
		for (String entry : server.received)
			if (entry.startsWith("probe sip"))
				assertTrue(entry, entry.endsWith(" -> RCV"));
	}

	@Test
	public void closePortEndsAnOpenSipTestAndLogsItsLinesEscaped() throws Exception {
		PortTestPage page = quietPage();
		PortScanner applet = load(page, "localhost");
		for (int port : new int[] { 5060, 5061 }) {
			if (port == 5060)
				applet.Tcp5060Server();
			else
				applet.Tcp5061Server();
			assertTrue(PortTestPage.waitFor(page.evals, "sipServerCreated(" + port + ", true)"));
			// The quiet page starts no probe, so the test connects itself and acts as the server.
			try (Socket socket = new Socket(applet.localIP, port)) {
				socket.setSoTimeout(5000);
				// The apostrophe and backslash check escaping: the expected log turns ' into \'
				// and \ into \\.
				new PrintWriter(socket.getOutputStream(), true).println("it's C:\\sip");
				assertEquals("RCV", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
				if (port == 5060)
					applet.closePort0();
				else
					applet.closePort1();
			}
			applet.thread.join(5000);
			assertTrue(page.evals.contains("appletSendResult(" + port + ", false)"));
		}
		assertTrue(page.evals.containsAll(Arrays.asList("console.log('applet: received it\\'s C:\\\\sip')",
				"console.log('received it\\'s C:\\\\sip')")));
	}

	@Test
	public void sendTCPPacketSendsItsLine() throws Exception {
		PortScanner applet = load(new PortTestPage(server), "localhost");
		// The TCP listener must be running before the applet connects.
		server.serveTcp(21010);
		applet.sendTCPPacket(21010);
		assertTrue(PortTestPage.waitFor(server.received, "tcp 21010: APPLET_SEND"));
	}

	@Test
	public void sendUDPPacketReportsItsSending() throws Exception {
		PortTestPage page = new PortTestPage(server);
		PortScanner applet = load(page, "localhost");
		server.serveUdp(21012);
		applet.sendUDPPacket(21012);
		assertTrue(page.evals.contains("updateAppletSendStatus(21012, true)"));
		assertTrue(PortTestPage.waitFor(server.received, "udp 21012: APLT"));

		// An out-of-range port is expected to report the send as false.
		applet.sendUDPPacket(70000);
		assertTrue(page.evals.contains("updateAppletSendStatus(70000, false)"));
	}
}
