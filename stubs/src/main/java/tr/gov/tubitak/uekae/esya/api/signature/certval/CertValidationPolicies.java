/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.signature.certval;

import java.util.HashMap;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;

/** The validation policy for each type of certificate. */
public class CertValidationPolicies extends HashMap<String, ValidationPolicy>
{
	public enum CertificateType
	{
		DEFAULT
	}

	public void register(String certificateType, ValidationPolicy policy)
	{
		put(certificateType, policy);
	}
}
