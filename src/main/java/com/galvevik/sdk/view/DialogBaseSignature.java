/*
 * Base of the signature dialogs: it holds the shared fields, applies colour customisation and
 * turns the drawn signature into text for a callback. Subclasses find the views, fill the payment
 * fields, set isSignature when the pad is touched and call attemptSendSignature from their
 * continue button. That call renders the signature view into a bitmap, scales it to 360 by 180,
 * encodes it as PNG and then Base64, and passes the string and a flag to the callback. The colour
 * setters, setSdkCustom and setCallback must run before the subclass builds its views.
 */
package com.galvevik.sdk.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.control.LibP20L;
import com.galvevik.sdk.core.control.MposIntegrationHelper;
import com.galvevik.sdk.core.model.DataPay;
import com.galvevik.sdk.core.model.MposCustom;
import com.galvevik.sdk.util.Utils;

import java.io.ByteArrayOutputStream;

public class DialogBaseSignature extends DialogFragment {

    protected SignatureView signature;
    Dialog dialog;


    String tag = "DialogBaseSignature";
    Context context;
    DataPay dataPay;
    String applicationLabel;
    String amountPay;
    String pan;
    String holderName;
    String moreInfo;

    /**
     * Set true by a touch on the pad and false by the clear button in the subclasses; it decides
     * whether sending is allowed.
     */
    public boolean isSignature;

    public void setCallback(ItfHandlerActionSignature callback) {
        this.callback = callback;
    }

    ItfHandlerActionSignature callback;
    protected TextView tvAmount;
    protected TextView tvHolderName;
    protected TextView tvAppLabelPan;
    protected View vInfo;
    protected View vRoot;
    /**
     * Colour resource ids, where 0 means unset and leaves the layout's own colour. Only the two
     * INFO values are applied in this class.
     */
    private int TITLE_BG_COLOR = 0;
    private int TITLE_TEXT_COLOR = 0;
    private int INFO_BG_COLOR = 0;
    private int INFO_TEXT_COLOR = 0;
    private int CONTINUE_BG_ICON = 0;

    public void setTITLE_BG_COLOR(int TITLE_BG_COLOR) {
        this.TITLE_BG_COLOR = TITLE_BG_COLOR;
    }

    public void setTITLE_TEXT_COLOR(int TITLE_TEXT_COLOR) {
        this.TITLE_TEXT_COLOR = TITLE_TEXT_COLOR;
    }

    public void setINFO_BG_COLOR(int INFO_BG_COLOR) {
        this.INFO_BG_COLOR = INFO_BG_COLOR;
    }

    public void setINFO_TEXT_COLOR(int INFO_TEXT_COLOR) {
        this.INFO_TEXT_COLOR = INFO_TEXT_COLOR;
    }

    public void setCONTINUE_BG_ICON(int CONTINUE_BG_ICON) {
        this.CONTINUE_BG_ICON = CONTINUE_BG_ICON;
    }


    private MposCustom sdkCustom;

    public void setSdkCustom(MposCustom sdkCustom) {
        this.sdkCustom = sdkCustom;
    }

    /**
     * Whenever a positive INFO id has been set, vInfo and the three text views must already be
     * assigned, since this method colours them directly. The MposCustom branch recolours vRoot and
     * passes the dialog field to the status bar helper.
     */
    public void initViewCustomStyle() {

        if (INFO_BG_COLOR > 0)
            vInfo.setBackgroundColor(getResources().getColor(INFO_BG_COLOR));
        if (INFO_TEXT_COLOR > 0) {
            tvAmount.setTextColor(getResources().getColor(INFO_TEXT_COLOR));
            tvAppLabelPan.setTextColor(getResources().getColor(INFO_TEXT_COLOR));
            tvHolderName.setTextColor(getResources().getColor(INFO_TEXT_COLOR));
        }

        if (sdkCustom != null) {
            MposIntegrationHelper helper = new MposIntegrationHelper();
            helper.changeBackgroundColor(vRoot, sdkCustom);
            helper.setStatusBarColorIfPossible(dialog, sdkCustom);
        }
    }

    public void setMoreInfo(String moreInfo) {
        this.moreInfo = moreInfo;
    }


    /**
     * Without a touch on the pad, only a short toast is shown and nothing is sent.
     */
    void attemptSendSignature() {
        if (isSignature)
            processImageSign(1);
        else
            Toast.makeText(context, getString(R.string.PAYMENT_VERIFY_SIGNATURE_MSG), Toast.LENGTH_SHORT).show();
    }

    /**
     * The flag goes to the callback unchanged; attemptSendSignature always passes 1.
     */
    private void processImageSign(int flag) {
        String encodedImage = "";
        appendLog("- Process Image signature");
        try {
            Utils.LOGI(tag, "size img:w=" + signature.getWidth() + " h=" + signature.getHeight());
            // Captures exactly what the view shows at its current size, with no alpha channel.
            Bitmap bitmap = Bitmap.createBitmap(signature.getWidth(), signature.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            signature.draw(canvas);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Utils.LOGI(tag, "before resize:w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());
            int dstWidth = 360;
            int dstHeight = 180;
            // The result is always 360 by 180, whatever the pad's shape; a 720 by 300 pad is
            // squeezed to that fixed size.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
            // 70 on a device that LibP20L reports as P20L, 100 otherwise.
            int compressedQuality = LibP20L.isP20L() ? 70 : 100;
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, compressedQuality, stream);
            Utils.LOGI(tag, "after resize:w=" + scaledBitmap.getWidth() + " h=" + scaledBitmap.getHeight());
            byte[] imageBytes = stream.toByteArray();
            Utils.LOGI(tag, "size byte image:" + imageBytes.length);
            // Base64.DEFAULT breaks lines every 76 characters and ends with a newline.
            encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            Utils.LOGI(tag, "size encodedImage:" + encodedImage.length());
        } catch (Exception e) {
            appendLog(" **error signature:" + e.getMessage());
            e.printStackTrace();
        }
        // On any exception encodedImage keeps its initial value and is still delivered, so the
        // callback is called either way.
        if (callback != null)
            callback.sendSignature(encodedImage, flag);
    }

    /**
     * Log lines are dropped when no callback is set.
     */
    void appendLog(String message) {
        if (callback != null)
            callback.appendLog(message);
    }


    public interface ItfHandlerActionSignature {
        void sendSignature(String encodedImage, int flag);

        void appendLog(String message);
    }
}
