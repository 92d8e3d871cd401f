/*
 * Binds a new mobile number to the logged-in user after two checks: a locally drawn image captcha
 * and an SMS code handled by SMSSDK. The get-code button checks the captcha and the number's
 * format, starts a resend countdown and requests an SMS. The submit button checks the inputs again
 * and submits the SMS code. SMSSDK results come back through an EventHandler that posts them to a
 * main-thread Handler, and only a confirmed code submission calls bindMobile, which posts the
 * number to the server on a worker thread and passes the reply code to handleBindResult. The
 * codeRequestPending flag, set by whichever button was pressed last, tells the Handler which
 * failure message to show.
 */
package com.daldalia.ksip.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;
import com.daldalia.ksip.util.CaptchaImageProvider;
import com.mob.MobSDK;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MymobileActivity extends BaseActivity {
	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the default charset, or an empty
	 * string for null or empty input or when MD5 is unavailable. Each of the 16 digest bytes is
	 * masked to 0 to 255 and written as two hex digits, with a leading zero where needed, so 0x0A
	 * becomes "0a" and a non-empty result is 32 characters long.
	 */
	public static String md5(String s) {
		if (TextUtils.isEmpty(s)) {
			return "";
		}
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(s.getBytes());
			byte[] resultByte = messageDigest.digest();
			StringBuilder result = new StringBuilder();
			for (byte b : resultByte) {
				int temp = b & 0xff;
				if (Integer.toHexString(temp).length() == 1) {
					result.append("0").append(Integer.toHexString(temp));
				} else {
					result.append(Integer.toHexString(temp));
				}
			}
			return result.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * True after a code request and false once a code has been submitted; the SMS Handler reads it
	 * to decide whether a failed result means the SMS could not be sent or the entered code was
	 * wrong. It starts true, so a failure before any button press is reported as a send failure.
	 */
	private boolean codeRequestPending = true;
	//输入手机号码
	EditText mobileInput;
	//输入图形验证码
	EditText captchaInput;
	//输入短信验证码
	EditText smsCodeInput;
	//发送短信验证码
	Button getCodeButton;
	//绑定手机号码
	Button submitButton;
	//图形验证码图片区域
	ImageView captchaImage;
	//倒计时，60秒后重发短信验证码
	ResendCodeTimer countdownTimer;
	//图形验证码接口
	CaptchaImageProvider captchaProvider;
	//输出手机绑定的手机号码
	TextView boundPhoneText;

	/**
	 * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	EventHandler smsEventHandler;

	/**
	 * Turns the server's reply code into a toast on the UI thread, since bindMobile calls this
	 * from its worker thread. "ok" records the number and closes the screen, "0" to "4" each get
	 * their own message, and any other value falls to the generic failure toast.
	 */
	private void handleBindResult(final String result) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (result.equals("ok")) {
					AppController appController = (AppController) getApplicationContext();
					// Reads the number from the input field as it is now, not the value that was
					// sent, so an edit made while the request ran is what gets stored.
					appController.setMobile(mobileInput.getText().toString().trim());
					Toast.makeText(MymobileActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
					finish();
				} else if (result.equals("0")) {
					Toast.makeText(MymobileActivity.this, "用户信息错误", Toast.LENGTH_SHORT).show();
				} else if (result.equals("1")) {
					Toast.makeText(MymobileActivity.this, "手机号为空", Toast.LENGTH_SHORT).show();
				} else if (result.equals("2")) {
					Toast.makeText(MymobileActivity.this, "校验码为空", Toast.LENGTH_SHORT).show();
				} else if (result.equals("3")) {
					Toast.makeText(MymobileActivity.this, "校验码错误", Toast.LENGTH_SHORT).show();
				} else if (result.equals("4")) {
					Toast.makeText(MymobileActivity.this, "用户不存在", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MymobileActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Requires a leading 1, then one of 3, 5, 6, 7, 8 or 9, then nine more digits, 11 in all:
	 * "13912345678" matches, while "12912345678" and any 10-digit value do not. Null or empty
	 * input returns false without running the regex.
	 */
	public static boolean isValidPhone(String mobile){
		boolean valid;
		if (TextUtils.isEmpty(mobile)) {
			return false;
		} else {
			valid = Pattern.matches("[1][356789]\\d{9}",mobile);
		}
		return valid;
	}

	/**
	 * Combines the length and pattern checks; on failure it shows the format-error toast and
	 * focuses the number field itself, so callers only need to stop.
	 */
	private boolean checkPhone(String mobilePhone) {
		boolean ret = true;
		if (isLengthEqual(mobilePhone, 11) && isValidPhone(mobilePhone)) {
			ret = true;
		} else {
			Toast.makeText(MymobileActivity.this, "手机号码格式错误！", Toast.LENGTH_SHORT).show();
			mobileInput.requestFocus();
			ret = false;
		}
		return ret;
	}

	private void bindMobile() {
		final AppController appController = (AppController) getApplicationContext();
		final String username = appController.getUsername();
		// Derives a short check value from the username: MD5 of the username gives 32 hex
		// characters, characters 6 to 11 of that are hashed again, and characters 8 to 13 of the
		// second hash are kept, leaving six hex characters.
		final String md5Key = MymobileActivity.md5(MymobileActivity.md5(username).substring(6, 12)).substring(8, 14);
		final String mobile = mobileInput.getText().toString().trim();
		// Network I/O runs on a new thread because Android does not allow it on the main thread;
		// every UI effect goes back through runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection httpConn = null;
				try {
					// The endpoint comes from a string resource whose sys_domainname placeholder
					// is replaced by the domain held in AppController.
					URL mobileServlet = new URL(getResources().getString(R.string.url_mobile).replace("sys_domainname", appController.getSysDomainName()));
					httpConn = (HttpURLConnection) mobileServlet.openConnection();
					httpConn.setRequestMethod("POST");
					httpConn.setConnectTimeout(8000);
					httpConn.setReadTimeout(8000);
					httpConn.setDoInput(true);
					httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// Each value is URL-encoded as UTF-8 so characters such as & or = in a value
					// cannot split the form fields.
					String params =
							"UserID=" + URLEncoder.encode(username, "utf-8") +
									"&newmobile=" + URLEncoder.encode(mobile, "utf-8") +
									"&secstr=" + URLEncoder.encode(md5Key, "utf-8");
					httpConn.setRequestProperty("Content-Length",String.valueOf(params.length()));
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
					// Drops a leading byte-order mark, which would otherwise make the JSON parser
					// reject the reply.
					if(content != null && content.startsWith("\uFEFF")){
						content = content.substring(1);
					}
					// The reply must be a JSON object with an id field; a missing field or a
					// non-JSON body throws and ends in the network-error toast below.
					String result = new JSONObject(content).getString("id");
					handleBindResult(result);
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(MymobileActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					// Disconnect runs on success and failure alike; httpConn is still null if
					// building the URL or opening the connection failed.
					if (httpConn != null) {
						httpConn.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Length test that treats an empty string as a mismatch, so isLengthEqual("", 0) is false.
	 */
	public static boolean isLengthEqual(String text, int leng) {
		if (text.isEmpty()) {
			return false;
		} else if (text.length() == leng) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Wires the views, toolbar, captcha image and both buttons and registers the SMS callback;
	 * onDestroy undoes the registration and stops the countdown.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymobile);
		mobileInput = findViewById(R.id.mobile_mobile);
		captchaInput = findViewById(R.id.mobile_yzmstr);
		smsCodeInput = findViewById(R.id.mobile_mobileyzmstr);
		getCodeButton = findViewById(R.id.mobile_mobileyzmget);
		submitButton = findViewById(R.id.mobile_submit);
		captchaImage = findViewById(R.id.mobile_yzmimg);
		boundPhoneText = findViewById(R.id.textView9);

//about toolbar
		final Toolbar toolbar = findViewById(R.id.toolbarr);
		toolbar.setTitle(getString(R.string.app_name) + " 绑定手机");
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// The back-arrow drawable is tinted white with SRC_ATOP, so only its opaque pixels take
		// the colour.
		Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
		upArrow.setColorFilter(
				getResources().getColor(android.R.color.white),
				PorterDuff.Mode.SRC_ATOP);

		actionBar.setHomeAsUpIndicator(upArrow);
//输出手机绑定的手机号码
		AppController appController = (AppController) getApplicationContext();
		boundPhoneText.setText("已绑定手机为:  "+ appController.getMobile().toString().trim());
//倒计时
		countdownTimer = new ResendCodeTimer(getCodeButton, 60000, 1000);
//图形验证码
		captchaProvider = CaptchaImageProvider.getInstance();
		// A captcha image is drawn at start-up and redrawn on each tap; both buttons compare the
		// typed text with captchaProvider.getCode().
		Bitmap bitmap = captchaProvider.createBitmap();
		captchaImage.setImageBitmap(bitmap);
		captchaImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bitmap bitmap = captchaProvider.createBitmap();
				captchaImage.setImageBitmap(bitmap);
			}
		});

		//提交隐私协议授权结果
		MobSDK.submitPolicyGrantResult(true);
		// Created on the main thread during onCreate, so messages posted from the SMS callback are
		// handled where toasts and focus changes are allowed.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int event = msg.arg1;
				int result = msg.arg2;
				Object data = msg.obj;
				// arg1 carries the SMSSDK event and arg2 its result, as packed by afterEvent
				// below.
				if (result == SMSSDK.RESULT_COMPLETE) {
					// Binding to the server starts only here, after SMSSDK confirms the submitted
					// code, never directly from the submit button.
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
						//验证码验证成功
						Toast.makeText(getApplicationContext(), "短信验证成功", Toast.LENGTH_SHORT).show();
						//发送绑定信息到服务器
						bindMobile();
					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
						//验证码发送成功
						Toast.makeText(getApplicationContext(), "短信验证码已经发送", Toast.LENGTH_SHORT).show();
					}
				} else {
					// Any result other than complete is split by codeRequestPending: true means
					// the last action was a code request, false means a code submission.
					if (codeRequestPending) {
						//验证码获取失败
						Toast.makeText(getApplicationContext(), "短信验证码获取失败，请重新获取", Toast.LENGTH_SHORT).show();
						smsCodeInput.requestFocus();
					} else {
						//验证码输入错误
						((Throwable) data).printStackTrace();
						Toast.makeText(getApplicationContext(), "短信验证码错误", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		// Copies the callback arguments into a Message and hands it to the Handler rather than
		// touching views inside afterEvent.
		smsEventHandler = new EventHandler() {
			public void afterEvent(int event, int result, Object data) {
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		};
		//注册事件回调
		SMSSDK.registerEventHandler(smsEventHandler);
//发送短信验证码
		getCodeButton.setOnClickListener(new View.OnClickListener() {
			// Checks run in order: captcha not empty, captcha matches ignoring case, number not
			// empty, number format; the first failure decides which field gets focus.
			public void onClick(View v) {
				EditText focusView;
				String mobilePhone = mobileInput.getText().toString().trim();
				String captcha = captchaInput.getText().toString().trim();
				//输入验证码与正确验证码比较
				if (captcha.isEmpty()) {
					//验证码不能为空
					Toast.makeText(MymobileActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
					focusView = captchaInput;
				} else if (captcha.equalsIgnoreCase(captchaProvider.getCode())) {
					//输入验证码正确
					if (mobilePhone.isEmpty()) {
						//手机号不能为空
						Toast.makeText(MymobileActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
						focusView = mobileInput;
					} else if (checkPhone(mobilePhone)) {
						//手机号格式正确
						countdownTimer.start();
						//请求短信验证码
						codeRequestPending = true;
						// The flag is set before the request so a failed send is reported as a
						// send failure even after an earlier code submission.
						SMSSDK.getVerificationCode("86", mobilePhone);
						focusView = smsCodeInput;
					} else {
						// Returns before the shared focus call because checkPhone has already
						// focused the number field.
						return;
					}
				} else {
					//验证码输入错误
					Toast.makeText(MymobileActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
					focusView = captchaInput;
				}
				focusView.requestFocus();
			}
		});

//绑定手机
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String mobilePhone = mobileInput.getText().toString().trim();
				String captcha = captchaInput.getText().toString().trim();
				String code = smsCodeInput.getText().toString().trim();
				//校验图形验证码
				if (!captcha.equalsIgnoreCase(captchaProvider.getCode()) || captcha.isEmpty()) {
					Toast.makeText(MymobileActivity.this, "验证码输入错误", Toast.LENGTH_SHORT).show();
					captchaInput.requestFocus();
					return;
				}
				if (mobilePhone.isEmpty()) {
					Toast.makeText(MymobileActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
					mobileInput.requestFocus();
					return;
				}
				if (code.isEmpty()) {
					Toast.makeText(MymobileActivity.this, "短信验证码不能为空", Toast.LENGTH_SHORT).show();
					smsCodeInput.requestFocus();
					return;
				}
				// The outcome arrives later through smsEventHandler; clearing the flag right after
				// the submit makes any failure for it read as a wrong code.
				SMSSDK.submitVerificationCode("86", mobilePhone, smsCodeInput.getText().toString().trim());
				//已提交短信验证码，之后的失败按验证码错误处理
				codeRequestPending = false;
				Toast.makeText(getApplicationContext(), "正在进行验证...", Toast.LENGTH_SHORT).show();
			}
		});
	}
//Activity销毁事件
	@Override
	protected void onDestroy() {
		// Unregisters the SMS callback so SMSSDK stops delivering events to this screen, and
		// cancels the countdown so it stops updating the button.
		SMSSDK.unregisterEventHandler(smsEventHandler);
		countdownTimer.cancel();
		super.onDestroy();
	}
}
