/*
 * Holds one playlist's fields in a serializable bean, with a getter and setter pair for each
 * field. Nothing is validated or converted, so the track count and creation time are kept as text
 * rather than as a number or a date.
 */
package com.galnonor.models;

import java.io.Serializable;

public class PlaylistInfo implements Serializable {
	
	/**
	 * Version number checked when a serialized instance is read back; changing it makes objects
	 * serialized earlier fail to load.
	 */
	private static final long serialVersionUID = 1L;
	private String playlist_id;
	private String user_id;
	private String playlist_title;
	private String create_time;
	private String tracksCount;
	
	public String getPlaylist_id() {
		return playlist_id;
	}
	public void setPlaylist_id(String playlist_id) {
		this.playlist_id = playlist_id;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public String getPlaylist_title() {
		return playlist_title;
	}
	public void setPlaylist_title(String playlist_title) {
		this.playlist_title = playlist_title;
	}
	public String getCreate_time() {
		return create_time;
	}
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
	public String getTracksCount() {
		return tracksCount;
	}
	public void setTracksCount(String tracksCount) {
		this.tracksCount = tracksCount;
	}

	

}
