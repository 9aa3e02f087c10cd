/*
 * Stand-in for the applets' host, a browser with the Java plug-in (which no registry serves): runs an applet in a
 * window with the parameters given on its command line, and prints each call that the applet makes to its page.
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings("deprecation")
public class AppletHost implements AppletStub, AppletContext
{
	static
	{
		// The applets call their page's functions through javascript: addresses, as in the browser
		URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler()
		{
			@Override
			protected URLConnection openConnection(URL url)
			{
				throw new UnsupportedOperationException(url.toString());
			}
		});
	}

	public final Applet applet;
	public final List<String> pageCalls = new ArrayList<String>();
	private final Map<String, String> parameters = new HashMap<String, String>();

	private AppletHost(Applet applet)
	{
		this.applet = applet;
	}

	/** AppletHost APPLET_CLASS [NAME=VALUE ...] */
	public static void main(String[] args) throws Exception
	{
		run(args);
	}

	public static AppletHost run(String... args) throws Exception
	{
		AppletHost host = new AppletHost((Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance());
		for (int i = 1; i < args.length; i++)
			host.parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		SwingUtilities.invokeAndWait(() ->
		{
			host.applet.setStub(host);
			host.applet.init();
			host.applet.start();
			JFrame page = new JFrame(args[0]);
			page.add(host.applet);
			page.pack();
			page.setVisible(true);
		});
		return host;
	}

	@Override
	public void showDocument(URL url)
	{
		// Only records and prints the address, unlike a browser, which AppletContext expects to
		// show the page at that URL, so a javascript: call runs no page script here.
		System.out.println("Page call: " + url);
		pageCalls.add(url.toString());
	}

	@Override
	public void showDocument(URL url, String target)
	{
		// The target frame is ignored.
		showDocument(url);
	}

	@Override
	public void showStatus(String status)
	{
		System.out.println("Status: " + status);
	}

	@Override
	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public URL getDocumentBase()
	{
		try
		{
			return new File(".").toURI().toURL();
		}
		catch (MalformedURLException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public URL getCodeBase()
	{
		return getDocumentBase();
	}

	@Override
	public AppletContext getAppletContext()
	{
		return this;
	}

	@Override
	public void appletResize(int width, int height)
	{
	}

	@Override
	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	@Override
	public Image getImage(URL url)
	{
		// Always null here, with no image loaded from the URL.
		return null;
	}

	@Override
	public Applet getApplet(String name)
	{
		// Always null, even for the one applet this host runs, whereas a browser finds an applet
		// by its name.
		return null;
	}

	@Override
	public Enumeration<Applet> getApplets()
	{
		return Collections.enumeration(Collections.singletonList(applet));
	}

	@Override
	public void setStream(String key, InputStream stream)
	{
	}

	@Override
	public InputStream getStream(String key)
	{
		return null;
	}

	@Override
	public Iterator<String> getStreamKeys()
	{
		return Collections.emptyIterator();
	}
}
