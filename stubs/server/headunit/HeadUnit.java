/*
 * Stand-in for the car's head unit (the device the app's remote drives; not the device itself).
 * - a TCP listener on 127.0.0.1:6000 that accepts links (also the LAN scan's probes, which close
 *   at once), reads the frames [1-byte id][4-byte big-endian length][payload] and records them in
 *   the order they come, for whoever started it; hold() pauses the reading, dropLinks() closes
 *   the links without a word;
 * - an FTP server on 127.0.0.1:2121 (MockFtpServer's FakeFtpServer, in memory) with user t/t and
 *   the storage roots /sdcard, /udisk, /extsd, where the app uploads music; fill() makes it refuse
 *   uploads as a full store does.
 * Ports 6000 and 2121 are the app's own. One head unit per JVM: get() starts it the first time and
 * it keeps running; reset() clears what it recorded and undoes hold() and fill().
 * Runs alone too: java ... headunit.HeadUnit (prints links and frames as they come).
 */
package headunit;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.mockftpserver.core.command.CommandHandler;
import org.mockftpserver.core.session.DefaultSession;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.socket.ServerSocketFactory;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystemEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class HeadUnit {

	public static final int PORT = 6000;
	public static final int FTP_PORT = 2121;
	public static final String[] ROOTS = { "/sdcard", "/udisk", "/extsd" };

	/** One frame as received. */
	public static class Frame {
		public final int id;
		public final byte[] payload;

		Frame(byte[] raw) {
			id = raw[0] & 0xFF;
			payload = Arrays.copyOfRange(raw, 5, raw.length);
		}

		/** The payload as text, in GBK as the protocol's strings are. */
		public String text() {
			return new String(payload, Charset.forName("GBK"));
		}

		/** e.g. "02 00000002 0066" */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(String.format("%02x %08x", id, payload.length));
			if (payload.length > 0) {
				sb.append(' ');
			}
			for (byte b : payload) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		}
	}

	// the JVM's head unit, in JDK types only
	private final List<byte[]> frames;
	private final AtomicInteger links;
	private final List<Socket> open;
	private final Runnable resetFiles;
	private final Function<String, Object> ftpEntry;
	private final AtomicBoolean full;
	private final AtomicBoolean held;

	@SuppressWarnings("unchecked")
	private HeadUnit(Map<String, Object> state) {
		frames = (List<byte[]>) state.get("frames");
		links = (AtomicInteger) state.get("links");
		open = (List<Socket>) state.get("open");
		resetFiles = (Runnable) state.get("resetFiles");
		ftpEntry = (Function<String, Object>) state.get("ftpEntry");
		full = (AtomicBoolean) state.get("full");
		held = (AtomicBoolean) state.get("held");
	}

	private static Map<String, Object> started;

	private static synchronized Map<String, Object> state() throws IOException {
		if (started == null) {
			started = start();
		}
		return started;
	}

	/**
	 * The JVM's head unit, started on the first call. It is the one this class holds as loaded by
	 * the system class loader (Robolectric loads the test classes again for each sandbox).
	 */
	@SuppressWarnings("unchecked")
	public static HeadUnit get() throws IOException {
		try {
			Class<?> root = Class.forName(HeadUnit.class.getName(), true, ClassLoader.getSystemClassLoader());
			Method state = root.getDeclaredMethod("state");
			state.setAccessible(true);
			return new HeadUnit((Map<String, Object>) state.invoke(null));
		} catch (ClassNotFoundException e) {
			return new HeadUnit(state());
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, Object> start() throws IOException {
		Map<String, Object> state = new ConcurrentHashMap<String, Object>();
		List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
		AtomicInteger links = new AtomicInteger();
		List<Socket> open = Collections.synchronizedList(new ArrayList<Socket>());
		state.put("frames", frames);
		state.put("links", links);
		state.put("open", open);
		AtomicBoolean held = new AtomicBoolean();
		state.put("held", held);

		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket link = server.accept();
					links.incrementAndGet();
					open.add(link);
					Thread reader = new Thread(() -> read(link, frames, open, held), "head unit link");
					reader.setDaemon(true);
					reader.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "head unit 6000");
		accept.setDaemon(true);
		accept.start();

		// FakeFtpServer.start() would wait for ever on a port that is taken: try it first
		new ServerSocket(FTP_PORT, 1, InetAddress.getLoopbackAddress()).close();
		LoopbackFtpServer ftp = new LoopbackFtpServer();
		ftp.setServerControlPort(FTP_PORT);
		ftp.addUserAccount(new UserAccount("t", "t", "/"));
		ftp.setFileSystem(storage());
		AtomicBoolean full = new AtomicBoolean();
		state.put("full", full);
		CommandHandler stor = ftp.getCommandHandler("STOR");
		ftp.setCommandHandler("STOR", (command, session) -> {
			if (full.get()) {
				session.sendReply(452, "Insufficient storage space.");
			} else {
				stor.handleCommand(command, session);
			}
		});
		ftp.start();
		state.put("resetFiles", (Runnable) () -> ftp.setFileSystem(storage()));
		state.put("ftpEntry", (Function<String, Object>) path -> {
			FileSystemEntry entry = ftp.getFileSystem().getEntry(path);
			if (entry instanceof FileEntry) {
				return read(((FileEntry) entry).createInputStream());
			} else if (entry != null) {
				List<String> names = new ArrayList<String>();
				for (Object child : ftp.getFileSystem().listNames(path)) {
					names.add((String) child);
				}
				Collections.sort(names);
				return names;
			}
			return null;
		});
		return state;
	}

	private static UnixFakeFileSystem storage() {
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		for (String root : ROOTS) {
			fs.add(new DirectoryEntry(root));
		}
		return fs;
	}

	private static void read(Socket link, List<byte[]> frames, List<Socket> open, AtomicBoolean held) {
		try (DataInputStream in = new DataInputStream(link.getInputStream())) {
			while (true) {
				int id = in.read();
				if (id < 0) {
					break;
				}
				while (held.get()) {
					Thread.sleep(10);
				}
				int length = in.readInt();
				if (length < 0 || length > (1 << 20)) {
					break;
				}
				byte[] raw = new byte[5 + length];
				raw[0] = (byte) id;
				raw[1] = (byte) (length >> 24);
				raw[2] = (byte) (length >> 16);
				raw[3] = (byte) (length >> 8);
				raw[4] = (byte) length;
				in.readFully(raw, 5, length);
				frames.add(raw);
			}
		} catch (EOFException e) {
			// the link closed inside a frame
		} catch (IOException | InterruptedException e) {
			// closed by hangUp() or dropLinks()
		} finally {
			open.remove(link);
		}
	}

	private static byte[] read(InputStream in) {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Forgets the frames, the link count and the uploaded files, and undoes hold() and fill(). */
	public void reset() {
		frames.clear();
		links.set(0);
		resetFiles.run();
		full.set(false);
		held.set(false);
	}

	/** Stops reading each link after a frame's first byte, as a busy head unit does, until release(). */
	public void hold() {
		held.set(true);
	}

	public void release() {
		held.set(false);
	}

	/** From now until reset() the FTP server answers every upload 452, as a full store does. */
	public void fill() {
		full.set(true);
	}

	/** The frames received since reset(), in order. */
	public List<Frame> frames() {
		List<Frame> list = new ArrayList<Frame>();
		synchronized (frames) {
			for (byte[] raw : frames) {
				list.add(new Frame(raw));
			}
		}
		return list;
	}

	/** Links accepted since reset() (scan probes included). */
	public int links() {
		return links.get();
	}

	/** Ends every open link the way the head unit does: it says EXIT and closes. */
	public void hangUp() throws IOException {
		List<Socket> links;
		synchronized (open) {
			links = new ArrayList<Socket>(open);
		}
		for (Socket link : links) {
			OutputStream out = link.getOutputStream();
			out.write("EXIT".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			link.close();
		}
	}

	/** Ends every open link without a word, as a head unit that is switched off does. */
	public void dropLinks() throws IOException {
		List<Socket> links;
		synchronized (open) {
			links = new ArrayList<Socket>(open);
		}
		for (Socket link : links) {
			link.close();
		}
	}

	/** A stored file's bytes, or null. */
	public byte[] file(String path) {
		Object entry = ftpEntry.apply(path);
		return entry instanceof byte[] ? (byte[]) entry : null;
	}

	/** The sorted names in a folder of the FTP storage, or null if there is no such folder. */
	@SuppressWarnings("unchecked")
	public List<String> folder(String path) {
		Object entry = ftpEntry.apply(path);
		return entry instanceof List ? (List<String>) entry : null;
	}

	/** FakeFtpServer listening on the loopback address only, its passive data sockets too. */
	static class LoopbackFtpServer extends FakeFtpServer {
		static final ServerSocketFactory LOOPBACK = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

		LoopbackFtpServer() {
			serverSocketFactory = LOOPBACK;
		}

		@Override
		protected Session createSession(Socket socket) {
			Session session = super.createSession(socket);
			try {
				Field factory = DefaultSession.class.getDeclaredField("serverSocketFactory");
				factory.setAccessible(true);
				factory.set(session, LOOPBACK);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			return session;
		}
	}

	public static void main(String[] args) throws Exception {
		HeadUnit unit = get();
		System.out.println("head unit stand-in on 127.0.0.1:" + PORT + ", FTP 127.0.0.1:" + FTP_PORT + " (t/t)");
		int shownLinks = 0, shown = 0;
		while (true) {
			Thread.sleep(200);
			if (unit.links() != shownLinks) {
				shownLinks = unit.links();
				System.out.println("links: " + shownLinks);
			}
			List<Frame> frames = unit.frames();
			for (; shown < frames.size(); shown++) {
				System.out.println(frames.get(shown));
			}
		}
	}
}
