/*
 * Shows a vertical list of songs in a RecyclerView inside a fragment. When the view is created,
 * the layout is inflated and the RecyclerView is found. initData then fills the list with three
 * fixed sample songs and attaches a linear layout manager, a default animator, a divider and the
 * inner adapter. The adapter reads the fragment's list directly, so the list must be set before
 * the adapter is attached. Any later change to the list needs a notify call on the adapter before
 * it shows.
 */
package com.galnonor.mysongs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnonor.home.BaseFragment;
import com.galnonor.main.R;
import com.galnonor.models.SongInfo;
import com.galnonor.ui.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class MySongsFragment extends BaseFragment {
	View view;
	private RecyclerView recyclerView;
	private List<SongInfo> mySongslist;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.my_songs_fragment, container, false);
		// initViews must run before initData, because initData configures recyclerView and would
		// throw a NullPointerException if it were still null.
		initViews(view);
		initData();
		setListeners();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void initViews(final View view) {
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
	}

	private void initData() {
		// A fresh list is built on every onCreateView, so recreating the view does not duplicate
		// the three entries.
		mySongslist = new ArrayList<SongInfo>();

		SongInfo s1 = new SongInfo();
		s1.setTitle("First Song");
		s1.setArtist("Arjit Singh");
		s1.setGenre("Top 20");

		SongInfo s2 = new SongInfo();
		s2.setTitle("Second Song");
		s2.setArtist("Arjit Singh");
		s2.setGenre("Top 20");

		SongInfo s3 = new SongInfo();
		s3.setTitle("Third Song");
		s3.setArtist("Arjit Singh");
		s3.setGenre("Top 20");

		mySongslist.add(s1);
		mySongslist.add(s2);
		mySongslist.add(s3);

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
				LinearLayoutManager.VERTICAL));
		MySongsAdapter mAdapter = new MySongsAdapter(getActivity());
		recyclerView.setAdapter(mAdapter);
	}

	public class MySongsAdapter extends
			RecyclerView.Adapter<MySongsAdapter.ViewHolder> {
		private Context context;

		public MySongsAdapter(final Context context) {
			this.context = context;
		}

		@Override
		public ViewHolder onCreateViewHolder(final ViewGroup parent,
				final int viewType) {
			// Inflated with attachToRoot false because RecyclerView attaches the item view itself;
			// attaching it here would throw.
			View itemLayoutView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.songs_list_item, parent, false);
			ViewHolder viewHolder = new ViewHolder(itemLayoutView);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(final ViewHolder viewHolder,
				final int position) {
			// Each position indexes mySongslist directly; position 2 binds the third sample song's
			// title, artist and genre.
			viewHolder.txt_title.setText(mySongslist.get(position).getTitle());
			viewHolder.txt_artist
					.setText(mySongslist.get(position).getArtist());
			viewHolder.txt_genre.setText(mySongslist.get(position).getGenre());
		}

		@Override
		public int getItemCount() {
			// The count follows the live list size, 3 here, so adding to mySongslist without
			// notifying the adapter leaves the view out of step.
			return mySongslist.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			TextView txt_title, txt_artist, txt_genre;
			ImageView img;

			public ViewHolder(final View itemView) {
				super(itemView);
				txt_title = (TextView) itemView.findViewById(R.id.text_title);
				txt_artist = (TextView) itemView.findViewById(R.id.text_artist);
				txt_genre = (TextView) itemView.findViewById(R.id.text_genre);
				img = (ImageView) itemView.findViewById(R.id.imageView2);
			}
		}
	}

	private void setListeners() {
	}
}
