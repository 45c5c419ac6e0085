package com.dratavel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dratavel.edu.StartActivity;
import com.dratavel.stubs.Backend;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Starts the backend stand-in on a free port over a copy of its data, with the content's
 * addresses moved to that port, and points the app's settings at it.
 */
public class TestBackend
{
	private static Backend sBackend;

	public static Path start() throws IOException
	{
		int port;
		// Port 0 lets the system pick a free port. The socket is closed so that the backend can
		// bind it.
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		Path from = Paths.get("stubs/backend/data");
		Path data = Files.createTempDirectory("backend");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk yields each directory before its contents, so each directory is created
			// before its files.
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = data.resolve(from.relativize(f).toString());
				// Only these text files carry addresses. Rewriting them makes their links point
				// back at the chosen port; other files are copied byte for byte.
				if (Files.isDirectory(f))
					Files.createDirectories(to);
				else if (f.toString().endsWith(".json") || f.toString().endsWith(".html"))
					Files.write(to, new String(Files.readAllBytes(f), StandardCharsets.UTF_8)
							.replace("127.0.0.1:8765", "127.0.0.1:" + port).getBytes(StandardCharsets.UTF_8));
				else
					Files.copy(f, to);
			}
		}
		sBackend = Backend.start(port, data);
		StartActivity.gApiBase = "http://127.0.0.1:" + port;
		// Ends in '/', so tests build addresses as gServerRoot + "news.html".
		StartActivity.gServerRoot = StartActivity.gApiBase + "/";
		return data;
	}

	public static void stop()
	{
		if (sBackend != null)
			sBackend.stop();
		// Cleared, so a second stop does nothing.
		sBackend = null;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static boolean waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Idles first so that results posted to the main looper are handled before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}
}
