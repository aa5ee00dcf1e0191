/*
 * Bridges a Flutter UI to Android features over named method channels: installing an APK or
 * opening a folder, launching or detecting other apps, reading device identifiers, and reading a
 * channel tag stored inside this app's own APK. configureFlutterEngine binds each channel name to
 * a handle...Call dispatcher. Each dispatcher switches on the method name, unpacks and checks
 * arguments, then calls a worker method. Each worker answers through the MethodChannel.Result it
 * is given, and most catch exceptions so a failed platform call reaches Dart as an error code. The
 * IMEI/MEID getters use getOrNull so any failure becomes null and then an empty string.
 */
package com.brivomex.qzc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import oaid.OaidHelper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import callback.OaidCallback;

import channels.ChannelRegistrar;

public class MainActivity extends FlutterActivity {
    /**
     * Channel names the Dart side must open with exactly the same strings; only four of them get a
     * handler below.
     */
    public static final String INSTALLER_CHANNEL = "app_installer";
    public static final String LAUNCHER_CHANNEL = "app_launcher";
    public static final String DEVICE_IDENTIFIER_CHANNEL = "device_identifier";
    public static final String PRIVACY_POLICY_CHANNEL = "privacy_policy";
    public static final String CHANNEL_INFO_CHANNEL = "channel_info";

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // Plugins and ChannelRegistrar are registered first. Each channel below shares the same
        // binary messenger, so only the channel name decides which handler receives a call.
        super.configureFlutterEngine(flutterEngine);
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        ChannelRegistrar.register(flutterEngine, this);

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                INSTALLER_CHANNEL)
            .setMethodCallHandler((call, result) -> handleInstallerCall(call, result));

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                LAUNCHER_CHANNEL)
            .setMethodCallHandler((call, result) -> handleLauncherCall(call, result));

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                DEVICE_IDENTIFIER_CHANNEL)
            .setMethodCallHandler((call, result) -> handleDeviceCall(call, result));

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                CHANNEL_INFO_CHANNEL)
            .setMethodCallHandler((call, result) -> handleChannelCall(call, result));
    }

    /**
     * Reports which of three fixed package names have a launcher entry. A package counts as
     * installed only when getLaunchIntentForPackage returns non-null, so an installed app without
     * a launchable activity is left out. Example: if only the second package resolves, Dart
     * receives a one-element list.
     */
    public final void listInstalledSocialApps(MethodChannel.Result result) {
        try {
            List<String> targets = new ArrayList<>();
            targets.add("com.tencent.mm"); // wechat
            targets.add("com.tencent.mobileqq"); // qq
            targets.add("com.alibaba.android.rimet"); // dingtalk

            List<String> installed = new ArrayList<>();
            for (String pkg : targets) {
                // A failure for one package only skips that package, so the others are still
                // checked and the list is still returned.
                try {
                    Intent launcher = getPackageManager()
                            .getLaunchIntentForPackage(pkg);
                    if (launcher != null) {
                        installed.add(pkg);
                    }
                } catch (Exception ignored) {
                    // skip package
                }
            }
            result.success(installed);
        } catch (Exception e) {
            result.error("CHECK_ERROR", "检查已安装应用失败: " + e.getMessage(), null);
        }
    }

    /**
     * The answer is asynchronous: the Result is completed only inside onOaid. If that callback
     * never runs, the Dart future stays pending. The outer catch covers only exceptions thrown
     * while getOaid is being called, not ones thrown later in the callback body.
     */
    public final void fetchDeviceIds(MethodChannel.Result result) {
        try {
            OaidHelper.getOaid(this, new OaidCallback() {
                @Override
                public void onOaid(String oaid) {
                    HashMap<String, String> map = new HashMap<>();
                    // ANDROID_ID is read when the callback runs. Both values go into a map under
                    // the keys oaid and android_id, and either value may be null.
                    String androidId =
                            Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    map.put("oaid", oaid);
                    map.put("android_id", androidId);
                    result.success(map);
                }
            });
        } catch (Exception e) {
            result.error("DEVICE_ID_ERROR", "获取设备标识失败: " + e.getMessage(), null);
        }
    }

    /**
     * Checks that the file exists first, so a missing file gives FILE_NOT_FOUND rather than an
     * exception from FileProvider. success only means the installer screen was started, not that
     * installation finished.
     */
    public final void installApk(String filePath, MethodChannel.Result result) {
        try {
            File apkFile = new File(filePath);
            if (!apkFile.exists()) {
                result.error("FILE_NOT_FOUND", "APK文件不存在", null);
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // setFlags replaces every flag and the grant is added after it. Swapping the two lines
            // would wipe the read grant, and the installer could not open the URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority is this app's own package name plus ".fileprovider". If no
            // FileProvider of this app uses that authority, getUriForFile throws and the catch
            // reports INSTALL_ERROR.
            Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
            intent.setDataAndType(apkUri,
                "application/vnd.android.package-archive");
            startActivity(intent);
            result.success("安装启动成功");
        } catch (Exception e) {
            result.error("INSTALL_ERROR", "安装失败: " + e.getMessage(), null);
        }
    }

    /**
     * Works like installApk, but builds the authority from the caller's packageName. Example:
     * "com.example" gives "com.example.fileprovider". It also checks resolveActivity before
     * starting, so a missing handler yields NO_APP instead of an exception.
     */
    public final void installApkWithPackage(String filePath, String packageName, MethodChannel.Result result) {
        try {
            File apkFile = new File(filePath);
            if (!apkFile.exists()) {
                result.error("FILE_NOT_FOUND", "APK文件不存在", null);
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(this, packageName + ".fileprovider", apkFile);
            intent.setDataAndType(apkUri,
                "application/vnd.android.package-archive");

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                result.success("安装启动成功");
            } else {
                result.error("NO_APP", "没有找到可以安装APK的应用", null);
            }
        } catch (Exception e) {
            result.error("INSTALL_ERROR", "安装失败: " + e.getMessage(), null);
        }
    }

    /**
     * Each case reads its arguments and answers INVALID_ARGUMENT if a required one is null.
     * Unknown method names get notImplemented. Each case has its own braces so it can declare its
     * own filePath local.
     */
    public final void handleInstallerCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "installApk":
                {
                    String filePath = call.argument("filePath");
                    if (filePath != null) {
                        installApk(filePath, result);
                    } else {
                        result.error("INVALID_ARGUMENT", "文件路径不能为空", null);
                    }
                    break;
                }
            // Both filePath and packageName must be present; if either is null the call is
            // rejected.
            case "installApkWithIntent":
                {
                    String filePath = call.argument("filePath");
                    String packageName = call.argument("packageName");
                    if (filePath != null && packageName != null) {
                        installApkWithPackage(filePath, packageName, result);
                    } else {
                        result.error("INVALID_ARGUMENT", "参数不能为空", null);
                    }
                    break;
                }
            case "openFileManager":
                {
                    String filePath = call.argument("filePath");
                    if (filePath != null) {
                        openFileManager(filePath, result);
                    } else {
                        result.error("INVALID_ARGUMENT", "文件路径不能为空", null);
                    }
                    break;
                }
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * launchApp needs a packageName; checkInstalledApps takes no arguments and always checks the
     * same fixed list.
     */
    public final void handleLauncherCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "launchApp":
                {
                    String packageName = call.argument("packageName");
                    if (packageName != null) {
                        launchApp(packageName, result);
                    } else {
                        result.error("INVALID_ARGUMENT", "包名不能为空", null);
                    }
                    break;
                }
            case "checkInstalledApps":
                listInstalledSocialApps(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Only getDeviceIdentifiers is supported; any other method name gets notImplemented.
     */
    public final void handleDeviceCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getDeviceIdentifiers")) {
            fetchDeviceIds(result);
            return;
        }
        result.notImplemented();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Xiaomi/Redmi check whose result is not used
        String manufacturer = Build.MANUFACTURER;
        if (!manufacturer.equalsIgnoreCase("Xiaomi") && !manufacturer.equalsIgnoreCase("Redmi")) {
            String brand = Build.BRAND;
            if (!brand.equalsIgnoreCase("Xiaomi")) {
                brand.equalsIgnoreCase("Redmi");
            }
        }
    }

    /**
     * Both a null and an empty channel are sent as "", so a successful call always gives Dart a
     * String. Failures opening or reading the APK come back as META_READ_ERROR.
     */
    public final void handleChannelCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getMetaInfChannel")) {
            try {
                String channel = readChannelFromApk();
                if (channel != null && !channel.isEmpty()) {
                    result.success(channel);
                } else {
                    result.success("");
                }
            } catch (Exception e) {
                result.error("META_READ_ERROR", "读取渠道失败: " + e.getMessage(), null);
            }
            return;
        }
        result.notImplemented();
    }

    /**
     * Uses the target package's own launcher intent. NEW_TASK starts it in its own task, and
     * success(true) is sent once startActivity returns. A null intent means nothing launchable was
     * found, and the error text includes the package name.
     */
    public final void launchApp(String packageName, MethodChannel.Result result) {
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                result.success(true);
            } else {
                result.error("APP_NOT_FOUND", "应用未安装: " + packageName, null);
            }
        } catch (Exception e) {
            result.error("LAUNCH_ERROR", "启动应用失败: " + e.getMessage(), null);
        }
    }

    /**
     * First tries a documents-provider URI for this app's external files folder. In that URI %3A
     * encodes ':' and %2F encodes '/', so the path reads primary:Android/data/<package>/files. If
     * no activity resolves it, a looser fallback is tried, and NO_APP is returned only when both
     * fail.
     */
    public final void openFileManager(String filePath, MethodChannel.Result result) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata%2F" + getPackageName() + "%2Ffiles");
            intent.setDataAndType(uri, "resource/folder");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                result.success("文件管理器打开成功");
            } else {
                // The fallback carries only the folder MIME type and no data URI, so the handling
                // app decides which folder it shows.
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fallbackIntent.setType("resource/folder");
                if (fallbackIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(fallbackIntent);
                    result.success("文件管理器打开成功");
                } else {
                    result.error("NO_APP", "没有找到文件管理器应用", null);
                }
            }
        } catch (Exception e) {
            result.error("OPEN_ERROR", "打开文件管理器失败: " + e.getMessage(), null);
        }
    }

    /**
     * Opens the installed APK at sourceDir as a zip and scans its entries in zip order. It stops
     * at the first entry whose name starts with "META-INF/channel_" and reads only that entry's
     * first line. Examples: "channel=abc" gives "abc"; "  abc  " is trimmed to "abc"; "channel=abc
     * " keeps its trailing space, because the prefix branch does not trim. If no entry matches,
     * the result is "".
     */
    public final String readChannelFromApk() throws Exception {
        String sourceDir = getApplicationInfo().sourceDir;
        try (ZipFile zipFile = new ZipFile(sourceDir)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name != null && name.startsWith("META-INF/channel_")) {
                    // Try-with-resources closes the reader and the zip even on the early returns
                    // inside the loop.
                    try (InputStream is = zipFile.getInputStream(entry);
                         BufferedReader br =
                                 new BufferedReader(
                                         new InputStreamReader(is, StandardCharsets.UTF_8))) {
                        String line = br.readLine();
                        // readLine returns null for an entry with no content, which is reported
                        // the same as a missing tag.
                        if (line == null) return "";
                        if (line.startsWith("channel=")) {
                            return line.substring("channel=".length());
                        }
                        return line.trim();
                    }
                }
            }
        }
        return "";
    }

    /**
     * On API 26 and later it tries slot 0, then slot 1, and returns the first non-empty IMEI.
     * Otherwise it falls back to getDeviceId. Each read goes through getOrNull, so one slot
     * failing, for example with a SecurityException when permission is missing, does not stop the
     * next. Example: if slot 0 throws and slot 1 gives "x", the result is "x". Anything else ends
     * as "".
     */
    public final String getDeviceImeiOrId() {
        try {
            TelephonyManager tm =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String imei0 = getOrNull(() -> getImeiSlot0(tm)); // slot 1
                String imei1 = getOrNull(() -> getImeiSlot1(tm)); // slot 2
                if (!isNullOrEmpty(imei0)) return imei0;
                if (!isNullOrEmpty(imei1)) return imei1;
            }
            String deviceId = getOrNull(() -> tm.getDeviceId());
            return deviceId == null ? "" : deviceId;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same order and fallbacks as getDeviceImeiOrId, but reads MEIDs from slots 0 and 1 before
     * falling back to getDeviceId.
     */
    public final String getDeviceMeidOrId() {
        try {
            TelephonyManager tm =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String meid0 = getOrNull(() -> getMeidSlot0(tm)); // slot 1
                String meid1 = getOrNull(() -> getMeidSlot1(tm)); // slot 2
                if (!isNullOrEmpty(meid0)) return meid0;
                if (!isNullOrEmpty(meid1)) return meid1;
            }
            String deviceId = getOrNull(() -> tm.getDeviceId());
            return deviceId == null ? "" : deviceId;
        } catch (Exception e) {
            return "";
        }
    }

    // Helper methods for null safety and lambda support
    public static boolean isNullOrEmpty(String s) {
        // Only length zero counts as empty, so a whitespace-only string is treated as a real
        // value.
        return s == null || s.length() == 0;
    }

    /**
     * These one-line wrappers are declared throws Exception so they fit the ThrowingSupplier
     * lambdas used with getOrNull.
     */
    public static String getImeiSlot0(TelephonyManager tm) throws Exception {
        return tm.getImei(0);
    }

    public static String getImeiSlot1(TelephonyManager tm) throws Exception {
        return tm.getImei(1);
    }

    public static String getMeidSlot0(TelephonyManager tm) throws Exception {
        return tm.getMeid(0);
    }

    public static String getMeidSlot1(TelephonyManager tm) throws Exception {
        return tm.getMeid(1);
    }

    /**
     * Unlike java.util.function.Supplier, get may throw a checked exception, which lets getOrNull
     * wrap calls that can throw.
     */
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    /**
     * Catches any Exception, but not Errors, and returns null. Callers therefore cannot tell a
     * failed call from one that legitimately returned null.
     */
    public static <T> T getOrNull(ThrowingSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (Exception e) {
            return null;
        }
    }
}
