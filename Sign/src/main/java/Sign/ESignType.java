/*
 * An enum with one constant, Simple, and no behaviour of its own.
 */
package Sign;

public enum ESignType
{
	Simple
}
