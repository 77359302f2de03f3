/*
 * Static helpers for the app's screens: they build custom and standard dialogs, check email
 * addresses, store strings in one private preferences file, turn JSON login and registration
 * responses into UserInfo objects, hide the soft keyboard and convert date-time strings and
 * calendars. The class has no fields, so calls share no state except the preferences file written
 * by updateSharedPreference. The two dialog builders return a dialog that is not yet shown;
 * showErrorMessage shows its alert itself. The JSON parsers swallow JSONException and return
 * whatever UserInfo they had built when parsing stopped, which may be null.
 */
package com.galnonor.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galnonor.main.R;
import com.galnonor.models.UserInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

	/**
	 * Customized Dialog box for Toast message
	 * 
	 * @param mInstance
	 * @param message
	 * @return
	 */
	public static Dialog getGalnonorAlert(Activity mInstance, String message) {

		final Dialog mDialog = new Dialog(mInstance);

		// The no-title feature must be requested before setContentView below, because Android
		// rejects feature requests once content has been added.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = mInstance.getLayoutInflater();

		// Inflating with a null parent ignores any layout parameters set on the layout's root
		// view; the dialog window supplies its own sizing.
		View mInflateView = inflater.inflate(R.layout.dialog_galnonor, null);

		TextView mTextview_msg = (TextView) mInflateView
				.findViewById(R.id.di_textview_title);
		// The layout must contain a view with id di_textview_title, or the lookup above returns
		// null and this call fails.
		mTextview_msg.setText(message);

		mDialog.setContentView(mInflateView);

		// The dialog is returned unshown so the caller can add listeners or buttons before calling
		// show().
		return mDialog;
	}

	/**
	 * Builds the same kind of titleless dialog as getGalnonorAlert but from the delete layout,
	 * which must also hold a di_textview_title view; the caller shows it.
	 */
	public static Dialog showDeleteMessage(Activity mInstance, String message) {

		final Dialog mDialog = new Dialog(mInstance);

		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = mInstance.getLayoutInflater();

		View mInflateView = inflater.inflate(R.layout.delete_layout, null);

		TextView mTextview_msg = (TextView) mInflateView
				.findViewById(R.id.di_textview_title);
		mTextview_msg.setText(message);

		mDialog.setContentView(mInflateView);

		return mDialog;
	}

	/**
	 * AlertDialog for error message
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 */
	public static void showErrorMessage(Context context, String title,
			String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// show() creates the dialog's views, so the message TextView can only be found after this
		// call.
		AlertDialog dialog = builder.show();

		TextView messageText = (TextView) dialog
				.findViewById(android.R.id.message);
		// Centres the message text, which a standard AlertDialog otherwise lays out with its
		// default alignment.
		messageText.setGravity(Gravity.CENTER);
		dialog.show();

	}

	/**
	 * Email validation
	 * 
	 * @param email
	 */

	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

		// With CASE_INSENSITIVE, [A-Z] also matches lowercase endings such as com.
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Updating shared preference values
	 * 
	 * @param mContext
	 * @param key
	 * @param value
	 */
	public static void updateSharedPreference(Context mContext, String key,
			String value) {
		// Every key goes into the single file galnonor_pref in private mode, so keys from
		// different callers share one namespace and a repeated key overwrites the old value.
		SharedPreferences mPref = mContext.getSharedPreferences(
				"galnonor_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(key, value);
		// commit() writes synchronously on the calling thread, and its boolean result is ignored
		// here.
		editor.commit();
	}

	/**
	 * Parses a login-style response in which user details sit under "user", addresses under
	 * "billing_address" and "shipping_address", and a flag under "customFieldsList". Each optional
	 * string that is absent or JSON null becomes an empty string. Malformed JSON, or a missing
	 * status, returns null.
	 */
	public static UserInfo parseUserInfo(String results) {
		UserInfo userInfo = null;
		try {
			JSONObject jObject = new JSONObject(results);
			if (jObject != null) {
				// getString throws when "status" is absent, which jumps to the catch and leaves
				// userInfo null.
				if (jObject.getString("status").equals("ok")) {
					// getJSONObject throws rather than returning null when "user" is missing, so
					// the method then returns null.
					JSONObject userObject = jObject.getJSONObject("user");
					if (userObject != null) {
						userInfo = new UserInfo();
						userInfo.setStatus(jObject
								.getString("status"));
						if (jObject.has("cookie")&& !jObject.isNull("cookie")) {
							userInfo.setCookie(jObject
									.getString("cookie"));
						} else {
							userInfo.setCookie("");
						}
						if (userObject.has("firstname")&& !userObject.isNull("firstname")) {
							userInfo.setFirstName(userObject
									.getString("firstname"));
						} else {
							userInfo.setFirstName("");
						}
						if (userObject.has("lastname")&& !userObject.isNull("lastname")) {
							userInfo.setLastName(userObject
									.getString("lastname"));
						} else {
							userInfo.setLastName("");
						}
						if (userObject.has("phone")&& !userObject.isNull("phone")) {
							userInfo.setPhoneNumber(userObject
									.getString("phone"));
						} else {
							userInfo.setPhoneNumber("");
						}
						if (userObject.has("username")&& !userObject.isNull("username")) {
							userInfo.setUsername(userObject
									.getString("username"));
						} else {
							userInfo.setUsername("");
						}
						if (userObject.has("nickname")&& !userObject.isNull("nickname")) {
							userInfo.setNickName(userObject
									.getString("nickname"));
						} else {
							userInfo.setNickName("");
						}
						if (userObject.has("email")&& !userObject.isNull("email")) {
							userInfo.setEmail(userObject
									.getString("email"));
						} else {
							userInfo.setEmail("");
						}
						if (userObject.has("url")&& !userObject.isNull("url")) {
							userInfo.setUrl(userObject
									.getString("url"));
						} else {
							userInfo.setUrl("");
						}
						if (userObject.has("registered")&& !userObject.isNull("registered")) {
							userInfo.setRegisteredDate(userObject
									.getString("registered"));
						} else {
							userInfo.setRegisteredDate("");
						}
						if (userObject.has("displayname")&& !userObject.isNull("displayname")) {
							userInfo.setDisplayName(userObject
									.getString("displayname"));
						} else {
							userInfo.setDisplayName("");
						}
						if (userObject.has("description")&& !userObject.isNull("description")) {
							userInfo.setDescription(userObject
									.getString("description"));
						} else {
							userInfo.setDescription("");
						}
						if (userObject.has("member_access")&& !userObject.isNull("member_access")) {
							userInfo.setMemberAccess(userObject
									.getString("member_access"));
						} else {
							userInfo.setMemberAccess("");
						}
						if (userObject.has("avatar")&& !userObject.isNull("avatar")) {
							userInfo.setAvatar(userObject.getString("avatar"));
						} else {
							userInfo.setAvatar("");
						}
						if (userObject.has("id")&& !userObject.isNull("id")) {
							userInfo.setUserId(userObject.getString("id"));
						} else {
							userInfo.setUserId("");
						}
					}
					// If this object or a later one is missing, the exception is caught and the
					// method returns the UserInfo with its user fields already filled and its
					// remaining fields unset.
					JSONObject billJsonObject = jObject
							.getJSONObject("billing_address");
					if (billJsonObject != null) {
						if (billJsonObject
								.has("billing_address1")&& !billJsonObject.isNull("billing_address1")) {
							userInfo.setBilling_address1(billJsonObject
									.getString("billing_address1"));
						} else {
							userInfo.setBilling_address1("");
						}
						if (billJsonObject
								.has("billing_address2")&& !billJsonObject.isNull("billing_address2")) {
							userInfo.setBilling_address2(billJsonObject
									.getString("billing_address2"));
						} else {
							userInfo.setBilling_address2("");
						}
						if (billJsonObject
								.has("billing_city")&& !billJsonObject.isNull("billing_city")) {
							userInfo.setBilling_city(billJsonObject
									.getString("billing_city"));
						} else {
							userInfo.setBilling_city("");
						}
						if (billJsonObject
								.has("billing_state")&& !billJsonObject.isNull("billing_state")) {
							userInfo.setBilling_state(billJsonObject
									.getString("billing_state"));
						} else {
							userInfo.setBilling_state("");
						}
						if (billJsonObject
								.has("billing_province")&& !billJsonObject.isNull("billing_province")) {
							userInfo.setBilling_province(billJsonObject
									.getString("billing_province"));
						} else {
							userInfo.setBilling_province("");
						}
						if (billJsonObject
								.has("billing_postal_code")&& !billJsonObject.isNull("billing_postal_code")) {
							userInfo.setBilling_postal_code(billJsonObject
									.getString("billing_postal_code"));
						} else {
							userInfo.setBilling_postal_code("");
						}
						if (billJsonObject
								.has("billing_country")&& !billJsonObject.isNull("billing_country")) {
							userInfo.setBilling_country(billJsonObject
									.getString("billing_country"));
						} else {
							userInfo.setBilling_country("");
						}

					}

					JSONObject shipJsonObject = jObject
							.getJSONObject("shipping_address");
					if (shipJsonObject != null) {
						if (shipJsonObject
								.has("shipping_address1")&& !shipJsonObject.isNull("shipping_address1")) {
							userInfo.setShipping_address1(shipJsonObject
									.getString("shipping_address1"));
						} else {
							userInfo.setShipping_address1("");
						}
						if (shipJsonObject
								.has("shipping_address2")&& !shipJsonObject.isNull("shipping_address2")) {
							userInfo.setShipping_address2(shipJsonObject
									.getString("shipping_address2"));
						} else {
							userInfo.setShipping_address2("");
						}
						if (shipJsonObject
								.has("shipping_city")&& !shipJsonObject.isNull("shipping_city")) {
							userInfo.setShipping_city(shipJsonObject
									.getString("shipping_city"));
						} else {
							userInfo.setShipping_city("");
						}
						if (shipJsonObject
								.has("shipping_state")&& !shipJsonObject.isNull("shipping_state")) {
							userInfo.setShipping_state(shipJsonObject
									.getString("shipping_state"));
						} else {
							userInfo.setShipping_state("");
						}
						if (shipJsonObject
								.has("shipping_province")&& !shipJsonObject.isNull("shipping_province")) {
							userInfo.setShipping_province(shipJsonObject
									.getString("shipping_province"));
						} else {
							userInfo.setShipping_province("");
						}
						if (shipJsonObject
								.has("shipping_postal_code")&& !shipJsonObject.isNull("shipping_postal_code")) {
							userInfo.setShipping_postal_code(shipJsonObject
									.getString("shipping_postal_code"));
						} else {
							userInfo.setShipping_postal_code("");
						}
						if (shipJsonObject
								.has("shipping_country")&& !shipJsonObject.isNull("shipping_country")) {
							userInfo.setShipping_country(shipJsonObject
									.getString("shipping_country"));
						} else {
							userInfo.setShipping_country("");
						}

					}
					
					// The terms flag is read from the "customFieldsList" object, not from the top
					// level.
					JSONObject terms_conditionJSONObject = jObject
							.getJSONObject("customFieldsList");
					if (terms_conditionJSONObject != null) {
						if (terms_conditionJSONObject
								.has("terms_and_conditions")&& !terms_conditionJSONObject.isNull("terms_and_conditions")) {
							// optInt returns 0 when the value cannot be read as a number, which is
							// the same default used when the key is absent.
							userInfo.setTerms_and_conditions(terms_conditionJSONObject
									.optInt("terms_and_conditions"));
						} else {
							userInfo.setTerms_and_conditions(0);
						}
						
					}

				} else {
					// Any status other than "ok" yields a UserInfo that carries only the status
					// and the server's "error" text; if "error" is absent, the status is set but
					// the message is not.
					userInfo = new UserInfo();
					userInfo.setStatus(jObject.getString("status"));
					userInfo.setMessage(jObject.getString("error"));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userInfo;
	}

	/**
	 * Hides the soft keyboard
	 * 
	 * @param mActivity
	 * @param text
	 */

	public static void hideKeyboard(Activity mActivity, EditText text) {
		if (text == null) {

			// Without an EditText, the window is told to keep the keyboard hidden, which also
			// affects later focus changes on that window.
			mActivity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			InputMethodManager inputManager = (InputMethodManager) mActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// hideSoftInputFromWindow needs the token of a window that holds the focused view; the
			// EditText supplies it.
			inputManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
		}

	}

	/**
	 * Copies the given calendar's date and time fields into a GMT calendar.
	 * 
	 * @param gmTimePrm
	 *            source calendar.
	 * @return GMT calendar with the same field values.
	 */
	public static Calendar convertToLocalTimezone(Calendar gmTimePrm) {
		// The new calendar starts at the current instant in GMT, and MILLISECOND is never
		// overwritten, so the result keeps the current milliseconds.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Only field values are copied, not the instant: 10:30:00 in a zone five hours ahead of
		// GMT becomes 10:30:00 GMT, which is five hours later in absolute time.
		cal.set(Calendar.YEAR, gmTimePrm.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, gmTimePrm.get(Calendar.MONTH));
		cal.set(Calendar.DAY_OF_MONTH, gmTimePrm.get(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, gmTimePrm.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, gmTimePrm.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, gmTimePrm.get(Calendar.SECOND));
		return cal;
	}

	public static String dateFormat(String dates) {
		// Both formats use Locale.US so that parsing and month names or AM/PM markers do not
		// depend on the device language; both use the default time zone, so no shift occurs.
		SimpleDateFormat theDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.US);
		Date theDate = null;

		try {
			theDate = theDateFormat.parse(dates);
		} catch (ParseException e) {
			e.printStackTrace();
			// Input that does not fit the pattern is returned unchanged, so callers always get a
			// displayable string.
			return dates;
		}
		// For example, hour 14 with minute 05 is rendered as 02:05 PM, preceded by an abbreviated
		// month, a two-digit day, a comma with no space, and the year.
		SimpleDateFormat theDateFormat1 = new SimpleDateFormat(
				"MMM dd,yyyy hh:mm aa", Locale.US);
		return theDateFormat1.format(theDate);
	}

	/**
	 * Parses a registration response in which the user fields sit at the top level, with
	 * first_name and last_name in place of the login keys firstname and lastname. It reads no
	 * addresses or terms flag. A non-ok status or malformed JSON returns null.
	 */
	public static UserInfo parseRegisteredUserInfo(String results) {
		UserInfo userInfo=null;
		try {
			JSONObject jObject = new JSONObject(results);
			if (jObject != null) {
				if (jObject.getString("status").equals("ok")) {
					
						userInfo = new UserInfo();
						userInfo.setStatus(jObject
								.getString("status"));
						if (jObject.has("cookie")&& !jObject.isNull("cookie")) {
							userInfo.setCookie(jObject
									.getString("cookie"));
						} else {
							userInfo.setCookie("");
						}
						// user_id is read without a presence check, so its absence throws and the
						// method returns a UserInfo that holds only the status and cookie.
						userInfo.setUserId(jObject.getString("user_id"));
						if (jObject.has("first_name")&& !jObject.isNull("first_name")) {
							userInfo.setFirstName(jObject
									.getString("first_name"));
						} else {
							userInfo.setFirstName("");
						}
						if (jObject.has("last_name")&& !jObject.isNull("last_name")) {
							userInfo.setLastName(jObject
									.getString("last_name"));
						} else {
							userInfo.setLastName("");
						}
						if (jObject.has("phone")&& !jObject.isNull("phone")) {
							userInfo.setPhoneNumber(jObject
									.getString("phone"));
						} else {
							userInfo.setPhoneNumber("");
						}
						if (jObject.has("username")&& !jObject.isNull("username")) {
							userInfo.setUsername(jObject
									.getString("username"));
						} else {
							userInfo.setUsername("");
						}
						if (jObject.has("nickname")&& !jObject.isNull("nickname")) {
							userInfo.setNickName(jObject
									.getString("nickname"));
						} else {
							userInfo.setNickName("");
						}
						if (jObject.has("email")&& !jObject.isNull("email")) {
							userInfo.setEmail(jObject
									.getString("email"));
						} else {
							userInfo.setEmail("");
						}
						if (jObject.has("url")&& !jObject.isNull("url")) {
							userInfo.setUrl(jObject
									.getString("url"));
						} else {
							userInfo.setUrl("");
						}
						if (jObject.has("registered")&& !jObject.isNull("registered")) {
							userInfo.setRegisteredDate(jObject
									.getString("registered"));
						} else {
							userInfo.setRegisteredDate("");
						}
						if (jObject.has("displayname")&& !jObject.isNull("displayname")) {
							userInfo.setDisplayName(jObject
									.getString("displayname"));
						} else {
							userInfo.setDisplayName("");
						}
						if (jObject.has("description")&& !jObject.isNull("description")) {
							userInfo.setDescription(jObject
									.getString("description"));
						} else {
							userInfo.setDescription("");
						}
						if (jObject.has("member_access")&& !jObject.isNull("member_access")) {
							userInfo.setMemberAccess(jObject
									.getString("member_access"));
						} else {
							userInfo.setMemberAccess("");
						}
						if (jObject.has("avatar")&& !jObject.isNull("avatar")) {
							userInfo.setAvatar(jObject.getString("avatar"));
						} else {
							userInfo.setAvatar("");
						}
				
							// This returns the same object that the final return would reach.
							return userInfo;
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userInfo;
	}
	/**
	 * The result uses the same pattern that dateFormat parses, so it can be passed straight to
	 * dateFormat.
	 */
	public static String getDateTime() {
		// This uses the device's default time zone and locale, unlike dateFormat, which fixes the
		// locale to Locale.US.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(Calendar.getInstance().getTime());
	}
	

}
