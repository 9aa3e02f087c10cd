/* Stand-in for the time-stamp server: an RFC 3161 server over HTTP that stamps with the key and certificate in tsa.p12. */
package standin;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpServer;

public class TimeStampServer
{
	private static final char[] PASSWORD = "tsastore".toCharArray();

	public static HttpServer start(int port) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(TimeStampServer.class.getResourceAsStream("/tsa.p12"), PASSWORD);
		X509Certificate cert = (X509Certificate) store.getCertificate("tsa");
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", (PrivateKey) store.getKey("tsa", PASSWORD), cert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.2.3.4.5"));
		tokens.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange ->
		{
			try
			{
				TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody());
				byte[] body = responses.generate(request, BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
				exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			catch (Exception e)
			{
				// A body that does not parse as a request, or any other exception, gets a bare
				// HTTP 400 with no body, instead of an RFC 3161 response carrying a failure
				// status.
				exchange.sendResponseHeaders(400, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/** TimeStampServer PORT */
	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]));
	}
}
