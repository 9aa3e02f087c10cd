/*
 * Drives the Logon and SignButton applets through AppletHost on the Swing event thread, and checks
 * them by the dialogs they show and by the javascript: page calls the host records. click presses
 * the PIN panel's buttons by label, and errorShown scans the open windows for an option-pane
 * message. The tests reach into package-visible fields (_frame, _button, txtPin, timeRemaining,
 * _params) to set state and read results. The first test swaps the esya.card system property and
 * restores it in a finally block, so later tests still sign with the usual card key store.
 */
package Sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import standin.AppletHost;

public class AppletTest
{
	/**
	 * Keys are handled in order, and each press goes through invokeAndWait, so it has finished on
	 * the event thread before the next key. A key that matches no button's text is passed over
	 * without error, and a key that matches several buttons presses them all.
	 */
	static void click(LogonPin pin, String... keys) throws Exception
	{
		for (String key : keys)
			for (Component button : pin.detailPanel.getComponents())
				if (button instanceof JButton && ((JButton) button).getText().equals(key))
					SwingUtilities.invokeAndWait(((JButton) button)::doClick);
	}

	/**
	 * Every visible JDialog is cast to hold a JOptionPane as its first content component, so a
	 * visible dialog of any other shape throws ClassCastException here instead of being skipped.
	 */
	static boolean errorShown(String text)
	{
		return Arrays.stream(Window.getWindows()).anyMatch(window -> window.isVisible() && window instanceof JDialog
				&& String.valueOf(((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage()).contains(text));
	}

	@Test
	public void logonSignsWithTheCardAndHandsTheTcKimlikNoToThePage() throws Exception
	{
		// The licence file is written in the working directory before the applet starts; with this
		// content the applet shows "Licence refused", as asserted below, and still opens its PIN
		// frame.
		Files.writeString(Paths.get("lisans.xml"), "<lisans/>");
		// SucceedFunction names the page function that a successful logon calls, which is why the
		// expected call below is onLogin(...).
		AppletHost host = AppletHost.run("Sign.Logon", "SucceedFunction=onLogin");
		Logon logon = (Logon) host.applet;
		LogonPin pin = (LogonPin) logon._frame.getContentPane().getComponent(0);
		assertTrue(errorShown("Licence refused"));
		// The button opens the frame, a WINDOW_CLOSING event hides it, and a second press must
		// show it again.
		SwingUtilities.invokeAndWait(logon._button::doClick);
		SwingUtilities.invokeAndWait(() -> logon._frame.dispatchEvent(new WindowEvent(logon._frame, WindowEvent.WINDOW_CLOSING)));
		assertFalse(logon._frame.isVisible());
		SwingUtilities.invokeAndWait(logon._button::doClick);
		assertTrue(logon._frame.isVisible());

		// Traced: "9" is typed, "<Sil" removes it, 1 to 6 give "123456", and the last "<Sil" drops
		// the 6, leaving "12345".
		click(pin, "9", "<Sil", "1", "2", "3", "4", "5", "6", "<Sil");
		assertEquals("12345", pin.txtPin.getText());
		// Signing with the five-digit PIN must fail with "wrong PIN" and make no page call; the
		// tests elsewhere sign with 123456.
		click(pin, "\u00ef\u00bf\u00bdmzala");
		assertTrue(host.pageCalls.isEmpty());
		assertTrue(errorShown("wrong PIN"));

		pin.txtPin.setText("12345");
		// Appending "6" gives 123456, so this press logs on: exactly one page call carrying the
		// expected number, and the frame is hidden.
		click(pin, "6", "\u00ef\u00bf\u00bdmzala");
		assertEquals(Arrays.asList("javascript:onLogin('12345678901')"), host.pageCalls);
		assertFalse(logon._frame.isVisible());

		String card = System.getProperty("esya.card");
		try
		{
			// Points the card at brokencard.p12 from the test resources for a single press; the
			// finally block puts the old path back so that later tests do not sign with it.
			System.setProperty("esya.card", Paths.get(AppletTest.class.getResource("/brokencard.p12").toURI()).toString());
			click(pin, "\u00ef\u00bf\u00bdmzala");
		}
		finally
		{
			System.setProperty("esya.card", card);
		}
		assertTrue(errorShown("signature invalid"));
		// Still one call, so a failed signature check adds nothing to the page calls.
		assertEquals(1, host.pageCalls.size());
	}

	@Test
	public void theCountdownClearsThePinAtZero() throws Exception
	{
		LogonPin pin = (LogonPin) ((Logon) AppletHost.run("Sign.Logon").applet)._frame.getContentPane().getComponent(0);
		pin.txtPin.setText("123");
		// With one second left, a single tick reaches zero. The listener is invoked directly with
		// a null event rather than waiting for a timer, and it must clear the PIN and reset the
		// count to 90.
		pin.timeRemaining = 1;
		SwingUtilities.invokeAndWait(() -> pin.new CountdownTimerListener().actionPerformed(null));
		assertEquals("", pin.txtPin.getText());
		assertEquals(90, pin.timeRemaining);
	}

	@Test
	public void signButtonReadsItsParametersAndAnswersThePage() throws Exception
	{
		// No SucceedFunction parameter is given, so the success call below uses the literal name
		// SucceedFunction, while onBegin and onError come from the parameters.
		AppletHost host = AppletHost.run("Sign.SignButton", "SignType=Simple", "ErrorFunction=onError", "SignBeginFunction=onBegin");
		SignButton button = (SignButton) host.applet;
		assertEquals(ESignType.Simple, button._params.SignType);
		assertEquals("http://localhost:90/a.txt,http://localhost:90/b.txt", button.GetSignableFiles());
		SwingUtilities.invokeAndWait(button._button::doClick);
		assertTrue(button._frame.isVisible());

		button.SignBegin();
		button.SignSucceed("a.txt");
		button.ErrorFunction("It's bad");
		// SignBegin passes an empty argument, and the apostrophe in "It's bad" reaches the page
		// escaped with a backslash.
		assertEquals(Arrays.asList("javascript:onBegin('')", "javascript:SucceedFunction('a.txt')", "javascript:onError('It\\'s bad')"), host.pageCalls);
	}
}
