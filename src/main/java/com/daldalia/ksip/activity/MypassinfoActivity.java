/*
 * Lets the logged-in user change the password: the button handler checks the three fields locally,
 * then posts them with the username to the server on a worker thread. The server's JSON reply
 * carries a code in its id field, which handleChangeResult turns into a toast on the UI thread. On
 * success the new password is stored in AppController and, if the rememberpwd preference is on,
 * also written Base64-encoded to the default SharedPreferences before the screen closes.
 */
package com.daldalia.ksip.activity;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class MypassinfoActivity extends BaseActivity {
	Button changePassButton;

	/**
	 * Current password, new password and its confirmation, in that order; all three are sent to
	 * the server.
	 */
	EditText oldPassInput;
	EditText newPassInput;
	EditText confirmPassInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypassinfo);
		oldPassInput = findViewById(R.id.pass_Upassword);
		newPassInput = findViewById(R.id.pass_Upassword1);
		confirmPassInput = findViewById(R.id.pass_Upassword2);
		changePassButton = findViewById(R.id.pass_submit);

//about toolbar
		final Toolbar toolbar = findViewById(R.id.toolbarr);
		toolbar.setTitle(getString(R.string.app_name) + " 修改密码");
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
		upArrow.setColorFilter(
				getResources().getColor(android.R.color.white),
				PorterDuff.Mode.SRC_ATOP);

		actionBar.setHomeAsUpIndicator(upArrow);

//修改密码
		AppController appController = (AppController) getApplicationContext();
		// Read once when the screen opens and captured by the click handler, so every request from
		// this screen sends the same user ID.
		final String username = appController.getUsername();

		changePassButton.setOnClickListener(new View.OnClickListener() {

			// Runs its branches on the UI thread because the worker thread calls it; "0" to "5"
			// are distinct server rejections, and any other reply is shown as a generic failure.
			private void handleChangeResult(final String result) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (result.equals("ok")) {
							AppController appController = (AppController) getApplicationContext();
							// Takes the confirmation field as it reads now, which matches the sent
							// new password unless it was edited while the request ran.
							appController.setPassword(confirmPassInput.getText().toString().trim());
							// The saved copy is updated only when rememberpwd is true; otherwise
							// nothing is written to preferences.
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MypassinfoActivity.this);
							if (preferences.getBoolean("rememberpwd", false)) {
								SharedPreferences.Editor editor = preferences.edit();
								// Base64 here is reversible encoding, and Base64.DEFAULT appends a
								// trailing line break to the stored text.
								editor.putString("password", Base64.encodeToString(confirmPassInput.getText().toString().trim().getBytes(), Base64.DEFAULT));
								editor.apply();
							}
							Toast.makeText(MypassinfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
							finish();
						} else if (result.equals("0")) {
							Toast.makeText(MypassinfoActivity.this, "用户信息错误", Toast.LENGTH_SHORT).show();
						} else if (result.equals("1")) {
							Toast.makeText(MypassinfoActivity.this, "原密码不能为空", Toast.LENGTH_SHORT).show();
						} else if (result.equals("2")) {
							Toast.makeText(MypassinfoActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
						} else if (result.equals("3")) {
							Toast.makeText(MypassinfoActivity.this, "确认新密码不能为空", Toast.LENGTH_SHORT).show();
						} else if (result.equals("4")) {
							Toast.makeText(MypassinfoActivity.this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
						} else if (result.equals("5")) {
							Toast.makeText(MypassinfoActivity.this, "原密码错误", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(MypassinfoActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

			public void onClick(View v) {
				final String oldPass = oldPassInput.getText().toString().trim();
				final String newPass = newPassInput.getText().toString().trim();
				final String confirmPass = confirmPassInput.getText().toString().trim();
				// Checks stop at the first failure and focus that field; since both new fields
				// were already checked for emptiness, the final equality test only compares two
				// non-empty values.
				if (oldPass.length() <= 0) {
					Toast.makeText(MypassinfoActivity.this, "原密码不能为空", Toast.LENGTH_SHORT).show();
					oldPassInput.requestFocus();
				} else if (newPass.length() <= 0) {
					Toast.makeText(MypassinfoActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
					newPassInput.requestFocus();
				} else if (newPass.length() < 6 || newPass.length() > 20) {
					Toast.makeText(MypassinfoActivity.this, "新密码位数错误", Toast.LENGTH_SHORT).show();
					newPassInput.requestFocus();
				} else if (confirmPass.length() <= 0) {
					Toast.makeText(MypassinfoActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
					confirmPassInput.requestFocus();
				} else if (confirmPass.length() < 6 || confirmPass.length() > 20) {
					Toast.makeText(MypassinfoActivity.this, "确认新密码位数错误", Toast.LENGTH_SHORT).show();
					confirmPassInput.requestFocus();
				} else if (!newPass.equals(confirmPass)) {
					Toast.makeText(MypassinfoActivity.this, "两次新密码不一样", Toast.LENGTH_SHORT).show();
					confirmPassInput.requestFocus();
				} else {
					// Only input that passed every local check reaches the network thread.
					new Thread(new Runnable() {
						public void run() {
							HttpURLConnection httpConn = null;
							try {
								// Built as in MymobileActivity: a string resource with its
								// sys_domainname placeholder replaced by the domain held in
								// AppController.
								URL passwordServlet = new URL(getResources().getString(R.string.url_pass).replace("sys_domainname", appController.getSysDomainName()));
								httpConn = (HttpURLConnection) passwordServlet.openConnection();
								httpConn.setRequestMethod("POST");
								httpConn.setConnectTimeout(8000);
								httpConn.setReadTimeout(8000);
								httpConn.setDoInput(true);
								httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
								// Every value is URL-encoded as UTF-8 so characters such as & or =
								// in a password cannot split the form fields.
								String params =
										"UserID=" + URLEncoder.encode(username, "utf-8") +
												"&Upassword=" + URLEncoder.encode(oldPass, "utf-8") +
												"&Upassword1=" + URLEncoder.encode(newPass, "utf-8") +
												"&Upassword2=" + URLEncoder.encode(confirmPass, "utf-8");
								httpConn.setRequestProperty("Content-Length", String.valueOf(params.length()));
								httpConn.setDoOutput(true);
								httpConn.getOutputStream().write(params.getBytes());
								InputStream responseStream = httpConn.getInputStream();
								BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
								StringBuilder buffer = new StringBuilder();
								String line = "";
								while ((line = reader.readLine()) != null) {
									buffer.append(line);
								}
								String content = buffer.toString();
								// Strips a leading byte-order mark so JSONObject can parse the
								// body.
								if(content != null && content.startsWith("\uFEFF")){
									content = content.substring(1);
								}
								// Any failure up to here, including a reply without an id field,
								// ends in the network-error toast instead of a result code.
								String result = new JSONObject(content).getString("id");
								handleChangeResult(result);
							} catch (Exception e) {
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(MypassinfoActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
									}
								});
							} finally {
								// Disconnect runs on success and failure alike; httpConn is still
								// null if building the URL or opening the connection failed.
								if (httpConn != null) {
									httpConn.disconnect();
								}
							}
						}
					}).start();
				}
			}
		});
	}
}
