/*
 * Walks the user through a short question tree held in one title-less dialog. The layout has five
 * panels; the first starts visible and the rest are hidden, and each button hides the current
 * panel and shows the next, so one panel is visible at a time. Saying a watch is owned leads to a
 * brand choice, which goes either to a store page opened in a browser or to an incompatibility
 * notice. Saying no watch is owned leads to a widget panel with a checkbox, whose state is saved
 * in SharedPreferences under the public PREF_NAME and DO_NOT_DISPLAY_AGAIN_KEY constants.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import fr.beldelin.wear.watch.frameworkmobile.R;

public class NoWatchFragment extends DialogFragment {

    /**
     * Name of the private preferences file that holds the opt-out flag.
     */
    public static final String PREF_NAME = "NOWATCH";
    /**
     * Boolean key in that file. It becomes true when the widget checkbox is ticked and false again
     * when it is unticked.
     */
    public static final String DO_NOT_DISPLAY_AGAIN_KEY = "DO_NOT_DISPLAY_AGAIN";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // The title feature must be requested before the content view is set, which happens
            // after this method returns.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =inflater.inflate(R.layout.fragment_nowatch,container,false);

        // The five panels are kept in locals that the click listeners below capture, so each
        // listener can switch between panels.
        View nowatchQuestion = rootView.findViewById(R.id.nowatchquestion);
        View whichWatchQuestion = rootView.findViewById(R.id.whichwatchquestion);
        View incompatibleQuestion = rootView.findViewById(R.id.incompatiblequestion);
        View samsungQuestion = rootView.findViewById(R.id.samsungquestion);
        View widgetQuestion = rootView.findViewById(R.id.widgetquestion);

        // The first panel is the only one shown at start. Every other panel is hidden explicitly
        // after its setup, so the visibility set in the layout has no effect.
        nowatchQuestion.setVisibility(View.VISIBLE);

        TextView noWatchTitle = nowatchQuestion.findViewById(R.id.noWatchTitle);
        // Titles are read from string resources and passed through Html.fromHtml, so they can
        // contain formatting tags.
        noWatchTitle.setText(Html.fromHtml(getResources().getString(R.string.nowatch_noWatchTitle)));

        Button buttonHasWatch = nowatchQuestion.findViewById(R.id.buttonHasWatch);
        buttonHasWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The has-a-watch answer replaces the first panel with the brand-choice panel.
                nowatchQuestion.setVisibility(View.GONE);
                whichWatchQuestion.setVisibility(View.VISIBLE);
            }
        });

        Button buttonNoWatch = nowatchQuestion.findViewById(R.id.buttonNoWatch);
        buttonNoWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The no-watch answer goes straight to the widget panel and skips the brand
                // question.
                nowatchQuestion.setVisibility(View.GONE);
                widgetQuestion.setVisibility(View.VISIBLE);
            }
        });

        whichWatchQuestion.setVisibility(View.GONE);

        TextView whichWatchTitle = whichWatchQuestion.findViewById(R.id.whichWatchTitle);
        whichWatchTitle.setText(Html.fromHtml(getResources().getString(R.string.nowatch_whichWatchTitle)));


        Button buttonSamsung = whichWatchQuestion.findViewById(R.id.buttonSamsung);
        buttonSamsung.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first brand button leads to the store panel; the other button, a few lines
                // below, leads to the incompatibility notice.
                whichWatchQuestion.setVisibility(View.GONE);
                samsungQuestion.setVisibility(View.VISIBLE);
            }
        });

        Button buttonOther = whichWatchQuestion.findViewById(R.id.buttonOther);
        buttonOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                whichWatchQuestion.setVisibility(View.GONE);
                incompatibleQuestion.setVisibility(View.VISIBLE);
            }
        });


        incompatibleQuestion.setVisibility(View.GONE);

        TextView incompatibleTitle = incompatibleQuestion.findViewById(R.id.incompatibleTitle);
        incompatibleTitle.setText(Html.fromHtml(getResources().getString(R.string.nowatch_incompatibleTitle)));


        Button buttonIncompatible = incompatibleQuestion.findViewById(R.id.buttonIncompatible);
        buttonIncompatible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The incompatibility notice ends the flow: its button only closes the dialog.
                dismiss();
            }
        });

        samsungQuestion.setVisibility(View.GONE);

        TextView samsungTitle = samsungQuestion.findViewById(R.id.samsungTitle);
        samsungTitle.setText(Html.fromHtml(getResources().getString(R.string.nowatch_samsungTitle)));

        Button buttonGoSamsung = samsungQuestion.findViewById(R.id.buttonGoSamsung);
        buttonGoSamsung.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a browsable VIEW intent for the store page and passes it to
                // startWebActivity, which checks that something can handle it. dismiss runs
                // whether or not a browser opened.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://apps.samsung.com/gear/brandPage.as?sellerId=SELLER_ID&brandId=BRAND_ID"));
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                startWebActivity(i);
                dismiss();
            }
        });


        widgetQuestion.setVisibility(View.GONE);

        TextView widgetTitle = widgetQuestion.findViewById(R.id.widgetTitle);
        widgetTitle.setText(Html.fromHtml(getResources().getString(R.string.nowatch_widgetTitle)));

        Button buttonWidget = widgetQuestion.findViewById(R.id.buttonWidget);
        buttonWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button closes the dialog without touching preferences; the opt-out is saved
                // only by the checkbox below.
                dismiss();
            }
        });

        CheckBox doNotDisplayCheckbox = widgetQuestion.findViewById(R.id.checkboxWidget);
        doNotDisplayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Going through the application context opens the same named preferences file that
                // any other component opening PREF_NAME in this app would get.
                SharedPreferences preferences =
                        compoundButton.getContext().getApplicationContext()
                                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(DO_NOT_DISPLAY_AGAIN_KEY, checked);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, without blocking the UI thread.
                editor.apply();
            }
        });

        return rootView;
    }

    /**
     * Starts the intent only if it resolves to a default activity that is exported. If it does
     * not, or if starting it still throws ActivityNotFoundException, a long toast about the
     * missing browser is shown instead of crashing.
     */
    private void startWebActivity(Intent intent) {
        try {
            // MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT, which
            // is what an implicit startActivity needs.
            ActivityInfo info = intent.resolveActivityInfo(getActivity().getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
            // A match that is not exported cannot be launched from this app, so it is handled the
            // same way as no match.
            if(info != null && info.exported) {
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), R.string.error_no_browser, Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.error_no_browser, Toast.LENGTH_LONG).show();
        }
    }
}
