/*
 * Drives MainActivity's method channels under Robolectric as the Dart side would: each test sends
 * calls with DartSide.send and checks the reply and the Intents the activity started. Shadow
 * package and telephony managers fake the world first: apk creates files under the external files
 * dir, handle makes one Intent resolvable, installLaunchable adds a launcher activity, and
 * channelOf writes a zip and makes it the app's APK.
 */
package com.brivomex.qzc;

import static com.brivomex.qzc.MainActivity.CHANNEL_INFO_CHANNEL;
import static com.brivomex.qzc.MainActivity.DEVICE_IDENTIFIER_CHANNEL;
import static com.brivomex.qzc.MainActivity.INSTALLER_CHANNEL;
import static com.brivomex.qzc.MainActivity.LAUNCHER_CHANNEL;
import static com.brivomex.qzc.MainActivity.PRIVACY_POLICY_CHANNEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private MainActivity activity;

    @Before
    public void startApp() {
        // Each test gets its own activity and engine; Robolectric also resets preferences and
        // shadows between tests.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private Object call(String channel, String method, String... arguments) {
        return DartSide.send(activity, channel, method, arguments);
    }

    private File apk(String name) throws Exception {
        File apk = new File(activity.getExternalFilesDir(null), name);
        // mkdirs covers names with folders such as "downloads/new app.apk"; the file stays empty,
        // since only its existence and location matter here.
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        return apk;
    }

    private void handle(Intent intent) {
        // Registers a fake activity that resolves this Intent, so the activity stops answering
        // NO_APP for it, as the installer and folder tests show.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.handler";
        handler.activityInfo.name = "Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    @Test
    public void installApkStartsInstallerOnProviderUri() throws Exception {
        String filePath = "filePath=" + apk("downloads/new app.apk");
        assertEquals("安装启动成功", call(INSTALLER_CHANNEL, "installApk", filePath));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The file sits at downloads/new app.apk under the external files dir and comes back under
        // the provider authority with the space encoded as %20.
        assertEquals("content://com.brivomex.qzc.fileprovider/files/downloads/new%20app.apk",
                intent.getDataString());
        assertEquals(APK_TYPE, intent.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION,
                intent.getFlags());
    }

    @Test
    public void installApkErrors() throws Exception {
        assertEquals("INVALID_ARGUMENT", call(INSTALLER_CHANNEL, "installApk"));
        assertEquals("FILE_NOT_FOUND",
                call(INSTALLER_CHANNEL, "installApk", "filePath=/missing.apk"));
        // The file exists but ".." puts it outside the external files dir; the provider finds no
        // root for it and the call reports INSTALL_ERROR rather than FILE_NOT_FOUND.
        assertEquals("INSTALL_ERROR",
                call(INSTALLER_CHANNEL, "installApk", "filePath=" + apk("../outside.apk")));
    }

    @Test
    public void installApkWithIntentNeedsAnInstallerAndADeclaredProvider() throws Exception {
        String filePath = "filePath=" + apk("a.apk");
        String packageName = "packageName=com.brivomex.qzc";
        // NO_APP because nothing resolves the install Intent yet.
        assertEquals("NO_APP",
                call(INSTALLER_CHANNEL, "installApkWithIntent", filePath, packageName));
        // Only this exact Intent, same URI and APK type, is made resolvable, so it must match what
        // the activity builds.
        Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://com.brivomex.qzc.fileprovider/files/a.apk"), APK_TYPE);
        handle(install);
        assertEquals("安装启动成功",
                call(INSTALLER_CHANNEL, "installApkWithIntent", filePath, packageName));
        assertEquals(install.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // The same file with another package name gives INSTALL_ERROR; going by the test's name,
        // no provider is declared for that package.
        assertEquals("INSTALL_ERROR", call(INSTALLER_CHANNEL, "installApkWithIntent", filePath,
                "packageName=com.example.other"));
        assertEquals("INVALID_ARGUMENT",
                call(INSTALLER_CHANNEL, "installApkWithIntent", filePath));
    }

    @Test
    public void openFileManagerTriesAppFilesFolderThenAnyFolder() {
        assertEquals("INVALID_ARGUMENT", call(INSTALLER_CHANNEL, "openFileManager"));
        // The value x never shows up in the opened URI; with no folder viewer resolvable the
        // answer is NO_APP.
        assertEquals("NO_APP", call(INSTALLER_CHANNEL, "openFileManager", "filePath=x"));
        handle(new Intent(Intent.ACTION_VIEW).setType("resource/folder"));
        assertEquals("文件管理器打开成功", call(INSTALLER_CHANNEL, "openFileManager", "filePath=x"));
        // With only the generic folder Intent resolvable, that Intent, with no data, is started;
        // getNextStartedActivity pops it, so each check sees its own call's Intent.
        assertNull(shadowOf(activity).getNextStartedActivity().getData());
        Intent folder = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(
                "content://com.android.externalstorage.documents/document/"
                        + "primary%3AAndroid%2Fdata%2Fcom.brivomex.qzc%2Ffiles"), "resource/folder");
        handle(folder);
        // Once the document URI of the app's files folder resolves, it is started in preference to
        // the generic one.
        assertEquals("文件管理器打开成功", call(INSTALLER_CHANNEL, "openFileManager", "filePath=x"));
        assertEquals(folder.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    private void installLaunchable(String packageName) throws Exception {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // A MAIN/LAUNCHER filter on a new activity makes the package look installed and launchable
        // to the package manager.
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void launchAppStartsAnInstalledPackage() throws Exception {
        installLaunchable("com.tencent.mm");
        assertEquals(true, call(LAUNCHER_CHANNEL, "launchApp", "packageName=com.tencent.mm"));
        assertEquals("com.tencent.mm",
                shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("APP_NOT_FOUND",
                call(LAUNCHER_CHANNEL, "launchApp", "packageName=com.tencent.mobileqq"));
        assertEquals("INVALID_ARGUMENT", call(LAUNCHER_CHANNEL, "launchApp"));
    }

    @Test
    public void checkInstalledAppsListsLaunchableTargets() throws Exception {
        installLaunchable("com.alibaba.android.rimet");
        installLaunchable("com.example.other");
        installLaunchable("com.tencent.mm");
        // Only the activity's target packages are listed, in its own order rather than install
        // order; com.example.other is left out.
        assertEquals(List.of("com.tencent.mm", "com.alibaba.android.rimet"),
                call(LAUNCHER_CHANNEL, "checkInstalledApps"));
    }

    @Test
    public void getDeviceIdentifiersGivesOaidAndAndroidId() {
        // The OAID stub answers this property; it is cleared in finally so other tests get ""
        // again.
        System.setProperty("oaid", "oaid-1");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "id-1");
        try {
            assertEquals(Map.of("oaid", "oaid-1", "android_id", "id-1"),
                    call(DEVICE_IDENTIFIER_CHANNEL, "getDeviceIdentifiers"));
        } finally {
            System.clearProperty("oaid");
        }
    }

    @Test
    public void imeiAndMeidFallFromSlotZeroToSlotOneToDeviceId() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
        ShadowTelephonyManager phone =
                shadowOf(activity.getSystemService(TelephonyManager.class));
        phone.setImei(0, "imei-0");
        phone.setImei(1, "imei-1");
        // Slot 0 has no MEID, so the MEID lookup falls through to slot 1.
        phone.setMeid(1, "meid-1");
        phone.setDeviceId("device");
        assertEquals("imei-0", activity.getDeviceImeiOrId());
        assertEquals("meid-1", activity.getDeviceMeidOrId());
        // An empty IMEI counts as missing, like null, so slot 1 is used next.
        phone.setImei(0, "");
        assertEquals("imei-1", activity.getDeviceImeiOrId());
        phone.setImei(1, null);
        assertEquals("device", activity.getDeviceImeiOrId());
        phone.setDeviceId(null);
        // With every source null the answer is "", never null.
        assertEquals("", activity.getDeviceImeiOrId());
    }

    private Object channelOf(String... namesAndTexts) throws Exception {
        File apk = File.createTempFile("app", ".apk", activity.getCacheDir());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Arguments go in name, text pairs; an odd count throws on the missing text.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // getMetaInfChannel reads the zip at sourceDir as the installed APK.
        activity.getApplicationInfo().sourceDir = apk.getPath();
        return call(CHANNEL_INFO_CHANNEL, "getMetaInfChannel");
    }

    @Test
    public void getMetaInfChannelReadsFirstChannelEntry() throws Exception {
        // Entries are read in order and the first META-INF/channel one wins: "channel=abc\n" gives
        // "abc" with prefix and newline dropped, and channel_b is never reached.
        assertEquals("abc", channelOf("META-INF/MANIFEST.MF", "x",
                "META-INF/channel_a", "channel=abc\n", "META-INF/channel_b", "channel=b"));
        // No prefix is needed: surrounding spaces and later lines are dropped, so "  xyz
        // \nchannel=b" gives "xyz".
        assertEquals("xyz", channelOf("META-INF/channel_x", "  xyz  \nchannel=b"));
        // With no channel entry the answer is "", whatever other META-INF files contain.
        assertEquals("", channelOf("META-INF/CERT.SF", "channel=abc"));
    }

    @Test
    public void privacyPolicyConsentIsKept() {
        assertEquals(false, call(PRIVACY_POLICY_CHANNEL, "isPrivacyPolicyAgreed"));
        assertEquals(true, call(PRIVACY_POLICY_CHANNEL, "agreePrivacyPolicy"));
        // A new activity and engine still see consent, so it lives in preferences, not in the
        // handler.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(true, call(PRIVACY_POLICY_CHANNEL, "isPrivacyPolicyAgreed"));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        for (String channel : List.of(INSTALLER_CHANNEL, LAUNCHER_CHANNEL,
                DEVICE_IDENTIFIER_CHANNEL, CHANNEL_INFO_CHANNEL, PRIVACY_POLICY_CHANNEL)) {
            // The channel name is the assertion message, so a failure says which channel answered
            // otherwise.
            assertEquals(channel, "notImplemented", call(channel, "unknown"));
        }
    }
}
