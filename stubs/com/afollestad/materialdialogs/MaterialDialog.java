// Stand-in for the dialog library: a dialog with a title, a custom view and one positive button, built on the androidx
// AlertDialog. The builder creates the dialog at once, so findViewById works before show().
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

public class MaterialDialog extends AlertDialog {

    protected MaterialDialog(Context context) {
        super(context);
    }

    /** Positive button callback. */
    public interface SingleButtonCallback {
        /**
         * which carries the AlertDialog button constant here, whereas the library hands its
         * callback a DialogAction.
         */
        void onClick(MaterialDialog dialog, int which);
    }

    /** Builder. */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private View customView;
        private Integer backgroundColor;
        private Integer titleColor;
        private CharSequence positiveText;
        private Integer positiveColor;
        private SingleButtonCallback positiveCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            View view = LayoutInflater.from(context).inflate(layoutRes, null);
            if (wrapInScrollView) {
                ScrollView scroll = new ScrollView(context);
                scroll.addView(view);
                view = scroll;
            }
            customView = view;
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder titleColorRes(int colorRes) {
            titleColor = context.getColor(colorRes);
            return this;
        }

        public Builder positiveText(CharSequence text) {
            positiveText = text;
            return this;
        }

        public Builder positiveColor(int color) {
            positiveColor = color;
            return this;
        }

        /** These dialogs have no icon, so this changes nothing. */
        public Builder limitIconToDefaultSize() {
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            positiveCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            final MaterialDialog dialog = new MaterialDialog(context);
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
                        positiveCallback.onClick(dialog, which);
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
