/*
 * Stand-in for the transit feed server that StationsStatusesReceiver reads over plain HTTP.
 * It serves the files of FOLDER by the request's path on 127.0.0.1:PORT, 404 for a missing file;
 * point the JVM's http.proxyHost and http.proxyPort at it. No feed content is built in.
 *
 * Run: java stubs/FeedServer.java FOLDER PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FeedServer
{
	public static void main(String[] args) throws Exception
	{
		Path folder = Paths.get(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			if (!Files.isRegularFile(file))
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] bytes = Files.readAllBytes(file);
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("Serving " + folder + " on " + server.getAddress());
	}
}
