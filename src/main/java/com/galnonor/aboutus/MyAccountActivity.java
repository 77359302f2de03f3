/*
 * Lets the signed-in user edit first name, last name and phone, starting from the shared
 * Constant.userinfoModel. onCreate binds the views, fills them from that model and wires the
 * buttons. Done checks the two name fields and compares the trimmed text with the model. Only when
 * something differs does it post the fields through a BackgroundTask. A reply with status "ok" has
 * its three values copied into the shared model, which is then saved under "user_info". Logout
 * clears two preference files and opens the login screen.
 */
package com.galnonor.aboutus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galnonor.asynctask.BackgroundTask;
import com.galnonor.main.BaseActivity;
import com.galnonor.main.LoginActivity;
import com.galnonor.main.R;
import com.galnonor.models.UserInfo;
import com.galnonor.utility.ConnectionDetector;
import com.galnonor.utility.Constant;
import com.galnonor.utility.Utility;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountActivity extends BaseActivity {
	private ImageView back;
	private EditText editTextFirstName;
	private EditText editTextLastName;
	private EditText editTextPhone;
	private Button buttonDone;
	private TextView logout;
	/**
	 * Taken from Constant.userinfoModel in initData; updateProfile reads the user id from it, and
	 * isChanged reads the shared model directly.
	 */
	private UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myaccount);
		// The order matters: initData and setListeners both use the views that initView looks up.
		initView();
		initData();
		setListeners();
	}

	private void initView() {
		back = (ImageView) findViewById(R.id.ha_imageview_back);
		logout = (TextView) findViewById(R.id.textview_logout);
		editTextFirstName = (EditText) findViewById(R.id.fma_edittext_firstname);
		editTextLastName = (EditText) findViewById(R.id.fma_edittext_lastname);
		editTextPhone = (EditText) findViewById(R.id.fma_edittext_phone);
		buttonDone = (Button) findViewById(R.id.button_done);
	}

	private void initData() {
		userInfo = Constant.userinfoModel;
		if (userInfo != null) {
			editTextFirstName.setText(userInfo.getFirstName());
			editTextLastName.setText(userInfo.getLastName());
			String number = userInfo.getPhoneNumber();
			// A null phone leaves the field empty rather than passing null to setText.
			if (number != null) {
				editTextPhone.setText(userInfo.getPhoneNumber());
			}
		}
	}

	private void setListeners() {
		buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (allFieldsAreFilled()) {
					if (isChanged()) {
						updateProfile();
					}
				} else {
					Utility.showErrorMessage(MyAccountActivity.this, "Error",
							"please fill all the required details");
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});
	}

	/**
	 * Clears every key in "galnonor_pref" (the file HomeActivity reads "user_info" from) and in
	 * "pref_title", synchronously through commit, before starting LoginActivity; finish keeps this
	 * screen from being returned to.
	 */
	protected void logout() {
		SharedPreferences mPref = getSharedPreferences("galnonor_pref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPref.edit();
		editor.clear();
		editor.commit();
		SharedPreferences shared = getSharedPreferences("pref_title",
				Context.MODE_PRIVATE);
		shared.edit().clear().commit();
		Intent intent = new Intent(MyAccountActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Returns false only when all three trimmed fields equal the model values exactly; a null
	 * phone in the model never equals the field text, so an update is then sent even with nothing
	 * edited.
	 */
	protected boolean isChanged() {
		if (getText(editTextFirstName).equals(
				Constant.userinfoModel.getFirstName())
				&& getText(editTextLastName).equals(
						Constant.userinfoModel.getLastName())
				&& getText(editTextPhone).equals(
						Constant.userinfoModel.getPhoneNumber())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Trimming makes " Ann " compare equal to a stored "Ann", so padding alone never counts as a
	 * change.
	 */
	private String getText(EditText editText) {
		return editText.getText().toString().trim();
	}

	/**
	 * Each call builds its own pool (60 core, 80 max, queue of 60); because core threads may time
	 * out, its threads end after 10 idle seconds. The connection check comes after the task is
	 * built, so when offline the task never runs and no progress dialog appears.
	 */
	protected void updateProfile() {
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("user_id", userInfo.getUserId()));
		nvp.add(new BasicNameValuePair("first_name", editTextFirstName
				.getText().toString().trim()));
		nvp.add(new BasicNameValuePair("last_name", editTextLastName.getText()
				.toString().trim()));
		nvp.add(new BasicNameValuePair("phone", editTextPhone.getText()
				.toString().trim()));
		BackgroundTask backgroundTask = new BackgroundTask(nvp) {
			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(MyAccountActivity.this);
				dialog.setMessage("Loading...");
				dialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dialog.dismiss();
				// BackgroundTask yields null when HttpConnection throws IOException.
				if (result != null) {
					handleTheResult(result);
				} else {
					Utility.showErrorMessage(MyAccountActivity.this, "Error",
							"Something went wrong");
				}
			}

		};
		BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(
				60);
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10,
				TimeUnit.SECONDS, workQueue);
		threadPoolExecutor.allowCoreThreadTimeOut(true);
		if (ConnectionDetector.isConnectingToInternet(this)) {
			backgroundTask.executeOnExecutor(threadPoolExecutor,
					"http://app.example/api/user/update_user_meta/");
		} else {
			Utility.showErrorMessage(MyAccountActivity.this,
					"No internet Connection",
					getString(R.string.noInternetConnection));
		}
	}

	/**
	 * Nothing changes unless "status" equals "ok" in any case; any other status returns with no
	 * message. A missing "status" or "userInfo" key, or bad JSON, throws JSONException and shows
	 * the generic error. Only the first name, last name and phone are copied into the shared
	 * model; the model's other fields are kept. The whole model is then re-serialised under
	 * "user_info".
	 */
	protected void handleTheResult(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			if (status.equalsIgnoreCase("ok")) {
				String object = jsonObject.getString("userInfo");
				Gson gson = new Gson();
				UserInfo info = gson.fromJson(object, UserInfo.class);
				if (info != null) {
					Constant.userinfoModel.setFirstName(info.getFirstName());
					Constant.userinfoModel.setLastName(info.getLastName());
					Constant.userinfoModel.setPhoneNumber(info.getPhoneNumber());
					Utility.updateSharedPreference(MyAccountActivity.this,
							"user_info", gson.toJson(Constant.userinfoModel));
					Utility.showErrorMessage(MyAccountActivity.this, "Success",
							"Profile has been updated successfully");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Utility.showErrorMessage(MyAccountActivity.this, "Error",
					"Something went wrong");
		}
	}

	/**
	 * Phone is optional; both names must be non-blank after trimming, so "  " counts as empty.
	 */
	protected boolean allFieldsAreFilled() {
		if (editTextFirstName.getText().toString().trim().equals("")
				|| editTextLastName.getText().toString().trim().equals("")) {
			return false;
		}
		return true;
	}

}
