/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.certificate.validation.policy;

import java.io.InputStream;
import java.util.Properties;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

/**
 * A certificate validation policy, read from a properties XML file. The stand-in checks the signer certificate's
 * validity at signing time when "check.validity.at.signing.time" is true; chains and revocation need the CA's
 * servers and are not checked.
 */
public class ValidationPolicy
{
	private final Properties properties = new Properties();

	public ValidationPolicy(InputStream policyXml) throws ESYAException
	{
		try
		{
			properties.loadFromXML(policyXml);
		}
		catch (Exception e)
		{
			throw new ESYAException(e);
		}
	}

	public boolean checksValidityAtSigningTime()
	{
		return Boolean.parseBoolean(properties.getProperty("check.validity.at.signing.time"));
	}
}
