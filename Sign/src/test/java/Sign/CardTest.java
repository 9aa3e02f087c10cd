/*
 * Checks SmartCardManager's choice of signature certificate and its session handling on the card,
 * and that ApplicationMain's card-test command line sets the shared static flags before it stops
 * at the licence.
 */
package Sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.es.ApplicationMain;
import com.es.ESignature;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

public class CardTest
{
	@Test
	public void theSignatureCertificateFollowsTheQualifiedFlagsAndLogoutEndsTheSession() throws Exception
	{
		SmartCardManager card = SmartCardManager.getInstance();
		// With the first flag true, or both flags false, a qualified certificate comes back;
		// asking with only the second flag true throws an error that mentions non-qualified.
		assertTrue(card.getSignatureCertificate(true, false).isQualifiedCertificate());
		assertTrue(card.getSignatureCertificate(false, false).isQualifiedCertificate());
		assertTrue(assertThrows(ESYAException.class, () -> card.getSignatureCertificate(false, true)).getMessage().contains("non-qualified"));

		BaseSigner signer = card.getSigner("123456", card.getSignatureCertificate(true, false));
		signer.sign("a".getBytes());
		// After logout, the signer obtained before it must throw, so a signer stays valid only
		// while the session is open.
		card.logout();
		assertThrows(ESYAException.class, () -> signer.sign("a".getBytes()));
	}

	@Test
	public void theCardTestCommandSetsTheFlagsThenStopsAtTheLicence() throws Exception
	{
		try
		{
			// dontuseapdu, AKIS and nodownload are expected to clear apdu, fix the static card
			// type and set noDownload. Because the run stops at the licence, no imzares.p7s may
			// appear in the working directory.
			ApplicationMain.main(new String[] { "8087", "testxlongp4", "123456", "dontuseapdu", "AKIS", "nodownload" });
			assertFalse(SmartCardManager.apdu);
			assertTrue(SmartCardManager.useStaticCardType);
			assertEquals("AKIS", SmartCardManager.staticCardType);
			assertTrue(ESignature.noDownload);
			assertFalse(new File(System.getProperty("user.dir") + "\\imzares.p7s").exists());
		}
		finally
		{
			// These flags are static and shared by every test in the JVM, so they are reset even
			// when an assertion fails.
			SmartCardManager.useAPDU(true);
			SmartCardManager.useStaticCardType = false;
			ESignature.noDownload = false;
		}
	}
}
