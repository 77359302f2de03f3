/*
 * Runs the login screen. The login button validates the email and password locally and, only when
 * both pass, starts LoginTask. LoginTask posts them to the auth endpoint on a background thread
 * and parses the reply into a UserInfo. On an ok status it stores the user in shared preferences
 * and in Constant.userinfoModel, opens HomeActivity and finishes. Any other outcome shows an alert
 * and keeps the user here. The sign-up button only starts SignupActivity.
 */
package com.galnonor.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.galnonor.home.HomeActivity;
import com.galnonor.models.UserInfo;
import com.galnonor.utility.Constant;
import com.galnonor.utility.HttpConnection;
import com.galnonor.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends Activity {
	private EditText editText_email, editText_password;
	private Button btn_login, btn_signup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		initView();
		setListeners();
	}

	private void initView() {
		editText_email = (EditText) findViewById(R.id.edit_email);
		editText_password = (EditText) findViewById(R.id.edit_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_signup = (Button) findViewById(R.id.btn_signup);
	}

	private void setListeners() {
		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// validation returns an empty string when every check passes, so an empty msg is
				// the only case that starts LoginTask; otherwise the alert shows the first failed
				// rule.
				String msg = validation(getText(editText_email),
						getText(editText_password));
				if (msg.length() == 0) {
					new LoginTask().execute();
				} else {
					Utility.showErrorMessage(LoginActivity.this,
							"Unable to login", msg);
				}
			}
		});

		btn_signup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this,
						SignupActivity.class));
			}
		});
	}

	public class LoginTask extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(LoginActivity.this);
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null when getData throws IOException, and onPostExecute turns a null result
			// into the common error alert.
			String response = null;
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			// The email field's text is sent under the username key.
			nvp.add(new BasicNameValuePair("username", getText(editText_email)));
			nvp.add(new BasicNameValuePair("password",
					getText(editText_password)));
			try {
				response = HttpConnection.getData(nvp,
						"https://app.example/api/user/generate_auth_cookie/");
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
			// A null info covers both no response and a result that parseUserInfo gave back as
			// null; both end in the generic message.
			UserInfo info = result != null ? Utility.parseUserInfo(result)
					: null;
			if (info == null) {
				Utility.showErrorMessage(LoginActivity.this, "Login failed",
						getString(R.string.common_error_message));
			} else if (info.getStatus().equalsIgnoreCase("ok")) {
				// The user goes to preferences and to Constant.userinfoModel before HomeActivity
				// starts, because screens such as the playlists tab read the user id from that
				// static field.
				Utility.updateSharedPreference(LoginActivity.this, "user_id",
						info.getUserId());
				Utility.updateSharedPreference(LoginActivity.this,
						"user_info", new Gson().toJson(info));
				Constant.userinfoModel = info;
				startActivity(new Intent(LoginActivity.this, HomeActivity.class));
				// finish takes the login screen off the back stack, so Back from home does not
				// return here.
				finish();
			} else {
				Utility.showErrorMessage(LoginActivity.this, "Login failed",
						info.getMessage());
			}
		}
	}

	/**
	 * Checks run in order and only the first failure is reported: an empty email with an empty
	 * password yields empty_email. The password is only checked for being empty.
	 */
	private String validation(String email, String password) {
		String message = "";
		if (email.length() == 0) {
			message = getString(R.string.empty_email);
		} else if (!Utility.isEmailValid(email)) {
			message = getString(R.string.invalid_email);
		} else if (password.length() == 0) {
			message = getString(R.string.empty_password);
		}
		return message;
	}

	/**
	 * Trimmed, so a field holding only spaces counts as empty.
	 */
	public String getText(EditText edtWidget) {
		return edtWidget.getText().toString().trim();
	}
}
