/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.cmssignature.validation;

/** Whether every signature in the signed data was found valid. */
public enum SignedData_Status
{
	ALL_VALID, NOT_ALL_VALID
}
