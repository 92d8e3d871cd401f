/*
 * Implements the login screen and the work that follows a login press, with AppController and the
 * serverReady flag as the state shared between steps. On create, the screen redirects an already
 * logged-in session to MainActivity and fetches domain names in the background. It also shows a
 * privacy consent dialog until it has been accepted and refills remembered credentials. A login
 * press starts UpdateCheckTask on a worker thread, which loads server configuration from a main
 * endpoint and then, if needed, a backup endpoint; it then either offers an update or starts
 * LoginRequestTask. LoginRequestTask hands the reply to LoginResultHandler on the UI thread, which
 * saves the session and opens SplashActivity. The update path downloads an APK with OkHttp and
 * opens the system installer, parking the file in pendingApk while the user visits the
 * unknown-sources setting so that onResume can finish the install.
 */
package com.daldalia.ksip.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;
import com.daldalia.ksip.util.LoginCountDownTimer;
import com.daldalia.ksip.util.SettingsPrefs;

import okhttp3.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

	Button loginButton;
	EditText usernameEdit;
	EditText passwordEdit;
	CheckBox autoLoginCheck;
	CheckBox agreementCheck;
	TextView rememberText;
	TextView autoLoginText;
	TextView agreementText;
	TextView agreementText2;
	TextView agreementText3;
	TextView registerButton;
	TextView forgotPasswordButton;
	/**
	 * Built in onCreate over loginButton with a 6000 ms total and a 1000 ms tick, and started only
	 * when no session exists and auto-login is enabled.
	 */
	LoginCountDownTimer loginCountDown;

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the input's bytes in the platform default
	 * charset. Null or empty input returns "", and so does a missing MD5 provider.
	 */
	public static String md5Hex(String input) {
		if (TextUtils.isEmpty(input)) {
			return "";
		} else {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				byte[] digestBytes = digest.digest(input.getBytes());
				String result = "";
				int count = digestBytes.length;

				for(int i = 0; i < count; ++i) {
					byte digestByte = digestBytes[i];
					// Masking with 255 turns the signed byte into 0..255. For example, byte -1
					// becomes 255 and "ff"; unmasked, toHexString would give "ffffffff".
					String hex = Integer.toHexString(255 & digestByte);
					// Single-digit values are padded, so 0x0a gives "0a" rather than "a", and each
					// byte contributes exactly two characters.
					if (hex.length() == 1) {
						hex = "0" + hex;
					}

					result = result + hex;
				}

				return result;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return "";
			}
		}
	}

	/**
	 * Returns the installed versionName, or null when the package lookup fails. UpdateCheckTask
	 * tests the result with TextUtils.isEmpty before comparing versions.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = null;
		PackageManager pm = context.getPackageManager();

		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	/**
	 * Created by startUpdateDownload and dismissed by the download task, onResume or
	 * onRequestPermissionsResult, so those paths rely on startUpdateDownload having run first.
	 */
	ProgressDialog downloadDialog;
	/**
	 * Written on the download thread from canRequestPackageInstalls just before the install
	 * decision.
	 */
	private boolean unknownSourcesAllowed;
	/**
	 * Written on the download thread and read on the UI thread in onResume, hence volatile. A
	 * non-null value means an install is waiting for the user to allow unknown sources.
	 */
	private volatile File pendingApk;

	/**
	 * Must run on the UI thread; it is reached from the update dialog's button. The dialog cannot
	 * be cancelled, so it stays up until a download path dismisses it.
	 */
	final void startUpdateDownload() {
		this.downloadDialog = new ProgressDialog(this);
		this.downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.downloadDialog.setTitle("正在下载更新...");
		// The two placeholders receive progress and max, which ApkDownloadTask sets in kilobytes.
		this.downloadDialog.setProgressNumberFormat("%1d Kb /%2d Kb");
		this.downloadDialog.setCancelable(false);
		this.downloadDialog.show();
		this.requestStoragePermissionAndDownload();
	}

	private void installApk(File file) {
		try {
			Intent intent = new Intent("android.intent.action.VIEW");
			// NEW_TASK is set because the installer is started as a separate task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				uri = Uri.fromFile(file);
				intent.setAction("android.intent.action.VIEW");
			}

			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			this.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * On SDK levels above M it checks for write permission. If the permission is missing, it
	 * requests it with code 6 and returns, and onRequestPermissionsResult starts the download
	 * later. Otherwise, and on API 23 and below, it starts the download thread at once.
	 */
	private void requestStoragePermissionAndDownload() {
		Thread downloadThread;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 6);
				return;
			}
			downloadThread = new Thread(new LoginActivity.ApkDownloadTask(this.downloadDialog));
		} else {
			downloadThread = new Thread(new LoginActivity.ApkDownloadTask(this.downloadDialog));
		}

		downloadThread.start();
	}

	/**
	 * Runs on a worker thread: it fetches the URL stored from the "urldownload" config field,
	 * writes the body to a new file and hands that file to the installer.
	 */
	private class ApkDownloadTask implements Runnable {
		private String tag;
		private ProgressDialog progressDialog;
		/**
		 * Streams are held in fields so both the finally block and the trailing cleanup can close
		 * them. Each is set to null after closing, so a second pass does nothing.
		 */
		FileOutputStream outputStream;
		InputStream inputStream;

		public ApkDownloadTask(ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		public void run() {
			String downloadUrl = ((AppController) LoginActivity.this.getApplicationContext()).getUrlDownload();
			okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient().newBuilder();
			// All three OkHttp timeouts are 15 seconds, much longer than the 4-second
			// HttpURLConnection timeouts used for the config and login requests.
			builder.connectTimeout(15L, TimeUnit.SECONDS);
			builder.readTimeout(15L, TimeUnit.SECONDS);
			builder.writeTimeout(15L, TimeUnit.SECONDS);
			okhttp3.OkHttpClient client = builder.build();
			okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
			requestBuilder.get();
			requestBuilder.url(downloadUrl);
			okhttp3.Request request = requestBuilder.build();

			// A non-2xx response breaks out of this labelled block. That skips the write and
			// install but still reaches the cleanup and the dialog dismissal below.
			download: {
				try {
					Response response = client.newCall(request).execute();
					if (!response.isSuccessful()) {
						response.close();
						break download;
					}

					Log.d(this.tag, "开始下载apk");
					// The length is in bytes, while the dialog works in kilobytes. For example,
					// 5,242,880 bytes gives a max of 5120 and a title of "5.00M" (5120 / 1024.0).
					final long total = response.body().contentLength();
					this.progressDialog.setMax((int) total / 1024);
					// The title change is posted to the UI thread because run executes on the
					// worker thread.
					LoginActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							double mb = (double) (total / 1024L) / 1024.0D;
							ApkDownloadTask.this.progressDialog.setTitle("正在下载更新...  (" + String.format("%.2f", mb) + "M)");
						}
					});
					// The file sits in the app's external downloads directory and is named after
					// the current time in milliseconds, so each download creates a new file.
					File apkFile = new File(LoginActivity.this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), System.currentTimeMillis() + ".apk");
					this.outputStream = new FileOutputStream(apkFile);
					this.inputStream = response.body().byteStream();
					int length = 0;
					// Progress is reported in whole kilobytes of bytes written so far; after 3,500
					// bytes it shows 3.
					byte[] buffer = new byte[1024];

					int tempLen;
					while ((tempLen = this.inputStream.read(buffer)) != -1) {
						try {
							// sleep(0) is the only call here that declares InterruptedException.
							// If it is interrupted, the chunk is skipped and reading continues.
							Thread.sleep(0L);
							this.outputStream.write(buffer, 0, tempLen);
							this.outputStream.flush();
							length += tempLen;
							this.progressDialog.setProgress(length / 1024);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// On SDK levels above O, installing requires the per-app unknown-sources
					// permission, so the result of canRequestPackageInstalls picks between
					// installing now and sending the user to settings.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
						LoginActivity.this.unknownSourcesAllowed = LoginActivity.this.getPackageManager().canRequestPackageInstalls();
						if (LoginActivity.this.unknownSourcesAllowed) {
							LoginActivity.this.installApk(apkFile);
						} else {
							// The "package:" URI opens this app's own entry in the unknown-sources
							// settings.
							Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + LoginActivity.this.getPackageName()));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							LoginActivity.this.startActivity(intent);
							LoginActivity.this.pendingApk = apkFile;
							// onResume installs it once allowed and closes the progress dialog
							return;
						}
					} else {
						LoginActivity.this.installApk(apkFile);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (this.inputStream != null) {
						try {
							this.inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						this.inputStream = null;
					}

					if (this.outputStream != null) {
						try {
							this.outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						this.outputStream = null;
					}

				}
			}

			if (this.inputStream != null) {
				try {
					this.inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				this.inputStream = null;
			}

			if (this.outputStream != null) {
				try {
					this.outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				this.outputStream = null;
			}

			// Reached after an install attempt, after a failed response and after an IOException.
			// Only the settings path above skips it.
			this.progressDialog.dismiss();
		}
	}

	/**
	 * Set to true only in UpdateCheckTask, once either config endpoint answers "ok"; nothing in
	 * this class sets it back to false. After one successful fetch, later presses skip the backup
	 * request and still proceed to login.
	 */
	boolean serverReady;

	/**
	 * Shown from onCreate until the "accepted" flag in the "lhfsFile" preferences is true. It is
	 * not cancelable, so the back key cannot bypass it; disagreeing closes the login screen.
	 */
	private void showPrivacyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
		View dialogView = this.getLayoutInflater().inflate(R.layout.privacypopup, null);
		builder.setCancelable(false);
		builder.setView(dialogView);
		TextView privacyTextView = dialogView.findViewById(R.id.privacytxt);
		TextView serviceTextView = dialogView.findViewById(R.id.servicetxt);
		Button agreeButton = dialogView.findViewById(R.id.agreeButton);
		TextView disagreeButton = dialogView.findViewById(R.id.disagreeButton);
		final AlertDialog dialog = builder.create();
		dialog.show();
		// The fixed pixel size is applied after show(), since the window's layout parameters are
		// applied when it is shown.
		dialog.getWindow().setLayout(1000, 1280);
		privacyTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, Agreement2Activity.class);
				LoginActivity.this.startActivity(intent);
			}
		});
		serviceTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});
		agreeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Writes the same file and key that onCreate reads, so the dialog is not shown on
				// later launches.
				SharedPreferences.Editor editor = LoginActivity.this.getSharedPreferences("lhfsFile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("accepted", true);
				editor.apply();
				dialog.dismiss();
			}
		});
		disagreeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoginActivity.this.finish();
			}
		});
	}

	/**
	 * POSTs a fixed checkcode to url_domainnet on a background thread. On an "ok" reply it stores
	 * the system and web domain names in AppController; any other reply or any exception leaves
	 * AppController unchanged. It runs alongside user input, so a login press may still find
	 * sysDomainName empty.
	 */
	private void checkServerDomains() {
		final AppController appController = (AppController) this.getApplicationContext();
		(new Thread(new Runnable() {
			public void run() {
				URL myURL = null;
				HttpURLConnection httpURLConnection = null;

				try {
					String url = LoginActivity.this.getResources().getString(R.string.url_domainnet);
					myURL = new URL(url);
					httpURLConnection = (HttpURLConnection) myURL.openConnection();
					httpURLConnection.setRequestMethod("POST");
					httpURLConnection.setConnectTimeout(4000);
					httpURLConnection.setReadTimeout(4000);
					httpURLConnection.setDoInput(true);
					httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					String postData = "checkcode=" + URLEncoder.encode("CHECKCODE_PLACEHOLDER", "utf-8");
					// Using the character count as the byte count holds because URL-encoded form
					// data is ASCII.
					httpURLConnection.setRequestProperty("Content-Length", String.valueOf(postData.length()));
					httpURLConnection.setDoOutput(true);

					OutputStream outputStream = httpURLConnection.getOutputStream();
					outputStream.write(postData.getBytes());
					InputStream inputStream = httpURLConnection.getInputStream();
					BufferedReader streamreader = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder sb = new StringBuilder();

					String jsonstr;
					// readLine drops line breaks, so the reply is joined into one string before
					// JSON parsing.
					while ((jsonstr = streamreader.readLine()) != null) {
						sb.append(jsonstr);
					}

					jsonstr = sb.toString();
					// strip a leading byte order mark
					if (jsonstr != null && jsonstr.startsWith("\ufeff")) {
						jsonstr = jsonstr.substring(1);
					}

					JSONObject json = new JSONObject(jsonstr);
					// getString throws if "id" or a later field is missing, which sends control to
					// the catch block.
					String code = json.getString("id");
					if (code.equals("ok")) {
						appController.setSysDomainName(json.getString("sysdomainname"));
						appController.setWebDomainName(json.getString("webdomainname"));
					} else if (code.equals("error")) {
						LoginActivity.this.runOnUiThread(new Runnable() {
							public void run() {}
						});
					} else {
						LoginActivity.this.runOnUiThread(new Runnable() {
							public void run() {}
						});
					}
				} catch (Exception e) {
					LoginActivity.this.runOnUiThread(new Runnable() {
						public void run() {}
					});
				} finally {
					if (httpURLConnection != null) {
						httpURLConnection.disconnect();
					}

				}

			}
		})).start();
	}

	/**
	 * finish() does not return from onCreate, so the rest of the setup still runs for a logged-in
	 * session. That is why the countdown start below checks getLoggedIn again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		final AppController appController = (AppController) this.getApplicationContext();
		if (appController.getLoggedIn()) {
			Intent intent = new Intent(this, MainActivity.class);
			this.startActivity(intent);
			this.finish();
		}

		// Started before the views are wired so the domain names have the most time to arrive
		// before the user presses login.
		this.checkServerDomains();
		SharedPreferences privacyPrefs = this.getSharedPreferences("lhfsFile", Context.MODE_PRIVATE);
		boolean accepted = privacyPrefs.getBoolean("accepted", false);
		if (!accepted) {
			this.showPrivacyDialog();
		}

		this.loginButton = this.findViewById(R.id.btnlogin);
		this.registerButton = this.findViewById(R.id.btnreg);
		this.forgotPasswordButton = this.findViewById(R.id.btnpass);
		this.usernameEdit = this.findViewById(R.id.uname);
		this.passwordEdit = this.findViewById(R.id.upass);
		this.autoLoginCheck = this.findViewById(R.id.autologinbtn);
		this.rememberText = this.findViewById(R.id.textViewremember);
		this.autoLoginText = this.findViewById(R.id.textViewauto);
		this.autoLoginCheck.setChecked(SettingsPrefs.isAutoLogin());
		this.agreementCheck = this.findViewById(R.id.lagreementcheck);
		this.agreementCheck.setChecked(SettingsPrefs.isAgreement());
		this.agreementText = this.findViewById(R.id.lagreementtxt);
		this.agreementText2 = this.findViewById(R.id.lagreementtxt2);
		this.agreementText3 = this.findViewById(R.id.lagreementtxt3);
		// Default preferences hold the rememberpwd, username and password keys that
		// LoginResultHandler writes after a successful login.
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean remember = preferences.getBoolean("rememberpwd", false);
		final CheckBox rememberCheckBox = this.findViewById(R.id.rememberpwd);
		if (remember) {
			this.usernameEdit.setText(preferences.getString("username", ""));
			// The password is stored Base64 encoded and decoded back to text here. A missing key
			// decodes "" to an empty string.
			this.passwordEdit.setText(new String(Base64.decode(preferences.getString("password", ""), Base64.DEFAULT)));
			rememberCheckBox.setChecked(true);
		}

		// Each toggle is saved to SettingsPrefs at once, which onCreate reads on the next launch.
		this.autoLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingsPrefs.setAutoLogin(isChecked);
			}
		});
		this.agreementCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingsPrefs.setAgreement(isChecked);
			}
		});
		this.loginCountDown = new LoginCountDownTimer(this.loginButton, 6000L, 1000L);
		if (!appController.getLoggedIn() && SettingsPrefs.isAutoLogin()) {
			this.loginCountDown.start();
		}

		// performClick toggles the checkbox and fires its listener, so tapping the label also
		// updates SettingsPrefs.
		this.agreementText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoginActivity.this.agreementCheck.performClick();
			}
		});
		this.agreementText2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});
		this.agreementText3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, Agreement2Activity.class);
				LoginActivity.this.startActivity(intent);
			}
		});
		// The remember checkbox has no listener; its state is read only when a login succeeds.
		this.rememberText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rememberCheckBox.performClick();
			}
		});
		this.autoLoginText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoginActivity.this.autoLoginCheck.performClick();
			}
		});
		this.registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});
		this.forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, ForgotActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});
		// The listener receives the default preferences and the remember checkbox so
		// LoginResultHandler can save or clear credentials.
		this.loginButton.setOnClickListener(new LoginActivity.LoginClickListener(appController, preferences, rememberCheckBox));
	}

	/**
	 * When the user comes back from the unknown-sources settings, this installs the parked APK if
	 * permission is now granted. It then clears pendingApk and closes the progress dialog whatever
	 * the outcome, so later resumes do nothing.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// back from the unknown-sources setting: install if it was allowed there
		if (this.pendingApk != null) {
			if (this.getPackageManager().canRequestPackageInstalls()) {
				this.installApk(this.pendingApk);
			}
			this.pendingApk = null;
			this.downloadDialog.dismiss();
		}
	}

	/**
	 * Code 6 matches the request in requestStoragePermissionAndDownload. An empty result array, as
	 * from a cancelled request, takes the denied branch, which closes the dialog and shows a
	 * toast.
	 */
	@SuppressLint("WrongConstant")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 6) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				(new Thread(new LoginActivity.ApkDownloadTask(this.downloadDialog))).start();
			} else {
				this.downloadDialog.dismiss();
				Toast.makeText(this, "没有权限去下载内容", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Holds the activity, the AppController, the preferences and the remember checkbox that the
	 * nested tasks and handlers reach through LoginClickListener.this.
	 */
	final class LoginClickListener implements View.OnClickListener {
		final LoginActivity activity;
		final AppController controller;
		final SharedPreferences preferences;
		final CheckBox rememberCheck;

		LoginClickListener(final AppController controller, final SharedPreferences preferences, final CheckBox rememberCheck) {
			this.activity = LoginActivity.this;
			this.controller = controller;
			this.preferences = preferences;
			this.rememberCheck = rememberCheck;
		}

		/**
		 * Login requires the agreement checkbox plus a username and password that are non-empty
		 * after trimming. The button label switches to a busy text, which every failure path later
		 * restores.
		 */
		public void onClick(View v) {
			if (!this.activity.agreementCheck.isChecked()) {
				Toast.makeText(this.activity, "请阅读并同意用户协议和隐私政策", Toast.LENGTH_SHORT).show();
				this.activity.agreementCheck.requestFocus();
			} else {
				String usr = this.activity.usernameEdit.getText().toString().trim();
				String pwd = this.activity.passwordEdit.getText().toString().trim();
				if (usr.length() > 0 && pwd.length() > 0) {
					this.activity.loginButton.setText("正在登录...");
					// UpdateCheckTask substitutes sysDomainName into url_mainnet. If
					// checkServerDomains has not filled it yet, the seed domain from resources is
					// used.
					if (this.controller.getSysDomainName() == null || "".equals(this.controller.getSysDomainName())) {
						this.controller.setSysDomainName(this.activity.getString(R.string.seed_domainname));
					}

					(new Thread(new UpdateCheckTask(
							usr,
							pwd)))
							.start();
				} else {
					Toast.makeText(this.activity, "用户名或密码不能为空", Toast.LENGTH_SHORT).show();
					this.activity.passwordEdit.requestFocus();
				}
			}
		}

		/**
		 * Always starts a new thread because callers include the UI thread (LaterClickListener),
		 * where Android forbids network calls.
		 */
		final void startLoginRequest(String username, String password) {
			(new Thread(new LoginRequestTask(username, password))).start();
		}

		/**
		 * Reorders the arguments into the handler's constructor order, moving lineUpdateTime last;
		 * keep both signatures in step when adding a field.
		 */
		final void onLoginResult(String resultCode, String remainStr, String secMobile, String validityValue, String lineUpdateTime, String realName, String testName, String exceedSim) {
			this.activity.runOnUiThread(new LoginResultHandler(resultCode, remainStr, secMobile, validityValue, realName, testName, exceedSim, lineUpdateTime));
		}

		private final class LoginRequestTask implements Runnable {
			final String username;
			final String password;

			LoginRequestTask(final String username, final String password) {
				this.username = username;
				this.password = password;
			}

			public void run() {
				URL myURL = null;
				HttpURLConnection httpURLConnection = null;

				try {
					// request signature: six hex digits derived from the user id
					String secStr = LoginActivity.md5Hex(LoginActivity.md5Hex(this.username).substring(6, 12));
					secStr = secStr.substring(8, 14);
					// The resource URL contains the token "sys_domainname", which is replaced by
					// the domain currently in AppController.
					String url = LoginClickListener.this.activity.getResources().getString(R.string.url_login).replace("sys_domainname", LoginClickListener.this.controller.getSysDomainName());
					myURL = new URL(url);
					httpURLConnection = (HttpURLConnection) myURL.openConnection();
					httpURLConnection.setRequestMethod("POST");
					httpURLConnection.setConnectTimeout(4000);
					httpURLConnection.setReadTimeout(4000);
					httpURLConnection.setDoInput(true);
					httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// All three fields are URL-encoded as UTF-8, so the body is ASCII and its
					// length equals its byte count.
					String postData =
							"UserID=" + URLEncoder.encode(this.username, "utf-8") +
							"&Upassword=" + URLEncoder.encode(this.password, "utf-8") +
							"&secstr=" + URLEncoder.encode(secStr, "utf-8");
					httpURLConnection.setRequestProperty("Content-Length", String.valueOf(postData.length()));
					httpURLConnection.setDoOutput(true);

					OutputStream outputStream = httpURLConnection.getOutputStream();
					outputStream.write(postData.getBytes());
					InputStream inputStream = httpURLConnection.getInputStream();
					BufferedReader streamreader = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder sb = new StringBuilder();

					String jsonstr;
					while ((jsonstr = streamreader.readLine()) != null) {
						sb.append(jsonstr);
					}

					jsonstr = sb.toString();
					if (jsonstr != null && jsonstr.startsWith("\ufeff")) {
						jsonstr = jsonstr.substring(1);
					}

					JSONObject json = new JSONObject(jsonstr);
					String code = json.getString("id");
					String remainStr = "";
					String secMobile = "";
					String validValue = "";
					String lineUpdateTime = "";
					String realName = "";
					String testName = "";
					String exceedSim = "";
					LoginClickListener lis;
					// Only an "ok" reply reads the seven session fields, and any missing one
					// throws into the network-error path. Other codes pass empty strings, which
					// the handler reads only on "ok".
					if (code.equals("ok")) {
						remainStr = json.getString("remainstr");
						secMobile = json.getString("secmobile");
						exceedSim = json.getString("exceedsim");
						validValue = json.getString("validityvalue");
						lineUpdateTime = json.getString("lineupdatetime");
						testName = json.getString("testnamevalue");
						realName = json.getString("realnamevalue");
						lis = LoginClickListener.this;
						lis.onLoginResult(code, remainStr, secMobile, validValue, lineUpdateTime, realName, testName, exceedSim);
					} else {
						lis = LoginClickListener.this;
						lis.onLoginResult(code, remainStr, secMobile, validValue, lineUpdateTime, realName, testName, exceedSim);
					}
				} catch (Exception e) {
					// Any exception, whether network, JSON or substring, resets the button and
					// shows one generic network-error toast.
					LoginClickListener.this.activity.runOnUiThread(new LoginNetworkErrorToast());
				} finally {
					if (httpURLConnection != null) {
						httpURLConnection.disconnect();
					}

				}

			}

			private final class LoginNetworkErrorToast implements Runnable {
				public void run() {
					LoginClickListener.this.activity.loginButton.setText("登  录");
					Toast.makeText(LoginClickListener.this.activity, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Runs on the UI thread, so it can touch views and start activities directly.
		 */
		final class LoginResultHandler implements Runnable {
			final String resultCode;
			final String remainStr;
			final String secMobile;
			final String validityValue;
			final String realName;
			final String testName;
			final String exceedSim;
			final String lineUpdateTime;

			LoginResultHandler(String resultCode, String remainStr, String secMobile, String validityValue, String realName, String testName, String exceedSim, String lineUpdateTime) {
				this.resultCode = resultCode;
				this.remainStr = remainStr;
				this.secMobile = secMobile;
				this.validityValue = validityValue;
				this.realName = realName;
				this.testName = testName;
				this.exceedSim = exceedSim;
				this.lineUpdateTime = lineUpdateTime;
			}

			public void run() {
				// On success it stores the trimmed text currently in the fields, not the values
				// that were sent, both in preferences and in AppController.
				if (this.resultCode.equals("ok")) {
					String strUid = LoginClickListener.this.activity.usernameEdit.getText().toString().trim();
					String strPwd = LoginClickListener.this.activity.passwordEdit.getText().toString().trim();
					SharedPreferences.Editor editor = LoginClickListener.this.preferences.edit();
					if (LoginClickListener.this.rememberCheck.isChecked()) {
						editor.putBoolean("rememberpwd", true);
						editor.putString("username", strUid);
						editor.putString("password", Base64.encodeToString(strPwd.getBytes(), Base64.DEFAULT));
					} else {
						// Unchecking remember removes all three keys, so onCreate finds
						// rememberpwd false and leaves the fields empty.
						editor.remove("rememberpwd").remove("username").remove("password");
					}

					editor.apply();
					AppController controller = (AppController) LoginClickListener.this.activity.getApplicationContext();
					controller.setUsername(LoginClickListener.this.activity.usernameEdit.getText().toString().trim());
					controller.setPassword(LoginClickListener.this.activity.passwordEdit.getText().toString().trim());
					controller.setRemainStr(this.remainStr);
					controller.setMobile(this.secMobile);
					// The "validityvalue" field is stored through setCachePath.
					controller.setCachePath(this.validityValue);
					controller.setRealNameFlag(this.realName);
					controller.setRealNameCheck(this.testName);
					// An exceedSim of "1" keeps the user here with the connection-limit dialog;
					// any other value opens SplashActivity and closes this screen. runOnUiThread
					// runs at once because this is already the UI thread.
					if (this.exceedSim.equals("1")) {
						LoginClickListener.this.activity.runOnUiThread(new ConnectionLimitDialog());
					} else {
						Intent intent = new Intent(LoginClickListener.this.activity, SplashActivity.class);
						LoginClickListener.this.activity.startActivity(intent);
						LoginClickListener.this.activity.finish();
					}

					// This runs after startActivity, but the new activity is created only after
					// this handler returns, so SplashActivity sees the updated session. loggedIn
					// stays false under the connection limit until the user forces the login.
					controller.setLoggedIn(!this.exceedSim.equals("1"));
					controller.setLineUpdateTime(this.lineUpdateTime);
				} else {
					Activity activity;
					String errorMsg;
					// Codes "0" to "5" get specific messages and any other code gets a general
					// failure message. Every branch restores the button label before the toast.
					if (this.resultCode.equals("0")) {
						LoginClickListener.this.activity.loginButton.setText("登  录");
						activity = LoginClickListener.this.activity;
						errorMsg = "用户信息错误";
					} else if (this.resultCode.equals("1")) {
						LoginClickListener.this.activity.loginButton.setText("登  录");
						activity = LoginClickListener.this.activity;
						errorMsg = "此用户无法使用此APP";
					} else if (this.resultCode.equals("2")) {
						LoginClickListener.this.activity.loginButton.setText("登  录");
						activity = LoginClickListener.this.activity;
						errorMsg = "密码错误";
					} else if (this.resultCode.equals("3")) {
						LoginClickListener.this.activity.loginButton.setText("登  录");
						activity = LoginClickListener.this.activity;
						errorMsg = "用户不存在";
					} else if (this.resultCode.equals("4")) {
						LoginClickListener.this.activity.loginButton.setText("登  录");
						activity = LoginClickListener.this.activity;
						errorMsg = "信息校验错误";
					} else if (this.resultCode.equals("5")) {
						LoginClickListener.this.activity.loginButton.setText("登  录");
						activity = LoginClickListener.this.activity;
						errorMsg = "线路信息错误";
					} else {
						LoginClickListener.this.activity.loginButton.setText("登  录");
						activity = LoginClickListener.this.activity;
						errorMsg = "登录失败";
					}

					Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
				}

			}

			/**
			 * Touching outside does not close it. Cancel only restores the label, and force login
			 * marks the session as logged in.
			 */
			private final class ConnectionLimitDialog implements Runnable {
				public void run() {
					AlertDialog dialog = (new AlertDialog.Builder(LoginClickListener.this.activity)).create();
					dialog.setIcon(R.mipmap.ic_launcher);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setTitle("登录提醒: ");
					dialog.setMessage("连接数已满，请先断开其他终端后再试，也可新增购买后再连接；如是异常卡线请稍等几分钟后再试；强制登陆可能无法连接成功。");
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消登录", new CancelLoginClickListener());
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "强制登录", new ForceLoginClickListener());
					dialog.setOnDismissListener(new ConnectionLimitDismissListener());
					dialog.show();
				}

				private final class CancelLoginClickListener implements DialogInterface.OnClickListener {
					public void onClick(DialogInterface dialog, int which) {
						LoginClickListener.this.activity.loginButton.setText("登  录");
					}
				}

				/**
				 * A button press also dismisses the dialog, so this restores the label on every
				 * close, including just before force login finishes the activity.
				 */
				private final class ConnectionLimitDismissListener implements DialogInterface.OnDismissListener {
					public void onDismiss(DialogInterface dialog) {
						LoginClickListener.this.activity.loginButton.setText("登  录");
					}
				}

				/**
				 * Overrides the false loggedIn set by LoginResultHandler and continues to
				 * SplashActivity the same way a normal success does.
				 */
				private final class ForceLoginClickListener implements DialogInterface.OnClickListener {
					public void onClick(DialogInterface dialog, int which) {
						LoginClickListener.this.controller.setLoggedIn(true);
						Intent intent = new Intent(LoginClickListener.this.activity, SplashActivity.class);
						LoginClickListener.this.activity.startActivity(intent);
						LoginClickListener.this.activity.finish();
					}
				}
			}
		}

		/**
		 * Loads server configuration before any login attempt, trying the main endpoint and then
		 * the backup. It then chooses between the update dialog and the login request.
		 */
		private final class UpdateCheckTask implements Runnable {
			final String username;
			final String password;

			UpdateCheckTask(final String username, final String password) {
				this.username = username;
				this.password = password;
			}

			public void run() {
				URL myURL = null;
				HttpURLConnection httpURLConnection = null;

				try {
					// The main config URL uses the current sysDomainName, which onClick has
					// already seeded if it was empty.
					String url = LoginClickListener.this.activity.getResources().getString(R.string.url_mainnet).replace("sys_domainname", LoginClickListener.this.controller.getSysDomainName());
					myURL = new URL(url);
					httpURLConnection = (HttpURLConnection) myURL.openConnection();
					httpURLConnection.setRequestMethod("POST");
					httpURLConnection.setConnectTimeout(4000);
					httpURLConnection.setReadTimeout(4000);
					httpURLConnection.setDoInput(true);
					httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					String postData = "checkcode=" + URLEncoder.encode("CHECKCODE_PLACEHOLDER", "utf-8");
					httpURLConnection.setRequestProperty("Content-Length", String.valueOf(postData.length()));
					httpURLConnection.setDoOutput(true);

					OutputStream outputStream = httpURLConnection.getOutputStream();
					outputStream.write(postData.getBytes());
					InputStream inputStream = httpURLConnection.getInputStream();
					BufferedReader streamreader = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder sb = new StringBuilder();

					String jsonstr;
					while ((jsonstr = streamreader.readLine()) != null) {
						sb.append(jsonstr);
					}

					jsonstr = sb.toString();
					if (jsonstr != null && jsonstr.startsWith("\ufeff")) {
						jsonstr = jsonstr.substring(1);
					}

					JSONObject json = new JSONObject(jsonstr);
					String code = json.getString("id");
					// An "ok" reply fills versions, update flags, the refresh interval, every
					// domain, the download URL and the public IP, then marks serverReady. getInt
					// throws if "intervaltime" is not numeric, which counts as a failure.
					if (code.equals("ok")) {
						LoginClickListener.this.controller.setLatestVersion(json.getString("version"));
						LoginClickListener.this.controller.setForceUpdate(json.getString("forceupdate"));
						LoginClickListener.this.controller.setRemindOnOff(json.getString("remindonoff"));
						LoginClickListener.this.controller.setRefreshInterval(json.getInt("intervaltime"));
						LoginClickListener.this.controller.setSysDomainName(json.getString("sysdomainname"));
						LoginClickListener.this.controller.setSys2DomainName(json.getString("sys2domainname"));
						LoginClickListener.this.controller.setSys3DomainName(json.getString("sys3domainname"));
						LoginClickListener.this.controller.setWebDomainName(json.getString("webdomainname"));
						LoginClickListener.this.controller.setWeb2DomainName(json.getString("web2domainname"));
						LoginClickListener.this.controller.setWapDomainName(json.getString("wapdomainname"));
						LoginClickListener.this.controller.setUrlDownload(json.getString("urldownload"));
						LoginClickListener.this.controller.setLocalPublicIp(json.getString("localpublicip"));
						LoginClickListener.this.activity.serverReady = true;
					} else if (code.equals("error")) {
						// "error" resets the button. Other codes and exceptions only show a
						// node-switch toast and keep the busy label, because the backup attempt
						// follows.
						LoginClickListener.this.activity.runOnUiThread(new IllegalConnectionToast());
					} else {
						LoginClickListener.this.activity.runOnUiThread(new BackupNodeFaultToast());
					}
				} catch (Exception e) {
					LoginClickListener.this.activity.runOnUiThread(new BackupNodeRetryToast());
				} finally {
					if (httpURLConnection != null) {
						httpURLConnection.disconnect();
					}

				}

				// fall back to the backup server when the main one gave no configuration
				if (!LoginClickListener.this.activity.serverReady) {
					myURL = null;
					httpURLConnection = null;

					try {
						// The backup URL is used as written, with no domain substitution, so it
						// works even when no domain name is known.
						String url = LoginClickListener.this.activity.getResources().getString(R.string.url_baknet);
						myURL = new URL(url);
						httpURLConnection = (HttpURLConnection) myURL.openConnection();
						httpURLConnection.setRequestMethod("POST");
						httpURLConnection.setConnectTimeout(4000);
						httpURLConnection.setReadTimeout(4000);
						httpURLConnection.setDoInput(true);
						httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						String postData = "checkcode=" + URLEncoder.encode("CHECKCODE_PLACEHOLDER", "utf-8");
						httpURLConnection.setRequestProperty("Content-Length", String.valueOf(postData.length()));
						httpURLConnection.setDoOutput(true);

						OutputStream outputStream = httpURLConnection.getOutputStream();
						outputStream.write(postData.getBytes());
						InputStream inputStream = httpURLConnection.getInputStream();
						BufferedReader streamreader = new BufferedReader(new InputStreamReader(inputStream));
						StringBuilder sb = new StringBuilder();

						String jsonstr;
						while ((jsonstr = streamreader.readLine()) != null) {
							sb.append(jsonstr);
						}

						jsonstr = sb.toString();
						if (jsonstr != null && jsonstr.startsWith("\ufeff")) {
							jsonstr = jsonstr.substring(1);
						}

						JSONObject json = new JSONObject(jsonstr);
						String code = json.getString("id");
						if (code.equals("ok")) {
							LoginClickListener.this.controller.setLatestVersion(json.getString("version"));
							LoginClickListener.this.controller.setForceUpdate(json.getString("forceupdate"));
							LoginClickListener.this.controller.setRemindOnOff(json.getString("remindonoff"));
							LoginClickListener.this.controller.setRefreshInterval(json.getInt("intervaltime"));
							LoginClickListener.this.controller.setSysDomainName(json.getString("sysdomainname"));
							LoginClickListener.this.controller.setSys2DomainName(json.getString("sys2domainname"));
							LoginClickListener.this.controller.setSys3DomainName(json.getString("sys3domainname"));
							LoginClickListener.this.controller.setWebDomainName(json.getString("webdomainname"));
							LoginClickListener.this.controller.setWeb2DomainName(json.getString("web2domainname"));
							LoginClickListener.this.controller.setWapDomainName(json.getString("wapdomainname"));
							LoginClickListener.this.controller.setUrlDownload(json.getString("urldownload"));
							LoginClickListener.this.controller.setLocalPublicIp(json.getString("localpublicip"));
							LoginClickListener.this.activity.serverReady = true;
						} else if (code.equals("error")) {
							// Backup failures reset the button label because no further attempt
							// follows.
							LoginClickListener.this.activity.runOnUiThread(new ResetLoginButtonToast());
						} else {
							LoginClickListener.this.activity.runOnUiThread(new NetworkProblemToast());
						}
					} catch (Exception e) {
						LoginClickListener.this.activity.runOnUiThread(new NetworkFaultRetryToast());
					} finally {
						if (httpURLConnection != null) {
							httpURLConnection.disconnect();
						}

					}
				}

				// The flow continues only when both the reported and the installed versions are
				// non-empty. Otherwise nothing more happens and the button keeps its busy label.
				String latestVersion = LoginClickListener.this.controller.getLatestVersion();
				if (!TextUtils.isEmpty(latestVersion) && !TextUtils.isEmpty(LoginActivity.getAppVersionName(LoginClickListener.this.activity))) {
					// Versions are compared as plain strings, so any difference counts. For
					// example, latest "2.1", installed "2.0" and remind "2" give the dialog, while
					// a remind value other than "2" goes straight to login if serverReady is set.
					if (!latestVersion.equals(LoginActivity.getAppVersionName(LoginClickListener.this.activity)) && LoginClickListener.this.controller.getRemindOnOff().equals("2")) {
						LoginClickListener.this.activity.runOnUiThread(new UpdateDialogRunnable());
					} else if (LoginClickListener.this.activity.serverReady) {
						LoginClickListener.this.startLoginRequest(this.username, this.password);
					}

				}
			}

			/**
			 * Posted for an unexpected reply code from the main endpoint; it leaves the busy label
			 * because the backup request follows.
			 */
			private final class BackupNodeFaultToast implements Runnable {
				public void run() {
					Toast.makeText(LoginClickListener.this.activity, "网络节点故障，正在登录其它节点...", Toast.LENGTH_SHORT).show();
				}
			}

			/**
			 * Posted when the main request throws, with the same message and the same kept label
			 * as the unexpected-code case.
			 */
			private final class BackupNodeRetryToast implements Runnable {
				public void run() {
					Toast.makeText(LoginClickListener.this.activity, "网络节点故障，正在登录其它节点...", Toast.LENGTH_SHORT).show();
				}
			}

			/**
			 * Posted for an "error" reply from the main endpoint, one of the cases that ends the
			 * attempt, so the label is reset.
			 */
			private final class IllegalConnectionToast implements Runnable {
				public void run() {
					LoginClickListener.this.activity.loginButton.setText("登  录");
					Toast.makeText(LoginClickListener.this.activity, "非法连接已经记录", Toast.LENGTH_SHORT).show();
				}
			}

			private final class NetworkFaultRetryToast implements Runnable {
				public void run() {
					LoginClickListener.this.activity.loginButton.setText("登  录");
					Toast.makeText(LoginClickListener.this.activity, "网络故障，请稍后再试.", Toast.LENGTH_SHORT).show();
				}
			}

			private final class NetworkProblemToast implements Runnable {
				public void run() {
					LoginClickListener.this.activity.loginButton.setText("登  录");
					Toast.makeText(LoginClickListener.this.activity, "网络问题，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}

			private final class ResetLoginButtonToast implements Runnable {
				public void run() {
					LoginClickListener.this.activity.loginButton.setText("登  录");
					Toast.makeText(LoginClickListener.this.activity, "非法连接已经记录", Toast.LENGTH_SHORT).show();
				}
			}

			/**
			 * Offers the update and adds the "later" button only when forceUpdate equals "0", so
			 * any other value leaves update as the only button.
			 */
			private final class UpdateDialogRunnable implements Runnable {
				public void run() {
					AlertDialog dialog = (new AlertDialog.Builder(LoginClickListener.this.activity)).create();
					dialog.setIcon(R.mipmap.ic_launcher);
					dialog.setTitle("最新版: " + LoginClickListener.this.controller.getLatestVersion());
					dialog.setMessage("当前版本: " + LoginActivity.getAppVersionName(LoginClickListener.this.activity) + " 是否现在更新?");
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "立即更新", new StartUpdateClickListener());
					if (LoginClickListener.this.controller.getForceUpdate().equals("0")) {
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "下次再说", new LaterClickListener());
					}

					// Closing after either button restores the label, even when "later" has just
					// started a login request in the background.
					dialog.setOnDismissListener(new UpdateDialogDismissListener());
					dialog.show();
				}

				/**
				 * Continues to login only if a config fetch succeeded; otherwise the press ends
				 * here.
				 */
				private final class LaterClickListener implements DialogInterface.OnClickListener {
					public void onClick(DialogInterface dialog, int which) {
						if (LoginClickListener.this.activity.serverReady) {
							LoginClickListener.this.startLoginRequest(UpdateCheckTask.this.username, UpdateCheckTask.this.password);
						}

					}
				}

				/**
				 * Starts the download instead of a login, so the user must press login again after
				 * updating.
				 */
				private final class StartUpdateClickListener implements DialogInterface.OnClickListener {
					public void onClick(DialogInterface dialog, int which) {
						LoginClickListener.this.activity.loginButton.setText("登  录");
						LoginClickListener.this.activity.startUpdateDownload();
					}
				}

				private final class UpdateDialogDismissListener implements DialogInterface.OnDismissListener {
					public void onDismiss(DialogInterface dialog) {
						LoginClickListener.this.activity.loginButton.setText("登  录");
					}
				}
			}
		}
	}
}
