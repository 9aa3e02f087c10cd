/* Stand-in for the DYS (the document management web app): serves the files of a folder and keeps each file posted to it in the folder's "posted" folder. */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class DysServer
{
	public static HttpServer start(int port, File folder) throws IOException
	{
		File posted = new File(folder, "posted");
		posted.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange ->
		{
			File file = new File(folder, exchange.getRequestURI().getPath());
			byte[] body = new byte[0];
			int status = 200;
			if ("POST".equals(exchange.getRequestMethod()))
			{
				File kept = new File(posted, String.format("%04d-%s", posted.list().length + 1, file.getName()));
				Files.write(kept.toPath(), exchange.getRequestBody().readAllBytes());
				System.out.println("DYS kept " + kept);
			}
			else if (file.isFile())
				body = Files.readAllBytes(file.toPath());
			else
				status = 404;
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** DysServer PORT FOLDER */
	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), new File(args[1]));
	}
}
