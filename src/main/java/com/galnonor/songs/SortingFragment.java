/*
 * Lets the user pick the songs sort key and direction with radio buttons and saves the choice on
 * Done. The layout is inflated in onCreateView; onActivityCreated then finds the views, checks the
 * buttons from PreferenceUtils and attaches the Done listener, in that order since each step uses
 * fields the previous one set. Done writes the keys PreferenceUtils reads, clears
 * Constant.isSortOpen and calls HomeActivity.popFragment.
 */
package com.galnonor.songs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.galnonor.home.BaseFragment;
import com.galnonor.home.HomeActivity;
import com.galnonor.main.R;
import com.galnonor.utility.Constant;
import com.galnonor.utility.PreferenceUtils;
import com.galnonor.utility.Utility;

/**
 * Chooses the order of the songs list: by title or date, ascending or
 * descending
 */
public class SortingFragment extends BaseFragment {
	View view;
	private RadioButton radio_title, radio_date, radio_asc, radio_desc;
	private Button btn_done;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sorting_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		initData();
		setListeners();
	}

	private void initViews() {
		radio_title = (RadioButton) view.findViewById(R.id.radio_title);
		radio_date = (RadioButton) view.findViewById(R.id.radio_date);
		radio_asc = (RadioButton) view.findViewById(R.id.radio_asc);
		radio_desc = (RadioButton) view.findViewById(R.id.radio_desc);
		btn_done = (Button) view.findViewById(R.id.btn_done);
	}

	private void initData() {
		// Only the exact value post_date selects date; the default post_title or anything else
		// selects title, and likewise only desc selects descending.
		boolean byDate = PreferenceUtils.getOrderBy(getActivity()).equals(
				"post_date");
		// Both buttons of each pair are set explicitly so exactly one is checked whatever the
		// layout starts with.
		radio_date.setChecked(byDate);
		radio_title.setChecked(!byDate);
		boolean descending = PreferenceUtils.getOrder(getActivity()).equals(
				"desc");
		radio_desc.setChecked(descending);
		radio_asc.setChecked(!descending);
	}

	private void setListeners() {
		btn_done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: title and desc checked store order_by post_title and order desc; the
				// cast below needs HomeActivity as the host activity.
				Utility.updateSharedPreference(getActivity(), "order_by",
						radio_date.isChecked() ? "post_date" : "post_title");
				Utility.updateSharedPreference(getActivity(), "order",
						radio_desc.isChecked() ? "desc" : "asc");
				Constant.isSortOpen = false;
				((HomeActivity) getActivity()).popFragment();
			}
		});
	}
}
