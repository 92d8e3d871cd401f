/*
 * Shows a countdown on a button's label and clicks that button when time runs out, so the button's
 * own click handler performs the login.
 */
package com.daldalia.ksip.util;

import android.os.CountDownTimer;
import android.widget.Button;

public class LoginCountDownTimer extends CountDownTimer {
    private Button button;

    public LoginCountDownTimer(Button button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.button = button;
    }

    @Override
    public void onFinish() {
        button.setText("正在登录");
        button.performClick();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 4999 ms remaining shows as 4.
        button.setText("( " + millisUntilFinished / 1000 + "秒 ) 登  录");
    }
}
