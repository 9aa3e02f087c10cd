/*
 * Shows a single sign button that packs and reveals a frame. In init it reads page parameters into
 * AppletParameters, filling defaults for PostURL, Fileurl, SucceedFunction and SignType. Its
 * public methods are callbacks that forward outcomes to the page functions named by those
 * parameters through ESignatureUtil.CallPage, or show the error directly. It also acts as its own
 * AppletStub for resizing.
 */
package Sign;

import java.applet.AppletStub;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;

public class SignButton extends JApplet implements ActionListener, AppletStub
{

	JButton _button;
	JFrame _frame;
	AppletParameters _params;

	@Override
	public void init()
	{

		_button = new JButton("\u00ef\u00bf\u00bdmzala");

		_button.setSize(80, 30);
		add(_button);
		_button.addActionListener(this);
		setSize(90, 32);

		_frame = new JFrame("\u00ef\u00bf\u00bdmzala");
		// Closing this frame ends the whole Java process, unlike the hide-on-close frame in Logon.
		_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		initializeParams();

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
	 * Passes the given file names to the page's SucceedFunction, which always has a value after
	 * initializeParams.
	 */
	public void SignSucceed(String filenames)
	{
		ESignatureUtil.CallPage(this, _params.SucceedFunction, filenames);
	}

	/**
	 * Routes the message to the page's ErrorFunction when one was configured; otherwise it shows
	 * the message to the user.
	 */
	public void ErrorFunction(String error)
	{
		if (ESignatureUtil.isNotNullNotEmptyString(_params.ErrorFunction))
			ESignatureUtil.CallPage(this, _params.ErrorFunction, error);
		else
			ESignatureUtil.ShowError(error);
	}

	/**
	 * Does nothing unless SignBeginFunction was given, and then calls it with an empty argument.
	 */
	public void SignBegin()
	{
		if (ESignatureUtil.isNotNullNotEmptyString(_params.SignBeginFunction))
			ESignatureUtil.CallPage(this, _params.SignBeginFunction, "");
	}

	/**
	 * May hold several URLs separated by commas, as the default does.
	 */
	public String GetSignableFiles()
	{
		return _params.Fileurl;
	}

	/**
	 * Each parameter is taken only when non-null and non-empty. Optional callbacks and time-stamp
	 * settings stay unset when absent. An unexpected exception stops the remaining reads silently
	 * and leaves later fields unset.
	 */
	private void initializeParams()
	{
		_params = new AppletParameters();
		try
		{

			if (ESignatureUtil.isNotNullNotEmptyString(getParameter("PostURL")))
				_params.Posturl = getParameter("PostURL");
			else
				_params.Posturl = "http://localhost:90/DocumentSign/SignedSave.aspx";

			if (ESignatureUtil.isNotNullNotEmptyString(getParameter("Fileurl")))
				_params.Fileurl = getParameter("Fileurl");
			else
				_params.Fileurl = "http://localhost:90/a.txt,http://localhost:90/b.txt";

			if (ESignatureUtil.isNotNullNotEmptyString(getParameter("SucceedFunction")))
			{
				_params.SucceedFunction = getParameter("SucceedFunction");
			}
			else
				_params.SucceedFunction = "SucceedFunction";

			if (ESignatureUtil.isNotNullNotEmptyString(getParameter("SignType")))
			{
				try
				{
					// valueOf needs an exact constant name; an unknown value such as "Foo" throws
					// IllegalArgumentException and falls back to Simple.
					_params.SignType = ESignType.valueOf(getParameter("SignType"));
				}
				catch (IllegalArgumentException e)
				{
					_params.SignType = ESignType.Simple;
				}
			}
			else
				_params.SignType = ESignType.Simple;

			if (ESignatureUtil.isNotNullNotEmptyString(getParameter("FileReturnsFunction")))
				_params.FileReturnsFunction = getParameter("FileReturnsFunction");

			if (ESignatureUtil.isNotNullNotEmptyString(getParameter("ErrorFunction")))
				_params.ErrorFunction = getParameter("ErrorFunction");

			if (ESignatureUtil.isNotNullNotEmptyString(getParameter("SignBeginFunction")))
				_params.SignBeginFunction = getParameter("SignBeginFunction");

			if (ESignatureUtil.isNotNullNotEmptyString(getParameter("TimeStampUrl")))
				_params.TimeStampUrl = getParameter("TimeStampUrl");

			if (ESignatureUtil.isNotNullNotEmptyString(getParameter("TimeStampUsername")))
				_params.TimeStampUsername = getParameter("TimeStampUsername");

			if (ESignatureUtil.isNotNullNotEmptyString(getParameter("TimeStampPassword")))
				_params.TimeStampPassword = getParameter("TimeStampPassword");


		}
		catch (Exception e)
		{

		}

	}

	/**
	 * AppletStub callback that applies the requested size to this applet itself.
	 */
	@Override
	public void appletResize(int width, int height)
	{
		resize(width, height);
	}



}
