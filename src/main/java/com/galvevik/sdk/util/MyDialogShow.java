/*
 * Builds and shows MposDialog error and warning popups. The short showDialogError overloads fill
 * in defaults and all end in the eight-argument version. The warning overloads end in either the
 * single-close form or the two-button form. Each full version first asks ScreenUtils.canShowDialog
 * and does nothing for a null context or a destroyed activity. When isFinishActivity is true, the
 * context is cast to Activity on click, so it must be one.
 */
package com.galvevik.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.galvevik.sdk.R;
import com.galvevik.sdk.view.MposDialog;

public class MyDialogShow {

    public static void showDialogError(String message, Context mContext) {
        showDialogError(null, message, mContext);
    }

    public static void showDialogError(String title, String message, Context mContext) {
        showDialogError(title, message, mContext, false);
    }

    public static void showDialogErrorFinish(String message, Context mContext) {
        showDialogError(null, message, mContext, true);
    }

    public static void showDialogError(String title, String message, Context mContext, boolean isFinishActivity) {
        showDialogError(title, message, mContext, isFinishActivity, null);
    }

    public static void showDialogError(String title, String message, Context mContext, boolean isFinishActivity, View.OnClickListener onClickListener) {
        // The listener goes in the cancel slot with a null OK listener, so the two-button branch
        // is never taken and the listener runs when the single close button is pressed.
        showDialogError(title, message, mContext, isFinishActivity, null, null, null, onClickListener);
    }

    public static void showDialogError(Context mContext, String message, String labelButtonOk, String labelButtonCancel, View.OnClickListener onClickListenerButtonOk, View.OnClickListener onClickListenerButtonCancel) {
        // Labels and listeners only take effect if both listeners are non-null. With either one
        // null, the dialog falls back to a single close button, the labels are ignored, and only a
        // non-null cancel listener still runs.
        showDialogError(null, message, mContext, false, labelButtonOk, labelButtonCancel, onClickListenerButtonOk, onClickListenerButtonCancel);
    }


    public static void showDialogError(String title, String message, Context mContext, boolean isFinishActivity, String labelButtonOk, String labelButtonCancel, View.OnClickListener onClickListenerButtonOk, View.OnClickListener onClickListenerButtonCancel) {
        // Returning here means no dialog and no callback at all, so callers cannot rely on a
        // listener firing.
        if (!ScreenUtils.canShowDialog(mContext)) return;

        // A null or empty title or message is replaced from string resources, so the dialog never
        // shows blank text.
        if (TextUtils.isEmpty(title)) {
            title = mContext.getString(R.string.mp_notice);
        }

        if (TextUtils.isEmpty(message)) {
            message = mContext.getString(R.string.error_try_again);
        }

        final MposDialog mDialog = new MposDialog(mContext);
        mDialog.setTitle(title);
        mDialog.setType(MposDialog.TYPE_DIALOG_ERROR);
        mDialog.setDesDialogErrorTop(message);

        // Two buttons appear only when both listeners are given; a label without its listener has
        // no effect.
        if (onClickListenerButtonOk != null && onClickListenerButtonCancel != null) {
            mDialog.setEnableTwoButtonBottom(true);

            if (!TextUtils.isEmpty(labelButtonOk))
                mDialog.setLabelForButtonOk(labelButtonOk);

            if (!TextUtils.isEmpty(labelButtonCancel))
                mDialog.setLabelForButtonCancel(labelButtonCancel);

            // The caller's listener runs before the dialog is dismissed, and the OK path never
            // finishes the activity, even when isFinishActivity is true.
            mDialog.setOnClickListenerButtonOk(view -> {
                onClickListenerButtonOk.onClick(view);
                mDialog.dismiss();
            });

            mDialog.setOnClickListenerButtonCancel(view -> {
                onClickListenerButtonCancel.onClick(view);

                // Only the cancel path honours isFinishActivity, and the activity is finished
                // before this dialog is dismissed.
                if (isFinishActivity)
                    ((Activity) mContext).finish();
                mDialog.dismiss();
            });
        } else {
            mDialog.setEnableTwoButtonBottom(false);

            // In single-button mode the close button runs the cancel listener when there is one,
            // then optionally finishes the activity and dismisses.
            mDialog.setOnClickListenerDialogClose(view -> {
                if (onClickListenerButtonCancel != null) {
                    onClickListenerButtonCancel.onClick(view);
                }
                if (isFinishActivity) {
                    ((Activity) mContext).finish();
                }
                mDialog.dismiss();
            });
        }

        mDialog.show();
    }

    public static void showDialogWarning(Context mContext, String warning, boolean isFinishActivity) {
        showDialogWarning(mContext, warning, null, isFinishActivity);
    }

    public static void showDialogWarning(final Context mContext, String warning, View.OnClickListener onClickCloseListener, boolean isFinishActivity) {
        showDialogWarning(mContext, warning, null, onClickCloseListener, isFinishActivity);
    }

    /**
     * Unlike the error form, no title is set and a null or empty message is passed through
     * unchanged. labelClose replaces the close button text only when non-empty.
     */
    public static void showDialogWarning(final Context mContext, String warning, String labelClose, View.OnClickListener onClickCloseListener, boolean isFinishActivity) {
        if (!ScreenUtils.canShowDialog(mContext)) return;

        final MposDialog mDialog = new MposDialog(mContext);
        mDialog.setType(MposDialog.TYPE_DIALOG_WARNING);
        mDialog.setDesDialogErrorTop(warning);
        mDialog.setEnableTwoButtonBottom(false);
        mDialog.setVisibleViaPhoneEmail(false);
        if (!TextUtils.isEmpty(labelClose)) {
            mDialog.setButtonCloseLabel(labelClose);
        }

        mDialog.setOnClickListenerDialogClose(view -> {
            if (onClickCloseListener != null) {
                onClickCloseListener.onClick(view);
            }
            if (isFinishActivity) {
                ((Activity) mContext).finish();
            }
            mDialog.dismiss();
        });

        mDialog.show();
    }

    /**
     * Both listeners are called without null checks, so callers must supply both. Only the OK
     * label can be changed, and only the cancel button can finish the activity.
     */
    public static void showDialogWarning(Context mContext, String message, String labelButtonOk, final View.OnClickListener onClickButtonOk, View.OnClickListener onClickButtonCancel, boolean isFinishActivity) {
        if (!ScreenUtils.canShowDialog(mContext)) return;

        final MposDialog mDialog = new MposDialog(mContext);
        mDialog.setType(MposDialog.TYPE_DIALOG_WARNING);
        mDialog.setDesDialogErrorTop(message);
        mDialog.setEnableTwoButtonBottom(true);
        mDialog.setVisibleViaPhoneEmail(false);
        if (!TextUtils.isEmpty(labelButtonOk))
            mDialog.setLabelForButtonOk(labelButtonOk);

        mDialog.setOnClickListenerButtonOk(view -> {
            onClickButtonOk.onClick(view);
            mDialog.dismiss();
        });

        mDialog.setOnClickListenerButtonCancel(view -> {
            onClickButtonCancel.onClick(view);
            if (isFinishActivity)
                ((Activity) mContext).finish();
            mDialog.dismiss();
        });
        mDialog.show();
    }
}
