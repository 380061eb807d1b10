/*
 * Shows one email on a detail screen: onCreate reads the emailData stored under the "email" intent
 * extra and fills five text views with its subject, sender, formatted send time, receiver and
 * body. The screen also shares connection state held in static fields of PayViewerActivity. When
 * its instance state is saved, it sends "LOGOFF" on the shared output and clears the connected
 * flag. On resume or state restore, it calls Connect whenever that flag is false.
 */
package com.alvenor.PayViewer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;

public class emailDetail extends Activity {

    /**
     * Uses a 12-hour clock, so a send time of 14:05 prints as 02:05 followed by the PM marker.
     */
    private SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getBaseContext();
        setContentView(R.layout.emaildetail);

        Bundle extras = getIntent().getExtras();
        // When the extras or the "email" extra are missing, a toast is shown and the views keep
        // their layout defaults.
        if (extras == null) {
            Toast.makeText(context, "No extras", Toast.LENGTH_LONG).show();
            return;
        }

        emailData em;
        em=  extras.getParcelable("email");
        if (em == null) {
            Toast.makeText(context, "email was null", Toast.LENGTH_LONG).show();
            return;
        }

        TextView tv;
        tv=(TextView)findViewById(R.id.detSubject);
        tv.setText(em.subject);

        tv=(TextView)findViewById(R.id.detSender);
        tv.setText(em.sender);

        tv=(TextView)findViewById(R.id.detSentOn);
        tv.setText(df.format(em.sentOn));

        tv=(TextView)findViewById(R.id.detSentTo);
        tv.setText(em.receiver);

        tv=(TextView)findViewById(R.id.detBody);
        tv.setText(em.body);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag may have been cleared by onSaveInstanceState logging off while the screen was
        // in the background.
        if (!PayViewerActivity.connected)
            PayViewerActivity.Connect();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (PayViewerActivity.connected) {
            try {
                // The flag is cleared only after println returns; if it throws, connected stays
                // true.
                PayViewerActivity.out.println("LOGOFF");
                PayViewerActivity.connected = false;
            } catch (Exception ex) {
                return; //abort
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (!PayViewerActivity.connected) {
            PayViewerActivity.Connect();
        }
    }

}
