package glyder2.tests;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** An HTTP server on this machine at the port that res/raw/properties names, answering per path. */
public class FileServer implements AutoCloseable
{
	public static final int PORT = 8642;

	public interface Answer
	{
		void answer(HttpExchange ex) throws IOException;
	}

	public final Map<String, Answer> answers = new ConcurrentHashMap<>();
	/** "path Range-header" of each request, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public FileServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Without a Range header the entry reads "path null". With one it reads, for example,
			// "/glyder2-music.mp3 bytes=5000-".
			requests.add(path + " " + ex.getRequestHeaders().getFirst("Range"));
			Answer a = answers.get(path);
			if (a == null) ex.sendResponseHeaders(404, -1);
			else a.answer(ex); // a throw drops the connection
			ex.close();
		});
		// A pooled executor lets a stalled answer block only its own request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void close()
	{
		server.stop(0);
	}

	/** The file, honouring "Range: bytes=N-" with 206, or 416 past its end. */
	public static Answer file(byte[] data)
	{
		return ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// Every non-digit is dropped, so only the open form "bytes=N-" parses as meant:
			// "bytes=5000-" becomes 5000.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			// A start at or past the end gets 416, for example bytes=5000- on a 5000-byte file.
			if (from >= data.length && range != null)
			{
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
			ex.getResponseBody().write(data, from, data.length - from);
		};
	}

	/** The whole file with 200, whatever range was asked. */
	public static Answer whole(byte[] data)
	{
		return ex -> {
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data);
		};
	}

	public static Answer status(int code)
	{
		return ex -> ex.sendResponseHeaders(code, -1);
	}

	/** Sends the file's first n bytes (chunked), waits for go, then sends the rest or drops. */
	public static Answer stall(byte[] data, int n, CountDownLatch go, boolean drop)
	{
		return ex -> {
			// A length of 0 means a chunked body, so the client cannot know the total size from
			// the headers.
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			out.write(data, 0, n);
			out.flush();
			try
			{
				go.await();
			}
			catch (InterruptedException e)
			{
				// The interrupt flag is kept, and the answer goes on to send the rest or drop.
				Thread.currentThread().interrupt();
			}
			if (drop)
			{
				throw new IOException("dropped");
			}
			out.write(data, n, data.length - n);
		};
	}
}
