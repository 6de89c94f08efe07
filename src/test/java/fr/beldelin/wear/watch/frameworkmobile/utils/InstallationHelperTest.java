/*
 * Checks what InstallationHelper answers for each install state of the watch app, with the watch
 * made from a node file in the data-layer folder. check runs verifyInstallation and returns the
 * latest dialog's message, or the latest toast when there is no dialog. No node gives no devices,
 * and a node advertising the wear capability gives installed. A node advertising nothing gives the
 * missing message, whose positive button sends the store intent to the watch. In that test a
 * receiver registered here relays the intent and answers.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.TextView;

import com.google.android.wearable.intent.RemoteIntent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** The watch app's install check compares the connected watch with the nodes advertising its capability. */
@RunWith(fr.beldelin.wear.watch.racing.PhoneTestRunner.class)
public class InstallationHelperTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mDataLayer;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mDataLayer = mFolder.newFolder("datalayer");
        System.setProperty("wear.datalayer.dir", mDataLayer.getPath());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup creates the activity, so the helper's dialogs are built
        // with the phone theme.
        controller.get().setTheme(R.style.PhoneTheme);
        mActivity = controller.setup().get();
    }

    /** The watch node as the watch app's data layer leaves it, advertising the given capabilities. */
    private void watch(String capabilities) throws Exception {
        // Nodes are read from properties files under nodes/, so writing one makes a connected
        // watch with id 0000cafe.
        File node = new File(mDataLayer, "nodes/watch.properties");
        node.getParentFile().mkdirs();
        Files.writeString(node.toPath(), "id=0000cafe\ndisplayName=watch\ncapabilities=" + capabilities + "\n");
    }

    private String check() {
        new InstallationHelper(mActivity).verifyInstallation();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // When both a dialog and a toast exist, the dialog's message is returned.
        return dialog == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void eachInstallStateHasItsAnswer() throws Exception {
        assertEquals(mActivity.getString(R.string.check_no_devices), check());
        // Clears the recorded dialog so the next check cannot return the previous answer.
        ShadowAlertDialog.reset();
        watch(AbstractMobileApplication.getInstance().getWearCapability());
        assertEquals(mActivity.getString(R.string.check_installed), check());
    }

    /**
     * Answers a parceled ResultReceiver through its binder, as another process does (Robolectric's ResultReceiver
     * shadow hands a parceled copy's results to the copy itself, which drops them).
     */
    private static void answer(ResultReceiver parceled, int resultCode) {
        try {
            // ResultReceiver keeps its binder-side receiver in the private mReceiver field;
            // sending through it reaches the instance that was parceled.
            Field binder = ResultReceiver.class.getDeclaredField("mReceiver");
            binder.setAccessible(true);
            Object receiver = binder.get(parceled);
            Method send = receiver.getClass().getMethod("send", int.class, Bundle.class);
            send.setAccessible(true);
            send.invoke(receiver, resultCode, null);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test at once.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void installSendsTheStoreToTheWatch() throws Exception {
        watch("");
        // the Wear OS app's part on the phone: hands the intent to the watch and answers the result receiver
        mActivity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // These extras are the intent meant for the watch and the receiver waiting for its
                // result.
                ResultReceiver sender = intent.getParcelableExtra("com.google.android.wearable.intent.extra.RESULT_RECEIVER");
                // Forwarding to RemoteIntent again with a local receiver lets the data layer write
                // the intent for the watch, and its result code is passed on to the helper's
                // receiver.
                RemoteIntent.startRemoteActivity(context, intent.getParcelableExtra("com.google.android.wearable.intent.extra.INTENT"),
                        new ResultReceiver(null) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                answer(sender, resultCode);
                            }
                        });
            }
        }, new IntentFilter("com.google.android.wearable.intent.action.REMOTE_INTENT"), Context.RECEIVER_EXPORTED);

        // A node without the capability: the missing message names the app.
        assertEquals(mActivity.getString(R.string.check_missing_all, mActivity.getString(R.string.app_name)), check());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The success toast shows the result code passed back through answer reached the helper.
        assertEquals(mActivity.getString(R.string.toastSendSuccess), ShadowToast.getTextOfLatestToast());
        // Each intent sent to the watch is a file under intents/ named by the watch's id; one
        // click gives exactly one.
        File[] sent = new File(mDataLayer, "intents/0000cafe").listFiles();
        assertEquals(1, sent.length);
        // The file holds the intent as a URI and is parsed back with the same scheme.
        Intent store = Intent.parseUri(Files.readString(sent[0].toPath()), Intent.URI_INTENT_SCHEME);
        assertEquals(AbstractMobileApplication.getInstance().getPlayStoreUri(), store.getDataString());
    }
}
