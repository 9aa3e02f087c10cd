/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.common.util;

import java.io.InputStream;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class LicenseUtil
{
	/** The stand-in cannot verify a licence, so it refuses every one. */
	public static void setLicenseXml(InputStream licence) throws ESYAException
	{
		throw new ESYAException("Licence refused: the library stand-in cannot verify a licence");
	}
}
