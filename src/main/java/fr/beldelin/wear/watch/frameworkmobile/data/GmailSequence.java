package fr.beldelin.wear.watch.frameworkmobile.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.activity.PermissionRequestActivity;

/**
 * Counts the unread inbox conversations of the device's Google accounts through Gmail's public
 * content provider and sends "<total>__<account>__<unread>__<account>__<unread>..." to the watch,
 * or "noperm" while a Gmail permission is missing.
 */
public class GmailSequence extends AbstractDataSequence {

    private static final String TAG = "GmailSequence";

    /**
     * The widget id under which PermissionRequestActivity lists the Gmail permissions.
     */
    private static final int GMAIL_WIDGET_ID = 4;

    // Names of Gmail's public content provider contract (GmailContract).
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    private static final String GMAIL_AUTHORITY = "com.google.android.gm";
    private static final String LABEL_CANONICAL_NAME = "canonicalName";
    private static final String LABEL_NUM_UNREAD_CONVERSATIONS = "numUnreadConversations";
    private static final String CANONICAL_NAME_INBOX = "^i";
    /**
     * The primary category stands for the inbox when the account's inbox is split in categories.
     */
    private static final String CANONICAL_NAME_INBOX_CATEGORY_PRIMARY = "^sq_ig_i_personal";

    public static void updateNow() {
        AbstractApplication app = AbstractApplication.getInstance();
        GmailSequence sequence = new GmailSequence(app.getApplicationContext());
        new UpdateNowThread(sequence).start();
    }

    public GmailSequence(Context context) {
        super(context, TAG);
    }

    @Override
    public void execute() {
        final String path = AbstractApplication.getInstance().getFeaturePath() + "/phonegmail";
        if (!PermissionRequestActivity.checkPermissionForWidget(mContext, GMAIL_WIDGET_ID).isEmpty()) {
            Logger.d(TAG, "execute: Permission not granted!");
            send(path, "noperm".getBytes());
            return;
        }

        int total = 0;
        StringBuilder details = new StringBuilder();
        for (Account account : AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE_GOOGLE)) {
            int unread = getUnreadCount(account.name);
            if (unread >= 0) {
                total += unread;
                details.append("__").append(account.name).append("__").append(unread);
            }
        }
        Logger.d(TAG, "execute: total = " + total);
        send(path, (total + details.toString()).getBytes());
    }

    /**
     * Unread conversations of the account's inbox, or -1 when Gmail gives nothing for it.
     */
    private int getUnreadCount(String accountName) {
        Uri labelsUri = Uri.parse("content://" + GMAIL_AUTHORITY + "/" + accountName + "/labels");
        int inbox = -1;
        int primary = -1;
        try (Cursor cursor = mContext.getContentResolver().query(labelsUri,
                new String[]{LABEL_CANONICAL_NAME, LABEL_NUM_UNREAD_CONVERSATIONS}, null, null, null)) {
            if (cursor == null) {
                return -1;
            }
            while (cursor.moveToNext()) {
                String canonicalName = cursor.getString(0);
                if (CANONICAL_NAME_INBOX.equals(canonicalName)) {
                    inbox = cursor.getInt(1);
                } else if (CANONICAL_NAME_INBOX_CATEGORY_PRIMARY.equals(canonicalName)) {
                    primary = cursor.getInt(1);
                }
            }
        } catch (RuntimeException e) {
            // Gmail missing, or refusing this account
            Logger.e(TAG, "getUnreadCount: cannot read the labels of an account", e);
        }
        return inbox >= 0 ? inbox : primary;
    }
}
