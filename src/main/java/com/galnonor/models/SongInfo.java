/*
 * Holds one song's catalogue data together with the login that HttpConnection.postDataWATH sends
 * as Basic authorization. It implements Serializable, so a whole song, login included, can travel
 * through Java serialization, for example as an Intent extra.
 */
package com.galnonor.models;

import java.io.Serializable;

public class SongInfo implements Serializable {

	/**
	 * Fixed at 1 so serialized songs stay readable after compatible edits; change it when fields
	 * change incompatibly.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String title;
	private String artist;
	private String genre;
	private String date;
	private String difficultyLevel;
	/**
	 * An int, unlike UserInfo.memberAccess which is a String, so comparing the two needs a
	 * conversion.
	 */
	private int accessLevel;
	/**
	 * A plain flag carried with the song; nothing in this class ties it to the other fields.
	 */
	private boolean checked;
	private String wathUserName;
	/**
	 * Read with wathUserName by postDataWATH to build the user:password pair.
	 */
	private String wathPassword;
	private String youtube_UserName;
	private String youtube_Password;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDifficultyLevel() {
		return difficultyLevel;
	}

	public void setDifficultyLevel(String difficultyLevel) {
		this.difficultyLevel = difficultyLevel;
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getWathUserName() {
		return wathUserName;
	}

	public void setWathUserName(String wathUserName) {
		this.wathUserName = wathUserName;
	}

	public String getWathPassword() {
		return wathPassword;
	}

	public void setWathPassword(String wathPassword) {
		this.wathPassword = wathPassword;
	}

	public void setYoutube_UserName(String youtube_UserName) {
		this.youtube_UserName = youtube_UserName;
	}

	public void setYoutube_Password(String youtube_Password) {
		this.youtube_Password = youtube_Password;
	}

}
