/*
 * Robolectric tests that drive the app's screens against a PayServer on the loopback address, fed
 * from a temporary data file. setUp resets the static connected flag, writes three purchases and
 * four emails, starts the server on a free port and saves its address and port in the default
 * shared preferences, where the app reads them on connecting. tearDown closes every server a test
 * started. The tests build activities, click buttons and dialogs, and check texts, toasts, list
 * rows and started intents, with lifecycle calls run in the order Android uses.
 * PayViewerActivity.connected and input are static, so they are shared by every screen in a test.
 */
package com.alvenor.PayViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class PayViewerTest {
	/**
	 * Same pattern as the server's data file, so a formatted time here is what the server parses
	 * and later sends back as the last date.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	/**
	 * Truncated to minutes so that now.format(TIME) written into the data equals the lastDate the
	 * screen shows, with no seconds lost in between.
	 */
	private final LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
	private final LocalDateTime twoDaysAgo = now.minusDays(2);
	/**
	 * Every server a test starts, kept so tearDown can close them all.
	 */
	private final List<PayServer> servers = new ArrayList<PayServer>();
	private Context app;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// connected is static and outlives the previous test, so it is cleared before the app is
		// started again.
		PayViewerActivity.connected = false;
		// Purchases 30 days ago, two days ago and now give totals of 3, 1 today and 2 this week;
		// Inbox holds three emails with one unread, Support holds one. The Java "\\n" puts a
		// literal backslash-n into the file, which the server sends as a \b.
		PayServer server = startServer(
				"purchase\t" + now.minusDays(30).format(TIME) + "\tAnna Berg\tanna@example.com\tAB-1\n"
				+ "purchase\t" + twoDaysAgo.format(TIME) + "\tJohn Carver\tjcarver@example.org\tJC-2\n"
				+ "purchase\t" + now.format(TIME) + "\tMaria Lopez\tmaria@example.net\tML-3\n"
				+ "email\tInbox\tunread\tjcarver@example.org\tLost code\t" + twoDaysAgo.format(TIME) + "\tsales@example.com\tHi,\\nJohn\n"
				+ "email\tInbox\tread\tanna@example.com\tThanks\t" + now.format(TIME) + "\tsales@example.com\tWorks.\n"
				+ "email\tInbox\tread\tbob@example.com\tNo body\t" + now.format(TIME) + "\tsales@example.com\t\n"
				+ "email\tSupport\tread\tmaria@example.net\tTablet?\t" + twoDaysAgo.format(TIME) + "\tsupport@example.com\tDoes it run\\non a tablet?\n");
		pointAppAt(server.getPort());
	}

	@After
	public void tearDown() throws IOException {
		for (PayServer server : servers) {
			server.close();
		}
	}

	/**
	 * Port 0 lets the system pick a free port, and run() blocks in accept, so it gets its own
	 * thread.
	 */
	private PayServer startServer(String data) throws IOException {
		Path file = Files.createTempFile("payserver", ".txt");
		Files.write(file, data.getBytes("UTF-8"));
		PayServer server = new PayServer(file, 0);
		new Thread(server).start();
		servers.add(server);
		return server;
	}

	private void pointAppAt(int port) {
		// commit writes synchronously, so the activity built next already sees the new address and
		// port.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("IPAddress", "127.0.0.1").putInt("portNumber", port).commit();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Clicking the search button opens a dialog; the latest dialog's term field is filled and its
	 * own search button pressed.
	 */
	private static void search(PayViewerActivity main, int button, String term) {
		click(main, button);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((TextView) dlg.findViewById(R.id.searchTerm)).setText(term);
		dlg.findViewById(R.id.btnSearch).performClick();
	}

	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.from)).getText() + " / " + ((TextView) row.findViewById(R.id.subject)).getText();
	}

	@Test
	public void startLogsInAndShowsTotalsAndLeavingLogsOff() throws IOException {
		// setup runs create, start and resume, during which the app logs in and loads the totals.
		ActivityController<PayViewerActivity> c = Robolectric.buildActivity(PayViewerActivity.class).setup();
		PayViewerActivity main = c.get();
		assertTrue(PayViewerActivity.connected);
		assertEquals("3", text(main, R.id.totalCount));
		assertEquals("1", text(main, R.id.todayCount));
		assertEquals(now.format(TIME), text(main, R.id.lastDate));

		// Stopping logs off: the server ends the session on LOGOFF and closes the socket, so the
		// shared reader is at end of stream and readLine gives null.
		c.pause().saveInstanceState(new Bundle()).stop();
		assertFalse(PayViewerActivity.connected);
		assertNull(PayViewerActivity.input.readLine());
		c.restart().resume();
		assertTrue(PayViewerActivity.connected);

		// Binding then closing leaves a port nothing listens on, so the next connect is refused.
		ServerSocket free = new ServerSocket(0);
		pointAppAt(free.getLocalPort());
		free.close();
		// The earlier activity left connected true; clearing it shows the failed start is what
		// keeps it false.
		PayViewerActivity.connected = false;
		PayViewerActivity down = Robolectric.buildActivity(PayViewerActivity.class).setup().get();
		assertFalse(PayViewerActivity.connected);
		assertTrue(down.findViewById(R.id.btnConnect).isEnabled());
		// After a failed connect only Connect stays enabled.
		for (int id : new int[] {R.id.btnRefresh, R.id.btnEmail, R.id.btnName, R.id.btnWeek}) {
			assertFalse(down.findViewById(id).isEnabled());
		}
		String toast = ShadowToast.getTextOfLatestToast();
		// String.valueOf turns a missing toast into "null", so the assertion fails with a message
		// rather than a NullPointerException.
		assertTrue(toast, String.valueOf(toast).startsWith("Failure connecting to server"));

		final ServerSocket silent = new ServerSocket(0);	// takes the connection, never answers
		// Closes the silent socket after five seconds so it does not outlive the test.
		new Thread(() -> { try { Thread.sleep(5000); silent.close(); } catch (Exception e) { } }).start();
		pointAppAt(silent.getLocalPort());
		// A 500 ms timeout makes the app give up on the silent server quickly and report "timed
		// out".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("timeout", 500).commit();
		Robolectric.buildActivity(PayViewerActivity.class).setup();
		assertFalse(PayViewerActivity.connected);
		toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.contains("timed out"));
	}

	@Test
	public void refreshAndWeeklyTotal() {
		PayViewerActivity main = Robolectric.buildActivity(PayViewerActivity.class).setup().get();
		((TextView) main.findViewById(R.id.totalCount)).setText("");
		click(main, R.id.btnRefresh);
		assertEquals("3", text(main, R.id.totalCount));
		click(main, R.id.btnWeek);
		// Only the purchases from now and two days ago fall in the last seven days; the one 30
		// days back does not.
		assertEquals("2", text(main, R.id.totalCount));
	}

	@Test
	public void searchByEmailAndByName() {
		PayViewerActivity main = Robolectric.buildActivity(PayViewerActivity.class).setup().get();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

		// Upper-case "CARVER" checks that the search ignores case; the found buyer is also copied
		// to the clipboard.
		search(main, R.id.btnEmail, "CARVER");
		assertEquals("jcarver@example.org", text(main, R.id.txtEmail));
		assertEquals("John Carver", text(main, R.id.txtName));
		assertEquals("JC-2", text(main, R.id.txtRegcode));
		String clip = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(clip, clip.contains("John Carver") && clip.contains("JC-2"));

		search(main, R.id.btnName, "lopez");
		assertEquals("maria@example.net", text(main, R.id.txtEmail));
		assertEquals("ML-3", text(main, R.id.txtRegcode));

		// No purchase matches, the server answers NACK and the app shows this toast.
		search(main, R.id.btnName, "nobody");
		assertEquals("No user with name containing nobody", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendEmailStartsChooserWithBuyersDetails() {
		PayViewerActivity main = Robolectric.buildActivity(PayViewerActivity.class).setup().get();
		search(main, R.id.btnEmail, "carver");
		click(main, R.id.btnSendEmail);

		// The send intent comes wrapped in a chooser, so it is read from EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("jcarver@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("MetaX Purchase", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("John Carver / JC-2"));
	}

	/** Opens the email screen with the main screen's lifecycle as Android runs it: pause, the new screen, stop, save. */
	private ViewEmails openEmails() {
		ActivityController<PayViewerActivity> c = Robolectric.buildActivity(PayViewerActivity.class).setup();
		click(c.get(), R.id.btnUnread);
		Intent intent = shadowOf(c.get()).getNextStartedActivity();
		// btnUnread opens ViewEmails; the intent is then used to build that screen.
		assertEquals(ViewEmails.class.getName(), intent.getComponent().getClassName());
		c.pause();
		ViewEmails emails = Robolectric.buildActivity(ViewEmails.class, intent).setup().get();
		c.stop().saveInstanceState(new Bundle());
		return emails;
	}

	@Test
	public void emailScreenListsUnreadAndAll() {
		ViewEmails emails = openEmails();
		ListView list = (ListView) emails.findViewById(R.id.listEmails);
		// Only the jcarver email in Inbox is unread.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("jcarver@example.org / Lost code", row(list, 0));

		click(emails, R.id.btnAll);
		// All three Inbox emails, in data file order; the Support email is left out.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("anna@example.com / Thanks", row(list, 1));
		assertEquals("bob@example.com / No body", row(list, 2));

		PayViewerActivity.input = new BufferedReader(new StringReader(""));	// the server went away
		// With input at end of stream the refresh shows this toast and the list keeps the previous
		// three rows, so position 1 still opens Anna's email.
		click(emails, R.id.btnUnread);
		assertEquals("No data returned.", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 1, 1);
		emailData tapped = shadowOf(emails).getNextStartedActivity().getParcelableExtra("email");
		assertEquals("Thanks", tapped.subject);

		// Reconnects; Drafts holds no email, so the server answers "No New Emails", the app shows
		// its own toast and the list ends empty.
		PayViewerActivity.Connect();
		emails.ListEmails("Unread", "Drafts");
		assertEquals("No unread emails.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void foldersLeadToEmailsAndDetail() {
		ViewEmails emails = openEmails();
		ListView list = (ListView) emails.findViewById(R.id.listEmails);
		click(emails, R.id.btnFolder);
		// Folder rows show the name in the from field and an empty subject, in order of first
		// appearance: Inbox, then Support.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Support / ", row(list, 1));

		// Tapping a folder replaces the list with that folder's emails.
		list.performItemClick(null, 1, 1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("maria@example.net / Tablet?", row(list, 0));

		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(emails).getNextStartedActivity();
		emailDetail detail = Robolectric.buildActivity(emailDetail.class, intent).setup().get();
		// Timestamp.valueOf reads the local time in the default zone, as the server does when it
		// turns the time into epoch millis, so both format alike.
		Date sentOn = java.sql.Timestamp.valueOf(twoDaysAgo);
		assertEquals("Tablet?", text(detail, R.id.detSubject));
		assertEquals("maria@example.net", text(detail, R.id.detSender));
		assertEquals(new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(sentOn), text(detail, R.id.detSentOn));
		assertEquals("support@example.com", text(detail, R.id.detSentTo));
		// The server sent the line break as \b, and the screen shows it as a newline again.
		assertEquals("Does it run\non a tablet?", text(detail, R.id.detBody));
	}

	@Test
	public void serverSettingsAreSavedAndUsed() throws IOException {
		ActivityController<PayViewerActivity> c = Robolectric.buildActivity(PayViewerActivity.class).setup();
		PayViewerActivity main = c.get();
		shadowOf(main).clickMenuItem(R.id.menu_Server);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Main is paused, saved and stopped as Android does when the settings screen opens.
		c.pause().saveInstanceState(new Bundle()).stop();

		ActivityController<ServerPrefs> p = Robolectric.buildActivity(ServerPrefs.class, intent).setup();
		ServerPrefs prefs = p.get();
		assertEquals("127.0.0.1", text(prefs, R.id.serverAddress));
		assertEquals(String.valueOf(servers.get(0).getPort()), text(prefs, R.id.serverPort));
		// This test saved no timeout, so the default 3000 is shown.
		assertEquals("3000", text(prefs, R.id.serverTimeout));

		((TextView) prefs.findViewById(R.id.serverPort)).setText("port");
		p.pause();
		assertEquals(8000, PreferenceManager.getDefaultSharedPreferences(app).getInt("portNumber", 0));

		// A second server with one purchase; the settings are pointed at it and saved again on
		// pause.
		PayServer other = startServer("purchase\t" + now.format(TIME) + "\tEve\teve@example.com\tEV-1\n");
		p.resume();
		((TextView) prefs.findViewById(R.id.serverAddress)).setText("localhost");
		((TextView) prefs.findViewById(R.id.serverPort)).setText(String.valueOf(other.getPort()));
		p.pause().stop().destroy();

		// Even with a cancelled result, main reads the new settings on resume and reconnects, so
		// the total drops to 1.
		shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
		c.restart().resume();
		assertTrue(PayViewerActivity.connected);
		assertEquals("1", text(main, R.id.totalCount));
	}

	@Test
	public void emailDataSurvivesParcel() {
		// The \b in the body comes back as a newline, and sentOn keeps its millis through the
		// parcel.
		emailData email = new emailData("a@example.com", "Hello", 1234567890000L, "b@example.com", "one\btwo");
		Parcel parcel = Parcel.obtain();
		email.writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts at the first written value.
		parcel.setDataPosition(0);
		emailData copy = emailData.CREATOR.createFromParcel(parcel);
		assertEquals("a@example.com", copy.sender);
		assertEquals("Hello", copy.subject);
		assertEquals(1234567890000L, copy.sentOn.getTime());
		assertEquals("b@example.com", copy.receiver);
		assertEquals("one\ntwo", copy.body);
	}
}
