/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.cmssignature.validation;

public class SignedDataValidationResult
{
	private final String signerSubject;
	private final String status;
	private final SignedData_Status sdStatus;

	SignedDataValidationResult(String signerSubject, String status, SignedData_Status sdStatus)
	{
		this.signerSubject = signerSubject;
		this.status = status;
		this.sdStatus = sdStatus;
	}

	public SignedData_Status getSDStatus()
	{
		return sdStatus;
	}

	/** Begins with the signer certificate's subject, CN first. */
	@Override
	public String toString()
	{
		return signerSubject + ": " + status;
	}
}
