/*
 * Public fields only, with no methods or checks: a plain holder of strings plus one ESignType
 * value.
 */
package Sign;

public class AppletParameters
{
	public String Posturl;
	public String Fileurl;
	public String SucceedFunction;
	public ESignType SignType;
	public String FileReturnsFunction;
	public String ErrorFunction;
	public String SignBeginFunction;
	public String TimeStampUrl;
	public String TimeStampUsername;
	public String TimeStampPassword;
}
