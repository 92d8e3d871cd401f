/*
 * Counts down on the given button, keeping it disabled and showing whole seconds left on each
 * tick, then enables it again with the resend label when time runs out.
 */
package com.daldalia.ksip.activity;

import android.os.CountDownTimer;
import android.widget.Button;

public class ResendCodeTimer extends CountDownTimer {
    private Button button;
    public ResendCodeTimer(Button btn,long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        button = btn;
    }
    @Override
    public void onFinish() {
        button.setEnabled(true);
        button.setText("重新获取验证码");
    }
    @Override
    public void onTick(long millisUntilFinished) {
        button.setEnabled(false);
        // Integer division drops the fraction, so 59999 ms left shows 59.
        button.setText(millisUntilFinished/1000+"秒后可重新发送");
    }
}
