/*
 * Stand-in for the e-signature library's smart card layer (the library is not served by any registry, the card is
 * a device): plays a card from the PKCS#12 file that the setting esya.card (system property, or the environment
 * variable ESYA_CARD) names; the file's password is the card's PIN.
 */
package tr.gov.tubitak.uekae.esya.api.smartcard;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

public class SmartCard
{
	private final File file;
	private final KeyStore keyStore;
	private PrivateKey loggedInKey;

	/** Opens the card in the reader, through APDU or PKCS#11 and, if given, as the static card type. */
	public SmartCard(boolean apdu, String cardType) throws ESYAException
	{
		file = inReader();
		if (file == null)
			throw new ESYAException("No smart card found in the card reader");
		System.out.println("Card opened through " + (apdu ? "APDU" : "PKCS#11") + (cardType == null ? "" : " as " + cardType));
		try (InputStream in = new FileInputStream(file))
		{
			keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, null);
		}
		catch (Exception e)
		{
			throw new ESYAException(e);
		}
	}

	private static File inReader()
	{
		String setting = System.getProperty("esya.card", System.getenv("ESYA_CARD"));
		return setting != null && new File(setting).isFile() ? new File(setting).getAbsoluteFile() : null;
	}

	/** Whether this card is still in the reader. */
	public boolean isPresent()
	{
		return file.equals(inReader());
	}

	public List<ECertificate> getCertificates() throws ESYAException
	{
		List<ECertificate> certificates = new ArrayList<ECertificate>();
		try
		{
			for (String alias : Collections.list(keyStore.aliases()))
				certificates.add(new ECertificate((X509Certificate) keyStore.getCertificate(alias)));
		}
		catch (Exception e)
		{
			throw new ESYAException(e);
		}
		return certificates;
	}

	/** Logs in with the PIN; the signer signs with the certificate's key until logout. */
	public BaseSigner getSigner(String pin, ECertificate cert) throws ESYAException
	{
		try
		{
			loggedInKey = (PrivateKey) keyStore.getKey(keyStore.getCertificateAlias(cert.asX509Certificate()), pin == null ? null : pin.toCharArray());
		}
		catch (Exception e)
		{
			throw new ESYAException("Card login failed: wrong PIN");
		}
		return data ->
		{
			if (loggedInKey == null)
				throw new ESYAException("Card session closed: log in first");
			return BaseSigner.sign(loggedInKey, data);
		};
	}

	public void logout()
	{
		loggedInKey = null;
	}
}
