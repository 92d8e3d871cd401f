/*
 * Lets a user reset a forgotten password in two stages: a locally drawn image captcha gates the
 * request for an SMS code, and that code must pass SMSSDK verification before the new password is
 * posted. onCreate wires the views, the captcha, the resend timer and the SMS callbacks. The send
 * button requests a code, and the submit button validates the form and submits the code. SMSSDK
 * events are forwarded to a main-thread Handler, where a completed verification calls
 * resetPassword. resetPassword posts on a worker thread and passes the server's id field to
 * showResultToast.
 */
package com.daldalia.ksip.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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

import org.json.JSONObject;

public class ForgotActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    CaptchaImageProvider captchaHelper;
    ImageView captchaImage;
    EditText usernameInput, passwordInput, confirmPasswordInput, mobileInput, captchaInput, smsCodeInput;
    Button submitButton, sendCodeButton;
    /**
     * Registered with SMSSDK in onCreate and unregistered in onDestroy; it only repackages each
     * event into a Message for the main-thread Handler.
     */
    EventHandler smsEventHandler;
    ResendCodeTimer countDownTimer;
    /**
     * True while the last SMS action was a code request, and false once a code has been submitted
     * for verification. The SMS Handler reads it to report a failed result either as a sending
     * failure or as a wrong code.
     */
    private boolean smsVerifyNotSubmitted = true;

    /**
     * Maps the server's id string to a toast on the UI thread, since resetPassword calls it from
     * its worker thread. Only "ok" closes the activity; the codes "0" to "6" each get their own
     * message, and any other value, such as "7", falls through to the generic failure toast.
     */
    private void showResultToast(String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(result.equals("ok")){
                    Toast.makeText(ForgotActivity.this,"修改成功", Toast.LENGTH_SHORT).show();
                    ForgotActivity.this.finish();
                } else {
                    if(result.equals("0")){
                        Toast.makeText(ForgotActivity.this,"用户名不能为空", Toast.LENGTH_SHORT).show();
                    } else if(result.equals("1")){
                        Toast.makeText(ForgotActivity.this,"密码不能为空", Toast.LENGTH_SHORT).show();
                    } else if(result.equals("2")){
                        Toast.makeText(ForgotActivity.this,"手机号不能为空", Toast.LENGTH_SHORT).show();
                    } else if(result.equals("3")){
                        Toast.makeText(ForgotActivity.this,"校验码不能为空", Toast.LENGTH_SHORT).show();
                    } else if(result.equals("4")){
                        Toast.makeText(ForgotActivity.this,"校验码错误", Toast.LENGTH_SHORT).show();
                    } else if(result.equals("5")){
                        Toast.makeText(ForgotActivity.this,"绑定手机错误", Toast.LENGTH_SHORT).show();
                    } else if(result.equals("6")){
                        Toast.makeText(ForgotActivity.this,"用户不存在", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ForgotActivity.this,"修改失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Returns true only for a non-empty string of exactly the given length, e.g. an 11-character
     * number with length 11. The empty check comes first, so an empty string is false even when
     * length is 0.
     */
    public static boolean hasLength(String str, int length)
    {
        if (str.isEmpty()) {
            return false;
        }
        else if (str.length()==length) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Accepts only a 1 followed by 3, 5, 6, 7, 8 or 9 and nine more digits: "13912345678" matches,
     * "12912345678" fails on its second digit, and null or empty returns false before the regex
     * runs.
     */
    public static boolean isValidMobile(String mobile)
    {
        if (TextUtils.isEmpty(mobile)) {
            return false;
        }
        else {
            // String.matches must cover the whole input, so this pattern also fixes the length at
            // 11 characters.
            String pattern="[1][356789]\\d{9}";
            return mobile.matches(pattern);
        }
    }

    private boolean validateMobile(String mobile)
    {
        // On failure it shows a format toast and moves focus to the mobile field, so callers only
        // need to test the boolean.
        if (hasLength(mobile,11) && isValidMobile(mobile)) {
            return true;
        } else {
            Toast.makeText(ForgotActivity.this, "手机号码格式错误！", Toast.LENGTH_SHORT).show();
            mobileInput.requestFocus();
            return false;
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, 32 characters long. It
     * returns an empty string for null or empty input, or when the algorithm is unavailable.
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                // Masking with 0xff maps a negative byte into 0 to 255, so 0xF0 (-16) becomes "f0"
                // rather than "fffffff0". Single digits are zero-padded, so 0x0a becomes "0a" and
                // every byte gives exactly two characters.
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the form and posts the username, new password, mobile number and a derived check
     * string to the forgot-password URL. It is called only from the SMS Handler, after a completed
     * verification event.
     */
    private void resetPassword() {
        String username = usernameInput.getText().toString().trim();
        String pass = passwordInput.getText().toString().trim();
        String pass2 = confirmPasswordInput.getText().toString().trim();
        String mobile = mobileInput.getText().toString().trim();
        String captcha = captchaInput.getText().toString().trim();
        String mobilecode = smsCodeInput.getText().toString().trim();
        // Takes characters 6 to 11 of the 32-character username hash, hashes those six characters
        // again and keeps characters 8 to 13, giving the six-character secstr. The submit handler
        // rejects an empty username before verification starts.
        String secstr = md5(md5(username).substring(6, 12)).substring(8, 14);

        final AppController appController = (AppController) getApplicationContext();

        // The request runs on a new thread because Android rejects network I/O on the main thread;
        // every UI result is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // The configured URL contains the placeholder sys_domainname, which is
                    // replaced with the domain that onCreate makes sure is set.
                    URL url = new URL(getResources().getString(R.string.url_forgot).replace("sys_domainname", appController.getSysDomainName()));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setDoInput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    String postData = "UserID=" + URLEncoder.encode(username, "utf-8") + "&Upassword=" +
                    URLEncoder.encode(pass, "utf-8") + "&User_Mobile=" + URLEncoder.encode(mobile, "utf-8") + "&secstr=" +
                    URLEncoder.encode(secstr, "utf-8");
                    // The values are URL-encoded and the keys are ASCII, so the body's character
                    // count equals its byte count.
                    connection.setRequestProperty("Content-Length", String.valueOf(postData.length()));
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(postData.getBytes());
                    InputStream in = connection.getInputStream();
                    // 下面对获取到的输入流进行读取
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    String responseData = response.toString();
                    // A leading byte-order mark would make JSONObject reject the text, so it is
                    // stripped before parsing.
                    if (responseData != null && responseData.startsWith("\uFEFF")) {
                        responseData = responseData.substring(1);
                    }
                    JSONObject jsonObject = new JSONObject(responseData);
                    // A body that is not JSON, or one without an id field, throws here and ends in
                    // the catch, so the user sees the network error toast instead of a result.
                    String result = jsonObject.getString("id");
                    showResultToast(result);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ForgotActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Runs on success and failure alike, so the connection is released either way.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);

        toolbar = findViewById(R.id.preferenceToolbarforgot);
        toolbar.setTitle(getString(R.string.app_name) + " 忘记密码");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        usernameInput = findViewById(R.id.for_username);
        passwordInput = findViewById(R.id.for_pass);
        confirmPasswordInput = findViewById(R.id.for_pass2);
        mobileInput = findViewById(R.id.for_mobile);
        submitButton = findViewById(R.id.for_submit);
        captchaInput = findViewById(R.id.for_yzmstr);
        captchaImage = findViewById(R.id.for_yzmimg);
        smsCodeInput = findViewById(R.id.for_mobileyzmstr);
        sendCodeButton = findViewById(R.id.for_mobileyzmget);

        // Built around the send button with 60000 ms and 1000 ms arguments; it is started when a
        // code is requested and cancelled in onDestroy.
        countDownTimer = new ResendCodeTimer(sendCodeButton, 60000, 1000);

        // The value from getCode is later compared with the typed captcha, and tapping the image
        // draws a new bitmap.
        captchaHelper = CaptchaImageProvider.getInstance();
        Bitmap bitmap = captchaHelper.createBitmap();
        captchaImage.setImageBitmap(bitmap);

        // Passes true to the SDK's policy-grant call before any SMSSDK request is made from the
        // buttons below.
        MobSDK.submitPolicyGrantResult(true);
        final AppController appController = (AppController) getApplicationContext();
        // When no domain is stored yet, the seed domain from resources is stored, so resetPassword
        // has a domain to substitute.
        if (appController.getSysDomainName() == null || "".equals(appController.getSysDomainName())) {
            appController.setSysDomainName(getString(R.string.seed_domainname));
        }

        captchaImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bitmap bitmap = captchaHelper.createBitmap();
                captchaImage.setImageBitmap(bitmap);
            }
        });

        // Created on the main thread, so handleMessage runs there and can show toasts and move
        // focus. arg1 carries the SMS event, arg2 the result and obj the data, as packed by
        // smsEventHandler.
        final Handler smsHandler = new Handler() {
            public void handleMessage(Message msg) {
                int event = msg.arg1;
                int result = msg.arg2;
                Object data = msg.obj;
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        Toast.makeText(getApplicationContext(), "短信验证成功", Toast.LENGTH_SHORT).show();
                        // Only a completed verification submit triggers the reset; a completed
                        // code request just confirms that a code was sent.
                        resetPassword();
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        Toast.makeText(getApplicationContext(), "短信验证码已经发送", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The flag decides how a failure is reported: while it is true the last action
                    // was a code request; after the submit button clears it, a failure means the
                    // typed code was rejected.
                    if (smsVerifyNotSubmitted) {
                        Toast.makeText(getApplicationContext(), "短信验证码获取失败，请重新获取", Toast.LENGTH_SHORT).show();
                        smsCodeInput.requestFocus();
                    } else {
                        ((Throwable) data).printStackTrace();
                        Toast.makeText(getApplicationContext(), "短信验证码错误", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        smsEventHandler = new EventHandler() {
            // Repackages each SMSSDK event as a Message so that handling moves from the SDK's
            // calling thread onto the main-thread Handler.
            public void afterEvent(int event, int result, Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                smsHandler.sendMessage(msg);
            }
        };
        SMSSDK.registerEventHandler(smsEventHandler);

        // Requesting a code needs the typed captcha to match the drawn one, compared
        // case-insensitively so "aB3d" matches "Ab3D", plus a mobile number that passes
        // validateMobile.
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNum = mobileInput.getText().toString().trim();
                String captcha = captchaInput.getText().toString().trim();
                if (captcha.isEmpty()) {
                    Toast.makeText(ForgotActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    captchaInput.requestFocus();
                } else if (captcha.equalsIgnoreCase(captchaHelper.getCode())) {
                    if (phoneNum.isEmpty()) {
                        Toast.makeText(ForgotActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                        mobileInput.requestFocus();
                    } else if (validateMobile(phoneNum)) {
                        // Starts the countdown, sets the flag back to the code-request stage and
                        // asks SMSSDK to send a code under country code 86.
                        countDownTimer.start();
                        smsVerifyNotSubmitted = true;
                        SMSSDK.getVerificationCode("86", phoneNum);
                        smsCodeInput.requestFocus();
                    }
                } else {
                    Toast.makeText(ForgotActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                    captchaInput.requestFocus();
                }
            }
        });

        // Checks the form in a fixed order and stops at the first problem: a username, then a new
        // password of 6 to 20 characters (5 fails), the confirmation likewise, both passwords
        // equal, and a matching captcha. The mobile number is only checked for presence here, not
        // re-validated.
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String username = usernameInput.getText().toString().trim();
                String pass = passwordInput.getText().toString().trim();
                String pass2 = confirmPasswordInput.getText().toString().trim();
                String mobile = mobileInput.getText().toString().trim();
                String captcha = captchaInput.getText().toString().trim();
                String mobilecode = smsCodeInput.getText().toString().trim();

                if (username.length() <= 0) {
                    Toast.makeText(ForgotActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
                    usernameInput.requestFocus();
                } else if (pass.length() <= 0) {
                    Toast.makeText(ForgotActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
                    passwordInput.requestFocus();
                } else if (pass.length() < 6 || pass.length() > 20) {
                    Toast.makeText(ForgotActivity.this, "新密码位数错误", Toast.LENGTH_SHORT).show();
                    passwordInput.requestFocus();
                } else if (pass2.length() <= 0) {
                    Toast.makeText(ForgotActivity.this, "确认新密码不能为空", Toast.LENGTH_SHORT).show();
                    confirmPasswordInput.requestFocus();
                } else if (pass2.length() < 6 || pass2.length() > 20) {
                    Toast.makeText(ForgotActivity.this, "确认新密码位数错误", Toast.LENGTH_SHORT).show();
                    confirmPasswordInput.requestFocus();
                } else if (!pass.equals(pass2)) {
                    Toast.makeText(ForgotActivity.this, "两次密码不一样", Toast.LENGTH_SHORT).show();
                } else if (!captcha.equalsIgnoreCase(captchaHelper.getCode()) || captcha.isEmpty()) {
                    Toast.makeText(ForgotActivity.this, "验证码输入错误", Toast.LENGTH_SHORT).show();
                    captchaInput.requestFocus();
                } else {
                    if (mobile.isEmpty()) {
                        Toast.makeText(ForgotActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                        mobileInput.requestFocus();
                        return;
                    }
                    if (mobilecode.isEmpty()) {
                        Toast.makeText(ForgotActivity.this, "短信验证码不能为空", Toast.LENGTH_SHORT).show();
                        smsCodeInput.requestFocus();
                        return;
                    }
                    // Only submits the code; the reset itself waits until the SMS Handler receives
                    // a completed verification event. Clearing the flag makes a failure reply read
                    // as a wrong code.
                    SMSSDK.submitVerificationCode("86", mobile, smsCodeInput.getText().toString().trim());
                    smsVerifyNotSubmitted = false;
                    Toast.makeText(getApplicationContext(), "正在进行验证...", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Unregistering stops SMSSDK from delivering events to this destroyed activity, and cancel
        // stops the countdown started from the send button.
        SMSSDK.unregisterEventHandler(smsEventHandler);
        countDownTimer.cancel();
        super.onDestroy();
    }

}
