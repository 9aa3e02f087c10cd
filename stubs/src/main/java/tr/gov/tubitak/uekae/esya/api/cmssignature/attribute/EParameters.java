/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

/** Keys of the parameter maps handed to signing and validation. */
public class EParameters
{
	public static final String P_CERT_VALIDATION_POLICY = "P_CERT_VALIDATION_POLICY";
	public static final String P_CERT_VALIDATION_POLICIES = "P_CERT_VALIDATION_POLICIES";
	public static final String P_TSS_INFO = "P_TSS_INFO";
	public static final String P_VALIDATE_CERTIFICATE_BEFORE_SIGNING = "P_VALIDATE_CERTIFICATE_BEFORE_SIGNING";
	public static final String P_FORCE_STRICT_REFERENCE_USE = "P_FORCE_STRICT_REFERENCE_USE";
	public static final String P_GRACE_PERIOD = "P_GRACE_PERIOD";
	public static final String P_IGNORE_GRACE = "P_IGNORE_GRACE";
}
