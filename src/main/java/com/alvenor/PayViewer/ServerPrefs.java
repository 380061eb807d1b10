/*
 * Lets the user edit the server address, port and timeout stored in the default shared
 * preferences. onCreate fills the three fields from the keys IPAddress, portNumber and timeout,
 * using the same defaults as PayViewerActivity. onPause writes the fields back, so leaving the
 * screen in any way saves the edits.
 */
package com.alvenor.PayViewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

public class ServerPrefs extends Activity  {
	Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
        context = this;       
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);        
        
        String address = settings.getString("IPAddress", "");
        TextView tvAddress = (TextView) findViewById(R.id.serverAddress);
        tvAddress.setText(address);
        
        // Boxed to Integer so that toString can turn the number into field text.
        Integer i = settings.getInt("portNumber", 8000);
        TextView tvPort = (TextView) findViewById(R.id.serverPort);
        tvPort.setText(i.toString());
        
        i = settings.getInt("timeout", 3000);
        TextView tvTimeout = (TextView) findViewById(R.id.serverTimeout);
        tvTimeout.setText(i.toString());        
    }
    
    public void onPause() {
    	super.onPause();
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	EditText etPort = (EditText) findViewById(R.id.serverPort);
    	String s = etPort.getText().toString();
    	Integer i;
    	// Non-numeric or empty input, such as abc, falls back to 8000 instead of failing; the
    	// timeout below falls back to 3000 in the same way.
    	try {
    		i = Integer.parseInt(s);
    	} catch (Exception e) {
    		i = 8000;
    	}
    	editor.putInt("portNumber", i);
        
    	EditText etTimeout = (EditText) findViewById(R.id.serverTimeout);
    	s = etTimeout.getText().toString();
    	try {
    		i = Integer.parseInt(s);
    	} catch (Exception e) {
    		i = 3000;
    	}
    	editor.putInt("timeout", i);
    	
    	EditText etAddress = (EditText) findViewById(R.id.serverAddress);
    	s = etAddress.getText().toString();
    	// Stored exactly as typed, with no format check.
    	editor.putString("IPAddress", s);
    	
    	// commit writes synchronously, so the values are saved before onPause returns.
    	editor.commit();    	
    }
}
