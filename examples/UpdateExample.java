/*
 * Runs the whole plug-in cycle as an app would, under Robolectric. A local UpdateServer offers a
 * version 2.0.0 zip, and checkUpdate downloads it into the files folder and records it in
 * preferences. installPendingPlugin then unzips it into the "lib" folder, and ProxyLoader.load
 * builds the loader that the SMS proxy class is taken from. Each stage prints what it left behind.
 * HttpUtils.baseUrl must point at the server before the check, and load must run again after
 * installing so that the new files are seen.
 */
import android.content.Context;

import com.cl253.smssdk.TestSupport;
import com.cl253.smssdk.lib.util.HttpUtils;
import com.cl253.smssdk.lib.util.PrefsHelper;
import com.cl253.smssdk.lib.util.ProxyLoader;
import com.cl253.smssdk.listener.ICheckVerificationCodeCallBack;
import com.cl253.smssdk.listener.IGetVerificationCodeCallBack;
import com.cl253.smssdk.proxy.ISmsSdkProxy;
import com.cl253.smssdk.proxy.SMSSDKProxy;
import com.cl253.smssdk.report.UpdateHelper;
import com.cl253.smssdk.report.UpdateManager;
import com.cl253.smssdk.updateserver.UpdateServer;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The library as an app uses it, against the update server and plug-in stand-ins in stubs/:
 * check for a plug-in update, download it, install and load it, then make the SMS calls.
 * Run with: mvn -B test -Dtest=UpdateExample
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Lets TestSupport.tasksIdle count the background tasks that the check starts, so the wait
        // below ends when they do.
        TestSupport.countTasks();

        // The server's part: a newer plug-in (version 2.0.0) to offer.
        File zip = TestSupport.zip(new File(context.getCacheDir(), "plugin-2.0.0.zip"),
                "plugin.jar", "the plug-in's code".getBytes());
        UpdateServer server = new UpdateServer(zip, "2.0.0");
        // The device's part: free space in the app's files folder.
        ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);

        HttpUtils.baseUrl = server.baseUrl();
        // Loading before any install builds a loader over the lib folder as it stands, so the
        // version printed comes from whatever classes that loader reaches.
        ProxyLoader.load(context);
        System.out.println("plug-in version sent: " + UpdateHelper.getSdkVersion());

        UpdateManager.getInstance(context).checkUpdate("example-app");
        TestSupport.waitFor(TestSupport::tasksIdle);
        PrefsHelper prefs = PrefsHelper.getInstance(context);
        // P2 holds the downloaded zip's name in the files folder, and P1 is read back decrypted.
        String name = prefs.getString("P2", "");
        System.out.println("downloaded: " + name + ", " + new File(context.getFilesDir(), name).length()
                + " bytes, MD5 " + prefs.getEncryptedString("P1", "") + ", install pending " + prefs.getBoolean("p3", false));

        UpdateHelper.installPendingPlugin(context);
        // The loader built before installing has no path to the unzipped files; loading again
        // builds one that has.
        ProxyLoader.load(context);
        System.out.println("lib folder: " + Arrays.toString(context.getDir("lib", Context.MODE_PRIVATE).list())
                + ", zip left: " + new File(context.getFilesDir(), name).exists());

        // Taking the class through ProxyLoader.classLoader picks the plug-in's copy when lib holds
        // one and the library's own otherwise; newInstance needs a public no-argument constructor.
        ISmsSdkProxy sms = (ISmsSdkProxy) ProxyLoader.classLoader
                .loadClass("com.cl253.smssdk.proxy.SMSSDKProxy").newInstance();
        sms.init(context, "example-app", "example-key");
        sms.getVerificationCode(context, "86", "13800000000", new IGetVerificationCodeCallBack() {
            public void onResultSuccess(String phone) {
                System.out.println("code sent to " + phone);
            }

            public void onResultFail(int code, String msg) {
                System.out.println("code not sent: " + code + " " + msg);
            }
        });
        ICheckVerificationCodeCallBack check = new ICheckVerificationCodeCallBack() {
            public void onVerificationCodeCorrect() {
                System.out.println("code correct");
            }

            public void onVerificationCodeError(int code, String msg) {
                System.out.println("code wrong: " + code + " " + msg);
            }
        };
        // The code as the phone's SMS shows it, then one mistyped.
        sms.checkVerificationCode(context, SMSSDKProxy.lastSentCode, check);
        sms.checkVerificationCode(context, "000000x", check);
        server.stop();
    }
}
