/*
 * Stand-in for the mobile operators' signature service and the user's phone (an outside server and a device): signs
 * only for the phone numbers that it holds a key for (in mobile.p12, one alias a number) and only through the
 * operators that it knows.
 */
package tr.gov.tubitak.uekae.esya.api.mobilesignature;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

public class MobileSigner implements BaseSigner
{
	private static final List<String> OPERATORS = Arrays.asList("turkcell", "vodafone", "avea", "turktelekom");
	private static final char[] PHONES_PASSWORD = "mobilestore".toCharArray();

	private final PrivateKey key;
	private final ECertificate certificate;

	public MobileSigner(String phoneNumber, String operator) throws ESYAException
	{
		if (operator == null || !OPERATORS.contains(operator.toLowerCase()))
			throw new ESYAException("Unknown mobile operator: " + operator);
		try
		{
			KeyStore phones = KeyStore.getInstance("PKCS12");
			phones.load(MobileSigner.class.getResourceAsStream("/mobile.p12"), PHONES_PASSWORD);
			if (phoneNumber == null || !phones.isKeyEntry(phoneNumber))
				throw new ESYAException("No mobile signature for the phone " + phoneNumber + " at " + operator);
			key = (PrivateKey) phones.getKey(phoneNumber, PHONES_PASSWORD);
			certificate = new ECertificate((X509Certificate) phones.getCertificate(phoneNumber));
		}
		catch (ESYAException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ESYAException(e);
		}
	}

	public ECertificate getSignerCertificate()
	{
		return certificate;
	}

	@Override
	public byte[] sign(byte[] data) throws ESYAException
	{
		return BaseSigner.sign(key, data);
	}
}
