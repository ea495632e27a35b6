/*
 * Holds the per-controller EMV transaction state. This covers the contact slot and card type
 * (defaulting to IC1 and CPUCARD), the contactless result and the module type. It also keeps an
 * Android context with a main-looper handler, an optional listener helper, and four runnable slots
 * that EmvController's send methods complete. init must run with a non-null context before the
 * handler and helper exist. fromController recovers the instance owned by an EmvController.
 */
package com.newland.me.emv.control;

import android.content.Context;
import android.os.Handler;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransferException;
import com.newland.mtype.module.common.emv.level2.EmvLevel2ControllerExtListener;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtype.module.common.rfcard.RFResult;

public class EmvTransState {
    private volatile ICCardSlot iccSlot = ICCardSlot.IC1;
    private volatile ICCardType iccCardType = ICCardType.CPUCARD;
    private volatile RFResult rfResult;
    private Context context;
    private Handler handler;
    private EmvTransListenerHelper helper;
    private ModuleType moduleType;

    /**
     * Null until package code sets it, and EmvController throws -107 while it is null. Volatile,
     * so a value set on one thread is seen by reads on another.
     */
    volatile EmvTransRunnables.PinEntryRunnable pinEntryRunnable = null;

    volatile EmvTransRunnables.AidSelectRunnable aidSelectRunnable = null;

    volatile EmvTransRunnables.AmtEntryRunnable amtEntryRunnable = null;

    volatile EmvTransRunnables.IccCommRunnable iccCommRunnable = null;

    public static EmvTransState fromController(EmvTransController emvTransController) {
        if (!(emvTransController instanceof EmvController)) {
            // Any other EmvTransController implementation carries no state here, so callers get
            // null.
            return null;
        } else {
            EmvController emvController = (EmvController) emvTransController;
            return emvController.state;
        }
    }

    public ICCardSlot getIccSlot() {
        return iccSlot;
    }

    public void setModuleType(ModuleType moduleType) {
        this.moduleType = moduleType;
    }

    public void init(EmvTransController emvTransController, Context context) {
        if (context == null) {
            // Fails early because the handler built below needs the context's main looper.
            throw new EmvTransferException("must run:EmvModule.initEmvModule(android.content.Context) before getEmvController!");
        }
        this.context = context;
        // Anything posted through this handler runs on the context's main thread.
        this.handler = new Handler(context.getMainLooper());
        // For other controller types, or when the listener intercepts sequence generation, helper
        // keeps its previous value, so getHelper can return null.
        if (emvTransController instanceof EmvController) {
            EmvController emvController = (EmvController) emvTransController;
            EmvLevel2ControllerExtListener emvLevel2ControllerExtListener = null;
            if (emvController.getListener() instanceof EmvLevel2ControllerExtListener) {
                emvLevel2ControllerExtListener = (EmvLevel2ControllerExtListener) emvController.getListener();
            }
            //如果监听器未拦截交易序列的生成，就自动创建EmvTransListenerHelper来处理
            if (emvLevel2ControllerExtListener == null || !emvLevel2ControllerExtListener.isTransferSequenceGenerateInterceptor()) {
                this.helper = new EmvTransListenerHelper(context);
            }
        }
    }

    public void setIccSlot(ICCardSlot iccSlot) {
        this.iccSlot = iccSlot;
    }

    public void setIccCardType(ICCardType iccCardType) {
        this.iccCardType = iccCardType;
    }

    public void setRfResult(RFResult rfResult) {
        this.rfResult = rfResult;
    }

    public ICCardType getIccCardType() {
        return iccCardType;
    }

    Context getContext() {
        return context;
    }

    Handler getHandler() {
        return handler;
    }

    public EmvTransListenerHelper getHelper() {
        return helper;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public RFResult getRfResult() {
        return rfResult;
    }
}
