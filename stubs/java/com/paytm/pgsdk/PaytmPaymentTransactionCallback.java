// Stand-in for Paytm's payment SDK (a payment service that cannot be had here): how a payment answers.
package com.paytm.pgsdk;

import android.os.Bundle;

public interface PaytmPaymentTransactionCallback {
    /**
     * The real interface also has error and cancel methods.
     */
    void onTransactionResponse(Bundle inResponse);
}
