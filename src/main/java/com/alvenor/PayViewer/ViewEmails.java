/*
 * Lists e-mails or folders fetched over the session that PayViewerActivity owns, using its static
 * out, input and connected fields and its static Connect to reconnect. ListEmails and ListFolders
 * each send one command, split the one-line reply into records on STX and, for e-mails, into five
 * fields on SOH, then rebuild the list adapter. lastAction remembers which listing the buttons
 * last asked for so that resume and restore can repeat it. emailsListed decides whether a row
 * click opens an e-mail or lists a folder's contents.
 */
package com.alvenor.PayViewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class ViewEmails extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private Context context;
	
	private MyCustomAdapter adapter;
	private ArrayList<emailData> emailList;
	private ListView lvEmails;	
	/**
	 * True while the list holds e-mails and false while it holds folders.
	 */
	private boolean emailsListed;
	/**
	 * One of Unread, All or Folders. It is set in onCreate after the first listing, and onResume,
	 * which runs after onCreate, replays it.
	 */
	private String lastAction;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getBaseContext();
        
        setContentView(R.layout.emails);
        
        lvEmails = (ListView) findViewById(R.id.listEmails); 
        lvEmails.setOnItemClickListener(this);
        
        Button btnUnread = (Button) findViewById(R.id.btnUnread);
        btnUnread.setOnClickListener(this);
        
        Button btnAll = (Button) findViewById(R.id.btnAll);
        btnAll.setOnClickListener(this);
        
        Button btnFolder = (Button) findViewById(R.id.btnFolder);
        btnFolder.setOnClickListener(this);
        
        ListEmails("Unread", "Inbox");
        lastAction = "Unread";
	}	
	
    @Override
    protected void onResume() {
        super.onResume();
        
        if (!PayViewerActivity.connected) {
        	PayViewerActivity.Connect();
        }
        if (PayViewerActivity.connected) {
        	// Opening a folder from the folder list does not change lastAction, so resume shows
        	// the folder list again rather than that folder's e-mails.
        	if (lastAction.equals("Unread") || lastAction.equals("All")) {
        		ListEmails(lastAction, "Inbox");
        	} else if (lastAction.equals("Folders")) {
        		ListFolders();
        	} else {
        		Toast.makeText(context, "Unknown value for lastAction: " + lastAction, Toast.LENGTH_LONG).show();
        	}
        }
    }

    @Override    
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	// There is no switching check here, so any state save, including one when another screen
    	// covers this one, sends LOGOFF; onResume then logs in again through Connect.
    	if (PayViewerActivity.connected) {
    		try {    
	        	PayViewerActivity.out.println("LOGOFF");	        	
	        	PayViewerActivity.connected = false;		
    		} catch (Exception e) {
    			return;
    		}
    	}
    }	
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	if (!PayViewerActivity.connected) {
    		PayViewerActivity.Connect();        	
        }
        if (PayViewerActivity.connected) {
        	if (lastAction.equals("Unread") || lastAction.equals("All")) {
        		ListEmails(lastAction, "Inbox");
        	} else if (lastAction.equals("Folders")) {
        		ListFolders();
        	} else {
        		Toast.makeText(context, "Unknown value for lastAction: " + lastAction, Toast.LENGTH_LONG).show();
        	}
        }
	}
	
	public void ListEmails(String type, String folder)
	{
		if (!PayViewerActivity.connected) {
    		Toast.makeText(context, "Not connected to server, please connect", Toast.LENGTH_LONG).show();
    	} else {
	    	try {
	    		// The request fields are separated by form feeds: the list type (Unread or All)
	    		// and then the folder name.
	    		PayViewerActivity.out.println("GET_EMAILS\f" + type + "\f" + folder);
	    		String response = PayViewerActivity.input.readLine();
	    		
	    		ArrayList<emailData> newList = new ArrayList<emailData>(); 
	    		if (response == null) {Toast.makeText(context, "No data returned.", Toast.LENGTH_LONG).show(); return;}
	
	    		// That exact text means an empty listing, and the adapter is rebuilt from an empty
	    		// list.
	    		if (!response.equals("No New Emails")) {		
	    			String[] lines = response.split("\002"); //STX
				
	    			for (String st : lines) {					
	    				
	    				// A limit of -1 keeps trailing empty fields, so a record that ends in SOH
	    				// with an empty fifth field still counts as five fields.
	    				String[] fields = st.split("\001", -1); //SOH
	    				if (fields.length != 5) {
	    					Toast.makeText(context, "Wrong # of fields: " + st, Toast.LENGTH_LONG).show();
	    					// One malformed record aborts the whole listing before emailList is
	    					// replaced, so the previous rows stay on screen.
	    					return;
	    				} else {
	    					try {
	    						// The third field must parse as a long. A record where it does not
	    						// is skipped with a toast, while the other records are still
	    						// added.
	    						long date = Long.parseLong(fields[2]);
	    						emailData email = new emailData (
	    							fields[0], 
	    							fields[1], 
	    							date, 
	    							fields[3], 
	    							fields[4]);
	    					
	    						newList.add(email);
	    					} catch (Exception e){
	    						Toast.makeText(context, e.getMessage() + ": " + response, Toast.LENGTH_LONG).show();
	    					}
	    				}
	    			}
	    		} else {
	    			Toast.makeText(context, "No unread emails.", Toast.LENGTH_LONG).show();
	    		}
	    		emailList = newList;
	    	} catch (Exception e) {
	    		Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
	    		return;
	    	}
	    	
	    	adapter = new MyCustomAdapter(this, R.layout.emailrow, emailList);
	    	lvEmails.setAdapter(adapter);
	    	emailsListed = true;
    	}
	}
    
	/**
	 * Sends GET_FOLDERS. Each STX-separated piece of the reply becomes one row, with the folder
	 * name as the first constructor field and the other fields empty or 0.
	 */
	public void ListFolders()
	{		
		if (!PayViewerActivity.connected) {
    		Toast.makeText(context, "Not connected to server, please connect", Toast.LENGTH_LONG).show();
    	} else {

	    	String response;
	    	try {
	    		PayViewerActivity.out.println("GET_FOLDERS");
	    		response = PayViewerActivity.input.readLine();	    		
	    		if (response == null) {Toast.makeText(context, "No data returned.", Toast.LENGTH_LONG).show(); return;}
	
	    		if (response.equals("No Folders")) {
	    			Toast.makeText(context, "No unread emails.", Toast.LENGTH_LONG).show();
	    			return;
	    		}
	    	} catch (Exception e) {
	    		Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
	    		return;
	    	}
	    	
	    	emailList = new ArrayList<emailData>();			
			String[] lines = response.split("\002"); //STX
			
			for (String st : lines) {					
				emailData email = new emailData (st, "", 0, "", "");					
				emailList.add(email);					
			}

	    	adapter = new MyCustomAdapter(this, R.layout.emailrow, emailList);
	    	lvEmails.setAdapter(adapter);
	    	emailsListed = false;
    	}
	}	
	
	/**
	 * position indexes emailList, the same list the adapter was built from, so rows and entries
	 * line up.
	 */
	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
		emailData matchedEm = this.emailList.get(position);
		
		if (emailsListed) {
		
			Intent i = new Intent().setClass(this, com.alvenor.PayViewer.emailDetail.class);
			i.putExtra("email", matchedEm);
    		startActivity(i);
    		
		} else {
			// The clicked row's sender field is sent as the folder name, and all of that folder's
			// e-mails are listed.
			ListEmails("All", matchedEm.sender);
			emailsListed = true;
		}
	}

	@Override
	public void onClick(View v) {
		Button btn = (Button) v;
		// Dispatch is by button text, and the same text is sent verbatim to the server as the list
		// type, so the Unread and All labels double as protocol values.
		final String txt = (String) btn.getText();
		if (txt.equals("Unread") || txt.equals("All")) {
			ListEmails(txt, "Inbox");
			lastAction = txt;
		} else if (txt.equals("Folders")) {
			ListFolders();
			lastAction = "Folders";
		} else {
			Toast.makeText(context, "Unknown value for button: " + txt, Toast.LENGTH_LONG).show();
		}
	}
}
