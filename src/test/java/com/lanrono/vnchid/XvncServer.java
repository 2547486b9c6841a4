package com.lanrono.vnchid;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A real TigerVNC server (Xvnc) on 127.0.0.1 for the tests, on a free display, 320x240.
 */
public class XvncServer implements AutoCloseable {

	public final int display;
	public final int port;
	private final Process process;

	/** Starts Xvnc with no security unless the arguments say otherwise. */
	public XvncServer(String... args) throws Exception {
		// Starts at display 40 and skips any that has an X socket, a lock file or a busy port
		// 5900+d.
		int d = 40;
		while (new File("/tmp/.X11-unix/X" + d).exists() || new File("/tmp/.X" + d + "-lock").exists()
				|| !free(5900 + d))
			d++;
		display = d;
		port = 5900 + d;
		List<String> cmd = new ArrayList<String>(Arrays.asList("Xvnc", ":" + d, "-rfbport", "" + port,
				"-localhost", "-geometry", "320x240", "-depth", "24"));
		// Any arguments replace the default security, so a test using a password passes its own
		// -SecurityTypes.
		cmd.addAll(Arrays.asList(args.length > 0 ? args : new String[] { "-SecurityTypes", "None" }));
		process = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File("target/xvnc-" + d + ".log")).start();
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for Xvnc to take the port, and stops early if the process has died.
		while (free(port)) {
			if (System.currentTimeMillis() > end || !process.isAlive())
				throw new IOException("Xvnc did not start on :" + d);
			Thread.sleep(50);
		}
	}

	/** A VNC password file for -PasswordFile, made with vncpasswd. */
	public static String passwordFile(String password) throws Exception {
		File f = File.createTempFile("vncpw", ".bin", new File("target"));
		Process p = new ProcessBuilder("vncpasswd", "-f").redirectOutput(f).start();
		// With -f, vncpasswd reads the password from standard input and writes the file to
		// standard output.
		p.getOutputStream().write(password.getBytes("US-ASCII"));
		p.getOutputStream().close();
		p.waitFor();
		return f.getPath();
	}

	private static boolean free(int port) {
		try (ServerSocket s = new ServerSocket()) {
			s.setReuseAddress(false);
			s.bind(new java.net.InetSocketAddress("127.0.0.1", port));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Runs an X client (xsetroot, xdotool) on this display and returns what it printed. */
	public String x(String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("DISPLAY", ":" + display);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		// Output is read to the end first, so the wait only collects the exit.
		p.waitFor(10, TimeUnit.SECONDS);
		return out;
	}

	/** Starts an X client that keeps running (xev), its output going to a file. */
	public Process watch(File out, String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
		pb.environment().put("DISPLAY", ":" + display);
		return pb.start();
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
	}
}
