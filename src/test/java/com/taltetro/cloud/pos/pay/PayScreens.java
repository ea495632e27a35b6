package com.taltetro.cloud.pos.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.CheckBillActivity;
import com.taltetro.cloud.pos.activity.SettleAccountActivity;
import com.taltetro.cloud.pos.activity.SettleBillDetailActivity;
import com.taltetro.cloud.pos.activity.SettleSuccessActivity;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.pos.scan.CameraManager;
import com.taltetro.cloud.rpos.mobile.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import stubserver.StubServers;

/** Steps of the payment tests: reach the checkout of a placed bill, pick a way, show a code to the camera. */
final class PayScreens {

    private PayScreens() {
    }

    /** The home screen of the last checkoutOfPlacedBill. */
    static PosMainActivity home;

    /** Logs in, places a quick order of 宫保鸡丁 (28), and opens its checkout from the order query. */
    static SettleAccountActivity checkoutOfPlacedBill() {
        home = UserSteps.loginToHome();
        UserSteps.placeOrder(home, "宫保鸡丁");
        return UserSteps.checkout(UserSteps.openUnsettledBill(home, "28"));
    }

    /**
     * Refunds the whole settled bill from the order query's settled tab (整单退款, with a reason), as the
     * operator does once the customer asks for the money back.
     */
    static void refundTheSettledBill() {
        // the settlement ends on the success screen, which may open after the bill reached the cloud
        UserSteps.waitUntil("the success screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(SettleSuccessActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        UserSteps.tap(home.findViewById(R.id.rl_order_dishes_search));
        CheckBillActivity bills = UserSteps.next(home, CheckBillActivity.class);
        UserSteps.tap(bills.findViewById(R.id.rl_settle));
        ListView settled = (ListView) bills.findViewById(R.id.lv_settle);
        UserSteps.waitUntil("the settled bill in the list", () -> settled.getCount() == 1 && settled.getChildCount() == 1);
        settled.performItemClick(settled.getChildAt(0), 0, 0);
        SettleBillDetailActivity detail = UserSteps.next(bills, SettleBillDetailActivity.class);
        ListView lines = (ListView) detail.findViewById(R.id.lv_bill);
        UserSteps.waitUntil("the bill's lines", () -> lines.getCount() > 0);
        UserSteps.tap(detail.findViewById(R.id.rl_refund));
        UserSteps.waitUntil("the refund choice", () -> showing() != null && showing().findViewById(R.id.tv_refund_bill) != null);
        UserSteps.tap(showing().findViewById(R.id.tv_refund_bill));
        UserSteps.waitUntil("the reason dialog", () -> showing() != null && showing().findViewById(R.id.et_refund_content) != null);
        ((android.widget.EditText) showing().findViewById(R.id.et_refund_content)).setText("顾客不要了");
        UserSteps.tap(showing().findViewById(R.id.rl_sure));
    }

    /** The dialog on top while it shows, else null. */
    static Dialog showing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The text of a view in the showing dialog, or null. */
    static String dialogText(int id) {
        Dialog d = showing();
        View v = d == null ? null : d.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** Taps a payment way's button (by its payment code) and confirms the amount the dialog offers. */
    static void payWith(SettleAccountActivity settle, String paymentCode) {
        payWith(settle, paymentCode, null);
    }

    /** The same, with an amount typed over the one the dialog offers (null keeps it). */
    static void payWith(SettleAccountActivity settle, String paymentCode, String amount) {
        View button = settle.findViewById(R.id.ll_payment_layout).findViewWithTag(paymentCode);
        assertNotNull("payment button " + paymentCode, button);
        button.performClick();
        UserSteps.waitUntil("the amount dialog", () -> dialogText(R.id.et_money) != null);
        if (amount != null) ((TextView) showing().findViewById(R.id.et_money)).setText(amount);
        showing().findViewById(R.id.tv_sure).performClick();
        UserSteps.waitUntil("the scan panel", () -> settle.findViewById(R.id.ll_pay_wx_or_ali).getVisibility() == View.VISIBLE);
    }

    /** The wait (the screen's 待付 amount). */
    static String waitPay(SettleAccountActivity settle) {
        return ((TextView) settle.findViewById(R.id.tv_money_wait_pay)).getText().toString();
    }

    /**
     * Holds a customer's payment code (a QR code of text) before the camera: the preview surface comes
     * up as the panel shows, and the camera delivers one NV21 preview frame with the code inside the
     * scan frame of the screen.
     */
    static void showToCamera(SettleAccountActivity settle, String text) throws Exception {
        SurfaceView preview = (SurfaceView) settle.findViewById(R.id.capture_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        CameraManager cameraManager = settle.getCameraManager();
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(cameraManager);
        assertNotNull("the camera is open", camera);

        // the frame as the camera gives it (landscape); the screen shows it turned by 90 degrees
        Point size = cameraManager.getCameraResolution();
        int width = size.x, height = size.y;
        int portraitWidth = height, portraitHeight = width;
        Rect crop = settle.getCropRect();
        int side = Math.min(crop.width(), crop.height());
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 2);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, hints);

        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int py = 0; py < portraitHeight; py++) {
            for (int px = 0; px < portraitWidth; px++) {
                int cx = px - crop.left, cy = py - crop.top;
                boolean dark = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                int x = py, y = height - 1 - px;               // back to the landscape frame
                nv21[y * width + x] = (byte) (dark ? 16 : 235);
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** What zxing reads from the QR code that the screen shows (iv_qrcode), or null while none shows. */
    static String shownQrCode(SettleAccountActivity settle) {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) settle.findViewById(R.id.iv_qrcode)).getDrawable();
        if (!(d instanceof android.graphics.drawable.BitmapDrawable)) return null;
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                    new com.google.zxing.RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (com.google.zxing.ReaderException e) {
            throw new AssertionError("the shown QR code does not read back", e);
        }
    }

    /** The payment rows of the bills committed to the cloud (api/clientbill/commit). */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> committedPayments() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> bill : StubServers.heldBills("100001")) {
            for (Object row : (List<Object>) bill.get("PayFlows")) rows.add((Map<String, Object>) row);
        }
        return rows;
    }

    /** The kept request of a billing stand-in's payment. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> request(Map<String, Object> payment) {
        return (Map<String, Object>) payment.get("Request");
    }

    static void assertShows(SettleAccountActivity settle, int id, int visibility) {
        assertEquals(visibility, settle.findViewById(id).getVisibility());
    }
}
