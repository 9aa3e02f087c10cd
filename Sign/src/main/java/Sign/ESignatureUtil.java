/*
 * Gets the program's config files and reports errors. The constructor copies each name in
 * CONFIG_FILES from a base address into the working folder, and getFile prefers that copy over the
 * classpath resource, so constructing first decides which version later reads see. getPolicy
 * builds the validation policy from the policy file found that way. ShowError prints and, where a
 * display exists, shows a non-modal dialog; CallPage runs a page function through a javascript:
 * URL and reports its failures through ShowError.
 */
package Sign;

import java.applet.Applet;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class ESignatureUtil
{
	public static final String POLICY_FILE = "certval-policy.xml";
	static final String[] CONFIG_FILES = { "lisans.xml", POLICY_FILE };

	/** With the DYS address, fetches the config files from the DYS into the working folder. */
	public ESignatureUtil(String dysAppPath) throws IOException
	{
		if (dysAppPath == null)
			return;
		for (String name : CONFIG_FILES)
		{
			// A missing trailing slash is added, so a base ending in app and the name lisans.xml
			// join as app/lisans.xml.
			try (InputStream in = new URL((dysAppPath.endsWith("/") ? dysAppPath : dysAppPath + "/") + name).openStream())
			{
				// A failed fetch throws out of the constructor, so later names aren't fetched
				// while earlier copies stay in place.
				Files.copy(in, new File(System.getProperty("user.dir"), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** A config file from the working folder, else the one shipped with the program. */
	public static InputStream getFile(String name) throws IOException
	{
		File file = new File(System.getProperty("user.dir"), name);
		if (file.isFile())
			return new FileInputStream(file);
		// The leading slash looks the name up from the classpath root rather than from the Sign
		// package.
		InputStream shipped = ESignatureUtil.class.getResourceAsStream("/" + name);
		if (shipped == null)
			throw new FileNotFoundException(file.getPath());
		return shipped;
	}

	public static ValidationPolicy getPolicy() throws ESYAException
	{
		try (InputStream in = getFile(POLICY_FILE))
		{
			return new ValidationPolicy(in);
		}
		catch (IOException e)
		{
			throw new ESYAException(e);
		}
	}

	public static void ShowError(String error)
	{
		System.err.println(error);
		if (!GraphicsEnvironment.isHeadless())
		{
			JOptionPane pane = new JOptionPane(error, JOptionPane.ERROR_MESSAGE);
			JDialog dialog = pane.createDialog("Hata");
			// The listener disposes the dialog once the user answers, since setModal(false) means
			// no caller waits on it.
			pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, answered -> dialog.dispose());
			dialog.setModal(false);
			dialog.setVisible(true);
		}
	}

	public static boolean isNotNullNotEmptyString(String value)
	{
		return value != null && !value.trim().isEmpty();
	}

	/** Calls the function of the applet's page with the argument. */
	static void CallPage(Applet applet, String function, String argument)
	{
		try
		{
			// Backslashes are escaped before quotes so the quote escapes aren't doubled: it's
			// becomes 'it\'s'.
			String quoted = "'" + argument.replace("\\", "\\\\").replace("'", "\\'") + "'";
			applet.getAppletContext().showDocument(new URL("javascript:" + function + "(" + quoted + ")"));
		}
		catch (Exception e)
		{
			ShowError(e.toString());
		}
	}
}
