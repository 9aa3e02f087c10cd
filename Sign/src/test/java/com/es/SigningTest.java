/*
 * Runs the signing service on port 8086 against DysServer on 8090 and TimeStampServer on 8091,
 * calls its endpoints over HTTP, and checks with Bouncy Castle and PDFBox what DysServer kept in
 * dys/posted. startServices writes the documents, licence, policy file and a blank PDF before any
 * service starts. posted() picks out the files that a single call added, verified and verifiedCard
 * check a CMS signature and its signer against the card certificate, and assertStamps checks
 * time-stamp tokens against tsa.p12. Some tests null the static ESignature.tsSettings and test
 * order is not fixed, so each time-stamping test calls INITIALIZE first.
 */
package com.es;

import static com.es.ServiceTest.get;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DysServer;
import standin.TimeStampServer;
import tr.gov.tubitak.uekae.esya.api.asn.profile.TurkishESigProfile;

public class SigningTest {
	static final String SIGNER = "http://localhost:8086/ees/signer/";
	static final String DYS = "http://localhost:8090/";
	static final String POST = DYS + "SignedSave.aspx";
	/**
	 * The timestamp parameter points at TimeStampServer, and dysapppath is where the service
	 * fetches its configuration files; a later test shows lisans.xml and certval-policy.xml
	 * appearing in the working directory.
	 */
	static final String INITIALIZE = SIGNER + "InitiliazeCert?timestamp=http://localhost:8091,1,password&xlong=true&dysapppath=" + DYS;
	static final File DYS_FOLDER = new File("dys");
	static final File POSTED = new File(DYS_FOLDER, "posted");

	@BeforeAll
	public static void startServices() throws Exception {
		DYS_FOLDER.mkdirs();
		Files.writeString(new File(DYS_FOLDER, "a.txt").toPath(), "first document");
		Files.writeString(new File(DYS_FOLDER, "b.txt").toPath(), "second document");
		Files.writeString(new File(DYS_FOLDER, "lisans.xml").toPath(), "<lisans/>");
		// REPLACE_EXISTING lets a second run overwrite the policy file already copied into dys.
		Files.copy(SigningTest.class.getResourceAsStream("/certval-policy.xml"), new File(DYS_FOLDER, "certval-policy.xml").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// A one-page blank PDF is the source for the PAdES and mobile tests.
		try (PDDocument pdf = new PDDocument()) {
			pdf.addPage(new PDPage());
			pdf.save(new File(DYS_FOLDER, "doc.pdf"));
		}
		// Both HTTP servers are started before the service, so its first requests can reach them.
		DysServer.start(8090, DYS_FOLDER);
		TimeStampServer.start(8091);
		ServiceTest.start("8086");
	}

	// The files that the DYS kept from the last call
	static List<byte[]> posted(Runnable call) throws Exception {
		// DysServer names each kept file with a four-digit sequence number, so sorting by name
		// gives posting order. For example, with three files before and two posted by the call,
		// the new ones are 0004-… and 0005-… at indices 3 and 4. Anything posted by another thread
		// meanwhile would be counted too.
		int before = POSTED.list().length;
		call.run();
		File[] kept = POSTED.listFiles();
		Arrays.sort(kept);
		List<byte[]> result = new ArrayList<byte[]>();
		for (int i = before; i < kept.length; i++)
			result.add(Files.readAllBytes(kept[i].toPath()));
		return result;
	}

	/**
	 * Checked exceptions from get are rethrown as AssertionError, because a Runnable cannot throw
	 * them, and the service's answer text must equal expectedAnswer.
	 */
	static List<byte[]> posted(String request, String expectedAnswer) throws Exception {
		return posted(() -> {
			try {
				assertEquals(expectedAnswer, get(SIGNER + request));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	static X509Certificate certificate(InputStream keyStore, String password, String alias) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(keyStore, password == null ? null : password.toCharArray());
		return (X509Certificate) store.getCertificate(alias);
	}

	static X509Certificate cardCertificate() throws Exception {
		// The card is the PKCS12 file named by the esya.card property; its certificate sits under
		// the alias "card" and is read with no password.
		return certificate(new FileInputStream(System.getProperty("esya.card")), null, "card");
	}

	// The signer, once its signature is checked over the content with the certificate that the signature names
	static SignerInformation verified(CMSSignedData signedData, X509Certificate expectedSigner) throws Exception {
		// Only the first signer info is examined, so each signature is expected to hold one
		// signer.
		SignerInformation signer = signedData.getSignerInfos().iterator().next();
		// The certificate is looked up by the signer's own identifier and must equal the expected
		// one byte for byte. A signature made with some other key carried in the certificate bag
		// therefore fails here.
		X509CertificateHolder cert = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
		assertArrayEquals(expectedSigner.getEncoded(), cert.getEncoded());
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		return signer;
	}

	static SignerInformation verifiedCard(byte[] signature, String document) throws Exception {
		CMSSignedData signedData = new CMSSignedData(signature);
		// The encapsulated content must equal the file served by DysServer, so the service's CMS
		// signatures carry the document inside them.
		assertArrayEquals(Files.readAllBytes(new File(DYS_FOLDER, document).toPath()), (byte[]) signedData.getSignedContent().getContent());
		return verified(signedData, cardCertificate());
	}

	// The time-stamp token in the attribute, once it is checked with the time-stamp server's certificate over the data
	static void assertStamps(Attribute tokenAttribute, byte[] stamped) throws Exception {
		// The token is the attribute's first value, re-encoded and parsed as CMS signed data.
		TimeStampToken token = new TimeStampToken(new CMSSignedData(tokenAttribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
		// This is the same key store, alias and password that TimeStampServer signs with, so only
		// its tokens validate.
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(certificate(SigningTest.class.getResourceAsStream("/tsa.p12"), "tsastore", "tsa")));
		// The imprint is compared with a SHA-256 digest, so the service must request SHA-256
		// imprints.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(stamped), token.getTimeStampInfo().getMessageImprintDigest());
	}

	static Attribute unsigned(SignerInformation signer, ASN1ObjectIdentifier type) {
		// This gives null when the signer has no unsigned attributes at all, as well as when the
		// attribute is absent.
		return signer.getUnsignedAttributes() == null ? null : signer.getUnsignedAttributes().get(type);
	}

	@Test
	public void signDocumentPostsACadesBesSignatureMadeWithTheCard() throws Exception {
		List<byte[]> signed = posted("SignDocument?documentPath=" + DYS + "a.txt&pin=123456&xlong=false&Posturl=" + POST, "true");
		assertEquals(1, signed.size());
		// With xlong=false the signature is plain BES and carries no unsigned attributes
		// whatsoever.
		assertNull(verifiedCard(signed.get(0), "a.txt").getUnsignedAttributes());
	}

	@Test
	public void aWrongPinOrAMissingCardAnswersTheErrorText() throws Exception {
		String request = "SignDocument?documentPath=" + DYS + "a.txt&pin=000000&xlong=false&Posturl=" + POST;
		String card = System.getProperty("esya.card");
		try {
			assertTrue(get(SIGNER + request).contains("wrong PIN"));
			// A key store path that does not exist makes the service answer "No smart card found";
			// the finally block restores the real card for the other tests.
			System.setProperty("esya.card", "missing.p12");
			assertTrue(get(SIGNER + request.replace("000000", "123456")).contains("No smart card found"));
		} finally {
			System.setProperty("esya.card", card);
		}
	}

	@Test
	public void initiliazeCertFetchesTheConfigFilesUnlessNoDownloadThenTheLicenceIsRefused() throws Exception {
		File licence = new File("lisans.xml");
		// The licence is deleted so that only the download can create it again; the downloaded
		// content is still refused.
		licence.delete();
		assertTrue(get(INITIALIZE).startsWith("Licence refused"));
		assertTrue(licence.isFile() && new File("certval-policy.xml").isFile());
		licence.delete();
		// With noDownload set, nothing is fetched, so reading the absent licence fails and the
		// answer carries FileNotFoundException.
		ESignature.noDownload = true;
		try {
			assertTrue(get(INITIALIZE).contains("FileNotFoundException"));
			assertFalse(licence.exists());
		} finally {
			ESignature.noDownload = false;
		}
	}

	@Test
	public void signDocumentBesSignsAndPostsEachDocumentBehindTheLicence() throws Exception {
		// The endpoint stops at the licence, so the signing is then called in-process to check
		// that each comma-separated document is signed and posted in list order.
		assertTrue(get(SIGNER + "BESSinger?dysapppath=" + DYS + "&besdocumentPaths=" + DYS + "a.txt&BESpin=123456&PosturlBES=" + POST).startsWith("Licence refused"));
		List<byte[]> signed = posted(() -> {
			try {
				new ESignature().SignDocumentBES(DYS + "a.txt," + DYS + "b.txt", "123456", POST);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(2, signed.size());
		verifiedCard(signed.get(0), "a.txt");
		verifiedCard(signed.get(1), "b.txt");
	}

	@Test
	public void timeStampedSigningWithoutATimeStampServerAnswersTheErrorText() throws Exception {
		// Without time-stamp settings, xlong signing fails with the error text as the answer
		// instead of "true".
		ESignature.tsSettings = null;
		assertTrue(get(SIGNER + "SignDocument?documentPath=" + DYS + "a.txt&pin=123456&xlong=true&Posturl=" + POST).startsWith("No time-stamp server"));
	}

	@Test
	public void xlongSignaturesCarryATimeStampOverTheSignatureAndTheCertificateValues() throws Exception {
		get(INITIALIZE);
		SignerInformation signer = verifiedCard(posted("SignDocument?documentPath=" + DYS + "a.txt&pin=123456&xlong=true&Posturl=" + POST, "true").get(0), "a.txt");
		// The stamp's imprint is over the signature value itself, and the certificate values ride
		// along unsigned. Plain xlong names no signature policy.
		assertStamps(unsigned(signer, PKCSObjectIdentifiers.id_aa_signatureTimeStampToken), signer.getSignature());
		assertNotNull(unsigned(signer, PKCSObjectIdentifiers.id_aa_ets_certValues));
		assertNull(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId));

		// The P4 endpoint takes its own parameter names and time-stamps without an xlong flag.
		signer = verifiedCard(posted("SignDocumentP4?documentPathP4=" + DYS + "b.txt&pinP4=123456&PosturlP4=" + POST, "true").get(0), "b.txt");
		assertStamps(unsigned(signer, PKCSObjectIdentifiers.id_aa_signatureTimeStampToken), signer.getSignature());
		assertP4(signer);
	}

	static void assertP4(SignerInformation signer) {
		Attribute policy = signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
		SignaturePolicyIdentifier identifier = SignaturePolicyIdentifier.getInstance(policy.getAttrValues().getObjectAt(0));
		// The signed policy identifier must equal P4_1's policy OID.
		assertEquals(TurkishESigProfile.P4_1.getPolicyOid(), identifier.getSignaturePolicyId().getSigPolicyId().getId());
	}

	@Test
	public void multiDocumentSigningSignsEachDocumentAsItsKindNeeds() throws Exception {
		get(INITIALIZE);
		String documents = DYS + "a.txt," + DYS + "b.txt";
		// Both passes sign two documents; the signature time stamp on the second must be present
		// exactly when mxlong is true.
		for (String xlong : new String[] { "true", "false" }) {
			List<byte[]> signed = posted("MultiDocumentSign?mdocumentPaths=" + documents + "&mpin=123456&mxlong=" + xlong + "&Posturl=" + POST, "true");
			assertEquals(2, signed.size());
			assertEquals(xlong.equals("true"), unsigned(verifiedCard(signed.get(1), "b.txt"), PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null);
		}
		List<byte[]> signed = posted("MultiDocumentSignP4?mdocumentPathsP4=" + documents + "&mpinP4=123456&PosturlP4=" + POST, "true");
		assertP4(verifiedCard(signed.get(0), "a.txt"));
		assertP4(verifiedCard(signed.get(1), "b.txt"));
	}

	@Test
	public void signArchiveAddsAnArchiveTimeStampToEachKeptSignature() throws Exception {
		get(INITIALIZE);
		// The archive folder is emptied so that the single file listed below is this test's
		// signature.
		for (File kept : ESignature.ARCHIVE_FOLDER.listFiles())
			kept.delete();
		posted("SignDocument?documentPath=" + DYS + "a.txt&pin=123456&xlong=true&Posturl=" + POST, "true");
		Path kept = ESignature.ARCHIVE_FOLDER.listFiles()[0].toPath();
		byte[] before = Files.readAllBytes(kept);
		// Without time-stamp settings, SignArchive must fail and leave the kept signature
		// byte-for-byte unchanged.
		ESignature.tsSettings = null;
		assertTrue(get(SIGNER + "SignArchive").startsWith("No time-stamp server"));
		assertArrayEquals(before, Files.readAllBytes(kept));
		get(INITIALIZE);
		assertEquals("OK", get(SIGNER + "SignArchive"));
		SignerInformation signer = verifiedCard(Files.readAllBytes(kept), "a.txt");
		// The archive stamp's imprint must be over the whole signature file as it stood before
		// archiving, so the new attribute covers everything that was already there.
		assertStamps(unsigned(signer, new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.48")), before);
	}

	// The PDF's signature, checked over its byte range
	static SignerInformation verifiedPdf(byte[] pdf, PDSignature signature, X509Certificate expectedSigner) throws Exception {
		try (ASN1InputStream contents = new ASN1InputStream(signature.getContents())) {
			// The PDF's /Contents hold a detached CMS structure, and its signed content is the PDF
			// bytes inside the signature's byte range.
			return verified(new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)), ContentInfo.getInstance(contents.readObject())), expectedSigner);
		}
	}

	@Test
	public void padesSignaturesAreMadeUpgradedToXlongAndMadeByPhone() throws Exception {
		get(INITIALIZE);
		X509Certificate card = cardCertificate();
		posted("SignDocumentPADES?documentPath=" + DYS + "doc.pdf&pin=123456&Posturl=" + POST, "true");
		File[] kept = POSTED.listFiles();
		Arrays.sort(kept);
		// The sorted list's last entry is the PDF this call posted.
		File signedPdf = kept[kept.length - 1];
		try (PDDocument pdf = Loader.loadPDF(signedPdf)) {
			assertEquals(1, pdf.getSignatureDictionaries().size());
			verifiedPdf(Files.readAllBytes(signedPdf.toPath()), pdf.getLastSignatureDictionary(), card);
		}

		// The upgrade rewrites the kept file in place through its local path.
		assertEquals("true", get(SIGNER + "UpgradeDocumentPADES?documentPath=" + signedPdf.getAbsolutePath()));
		byte[] upgraded = Files.readAllBytes(signedPdf.toPath());
		try (PDDocument pdf = Loader.loadPDF(upgraded)) {
			List<PDSignature> signatures = pdf.getSignatureDictionaries();
			assertEquals(2, signatures.size());
			// The first signature must still verify over its own byte range after the upgrade
			// appended to the file.
			verifiedPdf(upgraded, signatures.get(0), card);
			assertEquals("ETSI.RFC3161", signatures.get(1).getSubFilter());
			try (ASN1InputStream token = new ASN1InputStream(signatures.get(1).getContents())) {
				// The second signature is a document time stamp whose contents are a bare token,
				// so it is wrapped in an attribute to reuse assertStamps over that signature's own
				// byte range.
				assertStamps(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(token.readObject())), signatures.get(1).getSignedContent(upgraded));
			}
			assertNotNull(pdf.getDocumentCatalog().getCOSObject().getDictionaryObject("DSS"));
		}

		File mobile = new File("mobile.pdf");
		// Mobile signing also works in place, so it gets a fresh copy of the blank PDF.
		Files.copy(new File(DYS_FOLDER, "doc.pdf").toPath(), mobile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		String request = "MobileSignDocumentPADES?documentPath=" + mobile.getAbsolutePath() + "&phoneNumber=05550000000&mOperator=vodafone";
		// An unknown phone number or an unknown operator is answered with its error text; only the
		// known pair signs, with the certificate stored under the phone number's alias in
		// mobile.p12.
		assertTrue(get(SIGNER + request.replace("05550000000", "05559999999")).startsWith("No mobile signature for the phone 05559999999"));
		assertTrue(get(SIGNER + request.replace("vodafone", "unknown")).startsWith("Unknown mobile operator"));
		assertEquals("true", get(SIGNER + request));
		try (PDDocument pdf = Loader.loadPDF(mobile)) {
			verifiedPdf(Files.readAllBytes(mobile.toPath()), pdf.getLastSignatureDictionary(), certificate(SigningTest.class.getResourceAsStream("/mobile.p12"), "mobilestore", "05550000000"));
		}
	}
}
