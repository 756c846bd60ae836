/* Stand-in for the browser Java Plug-in's bridge to the page (netscape.javascript.JSObject of plugin.jar): only what PortScanner calls. */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	private static JSObject window = null;

	// The host side (the page stand-in) hands in the window that getWindow returns.
	public static void setWindow(JSObject page) {
		window = page;
	}

	public static JSObject getWindow(Applet applet) {
		return window;
	}

	public abstract Object eval(String script);

	public abstract void setMember(String name, Object value);
}
