/*
 * Keeps the privacy-policy consent: register puts a handler on MainActivity's privacy-policy
 * channel that stores agreement in the activity's private shared preferences and reads it back, so
 * the answer outlives the activity and its engine.
 */
package channels;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivomex.qzc.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Registers the channels that MainActivity names but does not handle itself.
 */
public final class ChannelRegistrar {
    private static final String PREFS_NAME = "privacy_policy";
    private static final String KEY_AGREED = "privacy_policy_agreed";

    public static void register(FlutterEngine flutterEngine, MainActivity activity) {
        // Fetched once and captured by the handler, so both methods use the same preferences file.
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                MainActivity.PRIVACY_POLICY_CHANNEL)
            .setMethodCallHandler((call, result) -> {
                switch (call.method) {
                    case "agreePrivacyPolicy":
                        // apply saves in the background but updates memory at once, so an
                        // immediate isPrivacyPolicyAgreed already answers true.
                        prefs.edit().putBoolean(KEY_AGREED, true).apply();
                        result.success(true);
                        break;
                    case "isPrivacyPolicyAgreed":
                        result.success(prefs.getBoolean(KEY_AGREED, false));
                        break;
                    default:
                        result.notImplemented();
                        break;
                }
            });
    }
}
