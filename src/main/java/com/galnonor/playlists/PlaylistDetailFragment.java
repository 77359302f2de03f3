/*
 * Shows the songs of one playlist, passed in as the "playlist_item" argument, and lets the user
 * search, play or remove them. A background task posts the user and playlist ids to a server
 * endpoint, parses the JSON reply into SongInfo objects and fills both the full list and the
 * filtered list that the adapter displays. Typing in the search box rebuilds the filtered list
 * from the full list by title or artist. A tap opens the capture screen when the user's access
 * level allows it, and a long press confirms, posts a removal request and, on an "ok" reply, drops
 * the song from both lists at the stored position.
 */
package com.galnonor.playlists;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galnonor.home.BaseFragment;
import com.galnonor.home.HomeActivity;
import com.galnonor.main.R;
import com.galnonor.models.PlaylistInfo;
import com.galnonor.models.SongInfo;
import com.galnonor.models.UserInfo;
import com.galnonor.songs.VideoCaptureActivity;
import com.galnonor.ui.DividerItemDecoration;
import com.galnonor.utility.HttpConnection;
import com.galnonor.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistDetailFragment extends BaseFragment {

    /**
     * Read from the arguments in initData, and null when no arguments are given; it is also handed
     * on unchanged to the add-to-playlist screen.
     */
    PlaylistInfo mPlaylistInfo;
    /**
     * The root view inflated in onCreateView; initView looks up every widget through it.
     */
    View view;
    private EditText edit_searchBox;
    /**
     * The rows the adapter shows, always rebuilt from mSongslist in the same order, so adapter and
     * holder positions index this list, not the full one.
     */
    private ArrayList<SongInfo> filteredList;
    /**
     * Every song loaded for the playlist; filter reads from it and never changes it.
     */
    private List<SongInfo> mSongslist;
    private RecyclerView recyclerView;
    private SongsAdapter mAdapter;
    private TextView mPlaylistName;
    private ImageView mAddButton;
    private SharedPreferences preferences;
    private UserInfo userInfo;
    /**
     * Filtered-list position of the song whose removal request is in flight; set when the user
     * confirms and read by Remove_Song once the server answers "ok".
     */
    private int removePosition;
    @Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.playlist_detail_fragment, container, false);						
		return view;
	}

	@Override
	public void onResume() {		
		super.onResume();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // The order matters: initData uses the views found by initView, and setListeners needs the
        // search box and add button to exist.
        initView();
		initData();
		setListeners();
	}

	private void initView(){
		
		mPlaylistName = (TextView)view.findViewById(R.id.textView_header);
        mAddButton=(ImageView)view.findViewById(R.id.btn_add_icon);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        edit_searchBox=(EditText)view.findViewById(R.id.edit_searchBox);
	}
	
	private void initData(){
        preferences = getActivity().getSharedPreferences("galnonor_pref", Context.MODE_PRIVATE);
		filteredList=new ArrayList<SongInfo>();
		mSongslist=new ArrayList<SongInfo>();
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
		mAdapter=new SongsAdapter(getActivity());
		recyclerView.setAdapter(mAdapter);
        // The stored user is kept as JSON; when it is absent userInfo stays null, which later
        // makes every tap show the paid alert and blocks removal.
        String infoInString = preferences.getString("user_info", null);
        if (infoInString != null) {
            userInfo = new Gson().fromJson(infoInString, UserInfo.class);
        }
		// Without arguments nothing is requested and the list stays empty.
		if(getArguments()!=null){
			mPlaylistInfo=(PlaylistInfo)getArguments().getSerializable("playlist_item");
			if(mPlaylistInfo!=null){
				mPlaylistName.setText(mPlaylistInfo.getPlaylist_title());
			}
			// Started only after the adapter is attached, so the notify calls in onPostExecute
			// reach a live RecyclerView.
			new GetAssociatedSongTask().execute();
		}		
	}
	
	private void setListeners(){
		mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same playlist object goes along so the add screen knows which playlist to
				// extend.
				AddToPlaylistFragment mAddToPlaylistFragment=new AddToPlaylistFragment();
				Bundle b=new Bundle();
				b.putSerializable("playlist_item", mPlaylistInfo);
				mAddToPlaylistFragment.setArguments(b);
				((HomeActivity) getActivity())
				 .pushFragment("playlists", mAddToPlaylistFragment, true, true);				
			}
		});
		edit_searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {										
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {			
			}
			@Override
			public void afterTextChanged(Editable s) {
				filterList(s);
			}
		});
				
	}
	
	/**
	 * Both overloads only convert to a String and defer to the adapter; this one is chosen for the
	 * EditText's Editable text.
	 */
	protected void filterList(Editable s){
		mAdapter.filter(s.toString());
	}
	
	protected void filterList(CharSequence s){
		mAdapter.filter(s.toString());		
	}
	
	/**
	 * Binds rows straight from the fragment's filteredList and filters by rebuilding it from
	 * mSongslist.
	 */
	public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.ViewHolder> {
		private Context context;
		int sel_position;
		
		public SongsAdapter(Context context) {
			this.context = context;
		}	
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
			View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.songs_list_item, viewGroup, false);		
			ViewHolder viewHolder = new ViewHolder(itemLayoutView);
			return viewHolder;
		}	
		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int position) {
			viewHolder.txt_title.setText(filteredList.get(position).getTitle());
			viewHolder.txt_artist.setText(filteredList.get(position).getArtist());
			viewHolder.txt_genre.setText(filteredList.get(position).getGenre());
			sel_position=position;
		}
		
		public void filter(String query) 
	    {
			// Query and fields are lowercased with the same default locale, so matching ignores
			// case: "ROCK" finds the title "Rock Anthem".
			String s=query.toLowerCase(Locale.getDefault());
			filteredList.clear();
			// An empty query restores every loaded song.
			if(s.length()==0){
				filteredList.addAll(mSongslist);
			}else{
				for (SongInfo mSongInfo : mSongslist) {										
					String title=mSongInfo.getTitle();
					String artist=mSongInfo.getArtist();
					// Title is checked first and artist only in the else branch, so a song
					// matching both is added once; null titles or artists simply don't match.
					if(title!=null && title.toLowerCase(Locale.getDefault()).contains(s)){
						filteredList.add(mSongInfo);
					}else if(artist!=null && artist.toLowerCase(Locale.getDefault()).contains(s)){
						filteredList.add(mSongInfo);
					}	
				}
			}			
			// A full refresh is used because the whole list contents may have changed.
			notifyDataSetChanged();
	    }		
		@Override
		public int getItemCount() {
			return filteredList.size();
		}		
		
		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{
			TextView txt_title, txt_artist, txt_genre;
			ImageView img;

			public ViewHolder(View itemView) {
				super(itemView);
				txt_title = (TextView) itemView.findViewById(R.id.text_title);
				txt_artist = (TextView) itemView.findViewById(R.id.text_artist);
				txt_genre = (TextView) itemView.findViewById(R.id.text_genre);
				img = (ImageView) itemView.findViewById(R.id.imageView2);
				itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
			}

            @Override
            public boolean onLongClick(View v) {
                // In this confirmation dialog the di_button_ok button acts as cancel and
                // di_button_upgrade as confirm.
                final Dialog dialog = Utility.showDeleteMessage(getActivity(), getString(R.string.delete_song));
                final Button noButton = (Button) dialog.findViewById(R.id.di_button_ok);
                final Button yesButton = (Button) dialog.findViewById(R.id.di_button_upgrade);
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                yesButton.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {

                        // The position is saved now but the song is only removed locally after the
                        // server replies "ok", so the list stays as it is while the request runs.
                        removePosition = getPosition();
                        int songsId = filteredList.get(getPosition()).getId();
                        String playListId = mPlaylistInfo.getPlaylist_id();
                        // Without a user id or playlist id no request is sent and the dialog just
                        // closes.
                        if (userInfo != null && userInfo.getUserId() != null && playListId != null) {
                            new Remove_Song().execute(userInfo.getUserId(), playListId, String.valueOf(songsId));

                        }
                        dialog.cancel();

                    }
                });

                dialog.show();
                return true;
            }


			@Override
				public void onClick(View v) {
					SongInfo song = filteredList.get(getPosition());
					// Playback is allowed when the song's access level is at most the member
					// access parsed as an int: song 2 with member "3" opens, song 3 with member
					// "1" shows the alert.
					if (userInfo != null && song.getAccessLevel() <= Integer.parseInt(userInfo.getMemberAccess())) {
					Intent intent = new Intent(getActivity(), VideoCaptureActivity.class);
					// The whole song object travels as the "song" extra.
					intent.putExtra("song", song);
					startActivity(intent);
					} else {
                    final Dialog dialog = Utility.getGalnonorAlert(getActivity(), getString(R.string.paidAlertMessage));
                    Button okButton = (Button) dialog.findViewById(R.id.di_button_ok);
                    okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                    });
                    dialog.show();
                }
				}
		}
	
	 }
	
	
	/**
	 * Fetches and parses the songs of mPlaylistInfo; the execute parameters are not used.
	 */
	private class GetAssociatedSongTask extends AsyncTask<String, Void, String>{
		ProgressDialog dialog;
		private int totalSongsCount;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread before the request and dismissed in onPostExecute whatever
			// the outcome.
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Loading...");
			dialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			String response=null;
			ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("user_id", mPlaylistInfo.getUser_id()));
			nvp.add(new BasicNameValuePair("playlist_id", mPlaylistInfo.getPlaylist_id()));			
			try {
				// On IOException the response stays null, which onPostExecute reports as an error.
				response=HttpConnection.getData(nvp, "http://api-host.example/api/user/get_playlist_assoc_songs_post/");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			if(result!=null){
				try {
					JSONObject obj=new JSONObject(result);
					// Only a status of "ok" in any case is processed; any other status leaves the
					// list empty with no message.
					if(obj!=null && obj.optString("status").equalsIgnoreCase("ok")){
						// A missing total_songs or posts key throws JSONException, handled by the
						// catch below with the common error.
						totalSongsCount=Integer.parseInt(obj.getString("total_songs"));
						JSONArray jsonArray=obj.getJSONArray("posts");
						// An empty posts array leaves both lists unchanged.
						if(jsonArray!=null && jsonArray.length()>0){
							List<SongInfo> tempList= new ArrayList<SongInfo>();
							for (int i = 0; i < jsonArray.length(); i++) {
								SongInfo song=new SongInfo();
								 // Null entries in posts are skipped.
								 if (!jsonArray.isNull(i)) {
							       JSONObject temp=jsonArray.getJSONObject(i);
							       if(temp!=null){
							    	    // The artist, difficulty and genre arrays must exist,
							    	    // since getJSONArray throws on a missing key, but only
							    	    // their first element is used and an empty array leaves
							    	    // the field unset.
							    	    if(temp.getJSONArray("artist")!=null && temp.getJSONArray("artist").length()>0 && temp.getJSONArray("artist").getString(0)!=null){
										 song.setArtist(temp.getJSONArray("artist").getString(0));
										}
							    	  	song.setDate(temp.getString("post_date"));
									    if(temp.getJSONArray("difficulty")!=null && temp.getJSONArray("difficulty").length()>0 && temp.getJSONArray("difficulty").getString(0)!=null){
										 song.setDifficultyLevel(temp.getJSONArray("difficulty").getString(0));
									    }
									    if(temp.getJSONArray("genre")!=null && temp.getJSONArray("genre").length()>0 && temp.getJSONArray("genre").getString(0)!=null){
									     // Genre text is decoded from HTML, so "Rock &amp; Roll"
									     // becomes "Rock & Roll".
									     song.setGenre(Html.fromHtml(temp.getJSONArray("genre").getString(0)).toString());
									    }
                                        // access is optional; a missing or blank value keeps
                                        // SongInfo's default level.
                                        if(temp.has("access") && temp.getString("access")!=null && !temp.getString("access").trim().equals("")){
                                            song.setAccessLevel( Integer.parseInt(temp.getString("access")));
                                        }
									    // ID and post_title are required; a missing one aborts the
									    // whole parse through the JSONException handler.
									    song.setId(temp.getInt("ID"));
									    song.setTitle(temp.getString("post_title"));
									    tempList.add(song);
							       }						           
							     }
							}
							// Songs are appended to both lists, then the filter is reapplied so
							// any text typed during loading still narrows the rows.
							filteredList.addAll(tempList);
							mSongslist.addAll(tempList);
							mAdapter.notifyDataSetChanged();
							filterList(edit_searchBox.getText());
						}
					}					
				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed JSON shows the common error dialog.
					Utility.showErrorMessage(getActivity(), "Error", getString(R.string.common_error_message));
				}
			} else {
				// A null response, from a failed connection, gets the same error.
				Utility.showErrorMessage(getActivity(), "Error", getString(R.string.common_error_message));
			}
		}
	}

    public void deleteItem(int position) {
        // position refers to the filtered list, so remove the same song object from the full list
        SongInfo removed = filteredList.remove(position);
        mSongslist.remove(removed);
        // Neighbouring rows are rebound after removal because their positions have shifted:
        // removing position 1 of 4 leaves 3 rows, rebinding from position 1.
        mAdapter.notifyItemRemoved(position);
        mAdapter.notifyItemRangeChanged(position, filteredList.size());
    }

    /* Remove single song from an existing Playlist */
    class Remove_Song extends AsyncTask<String, Void, String> {

        ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            String user_id = params[0];
            String playlist_id = params[1];
            String songId = params[2];
            ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
            nvp.add(new BasicNameValuePair("user_id", user_id));
            nvp.add(new BasicNameValuePair("playlist_id", playlist_id));
            nvp.add(new BasicNameValuePair("song_id", songId));
            try {
                // An IOException leaves the result null, which onPostExecute reports.
                response = HttpConnection.getData(nvp, "http://api-host.example/api/user/remove_assoc_song_playlist_post/");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (result != null) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(result);
                    // Only an "ok" status removes the song locally; other statuses and malformed
                    // JSON leave the list unchanged without a message.
                    if (obj != null && obj.optString("status").equalsIgnoreCase("ok")) {
                        deleteItem(removePosition);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Utility.showErrorMessage(getActivity(), "Error", getString(R.string.common_error_message));
            }
        }
    }



}
