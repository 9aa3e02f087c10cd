/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.cmssignature;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class CMSSignatureException extends ESYAException
{
	public CMSSignatureException(String message)
	{
		super(message);
	}

	public CMSSignatureException(Exception cause)
	{
		super(cause);
	}
}
