/*
 * Gives callers the shared KIY singleton, typed as the CKIY interface.
 */
package com.example.hidsdk.hidkpi;

import com.example.hidsdk.kpi.KIY;

public class CKIYFactory {

    public static CKIY getKIYInstance() {
        // Each call returns the same instance, so all callers share one KIY.
        return KIY.getInstance();
    }
}
