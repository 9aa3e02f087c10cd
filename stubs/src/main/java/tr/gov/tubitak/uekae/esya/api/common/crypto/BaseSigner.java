/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.common.crypto;

import java.security.PrivateKey;
import java.security.Signature;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

/** Makes SHA256withRSA signatures with a key that it holds (a card's, a phone's). */
public interface BaseSigner
{
	byte[] sign(byte[] data) throws ESYAException;

	static byte[] sign(PrivateKey key, byte[] data) throws ESYAException
	{
		try
		{
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(key);
			signature.update(data);
			return signature.sign();
		}
		catch (Exception e)
		{
			throw new ESYAException(e);
		}
	}
}
