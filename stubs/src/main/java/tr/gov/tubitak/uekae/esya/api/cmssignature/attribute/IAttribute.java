/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import org.bouncycastle.asn1.cms.Attribute;

/** A signed attribute of a CAdES signature. */
public interface IAttribute
{
	Attribute getAttribute();
}
