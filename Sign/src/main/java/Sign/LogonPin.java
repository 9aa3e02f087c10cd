/*
 * Provides a PIN-entry panel with an on-screen keypad, a countdown label and a sign button. Keypad
 * clicks reach actionPerformed, which edits the PIN text or, for the sign command, runs
 * SignDocuments. SignDocuments opens the smart card with the typed PIN, makes a BES CMS signature
 * over a fixed content and hands the encoding to validateFile. validateFile verifies the signature
 * and pulls one field out of the result text. A non-null value is passed back to the owning Logon
 * through FinishHim. The params map filled in init is the shared signing configuration, and a
 * Swing Timer counts down timeRemaining once a second, clearing the PIN when it runs out.
 */
package Sign;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Timer;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.cmssignature.CMSSignatureException;
import tr.gov.tubitak.uekae.esya.api.cmssignature.ISignable;
import tr.gov.tubitak.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.ESignatureType;
import tr.gov.tubitak.uekae.esya.api.cmssignature.validation.SignedDataValidation;
import tr.gov.tubitak.uekae.esya.api.cmssignature.validation.SignedDataValidationResult;
import tr.gov.tubitak.uekae.esya.api.cmssignature.validation.SignedData_Status;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.common.util.LicenseUtil;
import tr.gov.tubitak.uekae.esya.api.signature.certval.CertValidationPolicies;

public class LogonPin extends JApplet implements ActionListener
{
	JPanel panel;

	Timer timer;
	/**
	 * Seconds left on the countdown; decremented by CountdownTimerListener and reset to 90 when it
	 * reaches zero.
	 */
	int timeRemaining = 90;
	JLabel lblCountDown;
	JLabel lbl;
	JPasswordField txtPin;
	JPanel detailPanel;
	JButton _buttonSign;
	BaseSignedData bs;
	SignButton _signButton;
	/**
	 * Signing options filled in init and passed to addSigner for every signature.
	 */
	HashMap<String, Object> params = new HashMap<String, Object>();
	Logon _logon;
	/**
	 * Result of the last SignDocuments call; it is null after a failed signature or validation.
	 */
	public String TCKimlikNo = "";
	/**
	 * Assigned by Logon before init; if still null, initializeParams creates one.
	 */
	public AppletParameters AParameters;
	
	public LogonPin(Logon logon)
	{
		_logon = logon;
	}


	@SuppressWarnings("deprecation")
	@Override
	public void init()
	{
		initializeParams();
		GridBagConstraints gbc = new GridBagConstraints();
		detailPanel = new JPanel();
		detailPanel.setLayout(new GridBagLayout());
		detailPanel.setSize(140, 170);

		JPanel pnl = new JPanel();

		// The timer starts when init runs, which Logon does while building its frame, so the
		// countdown is already running before the frame is shown.
		timer = new Timer(1000, new CountdownTimerListener());
		timer.start();
		lblCountDown = new JLabel("Kalan S\u00ef\u00bf\u00bdre: 90");
		pnl.setBackground(new java.awt.Color(201, 227, 245));
		// The single gbc object is reused for every cell. Row 0 holds the countdown across three
		// columns, row 1 the label and PIN field, rows 2–4 digits 1–9, row 5 "0" and delete, and
		// row 6 the sign button.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridwidth = 3;
		gbc.gridy = 0;
		pnl.add(lblCountDown);
		detailPanel.add(pnl, gbc);

		JLabel lblPin = new JLabel(" Pin:");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		gbc.gridy = 1;
		detailPanel.add(lblPin, gbc);

		// Digits typed or clicked are masked on screen, but actionPerformed still reads them
		// through getText.
		txtPin = new JPasswordField();
		txtPin.setHorizontalAlignment(JTextField.CENTER);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.gridwidth = 2;
		gbc.gridy = 1;
		detailPanel.add(txtPin, gbc);

		JButton button1 = new JButton("1");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		gbc.gridy = 2;
		button1.addActionListener(this);
		detailPanel.add(button1, gbc);


		JButton button2 = new JButton("2");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.gridwidth = 1;
		gbc.gridy = 2;
		// These weights are never reset, so every component added after button2 also gets weightx
		// .01 and weighty .2.
		gbc.weightx = .01;
		gbc.weighty = .2;
		button2.addActionListener(this);
		detailPanel.add(button2, gbc);



		JButton button3 = new JButton("3");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 2;
		gbc.gridwidth = 1;
		gbc.gridy = 2;
		button3.addActionListener(this);
		detailPanel.add(button3, gbc);


		JButton button4 = new JButton("4");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		gbc.gridy = 3;
		button4.addActionListener(this);
		detailPanel.add(button4, gbc);

		JButton button5 = new JButton("5");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.gridwidth = 1;
		gbc.gridy = 3;
		button5.addActionListener(this);
		detailPanel.add(button5, gbc);

		JButton button6 = new JButton("6");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 2;
		gbc.gridwidth = 1;
		gbc.gridy = 3;
		button6.addActionListener(this);
		detailPanel.add(button6, gbc);

		JButton button7 = new JButton("7");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		gbc.gridy = 4;
		button7.addActionListener(this);
		detailPanel.add(button7, gbc);

		JButton button8 = new JButton("8");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.gridwidth = 1;
		gbc.gridy = 4;
		detailPanel.add(button8, gbc);
		button8.addActionListener(this);

		JButton button9 = new JButton("9");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 2;
		gbc.gridwidth = 1;
		gbc.gridy = 4;
		detailPanel.add(button9, gbc);
		button9.addActionListener(this);

		JButton button0 = new JButton("0");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		gbc.gridy = 5;
		button0.addActionListener(this);
		detailPanel.add(button0, gbc);

		JButton buttonDelete = new JButton("<Sil");
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		gbc.gridx = 1;
		gbc.gridy = 5;
		buttonDelete.addActionListener(this);
		detailPanel.add(buttonDelete, gbc);



		add(detailPanel);

		_buttonSign = new JButton("\u00ef\u00bf\u00bdmzala");
		_buttonSign.addActionListener(this);
		_buttonSign.setBackground(new java.awt.Color(127, 186, 0));
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = 6;
		detailPanel.add(_buttonSign, gbc);
		add(detailPanel);

		setSize(140, 170);


		try
		{
			new ESignatureUtil(null);
			LicenseUtil.setLicenseXml(ESignatureUtil.getFile("lisans.xml"));
			// Certificate checking is turned off for signing here; validateFile checks the result
			// afterwards with the same policy. Any failure is shown to the user and may leave
			// params only partly filled.
			params.put(EParameters.P_VALIDATE_CERTIFICATE_BEFORE_SIGNING, false);
			params.put(EParameters.P_CERT_VALIDATION_POLICY, ESignatureUtil.getPolicy());
			params.put(EParameters.P_FORCE_STRICT_REFERENCE_USE, true);
			params.put(EParameters.P_GRACE_PERIOD, true);
		}
		catch (Exception e)
		{
			ESignatureUtil.ShowError(e.toString());
		}


	}

	/**
	 * Dispatches on the action command string. The sign command disables the button, signs
	 * synchronously and then restores the button. The delete command drops one character, and
	 * every other command is treated as a digit.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getActionCommand() == "\u00ef\u00bf\u00bdmzala")
		{
			_buttonSign.setText("Bekleyiniz...");
			_buttonSign.enable(false);
			SignDocuments();
			_buttonSign.setText("\u00ef\u00bf\u00bdmzala");
			_buttonSign.enable(true);
		}
		if (evt.getActionCommand() == "\u00ef\u00bf\u00bdptal")
		{
			try
			{
				timer = new Timer(1000, new CountdownTimerListener());
				timer.start();
				txtPin.setText("");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Any command other than the three named ones comes from a digit button, so its label is
		// appended; with "12" in the field, clicking "3" gives "123".
		if (evt.getActionCommand() != "\u00ef\u00bf\u00bdmzala" && evt.getActionCommand() != "<Sil" && evt.getActionCommand() != "\u00ef\u00bf\u00bdptal")
			txtPin.setText(txtPin.getText() + evt.getActionCommand());
		if (evt.getActionCommand() == "<Sil")
		{
			String lastText = "";
			try
			{
				// On an empty field substring(0, -1) throws; the catch keeps lastText as "", so
				// the field simply stays empty.
				lastText = txtPin.getText().substring(0, txtPin.getText().length() - 1);
			}
			catch (Exception e)
			{
			}
			txtPin.setText(lastText);
		}
	}

	/**
	 * The PIN text is used once to obtain the card signer. Inner failures during signing or
	 * validation set TCKimlikNo to null, and the card session is logged out before FinishHim is
	 * considered. Failures reaching the card land in the outer catch.
	 */
	@SuppressWarnings("deprecation")
	public void SignDocuments()
	{
		try
		{
			SmartCardManager.getInstance();
			// APDU mode is selected before the certificate and signer are requested from the card.
			SmartCardManager.useAPDU(true);	
			ECertificate cert = SmartCardManager.getInstance().getSignatureCertificate(true, false);
			BaseSigner signer = SmartCardManager.getInstance().getSigner(txtPin.getText(), cert);

			try
			{
				// A local BaseSignedData is used here; the bs field is not touched.
				BaseSignedData bs = new BaseSignedData();	
				// The signed content is the constant UTF-8 bytes of "a"; the value that matters is
				// read back from the validation result of this signature.
				ISignable externalContent = new SignableByteArray("a".getBytes("UTF-8"));
				bs.addContent(externalContent);
				bs.addSigner(ESignatureType.TYPE_BES, cert, signer, null, params);
				byte[] signedDocument = bs.getEncoded();
				TCKimlikNo=validateFile(signedDocument);
			}
			catch (Exception e)
			{
				ESignatureUtil.ShowError(e.toString());
				TCKimlikNo = null;
			}
			SmartCardManager.getInstance().logout();
			if (TCKimlikNo != null)
				_logon.FinishHim(TCKimlikNo);

		}
		catch (Exception e)
		{
			// _signButton receives the error when set; otherwise the message is shown only if
			// AParameters names no ErrorFunction.
			if (_signButton == null)
			{
				if (ESignatureUtil.isNotNullNotEmptyString(AParameters.ErrorFunction))
				{

				}
			}
			else
			{
				_signButton.ErrorFunction(e.toString());

			}
			if (_signButton == null && !ESignatureUtil.isNotNullNotEmptyString(AParameters.ErrorFunction))
			{
				ESignatureUtil.ShowError(e.toString());
			}
		}
	}

	/**
	 * Pre-decrements on each one-second tick: starting at 90, the first tick shows 89. After the
	 * 90th tick the value is 0, so the label and counter go back to 90 and the PIN field is
	 * cleared.
	 */
	public class CountdownTimerListener implements ActionListener
	{
		CountdownTimerListener()
		{
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (--timeRemaining > 0)
			{
				lblCountDown.setText("Kalan S\u00ef\u00bf\u00bdre: " + String.valueOf(timeRemaining));
			}
			else
			{
				lblCountDown.setText("Kalan S\u00ef\u00bf\u00bdre: 90");
				timeRemaining = 90;
				timer.start();
				txtPin.setText("");
			}
		}
	}

	/**
	 * Returns at once when Logon has already supplied AParameters, so only a standalone panel
	 * reads its own SucceedFunction parameter.
	 */
	private void initializeParams()
	{

		if (AParameters != null)
			return;
		AParameters = new AppletParameters();

		try
		{
			if (ESignatureUtil.isNotNullNotEmptyString(getParameter("SucceedFunction")))
			{
				AParameters.SucceedFunction = getParameter("SucceedFunction");
			}
			else
				AParameters.SucceedFunction = "SucceedFunction";

		}
		catch (Exception e)
		{

		}

	}
	
	/**
	 * Verifies the encoded signature with the same validation policy, also registered as the
	 * default certificate-type policy, and with grace ignored. Any status other than ALL_VALID
	 * throws with the result text as message.
	 */
	public String validateFile(byte[] signature) throws ESYAException, CMSSignatureException{
		//create parameters needed for signature validation
		java.util.Hashtable<String, Object> params = new java.util.Hashtable<String, Object>();
		params.put(EParameters.P_CERT_VALIDATION_POLICY, ESignatureUtil.getPolicy());
		params.put(EParameters.P_FORCE_STRICT_REFERENCE_USE,true);
		params.put(EParameters.P_IGNORE_GRACE, true);


		CertValidationPolicies certificateValidationPolicies = new CertValidationPolicies();
		certificateValidationPolicies.register(CertValidationPolicies.CertificateType.DEFAULT.toString(),ESignatureUtil.getPolicy());
		params.put(EParameters.P_CERT_VALIDATION_POLICIES, certificateValidationPolicies);

		SignedDataValidation sdv = new SignedDataValidation();
		SignedDataValidationResult sdvr = sdv.verify(signature, params);
		String validationResult = sdvr.toString();
		if (sdvr.getSDStatus() != SignedData_Status.ALL_VALID)
			throw new CMSSignatureException(validationResult);
		
		//the value is taken from the second "key=value" field of the result text
		String[] firstSplit = validationResult.split(",");
		String[] secondSplit = firstSplit[1].split("=");
		if (secondSplit.length>1) {
			return secondSplit[1];
		}else{
			return "";
		}
	}
}
