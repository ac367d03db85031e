/*
 * Adds fixed SDK name and version fields to a request-info JSON node; it cannot be instantiated.
 */
package com.landarix.android.sdk.impl;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class RequestInfoExtras {

    private RequestInfoExtras() {
        //Empty Constructor
    }

    public static void append(ObjectNode node) {
        node.put("SDK", "Android");
        node.put("SDKVersion", "0.2.19");
    }

}
