/*
 * Registers a new account after its phone number passes SMS verification through SMSSDK. The
 * get-code button checks the agreement box, the local captcha from CaptchaImageProvider and the
 * phone format, then starts ResendCodeTimer and asks SMSSDK to send a code. The submit button
 * validates every field and asks SMSSDK to check the entered code. SMSSDK results reach
 * smsEventHandler, which forwards them as Messages to a main-thread Handler. A successful check
 * calls register(), which posts the form on a background thread and passes the server's id to
 * showRegisterResult on the UI thread; smsCodeRequestPhase tells the Handler which request a
 * failure belongs to.
 */
package com.daldalia.ksip.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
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

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    Button submitButton;
    ImageView captchaImage;
    EditText usernameInput;
    EditText passwordInput;
    EditText confirmPasswordInput;
    EditText mobileInput;
    EditText captchaInput;
    EditText smsCodeInput;
    Button getCodeButton;

    TextView agreementLink;
    TextView agreementLink2;
    TextView agreementLink3;
    CheckBox agreementCheck;

    CaptchaImageProvider captchaManager;
    ResendCodeTimer countdownTimer;
    EventHandler smsEventHandler;

    private Toolbar toolbar;
    /**
     * true after a code is requested and false after a code is submitted. The Handler uses it to
     * choose the failure message, so it starts in the request state.
     */
    private boolean smsCodeRequestPhase = true;

    /**
     * Called from register()'s network thread, so the toasts and navigation are posted to the UI
     * thread. "ok" stores the credentials in AppController and opens LoginActivity. Codes 5, 6, 7,
     * 8 or 9, and 10 get their own messages, and any other id gets the general failure message.
     */
    private void showRegisterResult(final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result.equals("ok")) {
                    AppController application = (AppController) getApplicationContext();

                    // The fields are read again when the result arrives, so the stored values are
                    // whatever the inputs hold at that moment.
                    application.setUsername(usernameInput.getText().toString().trim());
                    application.setPassword(passwordInput.getText().toString().trim());

                    Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                    startActivity(intent);
                    // Removes this screen, so pressing back from LoginActivity does not return to
                    // the filled-in form.
                    finish();
                } else {
                    if (result.equals("5")) {
                        Toast.makeText(RegisterActivity.this, "注册功能已关闭", Toast.LENGTH_SHORT).show();
                    } else if (result.equals("6")) {
                        Toast.makeText(RegisterActivity.this, "已经存在此用户", Toast.LENGTH_SHORT).show();
                    } else if (result.equals("7")) {
                        Toast.makeText(RegisterActivity.this, "已经禁止你注册", Toast.LENGTH_SHORT).show();
                    } else if (result.equals("8") || result.equals("9")) {
                        Toast.makeText(RegisterActivity.this, "非法方式注册", Toast.LENGTH_SHORT).show();
                    } else if (result.equals("10")) {
                        Toast.makeText(RegisterActivity.this, "用户名不能包含中文", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Returns false for an empty string, otherwise compares the UTF-16 char count. For example,
     * "1390000000" has 10 chars and fails a check for 11.
     */
    public static boolean isLengthEqual(final String text, final int length) {
        if (text.isEmpty())
            return false;

        return (text.length() == length);
    }

    /**
     * matches() must cover the whole string: a 1, then one of 3, 5, 6, 7, 8 or 9, then nine
     * digits, 11 digits in all. For example, 13900000000 passes and 12900000000 fails on its
     * second digit.
     */
    public static boolean isMobileNumber(final String mobileNumber) {
        if (TextUtils.isEmpty(mobileNumber))
            return false;
        else
            return mobileNumber.matches("[1][356789]\\d{9}");
    }

    private boolean checkPhoneFormat(final String mobileNumber) {
        // The length test is implied by the regex's 11 digits; either failure gives the same toast
        // and moves focus to the phone field.
        if (!(isLengthEqual(mobileNumber, 11) && isMobileNumber(mobileNumber))) {
            Toast.makeText(this, "手机号码格式错误！", Toast.LENGTH_SHORT).show();

            mobileInput.requestFocus();

            return false;
        }

        return true;
    }

    /**
     * Reads the inputs on the UI thread before starting the thread, so the background code never
     * touches the views. Only the user name, both passwords and the phone number are sent.
     */
    private void register() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();
        String mobileNumber = mobileInput.getText().toString().trim();
        String captchaString = captchaInput.getText().toString().trim();
        String smscodeString = smsCodeInput.getText().toString().trim();

        new Thread(new Runnable() {
            @Override
            public void run() {
                AppController application = (AppController) getApplicationContext();
                HttpURLConnection connection;

                try {
                    // The sys_domainname placeholder is filled from AppController. onCreate sets
                    // it to the seed domain when it is empty.
                    String urlString = getResources().getString(R.string.url_reg).replace("sys_domainname", application.getSysDomainName());

                    Log.i("reponse: ", urlString);

                    connection = (HttpURLConnection) new URL(urlString).openConnection();
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RegisterActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });

                    // Returning here matters: connection is not yet assigned on this path, and the
                    // try below relies on it holding an open connection.
                    return;
                }

                try {
                    connection.setRequestMethod("POST");
                    // Connect and read each time out after 8 seconds. The timeout exception falls
                    // into the catch below and shows the network error toast.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setDoInput(true);

                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    // Each value is URL-encoded as UTF-8, so an & or = inside a password cannot
                    // split the form. usermac is always sent empty.
                    String requestData = "UserID=" + URLEncoder.encode(username, "utf-8") +
                            "&Upassword=" + URLEncoder.encode(password, "utf-8") +
                            "&Upassword2=" + URLEncoder.encode(confirmPassword, "utf-8") +
                            "&User_Mobile=" + URLEncoder.encode(mobileNumber, "utf-8") +
                            "&usermac=" + URLEncoder.encode("", "utf-8");

                    // URL-encoded text is all ASCII, so its char count equals the byte count that
                    // getBytes writes.
                    connection.setRequestProperty("Content-Length", String.valueOf(requestData.length()));
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(requestData.getBytes());

                    InputStream responseStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                    StringBuilder buffer = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so a JSON body spread over several lines is
                    // joined into one string. This is harmless for JSON.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }

                    String responseData = buffer.toString();

                    // A leading byte-order mark would make JSONObject reject the text, so it is
                    // stripped first.
                    if (responseData != null && responseData.startsWith("\uFEFF")) {
                        responseData = responseData.substring(1);
                    }

                    JSONObject jsonObject = new JSONObject(responseData);
                    // Android's getString turns a numeric id into text, so {"id":6} gives "6". A
                    // missing id throws JSONException and ends in the network error toast.
                    String id = jsonObject.getString("id");

                    showRegisterResult(id);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RegisterActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Runs after both success and failure, so the connection is released on every
                    // path past the first try.
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Wires the form: agreement links, captcha image, SMS callbacks, and the get-code and submit
     * buttons.
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_register);

        toolbar = findViewById(R.id.preferenceToolbarreg);
        toolbar.setTitle(getString(R.string.app_name) + " 用户注册");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        usernameInput = findViewById(R.id.reg_username);
        passwordInput = findViewById(R.id.reg_pass);
        confirmPasswordInput = findViewById(R.id.reg_pass2);
        mobileInput = findViewById(R.id.reg_mobile);
        submitButton = findViewById(R.id.reg_submit);
        captchaInput = findViewById(R.id.reg_yzmstr);
        captchaImage = findViewById(R.id.reg_yzmimg);
        smsCodeInput = findViewById(R.id.reg_mobileyzmstr);
        getCodeButton = findViewById(R.id.reg_mobileyzmget);
        agreementLink = findViewById(R.id.agreementtxt);
        agreementLink2 = findViewById(R.id.agreementtxt2);
        agreementLink3 = findViewById(R.id.agreementtxt3);
        agreementCheck = findViewById(R.id.agreementcheck);

        // Tells MobSDK that the privacy policy was granted before any SMSSDK call on this screen.
        MobSDK.submitPolicyGrantResult(true);

        AppController application = (AppController) getApplicationContext();

        // Falls back to the seed domain from resources when none is configured yet, so register()
        // always has a host to substitute.
        if (application.getSysDomainName() == null || "".equals(application.getSysDomainName())) {
            application.setSysDomainName(getString(R.string.seed_domainname));
        }

        agreementLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // performClick toggles the checkbox as if it had been tapped, so tapping the text
                // also accepts the agreement.
                agreementCheck.performClick();
            }
        });

        agreementLink2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, AgreementActivity.class);
                startActivity(intent);
            }
        });

        agreementLink3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, Agreement2Activity.class);
                startActivity(intent);
            }
        });

        // Takes the code button plus 60000 and 1000. It is started only after a code request
        // passes validation and is cancelled in onDestroy.
        countdownTimer = new ResendCodeTimer(getCodeButton, 60000,
                1000);
        captchaManager = CaptchaImageProvider.getInstance();

        // Each tap draws a new image. Both buttons compare against getCode() at the moment of the
        // check, so the code of the most recent image applies.
        Bitmap bitmap = captchaManager.createBitmap();
        captchaImage.setImageBitmap(bitmap);
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = captchaManager.createBitmap();
                captchaImage.setImageBitmap(bitmap);
            }
        });

        // Built with no Looper argument on the main thread, so handleMessage runs there. That
        // makes the toasts and register() call safe from whatever thread SMSSDK calls afterEvent
        // on.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int event = msg.arg1;
                int result = msg.arg2;
                Object data = msg.obj;

                // Only RESULT_COMPLETE counts as success. Any other result is reported as a
                // failure of the request or of the submit, depending on smsCodeRequestPhase.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        Toast.makeText(RegisterActivity.this.getApplicationContext(), "短信验证成功", Toast.LENGTH_SHORT).show();

                        // Registration starts only here, after SMSSDK confirms the submitted code.
                        register();
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        Toast.makeText(RegisterActivity.this.getApplicationContext(), "短信验证码已经发送", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (smsCodeRequestPhase) {
                        Toast.makeText(RegisterActivity.this.getApplicationContext(), "短信验证码获取失败，请重新获取", Toast.LENGTH_SHORT).show();

                        smsCodeInput.requestFocus();
                    } else {
                        ((Throwable) data).printStackTrace();
                        Toast.makeText(RegisterActivity.this.getApplicationContext(), "短信验证码错误", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        smsEventHandler = new EventHandler() {
            public void afterEvent(int event, int result, Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;

                // Packs event, result and data into arg1, arg2 and obj, which handleMessage
                // unpacks in the same order.
                handler.sendMessage(msg);
            }
        };

        // Each instance registers its own handler and unregisters it in onDestroy.
        SMSSDK.registerEventHandler(smsEventHandler);

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String mobileNumber = mobileInput.getText().toString().trim();
                String captchaString = captchaInput.getText().toString().trim();

                // Checks run in order, and the first failure shows its message, focuses its field
                // and stops, so no code is requested with a bad captcha or phone number.
                if (!agreementCheck.isChecked()) {
                    Toast.makeText(RegisterActivity.this, "需要阅读并同意用户协议和隐私政策", Toast.LENGTH_SHORT).show();

                    agreementCheck.requestFocus();

                    return;
                }

                if (captchaString.isEmpty()) {
                    Toast.makeText(RegisterActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    captchaInput.requestFocus();

                    return;
                }

                // The captcha comparison ignores letter case.
                if (!captchaString.equalsIgnoreCase(captchaManager.getCode())) {
                    Toast.makeText(RegisterActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                    captchaInput.requestFocus();

                    return;
                }

                if (mobileNumber.isEmpty()) {
                    Toast.makeText(RegisterActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                    mobileInput.requestFocus();

                    return;
                }

                if (!checkPhoneFormat(mobileNumber))
                    return;

                // The timer starts before the request's result is known; a failed request does not
                // stop it.
                countdownTimer.start();

                smsCodeRequestPhase = true;
                // "86" is the country calling code passed with the number. The result arrives
                // later through smsEventHandler.
                SMSSDK.getVerificationCode("86", mobileNumber);
                smsCodeInput.requestFocus();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String username = usernameInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                String confirmPassword = confirmPasswordInput.getText().toString().trim();
                String mobileNumber = mobileInput.getText().toString().trim();
                String captchaString = captchaInput.getText().toString().trim();
                String smsCode = smsCodeInput.getText().toString().trim();

                if (!agreementCheck.isChecked()) {
                    Toast.makeText(RegisterActivity.this, "需要阅读并同意用户协议和隐私政策", Toast.LENGTH_SHORT).show();

                    agreementCheck.requestFocus();

                    return;
                }

                // The same checks as the get-code button plus the account fields. Passwords must
                // be 6 to 20 characters after trimming: "12345" is rejected, while 20 characters
                // pass.
                if (username.length() <= 0) {
                    Toast.makeText(RegisterActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
                    usernameInput.requestFocus();

                    return;
                }

                if (password.length() <= 0) {
                    Toast.makeText(RegisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    passwordInput.requestFocus();

                    return;
                }

                if (password.length() < 6 || password.length() > 20) {
                    Toast.makeText(RegisterActivity.this, "密码位数错误", Toast.LENGTH_SHORT).show();
                    passwordInput.requestFocus();

                    return;
                }

                if (confirmPassword.length() <= 0) {
                    Toast.makeText(RegisterActivity.this, "确认密码不能为空", Toast.LENGTH_SHORT).show();
                    confirmPasswordInput.requestFocus();

                    return;
                }

                if (confirmPassword.length() < 6 || confirmPassword.length() > 20) {
                    Toast.makeText(RegisterActivity.this, "确认密码位数错误", Toast.LENGTH_SHORT).show();
                    confirmPasswordInput.requestFocus();

                    return;
                }

                // A mismatch shows a toast but moves focus nowhere.
                if (!password.equals(confirmPassword)) {
                    Toast.makeText(RegisterActivity.this, "两次密码不一样", Toast.LENGTH_SHORT).show();

                    return;
                }

                // The empty check comes after the comparison. An empty entry fails either way and
                // gets the same message.
                if (!captchaString.equalsIgnoreCase(captchaManager.getCode()) || captchaString.isEmpty()) {
                    Toast.makeText(RegisterActivity.this, "验证码输入错误", Toast.LENGTH_SHORT).show();
                    captchaInput.requestFocus();

                    return;
                }

                if (mobileNumber.isEmpty()) {
                    Toast.makeText(RegisterActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                    mobileInput.requestFocus();

                    return;
                }

                if (smsCode.isEmpty()) {
                    Toast.makeText(RegisterActivity.this, "短信验证码不能为空", Toast.LENGTH_SHORT).show();
                    smsCodeInput.requestFocus();

                    return;
                }

                // Sends the trimmed code again, the same value held in smsCode.
                SMSSDK.submitVerificationCode("86", mobileNumber, smsCodeInput.getText().toString().trim());

                // Setting the flag right after the call is enough: the result is handled on the
                // main thread only after this click handler returns.
                smsCodeRequestPhase = false;

                Toast.makeText(RegisterActivity.this.getApplicationContext(), "正在进行验证...", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops SMSSDK results from reaching this destroyed screen, and cancelling
        // the timer stops its remaining ticks.
        SMSSDK.unregisterEventHandler(smsEventHandler);
        countdownTimer.cancel();

        super.onDestroy();
    }
}
