// Stand-in for Paytm's payment SDK (a payment service that cannot be had here): the order to pay.
package com.paytm.pgsdk;

import java.util.HashMap;
import java.util.Map;

public class PaytmOrder {
    final Map<String, String> params;

    public PaytmOrder(HashMap<String, String> params) {
        this.params = params;
    }
}
