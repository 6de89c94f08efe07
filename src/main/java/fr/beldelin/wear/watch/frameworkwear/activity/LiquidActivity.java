/*
 * Displays and edits a count for one kind of drink, chosen as coffee or water by the
 * LIQUID_CHANGE_DATA extra and starting from the LIQUID_CHANGE_VALUE extra. Each button press
 * changes the count, refreshes the text and sends a local broadcast with action LIQUID_CHANGE
 * carrying the kind and the new count, so receivers in the same process can follow it.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;

public class LiquidActivity extends Activity {
    private static final String TAG = "LiquidActivity";

    public static final String LIQUID_CHANGE_INTENT_KEY = "LIQUID_CHANGE";
    public static final String LIQUID_CHANGE_DATA_KEY = "LIQUID_CHANGE_DATA";
    public static final String LIQUID_CHANGE_VALUE_KEY = "LIQUID_CHANGE_VALUE";
    public static final String COFFEE_DATA = "COFFEE";
    public static final String WATER_DATA = "WATER";
    /**
     * Set from the intent in onCreate; if the extra is absent it becomes null, no icon is set and
     * broadcasts carry null as the kind.
     */
    private String mData = "";
    private int mValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mData = intent.getStringExtra(LIQUID_CHANGE_DATA_KEY);
        mValue = intent.getIntExtra(LIQUID_CHANGE_VALUE_KEY, 0);

        setContentView(R.layout.w_activity_liquid);

        ImageView icon = findViewById(R.id.icon);
        if (COFFEE_DATA.equals(mData)) {
            icon.setImageResource(R.drawable.caffeine);
        } else if (WATER_DATA.equals(mData)) {
            icon.setImageResource(R.drawable.water);
        } else {
            // Unknown data
            Logger.w(TAG, "onReceive: Unknown liquid data");
        }

        TextView textCount = findViewById(R.id.textCount);
        textCount.setText(Integer.toString(mValue));
    }

    /**
     * Called after every press, even when onClickLess leaves the value unchanged at 0, so a
     * broadcast goes out on each press.
     */
    private void updateValue(){
        TextView textCount = findViewById(R.id.textCount);
        textCount.setText(Integer.toString(mValue));
    
        Intent intent = new Intent(LIQUID_CHANGE_INTENT_KEY);
        intent.putExtra(LIQUID_CHANGE_DATA_KEY, mData);
        intent.putExtra(LIQUID_CHANGE_VALUE_KEY, mValue);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void onClickLess(View view) {
        // The count stops at 0: pressing at 0 keeps 0, while onClickMore has no upper limit.
        if (mValue > 0) mValue--;
        Logger.d(TAG, "onClickLess: " + mValue);
        updateValue();
    }

    public void onClickMore(View view) {
        mValue++;
        Logger.d(TAG, "onClickMore: " + mValue);
        updateValue();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop: ");
        // Finishes this activity and those below it in its task once it is stopped.
        finishAffinity();
    }
}
