/*
 * Main screen of a client that talks to a server over one TCP socket using a line-based text
 * protocol: each request is one line, and each reply is read as one line whose fields are
 * separated by form feeds. Connect logs in and enables the command buttons. RefreshData,
 * SearchByEmail, SearchByName and GetWeeklyTotals each send one command and block on one reply
 * line on the UI thread, which the StrictMode policy set in onCreate permits. The socket, its
 * reader and writer and the connected flag are static, so the e-mail list screen shares the same
 * session. Lifecycle hooks send LOGOFF when the screen's state is saved and reconnect on resume,
 * unless switching marks a move to the e-mail screen.
 */
package com.alvenor.PayViewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class PayViewerActivity extends Activity implements View.OnClickListener
{    
	/**
	 * Set just before opening the e-mail list screen so onSaveInstanceState leaves the shared
	 * session logged in; onResume clears it again on return.
	 */
	public static boolean switching = false;
	private Dialog dlg;
	/**
	 * Static so the static Connect can enable and disable them; they stay null until onCreate has
	 * run, so Connect must not be called before that.
	 */
	private static Button btnRefresh, btnConnect, btnUnread, btnSendEmail;
	private static Button btnEmail, btnName, btnWeekly;
	private TextView tvTotal, tvToday, tvLast, tvName, tvEmail, tvRegcode;
	private static String serverIpAddress;
	private static int portNumber;
	private static int timeout;
	/**
	 * Shared session state: Connect replaces the socket and both streams and sets connected, and
	 * ViewEmails reads out, input and connected directly. Both screens therefore have to keep the
	 * strict one-request, one-reply-line order on the same stream.
	 */
	private static Socket socket = null;
	public static PrintWriter out;
	public static BufferedReader input;
	public static boolean connected = false;
	/**
	 * Base context kept statically so the static Connect can show toasts; it is assigned in
	 * onCreate.
	 */
	private static Context context;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getBaseContext();
        
        setContentView(R.layout.mainscreen);
        
        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        
        btnEmail = (Button) findViewById(R.id.btnEmail);
        btnEmail.setOnClickListener(this);
        
        btnName = (Button) findViewById(R.id.btnName);
        btnName.setOnClickListener(this);
        
        btnWeekly = (Button) findViewById(R.id.btnWeek);
        btnWeekly.setOnClickListener(this);
        
        btnConnect = (Button) findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(this);
        
        btnUnread = (Button) findViewById(R.id.btnUnread);
        btnUnread.setOnClickListener(this);

        btnSendEmail = (Button) findViewById(R.id.btnSendEmail);
        btnSendEmail.setOnClickListener(this);
        // Enabled only after a search has filled the name, e-mail and code views that SendEmail
        // reads.
        btnSendEmail.setEnabled(false);
        
        tvTotal = (TextView) findViewById(R.id.totalCount);
        tvToday = (TextView) findViewById(R.id.todayCount);
        tvLast = (TextView) findViewById(R.id.lastDate);
        tvName = (TextView) findViewById(R.id.txtName);
        tvEmail = (TextView) findViewById(R.id.txtEmail);
        tvRegcode = (TextView) findViewById(R.id.txtRegcode);
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);        
        // The port defaults to 8000 and the timeout to 3000 milliseconds. ServerPrefs writes the
        // same keys with the same defaults, and onActivityResult reads them again.
        portNumber = settings.getInt("portNumber", 8000);
        timeout = settings.getInt("timeout", 3000);
        
        serverIpAddress = settings.getString("IPAddress", "");
        
        // Permits every operation on the UI thread, including the blocking socket connect and the
        // reads that each command handler performs there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Back on this screen, so a later state save should send LOGOFF again.
        switching = false;
        // Connect runs first and updates connected, so the second check sees its outcome within
        // this same call.
        if (!connected) {
        	Connect();
        }
        
        if (connected) {
        	RefreshData();        
        }
    }
    
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	// Skipped while moving to the e-mail screen so that screen keeps the shared session.
    	// Otherwise the server is told to log off and the next resume reconnects; the socket
    	// itself stays open until Connect closes it.
    	if (!switching && connected) {
        	try {    
	        	out.println("LOGOFF");	        	
	        	connected = false;		
        	} catch (Exception e) {
        		return;
        	}
    	}
    }		
    
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	if (!connected) {
        	Connect();        	
        }
        if (connected) {
        	RefreshData();
        }
	}	

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        case R.id.menu_Server:
	        	// Started for a result so that onActivityResult runs on return and reads the saved
	        	// server settings again.
	        	Intent i = new Intent().setClass(this, com.alvenor.PayViewer.ServerPrefs.class);        	
	        	startActivityForResult(i, 0);
	        	break;
        	default:
        		Toast.makeText(context, "Invalid menu value: " + item.getItemId(), Toast.LENGTH_LONG).show();        		
        }
        return true;
    }
    
    public void RefreshData() {
    	if (!connected) {
    		Toast.makeText(context, "Not connected to server, please connect", Toast.LENGTH_LONG).show();
    	} else {
	    	try {			
				// The reply is one line of three form-feed-separated fields, shown as the total,
				// today's count and the last date, in that order.
				out.println("GET_TOTALS");
		    	String st = input.readLine(); 
		    			    	
		    	// A null line means the server closed the stream, so the screen drops back to the
		    	// disconnected state where only Connect is usable.
		    	if (st == null) {
		    		Toast.makeText(context, "Null response from Server", Toast.LENGTH_LONG).show();
		    		connected = false;
		    		btnConnect.setEnabled(true);
		    		btnEmail.setEnabled(false);
		    		btnRefresh.setEnabled(false);
		    		btnName.setEnabled(false);
		    		btnWeekly.setEnabled(false);
		    	} else {
					// split drops trailing empty fields, so a reply of 10, form feed, 2, form feed
					// with nothing after it yields two fields, not three, and is reported as
					// incorrect.
					String[] fields = st.split("\f");
					
					if (fields.length == 3) {
						tvTotal.setText(fields[0]);
						tvToday.setText(fields[1]);
						tvLast.setText(fields[2]);
					} else {
						Toast.makeText(context,"Return from GET_TOTALS incorrect: " + st, Toast.LENGTH_LONG).show();
					}
		    	}
			} catch (Exception e) {
				Toast.makeText(context, "Error sending command GET_TOTALS to Server", Toast.LENGTH_LONG).show();
			}
    	}
    }
    
    private void CopyDataToClipboard(String username, String regkey)
	{  
    	// Text placed on the clipboard so the found username and key can be pasted elsewhere.
    	String copyString ="Your information is: \n\n"
    			+ "Username:\t" + username
    			+ "\nRegkey:\t" + regkey
    			+ "\n\nIf you get a chance maybe you could like MetaX on Facebook "
    			+ "(http://www.social.example/ExampleAppPage).\n\nSam"; 
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);  
        ClipData clip = ClipData.newPlainText("MetaX Reg Info", copyString);  
        clipboard.setPrimaryClip(clip);
	}

    public void SearchByEmail(String searchTerm) {
    	if (!connected) {
    		Toast.makeText(context, "Not connected to server, please connect", Toast.LENGTH_LONG).show();
    	} else {
	    	try {    		
				// The reply is either three fields (e-mail, name, code), the single word NACK when
				// nothing matches, or anything else, which is reported as incorrect.
				out.println("SearchByEmail\f" + searchTerm);
		    	String st = input.readLine(); 
				// A null reply throws a NullPointerException here, and the catch below reports it
				// in a toast.
				String[] fields = st.split("\f");			
			
				if (fields.length == 3) {
					// The wire order is e-mail, name, code; each field goes into its matching
					// view, and then the name and code are copied to the clipboard.
					tvName.setText(fields[1]);
					tvRegcode.setText(fields[2]);
					tvEmail.setText(fields[0]);
					
					CopyDataToClipboard(fields[1], fields[2]);
					btnSendEmail.setEnabled(true);
				} else if (fields.length == 1 && fields[0].equals("NACK")) {
					Toast.makeText(context, "No user with email containing " + searchTerm, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "Return from SearchByEmail incorrect: " + st, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			}
    	}
    }
    
    /**
     * Same exchange as SearchByEmail but with the SearchByName command; only the command word and
     * the no-match message differ.
     */
    public void SearchByName(String searchTerm) {
    	if (!connected) {
    		Toast.makeText(context, "Not connected to server, please connect", Toast.LENGTH_LONG).show();
    	} else {
	    	try {       		
				out.println("SearchByName\f" + searchTerm);
		    	String st = input.readLine(); 
				String[] fields = st.split("\f");			
			
				if (fields.length == 3) {
					tvName.setText(fields[1]);
					tvRegcode.setText(fields[2]);
					tvEmail.setText(fields[0]);
					
					CopyDataToClipboard(fields[1], fields[2]);
					btnSendEmail.setEnabled(true);
				} else if (fields.length == 1 && fields[0].equals("NACK")) {
					Toast.makeText(context, "No user with name containing " + searchTerm, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "Return from SearchByName incorrect: " + st, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			}
    	}
    }

	@Override
	public void onClick(View v) {
		// Dispatch is by the button's visible text, so changing a label in the layout sends that
		// click to the invalid-label toast.
		Button btn = (Button) v;
		final String label = btn.getText().toString();
		
		if (label.equals("Refresh")) {
			RefreshData();
		} else if (label.equals("Connect")) {
			Connect();
		} else if (label.equals("Email")) {
			// Marks the move so this screen's save does not log off the session that ViewEmails
			// will use.
			switching = true;
        	Intent i = new Intent().setClass(this, com.alvenor.PayViewer.ViewEmails.class);        	
        	startActivity(i);		
		} else if (label.equals("Search By Email")) {
			// Stored in the dlg field, which the search button's listener reads when it cancels
			// the dialog.
			dlg = new Dialog(this);
			dlg.setContentView(R.layout.search);
			dlg.setTitle("Search By Email");
			dlg.setCancelable(true);
			
			TextView tv = (TextView)dlg.findViewById(R.id.searchTitle);
			tv.setText("Enter Email search term");
			
			final EditText et = (EditText)dlg.findViewById(R.id.searchTerm);
			
			Button searchButton = (Button)dlg.findViewById(R.id.btnSearch);
			searchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					String searchTerm = et.getText().toString();
					// The blocking search runs before the dialog is cancelled, so the dialog stays
					// up until the reply arrives or the read times out.
					SearchByEmail(searchTerm);
					dlg.cancel();
				}
			});
			
			dlg.show();
		} else if (label.equals("Get Weekly Total")) {
			GetWeeklyTotals();
		} else if (label.equals("Search By Name")) {
			dlg = new Dialog(this);
			dlg.setContentView(R.layout.search);
			dlg.setTitle("Search By Name");
			dlg.setCancelable(true);
			
			TextView tv = (TextView)dlg.findViewById(R.id.searchTitle);
			tv.setText("Enter name search term");
			
			final EditText et = (EditText)dlg.findViewById(R.id.searchTerm);
			
			Button searchButton = (Button)dlg.findViewById(R.id.btnSearch);
			searchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					String searchTerm = et.getText().toString();
					SearchByName(searchTerm);
					dlg.cancel();
				}
			});
			
			dlg.show();			
		} else if (label.equals("Send Email")) {
			SendEmail();
		} else {
			Toast.makeText(context, "Invalid button label: " + label, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends GET_WEEKLY_TOTAL and expects one integer line, which replaces the total that
	 * RefreshData put in the same view.
	 */
	public void GetWeeklyTotals() {
		if (!connected) {
    		Toast.makeText(context, "Not connected to server, please connect", Toast.LENGTH_LONG).show();
    	} else {
	    	try {       		
				out.println("GET_WEEKLY_TOTAL");
		    	String s = input.readLine(); 

				try {
					// Only show the reply if it is a number
					Integer.parseInt(s);				
					tvTotal.setText(s);					
				} catch (Exception e) {
					Toast.makeText(context, "Return from GET_WEEKLY_TOTAL incorrect: " + s, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(context,  e.getMessage(), Toast.LENGTH_LONG).show();
			}
    	}
	}

	/**
	 * Opens a fresh socket to the saved address and port, sends LOGIN and requires the exact reply
	 * ACK. On success it sets connected, enables the command buttons and returns. Every failure,
	 * whether a wrong reply or an exception, falls through to the reset at the end. It is static
	 * so ViewEmails can reconnect the shared session.
	 */
	public static void Connect() {
		try
        {				        	
        	// Closes any earlier socket so that reconnecting does not leave the old one open.
        	if (socket != null) socket.close();
        	socket = new Socket();
        	
        	SocketAddress sockAddr = new InetSocketAddress(serverIpAddress, portNumber);
        	// The same timeout bounds the connect and, through setSoTimeout, every later readLine,
        	// so a silent server makes a read throw SocketTimeoutException after that many
        	// milliseconds.
        	socket.connect(sockAddr, timeout);        	
        	socket.setSoTimeout(timeout);
        	
        	// Autoflush is on, so each println is sent at once, which the protocol needs because
        	// every command is followed by a blocking read.
        	out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
        	input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        	
        	out.println("LOGIN");
        	String st = input.readLine(); 
        	if (st != null && st.equals("ACK")) {        		
        		connected = true;
        		btnConnect.setEnabled(false);
        		btnRefresh.setEnabled(true);
        		btnEmail.setEnabled(true);
        		btnName.setEnabled(true);
        		btnWeekly.setEnabled(true);
        		return;
        	} else {
        		Toast.makeText(context, "LOGIN Failed.", Toast.LENGTH_LONG).show();
        	}
        } 
		catch (SocketException se) {
			// String.valueOf turns a null message into the text null, so contains never receives
			// null.
			if (String.valueOf(se.getMessage()).contains("timed out")) {
				Toast.makeText(context, "Server not available.", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "Failure connecting to server: " + se.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		catch (SocketTimeoutException to) {
			if (String.valueOf(to.getMessage()).contains("endpoint is not connected")) {
				Toast.makeText(context, "Server is not available", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "Failure connecting to server: " + to.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception e) {
			Toast.makeText(context, "Failure connecting to server: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		// Reached after any failed login or exception, leaving only Connect enabled.
		connected = false;
		btnConnect.setEnabled(true);
		btnEmail.setEnabled(false);
		btnName.setEnabled(false);
		btnRefresh.setEnabled(false);
		btnWeekly.setEnabled(false);
	}
	
	/**
	 * Builds an e-mail from the name, code and address that the last successful search left in the
	 * views.
	 */
	public void SendEmail() {
		String name = tvName.getText().toString();
		String regcode = tvRegcode.getText().toString();
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String subject = "MetaX Purchase"; 
		String email = tvEmail.getText().toString();
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Your MetaX registration information is:\n\n" + name + " / " + regcode +
				"\n\nThank you for your purchase,\n\nSam Example");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The message/rfc822 type limits the chooser to apps that handle e-mail.
		sendIntent.setType("message/rfc822");
		// Both intents are started from the stored base context rather than from the activity,
		// which Android only allows with FLAG_ACTIVITY_NEW_TASK.
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent chooserIntent = Intent.createChooser(sendIntent, "Sending registration information via email.");
		chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooserIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Reads the settings again after ServerPrefs closes, whatever the result code. The current
		// socket keeps talking to the old server until the next Connect uses the new values.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);        
        portNumber = settings.getInt("portNumber", 8000);
        timeout = settings.getInt("timeout", 3000);
        
        serverIpAddress = settings.getString("IPAddress", "192.168.1.104");
	}
}
