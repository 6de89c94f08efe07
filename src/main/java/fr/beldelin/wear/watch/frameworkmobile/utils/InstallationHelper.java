/*
 * Checks which connected Wear OS devices have the companion watch app and tells the user with a
 * dialog or a toast. verifyInstallation starts two independent Wearable queries: one for nodes
 * that advertise the app's capability and one for all connected nodes. Each query stores its
 * result in a field and calls verifyNodeAndUpdateUI, which acts only once both fields are set.
 * When devices lack the app, the install button sends a remote Play Store intent to each of them
 * through its companion app. Results come back through mResultReceiver as a toast or a failure
 * dialog.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.TypedValue;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class InstallationHelper {
    private static final String TAG = "InstallationHelper";
    /**
     * Used for dialogs, themes and Wearable clients; dialogs are only built while it is neither
     * finishing nor destroyed.
     */
    private final Activity mActivity;

    /**
     * Null until the connected-nodes query succeeds. A failed query leaves it null, and no verdict
     * is shown.
     */
    private List<Node> mAllConnectedNodes;
    /**
     * Null until the capability query succeeds. It is checked against the connected nodes with
     * Set.contains, so node equality decides which nodes are missing the app.
     */
    private Set<Node> mWearNodesWithApp;

    /**
     * The last dialog shown. While it is still on screen, verifyNodeAndUpdateUI shows nothing new.
     */
    private AlertDialog mCheckDialog;

    public InstallationHelper(Activity activity) {
        mActivity = activity;
    }

    public void verifyInstallation(){
        // The order does not matter: both calls only start tasks, and whichever completes second
        // triggers the real check.
        findWearDevicesWithApp();
        findAllWearDevices();
    }

    private void findWearDevicesWithApp() {
        Logger.d(TAG, "findWearDevicesWithApp: ");
        // FILTER_ALL also returns capable nodes that are not currently reachable. Only connected
        // nodes are later looked up in this set, so extra entries do no harm.
        Task<CapabilityInfo> capabilityInfoTask =
                Wearable.getCapabilityClient(mActivity)
                        .getCapability(
                                AbstractMobileApplication.getInstance().getWearCapability(),
                                CapabilityClient.FILTER_ALL);

        capabilityInfoTask.addOnCompleteListener(new OnCompleteListener<CapabilityInfo>() {
            @Override
            public void onComplete(Task<CapabilityInfo> task) {
                if (task.isSuccessful()) {
                    Logger.d(TAG, "Capability request succeeded.");
                    CapabilityInfo capabilityInfo = task.getResult();
                    mWearNodesWithApp = capabilityInfo.getNodes();
                    for(Node n: mWearNodesWithApp){
                        Logger.d(TAG, "onComplete: mWearNodesWithApp " + n.getDisplayName());
                    }
                    verifyNodeAndUpdateUI();
                } else {
                    Logger.d(TAG, "Capability request failed to return any results.");
                }
            }
        });
    }

    private void findAllWearDevices() {
        Logger.d(TAG, "findAllWearDevices: ");
        Task<List<Node>> nodeListTask =
                Wearable.getNodeClient(mActivity).getConnectedNodes();

        nodeListTask.addOnCompleteListener(new OnCompleteListener<List<Node>>() {
            @Override
            public void onComplete(Task<List<Node>> task) {

                if (task.isSuccessful()) {
                    Logger.d(TAG, "ConnectedNodes request succeeded.");
                    // getResult may be null, hence the guard. A null list keeps the check waiting.
                    mAllConnectedNodes = task.getResult();
                    if (mAllConnectedNodes!=null) {
                        for (Node n : mAllConnectedNodes) {
                            Logger.d(TAG, "onComplete: mAllConnectedNodes " + n.getDisplayName());
                        }
                    }
                    // Whichever query finishes second finds both fields set and produces the
                    // verdict.
                    verifyNodeAndUpdateUI();
                } else {
                    Logger.d(TAG, "ConnectedNodes request failed to return any results.");
                }
            }
        });
    }


    private void verifyNodeAndUpdateUI() {
            Logger.d(TAG, "verifyNodeAndUpdateUI: ");
        // Stops a repeated check from stacking a second dialog on top of one still on screen.
        if (mCheckDialog != null && mCheckDialog.isShowing()) {
            return;
        }
        final Resources resources = mActivity.getResources();
        String message;
        TypedValue typedValueAttr = new TypedValue();
        Resources.Theme theme = mActivity.getTheme();
        // Resolves the app name from the theme; typedValueAttr.string is passed as a format
        // argument to the dialog title and messages.
        theme.resolveAttribute(R.attr.appName, typedValueAttr, true);

        // If the list of capable nodes is empty, then there are no nearby nodes with the app.
        if (mWearNodesWithApp != null && mAllConnectedNodes != null) {
            // The empty connected list is tested first, so with no watch connected the user sees
            // the no-device message even though the capable set is also empty.
            if (mAllConnectedNodes.isEmpty()) {
                Logger.d(TAG, "verifyNodeAndUpdateUI: Connected nodes empty");
                // Set up dialog telling the user there are no wear devices connected.
                if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
                    message = resources.getString(R.string.check_no_devices);
                    AlertDialog.Builder checkBuilder = new AlertDialog.Builder(mActivity);
                    checkBuilder.setTitle(resources.getString(R.string.check_title, typedValueAttr.string));
                    checkBuilder.setMessage(message);
                    mCheckDialog = checkBuilder.show();
                }

            } else if (mWearNodesWithApp.isEmpty()) {
                // Connected watches exist but none has the app, so the dialog offers to install it
                // on all of them.
                Logger.d(TAG, "verifyNodeAndUpdateUI: Nodes with app empty");
                // Set up dialog prompting the user to install the app on a wearable.
                if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
                    message = resources.getString(R.string.check_missing_all, typedValueAttr.string);
                    AlertDialog.Builder checkBuilder = new AlertDialog.Builder(mActivity);
                    checkBuilder.setTitle(resources.getString(R.string.check_title, typedValueAttr.string));
                    checkBuilder.setMessage(message);
                    checkBuilder.setPositiveButton(R.string.newversion_install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openPlayStoreOnWearDevicesWithoutApp();
                        }
                    });
                    mCheckDialog = checkBuilder.show();
                }
            } else {
                // If there are nearby nodes which do have the capability, then check closer to see if
                // any are missing the capability. If not, then everything is good to go.
                ArrayList<Node> nodesWithoutApp = getNodesWithoutApp();
                if (!nodesWithoutApp.isEmpty()) {
                    for(Node n: getNodesWithoutApp()){
                        Logger.d(TAG, "verifyNodeAndUpdateUI: nodesWithoutApp " + n.getDisplayName());
                    }
                    // Builds a comma-separated list of names; for example, two nodes named A and B
                    // give "A, B".
                    Iterator<Node> it = nodesWithoutApp.iterator();
                    StringBuilder stringBuilder = new StringBuilder();
                    while(it.hasNext()) {
                        if (stringBuilder.length()>0)
                            stringBuilder.append(", ");
                        stringBuilder.append(it.next().getDisplayName());
                    }
                    Logger.d(TAG, "verifyNodeAndUpdateUI: ask for install");
                    if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
                        // The message is formatted with the app name and the joined device names.
                        message = resources.getString(R.string.check_missing_some, typedValueAttr.string, stringBuilder.toString());
                        AlertDialog.Builder checkBuilder = new AlertDialog.Builder(mActivity);
                        checkBuilder.setTitle(resources.getString(R.string.check_title, typedValueAttr.string));
                        checkBuilder.setMessage(message);
                        checkBuilder.setPositiveButton(R.string.newversion_install, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openPlayStoreOnWearDevicesWithoutApp();
                            }
                        });
                        mCheckDialog = checkBuilder.show();
                    }
                } else {
                    Logger.d(TAG, "verifyNodeAndUpdateUI: Installed on all devices");
                    // Every connected node is in the capable set, so only a short toast is shown
                    // and mCheckDialog is left unchanged.
                    Toast.makeText(mActivity.getApplicationContext(),
                            resources.getString(R.string.check_installed), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Reached by the first of the two callbacks, and again whenever one query failed.
            Logger.d(TAG, "verifyNodeAndUpdateUI: Waiting on Results for both connected "
                    + "nodes and nodes with app");
        }
    }

    /**
     * Needs both node fields to be non-null. Returns the connected nodes, in list order, that are
     * absent from the capable set.
     */
    private ArrayList<Node> getNodesWithoutApp() {
        ArrayList<Node> nodesWithoutApp = new ArrayList<>();
        for (Node node : mAllConnectedNodes) {
            if (!mWearNodesWithApp.contains(node)) {
                nodesWithoutApp.add(node);
            }
        }
        return nodesWithoutApp;
    }

    private void openPlayStoreOnWearDevicesWithoutApp() {
        // Send a Play Store intent to each node missing the app.
        Logger.d(TAG, "openPlayStoreOnWearDevicesWithoutApp: openPlayStoreOnWearDevicesWithoutApp()");
        // Recomputed from the stored fields at click time rather than taken from the dialog.
        ArrayList<Node> nodesWithoutApp = getNodesWithoutApp();
        if (!nodesWithoutApp.isEmpty()) {
            Logger.d(TAG, "openPlayStoreOnWearDevicesWithoutApp: Number of nodes without app: " + nodesWithoutApp.size());
            NodeClient nodeClient = Wearable.getNodeClient(mActivity.getApplicationContext());
            // One Play Store view intent is shared by every node; it travels as an extra and is
            // not started locally.
            final Intent intent =
                    new Intent(Intent.ACTION_VIEW)
                            .addCategory(Intent.CATEGORY_BROWSABLE)
                            .setData(Uri.parse(AbstractMobileApplication.getInstance().getPlayStoreUri()));
            for(Node node: nodesWithoutApp) {
                Logger.d(TAG, "openPlayStoreOnWearDevicesWithoutApp: Number of nodes without app: " + node.getDisplayName() + " "+node.getId());
                nodeClient
                        .getCompanionPackageForNode(node.getId())
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (task.isSuccessful()) {
                                    // A null or empty companion package falls back to the default
                                    // Wear OS companion app package.
                                    String packageName = task.getResult();
                                    if (packageName==null || packageName.length()==0)
                                        packageName = "com.google.android.wearable.app";
                                    Logger.d(TAG, "CompanionPackage: " + packageName);
                                    // Each node gets its own broadcast carrying its node id,
                                    // together with a receiver copy through which a result code
                                    // can reach mResultReceiver.
                                    mActivity.getApplicationContext().sendBroadcast(
                                            new Intent("com.google.android.wearable.intent.action.REMOTE_INTENT").setPackage(packageName)
                                                    .putExtra("com.google.android.wearable.intent.extra.INTENT", intent)
                                                    .putExtra("com.google.android.wearable.intent.extra.NODE_ID", node.getId())
                                                    .putExtra("com.google.android.wearable.intent.extra.RESULT_RECEIVER", getResultReceiverForSending(mResultReceiver)));
                                } else {
                                    Logger.d(TAG, "getCompanionPackageForNode failed to return any results.");
                                    // A failed package lookup is reported locally with code 1 and
                                    // takes the same failure path as a remote failure.
                                    mResultReceiver.send(1, null);

                                }
                            }
                        });
            }
        }
    }

    /**
     * Built during construction with a Handler on that thread, so onReceiveResult runs there. Each
     * failure it receives produces its own toast and dialog.
     */
    private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Logger.d(TAG, "onReceiveResult: onReceiveResult: " + resultCode);
            // Only codes 0 and 1 are handled; any other code throws on the handler's thread.
            switch (resultCode) {
                case 0:
                    // Success
                    Toast toast = Toast.makeText(mActivity.getApplicationContext(),
                            R.string.toastSendSuccess, Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 1:
                    // Failure
                    Toast toastf = Toast.makeText(mActivity.getApplicationContext(),
                            R.string.toastSendError, Toast.LENGTH_SHORT);
                    toastf.show();
                    Logger.d(TAG, "onReceiveResult: failed");

                    if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
                        // Set up dialog message
                        String message;
                        TypedValue typedValueAttr = new TypedValue();
                        Resources.Theme theme = mActivity.getTheme();
                        theme.resolveAttribute(R.attr.appName, typedValueAttr, true);
                        final Resources resources = mActivity.getResources();

                        // Set up dialog telling the user the install request failed.
                        message = resources.getString(R.string.check_installfail);
                        AlertDialog.Builder checkBuilder = new AlertDialog.Builder(mActivity);
                        checkBuilder.setTitle(resources.getString(R.string.check_installfail_title));
                        checkBuilder.setMessage(message);

                        // Replaces mCheckDialog, so a later verifyNodeAndUpdateUI stays silent
                        // while this dialog is open.
                        mCheckDialog = checkBuilder.show();
                    }
                    break;
                default:
                    throw new IllegalStateException("Unexpected result " + resultCode);
            }
        }
    };

    /**
     * Round-trips the receiver through a Parcel. The copy created from it is a plain
     * ResultReceiver that holds only the binder, so another process can unparcel it while send()
     * calls still reach mResultReceiver. recycle returns the parcel to the pool once the copy
     * exists.
     */
    private static ResultReceiver getResultReceiverForSending(final ResultReceiver resultReceiver) {
        if (resultReceiver == null){
            return null;
        }
        Parcel parcel = Parcel.obtain();
        resultReceiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver resultReceiverForSending = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return resultReceiverForSending;
    }
}
