/*
 * Lets the user see and change two data-collection consents, for crash reports and for usage data,
 * whose values come from CollectHelper. Each switch is first set from the helper's current value.
 * After that, every toggle is written straight back through setCollectCrash or setCollectUsage, so
 * there is no separate save step. The dialog also shows the user ID read from the same helper, and
 * the close button only dismisses.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.OnCheckedChangeListenerWrapper;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.utils.CollectHelper;

public class CollectFragment extends DialogFragment {

    private static final String TAG = "CollectFragment";


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // The title feature has to be requested here, before the content view is attached;
            // once content exists, requestFeature throws.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =inflater.inflate(R.layout.fragment_collect,container,false);

        // All controls are looked up inside the collectQuestion container rather than the root
        // view, so their ids must live under that container in the layout.
        View question = rootView.findViewById(R.id.collectQuestion);

        SwitchCompat switchCrash = question.findViewById(R.id.collectSwitchCrash);
        SwitchCompat switchUsage = question.findViewById(R.id.collectSwitchUsage);
        Button closeButton = question.findViewById(R.id.collectButtonClose);

        boolean collectCrash = CollectHelper.getInstance().canCollectCrash();
        boolean collectUsage = CollectHelper.getInstance().canCollectUsage();
        // The switches are seeded before any listener is attached, so setting the initial state
        // does not trigger a write back to CollectHelper.
        switchCrash.setChecked(collectCrash);
        switchUsage.setChecked(collectUsage);

        TextView idText = question.findViewById(R.id.collectIdText);
        // Shows whatever getUserId returns, joined as a string after the "ID: " prefix.
        idText.setText("ID: " + CollectHelper.getInstance().getUserId());

        // Each listener is wrapped in OnCheckedChangeListenerWrapper together with the value read
        // above. Every change it passes on is logged and stored at once.
        switchCrash.setOnCheckedChangeListener(new OnCheckedChangeListenerWrapper(collectCrash, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Logger.d(TAG, "onCheckedChanged: Crash isChecked = " + isChecked);
                CollectHelper.getInstance().setCollectCrash(isChecked);
            }
        }));

        switchUsage.setOnCheckedChangeListener(new OnCheckedChangeListenerWrapper(collectUsage, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Logger.d(TAG, "onCheckedChanged: Usage isChecked = " + isChecked);
                CollectHelper.getInstance().setCollectUsage(isChecked);
            }
        }));


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing needs no save, because each switch change was already written when it
                // happened.
                dismiss();
            }
        });
        return rootView;
    }
}
