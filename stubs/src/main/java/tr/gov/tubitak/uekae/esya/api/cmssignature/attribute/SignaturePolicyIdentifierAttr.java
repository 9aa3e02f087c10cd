/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import tr.gov.tubitak.uekae.esya.api.asn.profile.TurkishESigProfile;

public class SignaturePolicyIdentifierAttr implements IAttribute
{
	private final TurkishESigProfile profile;

	public SignaturePolicyIdentifierAttr(TurkishESigProfile profile)
	{
		this.profile = profile;
	}

	@Override
	public Attribute getAttribute()
	{
		// The stand-in holds no copy of the policy document, so the policy hash is taken over the policy's identifier
		ASN1ObjectIdentifier policyOid = new ASN1ObjectIdentifier(profile.getPolicyOid());
		byte[] hash;
		try
		{
			hash = MessageDigest.getInstance("SHA-256").digest(policyOid.getEncoded());
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		OtherHashAlgAndValue policyHash = new OtherHashAlgAndValue(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(hash));
		SignaturePolicyId policy = new SignaturePolicyId(policyOid, policyHash);
		return new Attribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, new DERSet(new SignaturePolicyIdentifier(policy)));
	}
}
