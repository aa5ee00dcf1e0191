// Stand-in for the vendor OAID SDK that asks the phone for its OAID: the device's OAID here is the
// Java system property "oaid", "" when it is unset.
package oaid;

import android.content.Context;

import callback.OaidCallback;

public class OaidHelper {
    public static void getOaid(Context context, OaidCallback callback) {
        callback.onOaid(System.getProperty("oaid", ""));
    }
}
