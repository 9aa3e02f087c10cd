/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.asn.profile;

/** The Turkish e-signature profiles, each a signature policy of its own. */
public enum TurkishESigProfile
{
	P4_1("2.16.792.1.61.0.1.5070.3.4.1");

	private final String policyOid;

	TurkishESigProfile(String policyOid)
	{
		this.policyOid = policyOid;
	}

	public String getPolicyOid()
	{
		return policyOid;
	}
}
