/*
 * Shows an announcement whose text is given to the constructor, rendered as HTML in a dialog with
 * no title bar. The close button records an analytics event and then dismisses the dialog.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.frameworkmobile.R;

public class AnnounceFragment extends DialogFragment {

    private static final String TAG = "AnnounceFragment";

    /**
     * HTML source for the description text. It is set once at construction and read only in
     * onCreateView.
     */
    private final String mAnnounceDetail;

    public AnnounceFragment(String announceDetail) {
        mAnnounceDetail = announceDetail;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature must run before the dialog gets its content view, which
            // DialogFragment sets only after onCreateDialog returns; calling it later throws.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =inflater.inflate(R.layout.fragment_announce,container,false);

        View question = rootView.findViewById(R.id.announceQuestion);

        TextView descText = question.findViewById(R.id.announceDesc);
        // Html.fromHtml turns tags in the announcement into styled spans, so the text can carry
        // simple markup such as bold or line breaks.
        descText.setText(Html.fromHtml(mAnnounceDetail));
        // Inter-word justification is applied only on Android 10 (Q) and newer; older devices keep
        // the default left alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            descText.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }

        Button closeButton = question.findViewById(R.id.announceButtonClose);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this button logs the close event; closing the dialog another way, such as
                // with the back key, records nothing here.
                Firebase.getInstance().logEvent("announce", "close");
                dismiss();
            }
        });


        return rootView;
    }
}
