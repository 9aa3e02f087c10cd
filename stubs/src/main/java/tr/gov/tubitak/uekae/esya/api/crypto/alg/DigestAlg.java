/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.crypto.alg;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

public enum DigestAlg
{
	SHA256("SHA-256", NISTObjectIdentifiers.id_sha256);

	public final String name;
	public final ASN1ObjectIdentifier oid;

	DigestAlg(String name, ASN1ObjectIdentifier oid)
	{
		this.name = name;
		this.oid = oid;
	}
}
