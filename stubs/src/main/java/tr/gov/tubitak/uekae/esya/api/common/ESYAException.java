/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.common;

public class ESYAException extends Exception
{
	public ESYAException(String message)
	{
		super(message);
	}

	public ESYAException(Exception cause)
	{
		super(cause);
	}
}
