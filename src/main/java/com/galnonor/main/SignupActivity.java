/*
 * Registers a new account. On creation it wires the form and starts a nonce request for
 * "register", and the nonce later passed to onGettingNonce is kept in a field. Pressing sign up
 * runs validation on the trimmed field texts. Only when that returns an empty message does it
 * start SignupTask, which posts the form with the nonce to the register endpoint off the main
 * thread. A successful reply is saved to shared preferences and Constant, and the app moves to
 * HomeActivity; other outcomes show an error dialog and leave the form open.
 */
package com.galnonor.main;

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
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BaseActivity {
	private EditText editText_firstName,editText_LastName, editText_email,editText_password,editText_confirmPassword,editText_phone;
	Button btn_signup;
	private Button button_cancel;
	
	/**
	 * Nonce for the register call; it stays null until onGettingNonce stores one, and SignupTask
	 * sends whatever value is here when it runs.
	 */
	String nonce;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_activity);
		
		initView();
		initData();
		setListeners();
	}
	
	private void initView() {
		editText_firstName = (EditText) findViewById(R.id.edit_firstname);
		editText_LastName = (EditText) findViewById(R.id.edit_lastname);
		editText_email = (EditText) findViewById(R.id.edit_email);
		editText_password = (EditText) findViewById(R.id.edit_password);
		editText_confirmPassword = (EditText) findViewById(R.id.edittext_confirmpassword);
		editText_phone = (EditText) findViewById(R.id.edit_phone);
		
		btn_signup = (Button) findViewById(R.id.btn_signup);
		button_cancel = (Button) findViewById(R.id.btn_cancel);
	}
	
	private void initData() {
		new GetNonceAsync(this).execute("register");	
	}
	
	private void setListeners() {
		btn_signup.setOnClickListener(m_click);
		
		button_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SignupActivity.this.finish();
			}
		});
	}

	/**
	 * Shared click handler that acts only for btn_signup, so any other view given this listener
	 * does nothing.
	 */
	View.OnClickListener m_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v == btn_signup) {

				String msg = validation(getText(editText_firstName), getText(editText_LastName), getText(editText_email),
						getText(editText_password), getText(editText_confirmPassword), getText(editText_phone));
				// An empty message means every check in validation passed.
				if (msg.length() == 0) {
	                new SignupTask().execute();
				}
				else {
					Utility.showErrorMessage(SignupActivity.this, "Unable to register", msg);
				}

			}
		}
	};
	

	@Override
	public void onGettingNonce(String nonce) {
		super.onGettingNonce(nonce);
		this.nonce = nonce;
	}
	
	public class SignupTask extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	        dialog = new ProgressDialog(SignupActivity.this);
	        dialog.setMessage("Loading...");
	        dialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String response = null;
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("nonce",nonce));
			// Both username and email take the email field, so the account name is the address the
			// user typed.
			nvp.add(new BasicNameValuePair("username", getText(editText_email)));
			nvp.add(new BasicNameValuePair("email", getText(editText_email)));
			// display_name is filled from the first name alone.
			nvp.add(new BasicNameValuePair("display_name", getText(editText_firstName)));
			nvp.add(new BasicNameValuePair("first_name", getText(editText_firstName)));
			nvp.add(new BasicNameValuePair("last_name", getText(editText_LastName)));
			nvp.add(new BasicNameValuePair("user_pass", getText(editText_password)));
			nvp.add(new BasicNameValuePair("phone", getText(editText_phone)));
			try {
				// An IOException is printed and leaves response null, which onPostExecute reports
				// as the generic registration error.
				response = HttpConnection.getData(nvp, "https://app.example/api/user/register/");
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
			if (result != null) {
				try {
					JSONObject obj = new JSONObject(result);
					String status = obj.getString("status");
					// Status is compared case-insensitively; a status other than "ok" or "error"
					// only dismisses the dialog and shows no message.
					if (status.equalsIgnoreCase("ok")) {
						String userId = obj.getString("user_id");
						// user_id is saved on its own, and the whole reply is also parsed into
						// UserInfo and stored as JSON under user_info.
						Utility.updateSharedPreference(SignupActivity.this, "user_id", userId);
						
						UserInfo info = Utility.parseRegisteredUserInfo(result);
						
						Gson gson = new Gson();
						String infoString = gson.toJson(info);
						Utility.updateSharedPreference(SignupActivity.this, "user_info", infoString);
						Constant.userinfoModel=info;
						Intent in = new Intent(SignupActivity.this, HomeActivity.class);
						startActivity(in);
						// Finishing here removes the signup screen, so going back from
						// HomeActivity does not return to it.
						finish();
					} else if (status.equalsIgnoreCase("error")) {
						String error = obj.getString("error");
						Utility.showErrorMessage(SignupActivity.this, "Registration failed", error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utility.showErrorMessage(SignupActivity.this, "Registration failed", getString(R.string.common_error_message));
				}
			} else {
				Utility.showErrorMessage(SignupActivity.this, "Registration failed", getString(R.string.common_error_message));
			}
		}
	}
	
	/**
	 * Returns the message for the first failing rule, or "" when all pass. Checks run in a fixed
	 * order: empty fields, email format, password length, name characters, and last the password
	 * match, so only one problem is shown at a time. Example: password "abc12" with a different
	 * confirmation reports the length rule, not the mismatch.
	 */
	private String validation(String firstName, String lastName, String email,
			String password,String confirmPassword, String phoneNumber) {
		String message = "";
		// This combined check leaves out confirmPassword, so a form whose only filled field is the
		// confirmation still gets this message.
		if (firstName.length() == 0 && lastName.length() ==0 && phoneNumber.length()==0 && email.length() == 0 && password.length() == 0) {
			message = "Please fill all fields";
		} else if (firstName.length() == 0) {
			message = getString(R.string.empty_firstname);
		} else if (lastName.length() == 0) {
			message = getString(R.string.empty_lastname);
		} else if (email.length() == 0) {
			message = getString(R.string.empty_email);
		} else if (password.length() == 0) {
			message = getString(R.string.empty_password);
		}else if (confirmPassword.length() == 0) {
			message = "Please Confirm Password";
		} else if (!Utility.isEmailValid(email)) {
			message = getString(R.string.invalid_email);
		}else if (password.length() < 6 || password.length() > 10) {
			message = "Password must be 6 to 10 characters long";
		}else if (!firstName.matches("[a-zA-Z0-9.? ]*")) {
			message = "First name can not contain special characters";
		}else if (!lastName.matches("[a-zA-Z0-9.? ]*")){
			message = "Last name can not contain special characters";
		}else if (!password.equals(confirmPassword)) {
			message = "Password not matched";
		}
		return message;
	}
	
	/**
	 * Trims surrounding whitespace, so a field holding only spaces counts as empty in validation.
	 */
	public String getText(EditText edtWidget) {
		return edtWidget.getText().toString().trim();
	}

}
