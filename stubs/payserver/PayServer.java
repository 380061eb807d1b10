/*
 * Stand-in for the payments server that PayViewer logs in to: a small line server for tests and tries
 * on this machine, not the real server. It answers the app's commands from a data file of purchases
 * and emails (see README.md), listening on the loopback address only.
 *
 *     java stubs/payserver/PayServer.java <data file> [port, default 8000]
 */
package payserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PayServer implements Runnable {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	private final List<String[]> purchases = new ArrayList<String[]>();	// time, name, email, regcode
	private final List<String[]> emails = new ArrayList<String[]>();	// folder, unread|read, sender, subject, time, receiver, body
	private final ServerSocket serverSocket;

	public PayServer(Path dataFile, int port) throws IOException {
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split("\t", -1);
			if (fields[0].equals("purchase") && fields.length == 5) {
				purchases.add(new String[] {fields[1], fields[2], fields[3], fields[4]});
			} else if (fields[0].equals("email") && fields.length == 8) {
				emails.add(Arrays.copyOfRange(fields, 1, 8));
			} else {
				throw new IOException("Bad record in " + dataFile + ": " + line);
			}
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Accepts connections until close(), serving each on its own thread. */
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket)).start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] command = line.split("\f", -1);
				if (command[0].equals("LOGOFF")) {
					return;
				}
				out.println(answer(command));
			}
		} catch (IOException e) {
			// the app went away
		}
	}

	String answer(String[] command) {
		switch (command[0]) {
			case "LOGIN":
				return "ACK";
			case "GET_TOTALS":
				return getTotals();
			case "GET_WEEKLY_TOTAL":
				return getWeeklyTotal();
			case "SearchByEmail":
				return search(2, command.length > 1 ? command[1] : "");
			case "SearchByName":
				return search(1, command.length > 1 ? command[1] : "");
			case "GET_EMAILS":
				return command.length == 3 ? getEmails(command[1].equals("Unread"), command[2]) : "NACK";
			case "GET_FOLDERS":
				return getFolders();
			default:
				return "NACK";
		}
	}

	private static LocalDateTime time(String s) {
		return LocalDateTime.parse(s, TIME);
	}

	private String[] latest(String[] a, String[] b) {
		return a == null || time(b[0]).compareTo(time(a[0])) >= 0 ? b : a;
	}

	private String getTotals() {
		LocalDate today = LocalDate.now();
		int todayCount = 0;
		String[] last = null;
		for (String[] p : purchases) {
			if (time(p[0]).toLocalDate().equals(today)) {
				todayCount++;
			}
			last = latest(last, p);
		}
		return purchases.size() + "\f" + todayCount + "\f" + (last == null ? "none" : last[0]);
	}

	private String getWeeklyTotal() {
		LocalDate today = LocalDate.now();
		LocalDate first = today.minusDays(6);
		int count = 0;
		for (String[] p : purchases) {
			LocalDate day = time(p[0]).toLocalDate();
			if (!day.isBefore(first) && !day.isAfter(today)) {
				count++;
			}
		}
		return String.valueOf(count);
	}

	/** The latest purchase whose field (1 name, 2 email) contains the term, case ignored. */
	private String search(int field, String term) {
		String[] found = null;
		for (String[] p : purchases) {
			if (p[field].toLowerCase().contains(term.toLowerCase())) {
				found = latest(found, p);
			}
		}
		return found == null ? "NACK" : found[2] + "\f" + found[1] + "\f" + found[3];
	}

	private String getEmails(boolean unreadOnly, String folder) {
		StringBuilder sb = new StringBuilder();
		for (String[] e : emails) {
			if (!e[0].equals(folder) || (unreadOnly && !e[1].equals("unread"))) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('\002');
			}
			long sentOn = time(e[4]).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			sb.append(e[2]).append('\001').append(e[3]).append('\001').append(sentOn)
					.append('\001').append(e[5]).append('\001').append(e[6].replace("\\n", "\b"));
		}
		return sb.length() == 0 ? "No New Emails" : sb.toString();
	}

	private String getFolders() {
		Set<String> folders = new LinkedHashSet<String>();
		for (String[] e : emails) {
			folders.add(e[0]);
		}
		return folders.isEmpty() ? "No Folders" : String.join("\002", folders);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs/payserver/PayServer.java <data file> [port]");
			System.exit(2);
		}
		PayServer server = new PayServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8000);
		System.out.println("PayServer listening on " + server.serverSocket.getLocalSocketAddress());
		server.run();
	}
}
