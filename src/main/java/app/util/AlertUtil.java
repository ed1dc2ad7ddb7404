package app.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.CustomFontButton;
import com.qualavik.mylittlepet.ui.common.DialogPopupView;
import com.qualavik.mylittlepet.ui.common.EditDialogPopupView;
import com.qualavik.mylittlepet.ui.common.LoadingPopupView;
import com.qualavik.mylittlepet.ui.common.OverlayPopupDialog;

import java.util.HashMap;

/**
 * Alert 관련 처리용 함수들
 */
public class AlertUtil {
    /**
     * requestCode and requestData are handed back unchanged from showAlertEdit, so one listener
     * can serve several prompts, e.g. with a list index as requestCode.
     */
    public interface OnAlertEditResult {
        public void onAlertEditResult(int requestCode, Object requestData, String input);
        public void onAlertEditCancelled(int requestCode, Object requestData);
    }

    /**
     * Activity에서 저수준의 Alert을 사용해야 하는 경우 사용
     * @param context
     * @param message
     * @return
     */
    public static Dialog showSystemAlert(Context context, String message) {
        // The message is stored with setData and read back in createContentView, because the
        // anonymous subclass builds its view from the dialog's data.
        OverlayPopupDialog dlg = new OverlayPopupDialog(context, null) {
            @Override
            protected View createContentView() {
                View contentView = ControlUtil.safeInflate(this.getContext(), R.layout.popup_custom_dialog, null);

                ControlUtil.setTextView(contentView, R.id.text_message, (String)getData());
                // INVISIBLE still takes up layout space, unlike the GONE used in the other
                // variant, so the layout is measured as if both buttons were present.
                contentView.findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
                contentView.findViewById(R.id.btn_cancel).setSoundEffectsEnabled(false);
                View btn = contentView.findViewById(R.id.btn_ok);
                btn.setTag(this);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

                return contentView;
            }
        };

        dlg.setData(message);
        dlg.show();
        return dlg;
    }

    /**
     * Activity에서 저수준의 Alert을 사용해야 하는 경우 사용
     * @param context
     * @param message
     * @param listener
     * @return
     */
    public static Dialog showSystemAlert(Context context, String message, DialogInterface.OnClickListener listener) {
        // Uses the common OK label from resources.
        return showSystemAlert(context, message, Constants.getResString(R.string.common_button_ok), listener);
    }

    /**
     * Activity에서 저수준의 Alert을 사용해야 하는 경우 사용
     * @param context
     * @param message
     * @param listener
     * @return
     */
    public static Dialog showSystemAlert(Context context, String message, String okString,  DialogInterface.OnClickListener listener) {
        // The keys "message", "okListener" and "okString" must match the keys read back in
        // createContentView and the click handler.
        HashMap<String, Object> tag = new HashMap<String, Object>();
        tag.put("message", message);
        tag.put("okListener", listener);
        tag.put("okString", okString);

        OverlayPopupDialog dlg = new OverlayPopupDialog(context, null) {
            @Override
            protected View createContentView() {
                HashMap<String, Object> tag = (HashMap<String, Object>)getData();

                View contentView = ControlUtil.safeInflate(this.getContext(), R.layout.popup_custom_dialog, null);

                ControlUtil.setTextView(contentView, R.id.text_message, (String) tag.get("message"));
                CustomFontButton btn = (CustomFontButton)contentView.findViewById(R.id.btn_ok);
                btn.setText((String)tag.get("okString"));
                btn.setTag(this);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed before the listener runs. The listener always
                        // receives a null dialog and which 0.
                        dismiss();
                        DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener)((HashMap<String, Object>)getData()).get("okListener");
                        if (listener != null) {
                            listener.onClick(null, 0);
                        }
                    }
                });

                // Removed from layout, so only the OK button is shown.
                contentView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);

                return contentView;
            }
        };

        dlg.setData(tag);
        dlg.show();
        return dlg;
    }

    /**
     * Activity에서 저수준의 Alert을 사용해야 하는 경우 사용
     * @param context
     * @param message
     * @param okString
     * @param cancelString
     * @param okListener
     * @param cancelListener
     * @return
     */
    public static Dialog showSystemConfirm(Context context, String message, String okString, String cancelString, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // Same map as the single-button alert, plus "cancelString" and "cancelListener".
        HashMap<String, Object> tag = new HashMap<String, Object>();
        tag.put("message", message);
        tag.put("okString", okString);
        tag.put("cancelString", cancelString);
        tag.put("okListener", okListener);
        tag.put("cancelListener", cancelListener);

        OverlayPopupDialog dlg = new OverlayPopupDialog(context, null) {
            @Override
            protected View createContentView() {
                HashMap<String, Object> tag = (HashMap<String, Object>)getData();

                View contentView = ControlUtil.safeInflate(this.getContext(), R.layout.popup_custom_dialog, null);

                ControlUtil.setTextView(contentView, R.id.text_message, (String) tag.get("message"));

                CustomFontButton btn = (CustomFontButton) contentView.findViewById(R.id.btn_ok);
                btn.setText((String) tag.get("okString"));
                btn.setTag(this);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener)((HashMap<String, Object>)getData()).get("okListener");
                        if (listener != null) {
                            listener.onClick(null, 0);
                        }
                    }
                });

                btn = (CustomFontButton) contentView.findViewById(R.id.btn_cancel);
                btn.setText((String) tag.get("cancelString"));
                btn.setTag(this);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cancel listener also gets (null, 0), so a listener shared by both
                        // buttons cannot tell OK from cancel by its arguments.
                        dismiss();
                        DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener)((HashMap<String, Object>)getData()).get("cancelListener");
                        if (listener != null) {
                            listener.onClick(null, 0);
                        }
                    }
                });

                return contentView;
            }
        };

        dlg.setData(tag);
        dlg.show();
        return dlg;
    }

    /**
     * One system progress dialog for the whole process, shared by all contexts.
     */
    static ProgressDialog progressDialog;

    public static ProgressDialog showSystemProgress(Context context, String title, String message) {
        // A second call returns the dialog already shown. Its new context, title and message are
        // ignored.
        if (progressDialog != null) {
            return progressDialog;
        }

        ProgressDialog progress = new ProgressDialog(context);
        progress.setTitle(title);
        progress.setMessage(message);
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog

        // The window type is set before show(), so it applies when the window is added.
        progress.getWindow().setType(ControlUtil.getAlertFlag());
        progress.show();
        progressDialog = progress;
        return progress;
    }

    /**
     * Does nothing when no dialog is shown. The reference is cleared even if the dialog was
     * already dismissed, so the next show creates a new one.
     */
    public static void hideSystemProgress() {
        if (progressDialog == null)
            return;

        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

/**
 * 기본 OK만 있는 팝업창을 표시한다.
 * @param activity
 * @param message
 * @return
 */
    public static DialogPopupView showAlertOK(BaseActivity activity, String message) {
        // Defaults to cancellable by Back, with a null OK label.
        return showAlertOK(activity, true, message, null, null);
    }

/**
 * 기본 OK만 있는 팝업창을 표시한다.
 * @param activity
 * @param message
 * @return
 */
    public static DialogPopupView showAlertOK(BaseActivity activity, String message, DialogInterface.OnClickListener listener) {
        // Same defaults as above, with a listener for OK.
        return showAlertOK(activity, true, message, null, listener);
    }

/**
 * OK만 있는 팝업창을 표시한다. Back 버튼동작을 금지하는경우 cancellable을 false로 전달한다.
 * @param activity
 * @param cancellable
 * @param message
 * @param okLabel
 * @param okListener
 * @return
 */
    public static DialogPopupView showAlertOK(BaseActivity activity, boolean cancellable, String message, String okLabel, DialogInterface.OnClickListener okListener) {
        // The popup is shown through the activity's popupController. cancellable decides whether
        // Back closes it.
        DialogPopupView dlg = new DialogPopupView(activity, activity.popupController, cancellable, message);
        dlg.setOKButton(okLabel, okListener);
        // OK-only popups center their message. Confirm popups do not.
        dlg.setCenterAlignment(true);
        dlg.show();

        return dlg;
    }

/**
 * OK만 있는 팝업창을 표시한다. Back 버튼동작을 금지하는경우 cancellable을 false로 전달한다.
 * @param activity
 * @param cancellable
 * @param message
 * @param okLabelResId
 * @param okListener
 * @return
 */
    public static DialogPopupView showAlertOK(BaseActivity activity, boolean cancellable, String message, int okLabelResId, DialogInterface.OnClickListener okListener) {
        // Resource-id variant. The label is resolved before the popup is built.
        DialogPopupView dlg = new DialogPopupView(activity, activity.popupController, cancellable, message);
        dlg.setOKButton(Constants.getResString(okLabelResId), okListener);
        dlg.setCenterAlignment(true);
        dlg.show();

        return dlg;
    }

/**
 * 기본 OK, Cancel이 있는 Confirm 팝업창을 표시한다.
 * @param activity
 * @param message
 * @param okListener
 * @param cancelListener
 * @return
 */
    public static DialogPopupView showAlertConfirm(BaseActivity activity, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // Defaults to cancellable by Back, with null OK and cancel labels.
        return showAlertConfirm(activity, true, message, null, null, okListener, cancelListener);
    }

/**
 * OK, Cancel이 있는 Confirm 팝업창을 표시한다.
 * @param activity
 * @param cancellable
 * @param message
 * @param okLabel
 * @param cancelLabel
 * @param okListener
 * @param cancelListener
 * @return
 */
    public static DialogPopupView showAlertConfirm(BaseActivity activity, boolean cancellable, String message, String okLabel, String cancelLabel, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        DialogPopupView dlg = new DialogPopupView(activity, activity.popupController, cancellable, message);
        dlg.setOKButton(okLabel, okListener);
        dlg.setCancelButton(cancelLabel, cancelListener);
        dlg.setCenterAlignment(false);
        dlg.show();
        return dlg;
    }

    /**
     * OK, Cancel이 있는 Confirm 팝업창을 표시한다.
     * @param activity
     * @param cancellable
     * @param message
     * @param okLabelResId
     * @param cancelLabelResId
     * @param okListener
     * @param cancelListener
     * @return
     */
    public static DialogPopupView showAlertConfirm(BaseActivity activity, boolean cancellable, String message, int okLabelResId, int cancelLabelResId, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // Both label ids are resolved to strings, then passed to the string variant.
        return showAlertConfirm(activity, cancellable, message, Constants.getResString(okLabelResId), Constants.getResString(cancelLabelResId), okListener, cancelListener);
    }

/**
 * Progress를 표시한다. 다른 팝업과 달리 절대로 back으로 종료할수 없다.
 * 중복으로 표시되는경우 처음표시된 팝업창 그대로 사용된다.
 * @param activity
 * @return
 */
    public static LoadingPopupView showProgress(BaseActivity activity) {
        return showProgress(activity, null);
    }

    public static LoadingPopupView showProgress(BaseActivity activity, String msg) {
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Show Progress : " + activity.toString());
        }

        // One loading popup per activity. If one exists it is returned as is, and msg is ignored.
        LoadingPopupView dlg = (LoadingPopupView) activity.getLoadingPopupView();
        if (dlg != null) {
            return dlg;
        }

        if (msg == null) {
            // false makes the loading popup impossible to close with Back.
            dlg = new LoadingPopupView(activity, activity.popupController, false);
        }
        else {
            dlg = new LoadingPopupView(activity, activity.popupController, false, msg);
        }
        dlg.show();

        return dlg;
    }

    public static void hideProgress(BaseActivity activity) {
        LoadingPopupView dlg = (LoadingPopupView) activity.getLoadingPopupView();
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Hide Progress : " + activity.toString());
        }

        // Does nothing when the activity holds no loading popup.
        if( dlg == null )
            return;

        // A failure while dismissing is logged and swallowed, so callers never see it.
        try {
            dlg.dismiss();
        } catch (Throwable err) {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress - error : " + err);
            }
            err.printStackTrace();
        }
    }
    
    /**
     * Reports whether the activity holds a loading popup, not whether that popup is visible on
     * screen.
     */
    public static boolean isShowing(BaseActivity activity) {
        LoadingPopupView dlg = (LoadingPopupView) activity.getLoadingPopupView();
        return (dlg==null) ? false : true;
    }

/**
 * Edit box alert를 표시한다. 요청은 비동기 방식으로 응답이 리턴되어야 한다.
 * EditAlert가 종료되는 시점에서 listener가 호출된다.
 * @param activity
 * @param title
 * @param descString
 * @param hintString
 * @param defaultString
 * @param resultListener
 */
    public static ViewGroup showAlertEdit(BaseActivity activity, String title, String descString, String hintString, String defaultString, OnAlertEditResult resultListener) {
        // The short form passes requestCode 0, null requestData and no font file or color.
        return showAlertEdit(activity, title, descString, hintString, defaultString, resultListener, 0, null, null, null);
    }

/**
 * Edit box alert를 표시한다. EditAlert가 종료되는 시점에서 listener가 호출된다.
 * requestCode와 requestData는 list에 넣는경우 index를 전달하면된다.
 * @param activity
 * @param title
 * @param descString
 * @param hintString
 * @param defaultString
 * @param resultListener
 * @param requestCode
 * @param requestData
 * @param fontFile
 * @param fontColor
 */
    public static EditDialogPopupView showAlertEdit(BaseActivity activity, String title, String descString, String hintString, String defaultString, OnAlertEditResult resultListener,
                                                    int requestCode, Object requestData, String fontFile, String fontColor) {
        // Edit popups are always cancellable by Back.
        EditDialogPopupView dlg = new EditDialogPopupView(activity, activity.popupController, true, title);
        dlg.setEditInfo(descString, hintString, defaultString, resultListener, fontFile, fontColor);
        // These values are what OnAlertEditResult receives back.
        dlg.setAdditionalInfo(requestCode, requestData);
        dlg.show();

        return dlg;
    }
}
