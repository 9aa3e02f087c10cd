/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.cmssignature.signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.cmssignature.CMSSignatureException;
import tr.gov.tubitak.uekae.esya.api.cmssignature.ISignable;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.IAttribute;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSClient;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;

/** CAdES signed data made with BouncyCastle: BES, ES-XLong (signature time-stamp, certificate values) and ES-A. */
public class BaseSignedData
{
	static final ASN1ObjectIdentifier ARCHIVE_TIMESTAMP_V2 = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.48");

	private ISignable content;
	private boolean encapsulated = true;
	private CMSSignedData signedData;

	public BaseSignedData()
	{
	}

	/** Reads the encoded signed data; what follows it (as the padding of a PDF signature) is left alone. */
	public BaseSignedData(byte[] encoded) throws CMSSignatureException
	{
		try (ASN1InputStream in = new ASN1InputStream(encoded))
		{
			signedData = new CMSSignedData(ContentInfo.getInstance(in.readObject()));
		}
		catch (Exception e)
		{
			throw new CMSSignatureException(e);
		}
	}

	public void addContent(ISignable content)
	{
		addContent(content, true);
	}

	/** A content that is not encapsulated gives a detached signature. */
	public void addContent(ISignable content, boolean encapsulated)
	{
		this.content = content;
		this.encapsulated = encapsulated;
	}

	public void addSigner(ESignatureType type, ECertificate cert, BaseSigner signer, List<IAttribute> optionalAttributes, Map<String, Object> params) throws CMSSignatureException
	{
		try
		{
			X509Certificate x509 = cert.asX509Certificate();
			// Only the certificate's validity dates are checked here, unlike the library, which
			// validates the certificate against its validation policy; this stub never reads
			// P_CERT_VALIDATION_POLICY when signing.
			if (!Boolean.FALSE.equals(params.get(EParameters.P_VALIDATE_CERTIFICATE_BEFORE_SIGNING)))
				x509.checkValidity();
			ASN1EncodableVector attributes = new ASN1EncodableVector();
			byte[] certHash = MessageDigest.getInstance("SHA-256").digest(x509.getEncoded());
			attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(new ESSCertIDv2(certHash)))));
			if (optionalAttributes != null)
				for (IAttribute attribute : optionalAttributes)
					attributes.add(attribute.getAttribute());
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
					.build(contentSigner(signer), x509));
			generator.addCertificate(new JcaX509CertificateHolder(x509));
			signedData = generator.generate(new CMSProcessableByteArray(content.getContentData()), encapsulated);
			if (type != ESignatureType.TYPE_BES)
				convert(type, params);
		}
		catch (CMSSignatureException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new CMSSignatureException(e);
		}
	}

	private static ContentSigner contentSigner(BaseSigner signer)
	{
		// The algorithm is always SHA256withRSA, whatever the signer's key, whereas the library
		// can also sign with other algorithms.
		AlgorithmIdentifier algorithm = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
		ByteArrayOutputStream toBeSigned = new ByteArrayOutputStream();
		return new ContentSigner()
		{
			@Override
			public AlgorithmIdentifier getAlgorithmIdentifier()
			{
				return algorithm;
			}

			@Override
			public OutputStream getOutputStream()
			{
				return toBeSigned;
			}

			@Override
			public byte[] getSignature()
			{
				try
				{
					return signer.sign(toBeSigned.toByteArray());
				}
				catch (ESYAException e)
				{
					throw new RuntimeOperatorException(e.getMessage(), e);
				}
			}
		};
	}

	/** Upgrades the signature: ES-XLong adds a signature time-stamp and the certificate values; ES-A, on an ES-XLong, an archive time-stamp over all of it. */
	public void convert(ESignatureType type, Map<String, Object> params) throws CMSSignatureException
	{
		try
		{
			TSSettings settings = (TSSettings) params.get(EParameters.P_TSS_INFO);
			if (settings == null)
				throw new CMSSignatureException("No time-stamp server settings (P_TSS_INFO) for " + type);
			SignerInformation signerInfo = signedData.getSignerInfos().iterator().next();
			AttributeTable unsigned = signerInfo.getUnsignedAttributes() == null ? new AttributeTable(new ASN1EncodableVector()) : signerInfo.getUnsignedAttributes();
			if (type == ESignatureType.TYPE_ESA && unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) == null)
			{
				convert(ESignatureType.TYPE_ESXLong, params);
				convert(type, params);
				return;
			}
			TSClient client = new TSClient();
			// Unlike CAdES archive-time-stamp-v2, whose imprint covers a defined set of fields of
			// the signed data, this stub stamps the digest of the whole encoded signed data.
			if (type == ESignatureType.TYPE_ESA)
				unsigned = unsigned.add(ARCHIVE_TIMESTAMP_V2, ContentInfo.getInstance(client.timestamp(signedData.getEncoded(), settings)));
			else
			{
				byte[] token = client.timestamp(signerInfo.getSignature(), settings);
				ASN1EncodableVector certificates = new ASN1EncodableVector();
				for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null))
					certificates.add(holder.toASN1Structure());
				for (X509CertificateHolder holder : new TimeStampToken(new CMSSignedData(token)).getCertificates().getMatches(null))
					certificates.add(holder.toASN1Structure());
				// The ES-XLong made here carries only the signature time-stamp and certificate
				// values; per CAdES, the library's also carries complete certificate and
				// revocation references and revocation values.
				unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, ContentInfo.getInstance(token))
						.add(PKCSObjectIdentifiers.id_aa_ets_certValues, new DERSequence(certificates));
			}
			SignerInformation upgraded = SignerInformation.replaceUnsignedAttributes(signerInfo, unsigned);
			signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(upgraded));
		}
		catch (CMSSignatureException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new CMSSignatureException(e);
		}
	}

	public List<ECertificate> getCertificates() throws CMSSignatureException
	{
		List<ECertificate> certificates = new ArrayList<ECertificate>();
		try
		{
			for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null))
				certificates.add(new ECertificate(new JcaX509CertificateConverter().getCertificate(holder)));
		}
		catch (Exception e)
		{
			throw new CMSSignatureException(e);
		}
		return certificates;
	}

	public byte[] getEncoded() throws IOException
	{
		return signedData.getEncoded();
	}
}
