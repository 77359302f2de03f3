/*
 * Plain holder for a user's profile: identity, names, contact data, membership, avatar and
 * separate billing and shipping addresses, plus status and message strings. One instance is shared
 * app-wide through Constant.userinfoModel, which HomeFragment reads for the first and last name.
 * Unlike SongInfo it does not implement Serializable, so it cannot go into an Intent as a
 * Serializable extra; screens reach it through that static field instead. Every setter stores its
 * argument as given, with no checks, so nulls and empty strings are kept.
 */
package com.galnonor.models;

public class UserInfo {
	/**
	 * status and message sit in the same object as the profile, so a reader of
	 * Constant.userinfoModel sees whatever outcome was stored with it.
	 */
	private String status;
	private String message;
	private String cookie;
	private String userId;
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private String username;
	private String nickName;
	private String email;
	private String url;
	private String registeredDate;
	private String displayName;
	private String description;
	/**
	 * A String, while SongInfo.accessLevel is an int; comparing a member's access with a song's
	 * needs this value parsed.
	 */
	private String memberAccess;
	private String avatar;
	/**
	 * The billing block and the shipping block below mirror each other field for field: two
	 * address lines, city, state, province, postal code and country, with state and province kept
	 * as separate fields.
	 */
	private String billing_address1;
	private String billing_address2;
	private String billing_city;
	private String billing_state;
	private String billing_province;
	private String billing_postal_code;
	private String billing_country;
	private String shipping_address1;
	private String shipping_address2;
	private String shipping_city;
	private String shipping_state;
	private String shipping_province;
	private String shipping_postal_code;
	private String shipping_country;
	/**
	 * The only non-String field; as an int, any number given is kept, not just 0 and 1.
	 */
	private int terms_and_conditions;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Read by HomeFragment together with getLastName to build the name it shows.
	 */
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setRegisteredDate(String registeredDate) {
		this.registeredDate = registeredDate;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMemberAccess() {
		return memberAccess;
	}

	public void setMemberAccess(String memberAccess) {
		this.memberAccess = memberAccess;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setBilling_address1(String billing_address1) {
		this.billing_address1 = billing_address1;
	}

	public void setBilling_address2(String billing_address2) {
		this.billing_address2 = billing_address2;
	}

	public void setBilling_city(String billing_city) {
		this.billing_city = billing_city;
	}

	public void setBilling_state(String billing_state) {
		this.billing_state = billing_state;
	}

	public void setBilling_province(String billing_province) {
		this.billing_province = billing_province;
	}

	public void setBilling_postal_code(String billing_postal_code) {
		this.billing_postal_code = billing_postal_code;
	}

	public void setBilling_country(String billing_country) {
		this.billing_country = billing_country;
	}

	public void setShipping_address1(String shipping_address1) {
		this.shipping_address1 = shipping_address1;
	}

	public void setShipping_address2(String shipping_address2) {
		this.shipping_address2 = shipping_address2;
	}

	public void setShipping_city(String shipping_city) {
		this.shipping_city = shipping_city;
	}

	public void setShipping_state(String shipping_state) {
		this.shipping_state = shipping_state;
	}

	public void setShipping_province(String shipping_province) {
		this.shipping_province = shipping_province;
	}

	public void setShipping_postal_code(String shipping_postal_code) {
		this.shipping_postal_code = shipping_postal_code;
	}

	public void setShipping_country(String shipping_country) {
		this.shipping_country = shipping_country;
	}

	public void setTerms_and_conditions(int terms_and_conditions) {
		this.terms_and_conditions = terms_and_conditions;
	}

}
