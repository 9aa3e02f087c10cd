/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.infra.tsclient;

import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;

/** A time-stamp server: its address, the user's number and password (which the stand-in server does not ask for), and the digest to stamp. */
public class TSSettings
{
	final String hostUrl;
	final DigestAlg digestAlg;

	public TSSettings(String hostUrl, int userId, String password, DigestAlg digestAlg)
	{
		this.hostUrl = hostUrl;
		this.digestAlg = digestAlg;
	}
}
