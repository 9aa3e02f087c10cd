/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.asn.x509;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

public class ECertificate
{
	private final X509Certificate certificate;

	public ECertificate(X509Certificate certificate)
	{
		this.certificate = certificate;
	}

	public X509Certificate asX509Certificate()
	{
		return certificate;
	}

	/** Qualified: its QC statements declare ETSI QC compliance. */
	public boolean isQualifiedCertificate()
	{
		byte[] extension = certificate.getExtensionValue(Extension.qCStatements.getId());
		if (extension == null)
			return false;
		for (Object statement : ASN1Sequence.getInstance(ASN1OctetString.getInstance(extension).getOctets()))
			if (QCStatement.getInstance(statement).getStatementId().equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance))
				return true;
		return false;
	}
}
