/*
 * Builds alert dialogs with a custom style on API 21 and 22 only; on other versions the theme is
 * 0, which AlertDialog.Builder treats as the context's default alert dialog theme.
 */
package fr.beldelin.wear.watch.frameworkmobile.rate;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import fr.beldelin.wear.watch.frameworkmobile.R;

final class Utils {

    private Utils() {

    }

    static int getDialogTheme() {
        return isLollipop() ? R.style.CustomLollipopDialogStyle : 0;
    }

    static AlertDialog.Builder getDialogBuilder(Context context) {
        return new AlertDialog.Builder(context, getDialogTheme());
    }

    static boolean isLollipop() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}
