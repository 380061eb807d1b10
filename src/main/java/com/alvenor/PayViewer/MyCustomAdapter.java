/*
 * Binds each emailData of the list to one row view, showing its sender and subject; rows are
 * inflated from the layout id given to the constructor, and a row the list passes back is reused.
 */
package com.alvenor.PayViewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MyCustomAdapter extends ArrayAdapter<emailData> {
	private int rowLayout;
	private LayoutInflater inflater;

	public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<emailData> objects) {
		super(context, textViewResourceId, objects);
		rowLayout = textViewResourceId;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row already holds the from and subject views, so only a missing one is
		// inflated, with attaching left to the list.
		if (row == null) {
			row = inflater.inflate(rowLayout, parent, false);
		}

		emailData email = getItem(position);

		TextView tvFrom = (TextView) row.findViewById(R.id.from);
		tvFrom.setText(email.sender);

		TextView tvSubject = (TextView) row.findViewById(R.id.subject);
		tvSubject.setText(email.subject);

		return row;
	}
}
