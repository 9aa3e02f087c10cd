/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.asn.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AsnIO
{
	/** Writes the encoded data to the file. */
	public static void dosyayaz(byte[] data, String path) throws IOException
	{
		Files.write(Paths.get(path), data);
	}
}
