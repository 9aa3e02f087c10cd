/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.cmssignature;

public interface ISignable
{
	byte[] getContentData();
}
