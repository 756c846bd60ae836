/* Stand-in for the browser with the Java Plug-in and the provider's port-test page: the start. It loads PortScanner against PortTestServer on this machine and runs its tests in turn. */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import netscape.javascript.JSObject;

public class PortTestPage extends JSObject {

	final PortTestServer server;
	final List<String> evals = Collections.synchronizedList(new ArrayList<String>());
	final Map<String, Object> members = new ConcurrentHashMap<String, Object>();

	public PortTestPage(PortTestServer server) {
		this.server = server;
	}

	// The applet's thread waits here until the page's script returns, so the server is asked from another thread.
	public Object eval(final String script) {
		System.out.println(script);
		evals.add(script);
		if (script.startsWith("udpServerRequestTest(") || script.matches("sipServerCreated\\(\\d+, true\\)")) {
			final int port = Integer.parseInt(script.split("[(,)]")[1]);
			if (!evals.contains("updateAppletReceiveStatus(" + port + ", true)"))
				new Thread() {
					public void run() {
						if (script.startsWith("udp"))
							server.probeUdp(port);
						else
							server.probeSip(port);
					}
				}.start();
		}
		return null;
	}

	public void setMember(String name, Object value) {
		System.out.println("setMember(" + name + ", " + value + ")");
		members.put(name, value);
	}

	// Waits, bounded, until an entry of list starts with prefix.
	static boolean waitFor(List<String> list, String prefix) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			synchronized (list) {
				for (String entry : list)
					if (entry.startsWith(prefix))
						return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	public static void main(String[] args) throws Exception {
		PortTestServer server = new PortTestServer();
		PortTestPage page = new PortTestPage(server);
		JSObject.setWindow(page);
		PortScanner applet = new PortScanner();
		applet.host = "localhost";
		applet.init();
		for (String arg : args) {
			int port = Integer.parseInt(arg);
			server.serveUdp(port);
			applet.beginRTPPortTest(port);
			waitFor(page.evals, "setPortStatus(" + port + ",");
			applet.createRTPServer(port);
			waitFor(page.evals, "udpServerCreated(" + port + ",");
		}
		applet.Tcp5060Server();
		if (!waitFor(page.evals, "appletSendResult(5060,"))
			applet.closePort0();
		applet.Tcp5061Server();
		if (!waitFor(page.evals, "appletSendResult(5061,"))
			applet.closePort1();
		for (String arg : args) {
			int port = Integer.parseInt(arg);
			server.serveTcp(port);
			applet.sendTCPPacket(port);
			Thread serving = server.serveUdp(port);
			applet.sendUDPPacket(port);
			serving.join(5000);
			waitFor(server.received, "tcp " + port + ":");
		}
		System.out.println("server received:");
		for (String entry : server.received)
			System.out.println("  " + entry);
		System.exit(0);
	}
}
