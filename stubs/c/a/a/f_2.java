// Stand-in for the dialog library: a dialog with a title, a custom view and one positive button, built on the androidx
// AlertDialog. The builder creates the dialog at once, so findViewById works before show().
package c.a.a;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

public class f_2 extends AlertDialog {

    protected f_2(Context context) {
        super(context);
    }

    /** Positive button callback. */
    public interface ButtonCallback {
        void a(f_2 dialog, int which);
    }

    /** Builder. */
    public static class d_2 {
        private final Context context;
        private CharSequence title;
        private View customView;
        private Integer backgroundColor;
        private Integer titleColor;
        private CharSequence positiveText;
        private Integer positiveColor;
        private ButtonCallback positiveCallback;

        public d_2(Context context) {
            this.context = context;
        }

        public d_2 b(CharSequence title) {
            this.title = title;
            return this;
        }

        public d_2 a(int layoutRes, boolean wrapInScrollView) {
            View view = LayoutInflater.from(context).inflate(layoutRes, null);
            if (wrapInScrollView) {
                ScrollView scroll = new ScrollView(context);
                scroll.addView(view);
                view = scroll;
            }
            customView = view;
            return this;
        }

        public d_2 a(int color) {
            backgroundColor = color;
            return this;
        }

        public d_2 d(int colorRes) {
            titleColor = context.getColor(colorRes);
            return this;
        }

        public d_2 a(CharSequence text) {
            positiveText = text;
            return this;
        }

        public d_2 b(int color) {
            positiveColor = color;
            return this;
        }

        public d_2 c() {
            return this;
        }

        public d_2 a(ButtonCallback callback) {
            positiveCallback = callback;
            return this;
        }

        public f_2 a() {
            final f_2 dialog = new f_2(context);
            if (title != null && titleColor != null) {
                SpannableString colored = new SpannableString(title);
                colored.setSpan(new ForegroundColorSpan(titleColor), 0, colored.length(), 0);
                dialog.setTitle(colored);
            } else {
                dialog.setTitle(title);
            }
            dialog.setView(customView);
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, (DialogInterface d, int which) -> {
                    if (positiveCallback != null) {
                        positiveCallback.a(dialog, which);
                    }
                });
            }
            dialog.create();
            if (backgroundColor != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
            }
            if (positiveColor != null && dialog.getButton(BUTTON_POSITIVE) != null) {
                dialog.getButton(BUTTON_POSITIVE).setTextColor(positiveColor);
            }
            return dialog;
        }
    }
}
