/*
 * Shows an email summary passed in the launching intent's "screenDetail" extra: a count followed
 * by pairs of text, all joined by "__". The count picks the headline string, and the pairs are
 * listed below it as "second: first" blocks. The scroll view takes rotary-encoder scroll events,
 * and the activity finishes itself when stopped.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewConfigurationCompat;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;

public class EmailsActivity extends Activity {
    private static final String TAG = "EmailsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String screenDetail = intent.getStringExtra("screenDetail");
        Logger.d(TAG, "onCreate: screenDetail=" + screenDetail);
        setContentView(R.layout.w_activity_emails);

        View scrollView = findViewById(R.id.scrollView);
        float verticalScrollFactor =
                ViewConfigurationCompat.getScaledVerticalScrollFactor(
                        ViewConfiguration.get(this), this);

        // Rotary scroll events go to the focused view, so the scroll view must hold focus for the
        // listener below to receive them.
        scrollView.requestFocus();
        scrollView.setOnGenericMotionListener((view, event) -> {

            if (event.getAction() == MotionEvent.ACTION_SCROLL &&
                    event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {

                // Don't forget the negation here
                float delta = -event.getAxisValue(MotionEvent.AXIS_SCROLL) * verticalScrollFactor;

                // With the negation, a positive axis value gives a negative y, which scrolls the
                // content toward its top; the factor turns axis units into pixels and the result
                // is rounded to whole pixels.
                view.scrollBy( /* x = */ 0, /* y = */ Math.round(delta));
                return true;
            }
            return false;
        });

        ImageView icon = findViewById(R.id.icon);
        TextView emailText = findViewById(R.id.emailText);
        TextView emailDetail = findViewById(R.id.emailDetail);
        // An empty or missing extra leaves nothing to show, so the activity closes; the layout was
        // already set, and this branch simply ends the method.
        if ("".equals(screenDetail) || screenDetail == null) {
            // Unknown data
            finishAfterTransition();
        } else {
            icon.setImageResource(R.drawable.email);

            // For "2__A__B__C__D" the split gives ["2","A","B","C","D"], so the count is 2 and the
            // detail reads "B: A" then "D: C".
            String[] infos = screenDetail.split("__");
            int count;
            // A first part that is not a number counts as 0, which shows the no-emails text and
            // clears the detail.
            try {
                count = Integer.parseInt(infos[0]);
            } catch (NumberFormatException e) {
                Logger.d(TAG, "instantiateItem: Not initialised");
                count = 0;
            }

            if (count == 0) {
                emailText.setText(getResources().getString(R.string.int_no_emails));
                emailDetail.setText("");
            } else {
                emailText.setText(getResources().getQuantityString(
                        R.plurals.int_count_emails,
                        count, count));
                int nbInfos = infos.length;
                StringBuilder text = new StringBuilder();
                // Steps over pairs that start after the count; a trailing unpaired element is
                // skipped, and the number of pairs listed need not match the count.
                for (int i = 1; i + 1 < nbInfos; i+=2) {
                    text.append(infos[i+1]).append(": ").append(infos[i]).append("\n\n");
                }
                emailDetail.setText(text.toString());
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop: ");
        // Finishes this activity and those below it in its task once it leaves the screen, so it
        // is not resumed from the back stack.
        finishAffinity();
    }
}
