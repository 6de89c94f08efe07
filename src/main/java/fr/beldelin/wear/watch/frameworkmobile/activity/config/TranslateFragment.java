/*
 * Asks whether the user will help translate the app. Either answer is logged as a "translate"
 * event, and the yes answer also opens an email draft with a prefilled subject and body. Both
 * buttons end by dismissing the dialog.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;

public class TranslateFragment extends DialogFragment {

    private static final String TAG = "TranslateFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // The title feature must be requested before the dialog's content view exists, or
            // requestFeature throws.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =inflater.inflate(R.layout.fragment_translate,container,false);

        View question = rootView.findViewById(R.id.translateQuestion);

        Button yesButton = question.findViewById(R.id.translateButtonYes);
        Button noButton = question.findViewById(R.id.translateButtonNo);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Firebase.getInstance().logEvent("translate", "yes");

                // The subject is the title string followed directly by the app name, with no
                // separator. Uri.encode percent-escapes both subject and body so spaces or '&'
                // cannot break the mailto query; for example, "a b&c" becomes "a%20b%26c".
                String subject = Uri.encode(getResources().getString(R.string.translateMessage_title) + AbstractMobileApplication.getInstance().getAppName());
                String message = Uri.encode(getResources().getString(R.string.translateMessage_content));

                // ACTION_SENDTO with a mailto URI is matched only by apps that handle email
                // addresses.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse("mailto:" + "contact@mail.example" + "?subject=" + subject + "&body=" + message));

                try {
                    // The chooser lets the user pick a mail app. If no app can take the intent,
                    // the catch shows a short toast instead.
                    startActivity(Intent.createChooser(sendIntent, "Send mail..."));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(view.getContext(), R.string.noEmailClient, Toast.LENGTH_SHORT).show();
                }

                // The dialog is dismissed whether the mail app opened or the toast was shown.
                dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The no answer is logged and the dialog closes; nothing else happens.
                Firebase.getInstance().logEvent("translate", "no");
                dismiss();
            }
        });

        return rootView;
    }
}
