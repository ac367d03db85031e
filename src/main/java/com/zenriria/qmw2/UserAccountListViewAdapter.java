/*
 * ArrayAdapter that shows each UserAccount as one row from the useraccounts_listview layout,
 * filling the row's name and age text views from the entry at the requested position. It keeps its
 * own reference to the list it passes to the superclass, and rows read from that list directly.
 */
package com.zenriria.qmw2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class UserAccountListViewAdapter extends ArrayAdapter <UserAccount> {
	
	private Activity context;
	private ArrayList<UserAccount> userAccounts;
	
	public UserAccountListViewAdapter(Activity context, ArrayList<UserAccount> userAccounts){
		super (context, R.layout.useraccounts_listview, userAccounts);
		this.context = context;
		this.userAccounts = userAccounts;
		
		
	}
	
	@Override
	public View getView (int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with a null parent, so each call builds a new row view.
		View rowView = inflater.inflate(R.layout.useraccounts_listview, null, true);
		TextView userNameTextView = rowView.findViewById (R.id.listViewUserName);
		TextView userAgeTextView = rowView.findViewById (R.id.listViewUserAge);
		
		userNameTextView.setText(userAccounts.get(position).name);
		// age is an int, so it is converted to a String first, because setText(int) would treat
		// the number as a resource ID.
		userAgeTextView.setText(Integer.toString(userAccounts.get(position).age));
		
		
		
		return rowView;
		
		
	}

}
