/*
 * Shows a single button that reveals a hidden frame holding a LogonPin keypad panel, which is
 * built once in init. The AppletParameters object is created here and handed to the panel before
 * its init runs, so both read the same SucceedFunction name. When the panel finishes signing, it
 * calls FinishHim, which hides the frame and passes the returned value to that page function.
 */
package Sign;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;

public class Logon extends JApplet implements ActionListener
{
	JButton _button;
	JFrame _frame;
	AppletParameters _params;

	@Override
	public void init()
	{

		_button = new JButton("E-\u00ef\u00bf\u00bdmza \u00ef\u00bf\u00bdle Giri\u00ef\u00bf\u00bd");

		_button.setSize(120, 30);
		add(_button);
		_button.addActionListener(this);
		setSize(120, 32);

		_frame = new JFrame("\u00ef\u00bf\u00bdmzala");
		// Hiding rather than disposing lets the button show the same frame again.
		_frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

		LogonPin logonPin = new LogonPin(this);

		// Setting AParameters before logonPin.init() makes the panel's own initializeParams return
		// early and reuse this object.
		initializeParams();
		logonPin.AParameters = _params;
		logonPin.init();

		_frame.getContentPane().add(logonPin, BorderLayout.CENTER);

		_frame.pack();
		_frame.setLocationRelativeTo(null);

	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		try
		{
			_frame.setVisible(true);
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Called by LogonPin only when its result is non-null.
	 */
	public void FinishHim(String TcNo)
	{
		_frame.setVisible(false);
		ESignatureUtil.CallPage(this, _params.SucceedFunction, TcNo);
	}

	private void initializeParams()
	{
		_params = new AppletParameters();
		try
		{
			// A missing or empty parameter falls back to the literal function name
			// "SucceedFunction".
			if (ESignatureUtil.isNotNullNotEmptyString(getParameter("SucceedFunction")))
				_params.SucceedFunction = getParameter("SucceedFunction");
			else
				_params.SucceedFunction = "SucceedFunction";
		}
		catch (Exception e)
		{

		}
	}
}
