/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import java.util.Calendar;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;

public class SigningTimeAttr implements IAttribute
{
	private final Calendar time;

	public SigningTimeAttr(Calendar time)
	{
		this.time = time;
	}

	@Override
	public Attribute getAttribute()
	{
		return new Attribute(CMSAttributes.signingTime, new DERSet(new Time(time.getTime())));
	}
}
