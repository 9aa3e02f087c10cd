/*
 * Signs documents with a smart card or a mobile signer and sends the results on. InitiliazeCert or
 * InitiliazeCertForBES runs first: they fetch the config files, load the license and, for the
 * former, keep a time-stamp server in static tsSettings that every timestamped path reads. sign
 * builds one CAdES signature per document, keeps a copy in the archive folder and posts it;
 * SignArchive later upgrades those copies to ES-A. The PAdES paths embed a CAdES-BES into the PDF
 * as an incremental update, and upgradePADESBESToXLONG adds certificates and a document time-stamp
 * to an already signed PDF.
 */
package com.es;

import Sign.ESignatureUtil;
import Sign.SmartCardManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import tr.gov.tubitak.uekae.esya.api.asn.profile.TurkishESigProfile;
import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.IAttribute;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.SignaturePolicyIdentifierAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.SigningTimeAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.ESignatureType;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.common.util.LicenseUtil;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSClient;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;
import tr.gov.tubitak.uekae.esya.api.mobilesignature.MobileSigner;
import tr.gov.tubitak.uekae.esya.asn.util.AsnIO;

public class ESignature {
	/**
	 * When true, no download happens and the config files already in the working folder, or the
	 * shipped ones, are used.
	 */
	public static boolean noDownload = false;
	// The time-stamp server that InitiliazeCert was given
	static TSSettings tsSettings;
	// A copy of each CAdES signature made here is kept for SignArchive
	static final File ARCHIVE_FOLDER = new File(System.getProperty("user.dir"), "imzalar");

	/** timestamp: the time-stamp server's address, user number and password, comma-separated. */
	public void InitiliazeCert(String timestamp, String dysapppath) throws Exception {
		// Needs at least three parts: "host, 12, pass" gives address host, user 12 and password
		// pass; fewer parts or a non-number user throw before tsSettings is replaced.
		String[] settings = timestamp.split(",");
		tsSettings = new TSSettings(settings[0].trim(), Integer.parseInt(settings[1].trim()), settings[2].trim(), DigestAlg.SHA256);
		InitiliazeCertForBES(dysapppath);
	}

	public void InitiliazeCertForBES(String dysapppath) throws Exception {
		// Built only for its download side effect; null makes the constructor skip it.
		new ESignatureUtil(noDownload ? null : dysapppath);
		// Read after the download so a freshly fetched copy wins over the shipped one.
		LicenseUtil.setLicenseXml(ESignatureUtil.getFile("lisans.xml"));
	}

	public void SignDocument(String documentPath, String pin, boolean xlong, String posturl) throws Exception {
		// xlong picks ES-XLong, which needs the time-stamp server; only the P4 variants add a
		// policy identifier.
		sign(new String[] { documentPath }, pin, xlong ? ESignatureType.TYPE_ESXLong : ESignatureType.TYPE_BES, null, posturl);
	}

	public void SignDocumentBESForKEP(String documentPath, String pin, String posturl) throws Exception {
		sign(new String[] { documentPath }, pin, ESignatureType.TYPE_BES, null, posturl);
	}

	public void SignDocumentP4(String documentPath, String pin, String posturl) throws Exception {
		sign(new String[] { documentPath }, pin, ESignatureType.TYPE_ESXLong, TurkishESigProfile.P4_1, posturl);
	}

	public void SignDocumentMulti(String documentPaths, String pin, boolean xlong, String posturl) throws Exception {
		// Split on commas with no escaping, so a path holding a comma becomes two; sign trims each
		// piece.
		sign(documentPaths.split(","), pin, xlong ? ESignatureType.TYPE_ESXLong : ESignatureType.TYPE_BES, null, posturl);
	}

	public void SignDocumentMultiP4(String documentPaths, String pin, String posturl) throws Exception {
		sign(documentPaths.split(","), pin, ESignatureType.TYPE_ESXLong, TurkishESigProfile.P4_1, posturl);
	}

	public void SignDocumentBES(String documentPaths, String pin, String posturl) throws Exception {
		sign(documentPaths.split(","), pin, ESignatureType.TYPE_BES, null, posturl);
	}

	// Signs each document with one card login and posts each signed file to posturl
	private void sign(String[] documentPaths, String pin, ESignatureType type, TurkishESigProfile profile, String posturl) throws Exception {
		// Any type but BES asks for the time-stamp settings, so XLong and P4 signing fail here,
		// before the card is touched, when none was set.
		HashMap<String, Object> params = parameters(type != ESignatureType.TYPE_BES);
		List<IAttribute> optionalAttributes = new ArrayList<IAttribute>();
		// One signing time, taken once, is shared by every document in the batch.
		optionalAttributes.add(new SigningTimeAttr(Calendar.getInstance()));
		if (profile != null)
			optionalAttributes.add(new SignaturePolicyIdentifierAttr(profile));
		ECertificate signerCert = SmartCardManager.getInstance().getSignatureCertificate(true, false);
		// One PIN login serves all documents; the finally logs out even when a document fails
		// midway, and documents already posted stay posted.
		BaseSigner signer = SmartCardManager.getInstance().getSigner(pin, signerCert);
		try {
			for (String documentPath : documentPaths) {
				BaseSignedData bs = new BaseSignedData();
				bs.addContent(new SignableByteArray(read(documentPath.trim())));
				bs.addSigner(type, signerCert, signer, optionalAttributes, params);
				byte[] signed = bs.getEncoded();
				// The folder is made on demand; the nanoTime name keeps the copies of one batch
				// apart.
				ARCHIVE_FOLDER.mkdirs();
				AsnIO.dosyayaz(signed, new File(ARCHIVE_FOLDER, System.nanoTime() + ".p7s").getPath());
				// The copy is written before posting, so a failed post still leaves it for
				// SignArchive.
				post(posturl, signed);
			}
		} finally {
			SmartCardManager.getInstance().logout();
		}
	}

	private static HashMap<String, Object> parameters(boolean timeStamped) throws ESYAException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The policy is read anew on each call, so a replaced policy file applies to the next
		// signing.
		params.put(EParameters.P_CERT_VALIDATION_POLICY, ESignatureUtil.getPolicy());
		if (timeStamped)
			params.put(EParameters.P_TSS_INFO, timeStampServer());
		return params;
	}

	private static TSSettings timeStampServer() throws ESYAException {
		if (tsSettings == null)
			throw new ESYAException("No time-stamp server: InitiliazeCert has not been given one");
		return tsSettings;
	}

	// An http(s) address or a local path
	private static byte[] read(String documentPath) throws IOException {
		if (documentPath.matches("(?i)https?://.*")) {
			try (InputStream in = new URL(documentPath).openStream()) {
				return in.readAllBytes();
			}
		}
		return Files.readAllBytes(Paths.get(documentPath));
	}

	private static void post(String posturl, byte[] signed) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(posturl).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(signed);
		}
		// Integer division groups statuses by hundreds: 204/100 is 2 and passes, while 302/100 is
		// 3 and throws.
		if (connection.getResponseCode() / 100 != 2)
			throw new IOException("Posting the signed file to " + posturl + " answered " + connection.getResponseCode());
	}

	/** Upgrades each kept CAdES signature to ES-A, in place. */
	public void SignArchive() throws Exception {
		// listFiles gives null when the folder doesn't exist, that is, before anything was signed
		// here.
		File[] kept = ARCHIVE_FOLDER.listFiles();
		if (kept == null)
			return;
		HashMap<String, Object> params = parameters(true);
		for (File file : kept) {
			// Each file is parsed as a signature; one that fails stops the loop, leaving the files
			// before it upgraded.
			BaseSignedData bs = new BaseSignedData(Files.readAllBytes(file.toPath()));
			bs.convert(ESignatureType.TYPE_ESA, params);
			// The file is overwritten, so a later run reads the upgraded copy back in.
			AsnIO.dosyayaz(bs.getEncoded(), file.getPath());
		}
	}

	public void SignDocumentBESPADES(String documentPath, String pin, String posturl) throws Exception {
		// Same qualified-certificate choice as sign; this path signs BES only, so no time-stamp
		// server is needed.
		ECertificate signerCert = SmartCardManager.getInstance().getSignatureCertificate(true, false);
		BaseSigner signer = SmartCardManager.getInstance().getSigner(pin, signerCert);
		try {
			// The local document is left unchanged; only the signed PDF is posted.
			post(posturl, signPDF(read(documentPath), signerCert, signer));
		} finally {
			SmartCardManager.getInstance().logout();
		}
	}

	public void createSinglePAdESforMobileSign(String documentPath, String phoneNumber, String mOperator) throws Exception {
		MobileSigner signer = new MobileSigner(phoneNumber, mOperator);
		// Unlike the card path, the signed PDF replaces the file at documentPath and nothing is
		// posted.
		Files.write(Paths.get(documentPath), signPDF(read(documentPath), signer.getSignerCertificate(), signer));
	}

	// PAdES-BES: a detached CAdES-BES over the PDF's byte range, added as an incremental update
	private static byte[] signPDF(byte[] pdf, ECertificate signerCert, BaseSigner signer) throws Exception {
		// The document must stay open until setSignature, which fills the reserved placeholder and
		// finishes writing to out.
		try (PDDocument document = Loader.loadPDF(pdf)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ExternalSigningSupport external = addSignature(document, PDSignature.SUBFILTER_ETSI_CADES_DETACHED, out);
			BaseSignedData bs = new BaseSignedData();
			// The signed content is the PDF bytes outside the placeholder, as the byte range
			// selects them.
			bs.addContent(new SignableByteArray(external.getContent().readAllBytes()), false);
			bs.addSigner(ESignatureType.TYPE_BES, signerCert, signer, null, parameters(false));
			external.setSignature(bs.getEncoded());
			return out.toByteArray();
		}
	}

	private static ExternalSigningSupport addSignature(PDDocument document, COSName subFilter, OutputStream out) throws IOException {
		PDSignature signature = new PDSignature();
		signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		signature.setSubFilter(subFilter);
		signature.setSignDate(Calendar.getInstance());
		document.addSignature(signature);
		// Reserves the placeholder and writes the rest to out; the returned object's content is
		// what must be signed.
		return document.saveIncrementalForExternalSigning(out);
	}

	/** ES-XLong for the PDF, in place: its signature's certificates as validation data (DSS), then a document time-stamp. */
	public void upgradePADESBESToXLONG(String documentPath) throws Exception {
		// Fetched first so a missing server fails before the PDF is opened.
		TSSettings settings = timeStampServer();
		byte[] upgraded;
		try (PDDocument document = Loader.loadPDF(new File(documentPath))) {
			// Only the last signature counts; its certificates come from parsing its CMS contents.
			PDSignature besSignature = document.getLastSignatureDictionary();
			if (besSignature == null)
				throw new ESYAException("No signature in " + documentPath);
			COSArray certs = new COSArray();
			for (ECertificate cert : new BaseSignedData(besSignature.getContents()).getCertificates())
				certs.add(new PDStream(document, new ByteArrayInputStream(cert.asX509Certificate().getEncoded())).getCOSObject());
			COSDictionary dss = new COSDictionary();
			dss.setItem(COSName.getPDFName("Certs"), certs);
			document.getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName("DSS"), dss);
			// Without this flag the incremental save would leave the changed catalog, and so the
			// DSS, out of the update.
			document.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ExternalSigningSupport external = addSignature(document, COSName.getPDFName("ETSI.RFC3161"), out);
			// The time-stamp token itself is the signature value, over a byte range that now
			// covers the DSS.
			external.setSignature(new TSClient().timestamp(external.getContent().readAllBytes(), settings));
			upgraded = out.toByteArray();
		}
		// Written after the document is closed, since it was loaded from this same file.
		Files.write(Paths.get(documentPath), upgraded);
	}
}
