/*
 * Holds one SmartCard in a static, lazily made instance shared by all callers. getInstance opens a
 * new card when none is held or the held one is no longer present, reading the static apdu and
 * card-type settings at that moment, so those must be set before the card is opened. Callers pick
 * a signing certificate, get a signer with the PIN, and call logout when done.
 */
package Sign;

import org.jboss.logging.Logger;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.smartcard.SmartCard;

public class SmartCardManager
{
	public static final Logger LOGGER = Logger.getLogger(SmartCardManager.class);
	/**
	 * Read only in the constructor, when a new card is opened.
	 */
	public static boolean useStaticCardType = false;
	public static String staticCardType;
	static boolean apdu = true;
	private static SmartCardManager instance;

	private final SmartCard card;

	private SmartCardManager() throws ESYAException
	{
		card = new SmartCard(apdu, useStaticCardType ? staticCardType : null);
	}

	/** The card in the reader; a card put in since the last call is opened anew. */
	public static synchronized SmartCardManager getInstance() throws ESYAException
	{
		// isPresent is checked on each call, so a pulled and reinserted card is opened anew.
		if (instance == null || !instance.card.isPresent())
			instance = new SmartCardManager();
		return instance;
	}

	/**
	 * Affects only cards opened afterwards; an instance already held keeps its mode.
	 */
	public static void useAPDU(boolean use)
	{
		apdu = use;
	}

	/** The card's certificate for signing (non-repudiation), qualified or non-qualified as asked. */
	public ECertificate getSignatureCertificate(boolean checkIsQualified, boolean checkBeingNonQualified) throws ESYAException
	{
		for (ECertificate cert : card.getCertificates())
		{
			boolean[] keyUsage = cert.asX509Certificate().getKeyUsage();
			boolean qualified = cert.isQualifiedCertificate();
			// keyUsage[1] is the X.509 nonRepudiation bit; with both flags false the first such
			// certificate wins, and with both true none can match.
			if (keyUsage != null && keyUsage[1] && (!checkIsQualified || qualified) && (!checkBeingNonQualified || !qualified))
				return cert;
		}
		throw new ESYAException("No " + (checkIsQualified ? "qualified " : checkBeingNonQualified ? "non-qualified " : "") + "signature certificate on the card");
	}

	/** Logs in to the card with the PIN. */
	public BaseSigner getSigner(String pin, ECertificate cert) throws ESYAException
	{
		return card.getSigner(pin, cert);
	}

	public void logout()
	{
		card.logout();
	}
}
