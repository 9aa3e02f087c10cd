/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.cmssignature.signature;

public enum ESignatureType
{
	TYPE_BES, TYPE_ESXLong, TYPE_ESA
}
