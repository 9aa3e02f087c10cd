/* Stand-in for the e-signature library (not served by any registry): written from its callers in this project. */
package tr.gov.tubitak.uekae.esya.api.infra.tsclient;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

/** An RFC 3161 time-stamp client over HTTP. */
public class TSClient
{
	/** Returns the encoded time-stamp token over the digest of the data. */
	public byte[] timestamp(byte[] data, TSSettings settings) throws ESYAException
	{
		try
		{
			TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
			generator.setCertReq(true);
			byte[] digest = MessageDigest.getInstance(settings.digestAlg.name).digest(data);
			TimeStampRequest request = generator.generate(settings.digestAlg.oid, digest, BigInteger.valueOf(System.nanoTime()));
			HttpURLConnection connection = (HttpURLConnection) new URL(settings.hostUrl).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/timestamp-query");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(request.getEncoded());
			}
			TimeStampResponse response = new TimeStampResponse(connection.getInputStream());
			response.validate(request);
			if (response.getTimeStampToken() == null)
				throw new ESYAException("Time-stamp refused: " + response.getStatusString());
			return response.getTimeStampToken().getEncoded();
		}
		catch (ESYAException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ESYAException(e);
		}
	}
}
