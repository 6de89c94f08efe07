/*
 * Builds the provider chooser intent for the slot id in the COMPLICATION_ID extra. The intent
 * targets the watch face class from the app singleton and offers the types chosen by static flags.
 * The activity waits for the chooser's result, logs the chosen provider and finishes.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ComplicationProviderInfo;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;

/**
 * Opens the system provider chooser for the complication slot given in the intent extras.
 */
public class ComplicationRequestActivity extends Activity {
    private static final String TAG = "ComplicationRequestActi";

    /**
     * Key of the slot id extra; onCreate falls back to slot 0 when it is absent.
     */
    public static String COMPLICATION_ID_EXTRA = "COMPLICATION_ID";

    private static final int PROVIDER_CHOOSER_REQUEST_CODE = 1;

    /**
     * When true, ranged values are allowed for every slot and the per-slot array is not consulted.
     */
    public static boolean mAcceptRangeComplication = true;
    /**
     * Indexed by complication id, so only ids 0 to 2 are covered; with the global flag false, any
     * other id throws ArrayIndexOutOfBoundsException.
     */
    public static boolean[] mAcceptRangeComplicationById = new boolean[]{
            false,
            false,
            false};

    /**
     * Example: with the global flag false and slot 1 set to false, the slot gets short text, small
     * image and icon, but no ranged value.
     */
    public static int[] getComplicationSupportedTypes(int id) {
        if (mAcceptRangeComplication) {
            return new int[] {ComplicationData.TYPE_SHORT_TEXT,
                    ComplicationData.TYPE_SMALL_IMAGE,
                    ComplicationData.TYPE_RANGED_VALUE,
                    ComplicationData.TYPE_ICON };
        } else if (mAcceptRangeComplicationById[id]) {
            return new int[] {ComplicationData.TYPE_SHORT_TEXT,
                    ComplicationData.TYPE_SMALL_IMAGE,
                    ComplicationData.TYPE_RANGED_VALUE,
                    ComplicationData.TYPE_ICON };
        } else {
            return new int[] {ComplicationData.TYPE_SHORT_TEXT,
                    ComplicationData.TYPE_SMALL_IMAGE,
                    ComplicationData.TYPE_ICON };
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        if (requestCode == PROVIDER_CHOOSER_REQUEST_CODE) {
            // The chosen provider is only logged; nothing is stored here.
            if (resultCode == RESULT_OK && data != null) {
                ComplicationProviderInfo complicationProviderInfo =
                        data.getParcelableExtra("android.support.wearable.complications.EXTRA_PROVIDER_INFO");
                Logger.d(TAG, "onActivityResult: Selected Provider: " + complicationProviderInfo);
            }
            // Finishes for any result code, including cancel, so the activity never stays on
            // screen after the chooser closes.
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the activity is being recreated and the chooser was already
        // launched, so it is not opened a second time.
        if (savedInstanceState != null) return;

        int complicationId = getIntent().getIntExtra(COMPLICATION_ID_EXTRA, 0);

        // Initiate request for the system UI (provider chooser) to appear to allow the user to
        // select a complication data provider for the specified complication slot.
        startActivityForResult(
                ComplicationHelperActivity.createProviderChooserHelperIntent(getApplicationContext(),
                        new ComponentName(getApplicationContext(), AbstractWearApplication.getInstance().getWatchFaceClass()),
                        complicationId,
                        getComplicationSupportedTypes(complicationId)),
                PROVIDER_CHOOSER_REQUEST_CODE);
    }
}
