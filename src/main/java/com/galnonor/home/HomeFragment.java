/*
 * Shows the logged-in user's full name and a button that opens MyAccountActivity. The view is
 * built once in onCreateView, but the name is filled in onResume from the shared
 * Constant.userinfoModel, so changes to that user made while another activity was in front show
 * when this fragment comes back.
 */
package com.galnonor.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galnonor.aboutus.MyAccountActivity;
import com.galnonor.main.R;
import com.galnonor.models.UserInfo;
import com.galnonor.utility.Constant;

public class HomeFragment extends BaseFragment {
	View view;
	private TextView txt_name;
	private Button btn_myAccount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.home_fragment, container, false);
		txt_name = (TextView) view.findViewById(R.id.text_name);
		btn_myAccount = (Button) view.findViewById(R.id.btn_my_account);
		btn_myAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MyAccountActivity.class));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		UserInfo userInfo = Constant.userinfoModel;
		// Null until some screen stores a user; the text then keeps whatever the layout gives it.
		if (userInfo != null) {
			// Joins the two names with one space, so first name A and last name B show as "A B".
			txt_name.setText(userInfo.getFirstName() + " "
					+ userInfo.getLastName());
		}
	}
}
