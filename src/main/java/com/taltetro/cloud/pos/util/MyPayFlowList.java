/*
 * ArrayList that merges payment records. Adding a PayFlow whose PaymentCode and PayFlag match an
 * existing entry adds its PayAmt into each matching entry and returns false without storing it.
 * Anything else is appended as usual.
 */
package com.taltetro.cloud.pos.util;

import com.taltetro.cloud.pos.entity.PayFlow;

import java.util.ArrayList;

public class MyPayFlowList<T> extends ArrayList<T> {
	@Override 
    public boolean add(T object) { 
        boolean isnew = true;
        Boolean isContains=false;
        isContains=object instanceof PayFlow;
        if (isContains) { 
        	PayFlow o = (PayFlow)object; 
            for (int i = 0; i < this.size(); i++) { 
                PayFlow pay = (PayFlow)this.get(i); 
                if (pay.PaymentCode.equals(o.PaymentCode)  && pay.PayFlag == o.PayFlag) {
                	
                	pay.PayAmt += o.PayAmt;
                	isnew = false;
                }
            }
        }
        return isnew ? super.add(object) :false ; 
    } 

}
