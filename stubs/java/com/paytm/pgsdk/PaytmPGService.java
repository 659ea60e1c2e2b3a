// Stand-in for Paytm's payment SDK (a payment service that cannot be had here): it answers every payment
// unpaid (STATUS TXN_FAILURE); only a test's own call to payNext() has it answer the next payment paid.
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class PaytmPGService {
    private static boolean payNext;
    private PaytmOrder order;

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    // for tests only: the next payment is answered paid
    public static synchronized void payNext() {
        payNext = true;
    }

    public void initialize(PaytmOrder inOrder, Object inCertificate) {
        order = inOrder;
    }

    public void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParamsToPG,
                                        final PaytmPaymentTransactionCallback callback) {
        final Bundle answer = new Bundle();
        synchronized (PaytmPGService.class) {
            answer.putString("STATUS", payNext ? "TXN_SUCCESS" : "TXN_FAILURE");
            answer.putString("RESPMSG", payNext ? "Txn Success" : "Transaction failed");
            payNext = false;
        }
        // Only four fields; the real SDK's answer also carries fields such as TXNID and
        // CHECKSUMHASH.
        answer.putString("ORDERID", order.params.get("ORDER_ID"));
        answer.putString("TXNAMOUNT", order.params.get("TXN_AMOUNT"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onTransactionResponse(answer);
            }
        });
    }
}
