/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.cmssignature.validation;

import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.cmssignature.CMSSignatureException;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;

/** Checks the signature and, as the policy says, that the signer certificate was valid at signing time. */
public class SignedDataValidation
{
	public SignedDataValidationResult verify(byte[] signature, Map<String, Object> params) throws CMSSignatureException
	{
		try
		{
			CMSSignedData signedData = new CMSSignedData(signature);
			SignerInformation signerInfo = signedData.getSignerInfos().iterator().next();
			X509CertificateHolder holder = (X509CertificateHolder) signedData.getCertificates().getMatches(signerInfo.getSID()).iterator().next();
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
			JcaSimpleSignerInfoVerifierBuilder verifier = new JcaSimpleSignerInfoVerifierBuilder();
			ValidationPolicy policy = (ValidationPolicy) params.get(EParameters.P_CERT_VALIDATION_POLICY);
			String status;
			boolean valid;
			try
			{
				// Only the first signer is checked, and its certificate at most for its dates at
				// signing time, with no chain or revocation checks as the library makes under the
				// policy.
				valid = signerInfo.verify(policy.checksValidityAtSigningTime() ? verifier.build(holder) : verifier.build(cert.getPublicKey()));
				status = valid ? "signature valid" : "signature invalid";
			}
			catch (Exception e)
			{
				valid = false;
				status = "signature invalid: " + e.getMessage();
			}
			return new SignedDataValidationResult(cert.getSubjectX500Principal().toString(), status, valid ? SignedData_Status.ALL_VALID : SignedData_Status.NOT_ALL_VALID);
		}
		catch (Exception e)
		{
			throw new CMSSignatureException(e);
		}
	}
}
