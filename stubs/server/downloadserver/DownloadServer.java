package downloadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's download server (a server that can't be had here): serves the files of
 * one folder (stubs/data holds the game's data package) over HTTP on this machine, a whole file
 * with 200 or, for a "Range: bytes=N-" request, its tail with 206.
 */
public class DownloadServer
{
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	private final HttpServer mServer;

	public DownloadServer(int port, final File folder) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/", exchange -> serve(exchange, new File(folder, exchange.getRequestURI().getPath())));
		mServer.start();
	}

	private static void serve(HttpExchange exchange, File file) throws IOException
	{
		try (HttpExchange ex = exchange)
		{
			if (!file.isFile())
			{
				ex.sendResponseHeaders(404, -1);
				return;
			}
			long start = 0;
			String range = ex.getRequestHeaders().getFirst("Range");
			Matcher m = range != null ? RANGE.matcher(range) : null;
			if (m != null && m.matches())
				start = Long.parseLong(m.group(1));
			long length = file.length() - start;
			if (start > 0)
				ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
			ex.sendResponseHeaders(start > 0 ? 206 : 200, length);
			try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody())
			{
				in.seek(start);
				byte[] buffer = new byte[64 * 1024];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
			}
		}
	}

	public void stop()
	{
		mServer.stop(0);
	}
}
