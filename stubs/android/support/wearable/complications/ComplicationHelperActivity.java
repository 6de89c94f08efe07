/*
 * Stand-in for android.support.wearable.complications.ComplicationHelperActivity of the legacy
 * Wearable Support Library (not served here). The real activity hands over to the Wear OS system's
 * provider chooser and permission request; in this stand-in it is that system part too: a plain
 * list of the system providers (ComplicationSystem) for the slot, or a granted permission request.
 * The watch manifest must declare it.
 */
package android.support.wearable.complications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.watchface.WatchFaceService;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ComplicationHelperActivity extends Activity implements AdapterView.OnItemClickListener {
    public static final String ACTION_START_PROVIDER_CHOOSER =
            "android.support.wearable.complications.ACTION_START_PROVIDER_CHOOSER";
    public static final String ACTION_PERMISSION_REQUEST_ONLY =
            "android.support.wearable.complications.ACTION_PERMISSION_REQUEST_ONLY";

    private static final String EXTRA_WATCH_FACE_COMPONENT_NAME =
            "android.support.wearable.complications.EXTRA_WATCH_FACE_COMPONENT_NAME";
    private static final String EXTRA_COMPLICATION_ID = "android.support.wearable.complications.EXTRA_COMPLICATION_ID";
    private static final String EXTRA_SUPPORTED_TYPES = "android.support.wearable.complications.EXTRA_SUPPORTED_TYPES";
    private static final String EXTRA_PROVIDER_INFO = "android.support.wearable.complications.EXTRA_PROVIDER_INFO";

    private ComponentName mWatchFace;
    private int mComplicationId;
    private int[] mSupportedTypes;
    private List<Integer> mProviders;

    public static Intent createProviderChooserHelperIntent(Context context, ComponentName watchFace,
                                                           int watchFaceComplicationId, int... supportedTypes) {
        return new Intent(context, ComplicationHelperActivity.class)
                .setAction(ACTION_START_PROVIDER_CHOOSER)
                .putExtra(EXTRA_WATCH_FACE_COMPONENT_NAME, watchFace)
                .putExtra(EXTRA_COMPLICATION_ID, watchFaceComplicationId)
                .putExtra(EXTRA_SUPPORTED_TYPES, supportedTypes);
    }

    public static Intent createPermissionRequestHelperIntent(Context context, ComponentName watchFace) {
        return new Intent(context, ComplicationHelperActivity.class)
                .setAction(ACTION_PERMISSION_REQUEST_ONLY)
                .putExtra(EXTRA_WATCH_FACE_COMPONENT_NAME, watchFace);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A permission request ends at once with RESULT_OK here, while the library's helper asks
        // the user for RECEIVE_COMPLICATION_DATA, and the user can refuse.
        if (ACTION_PERMISSION_REQUEST_ONLY.equals(intent.getAction())) {
            // The system grants RECEIVE_COMPLICATION_DATA to the watch face.
            setResult(RESULT_OK);
            finish();
            return;
        }
        // The provider list opens straight away here, with no permission check; the library's
        // helper first requests RECEIVE_COMPLICATION_DATA when the face lacks it and opens the
        // chooser only after that.
        mWatchFace = intent.getParcelableExtra(EXTRA_WATCH_FACE_COMPONENT_NAME);
        mComplicationId = intent.getIntExtra(EXTRA_COMPLICATION_ID, 0);
        mSupportedTypes = intent.getIntArrayExtra(EXTRA_SUPPORTED_TYPES);
        if (mSupportedTypes == null) {
            mSupportedTypes = new int[0];
        }
        setResult(RESULT_CANCELED);

        mProviders = ComplicationSystem.getProvidersFor(mSupportedTypes);
        List<String> names = new ArrayList<>();
        for (int provider : mProviders) {
            names.add(ComplicationSystem.getProviderName(provider));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int provider = mProviders.get(position);
        int type = provider == ComplicationSystem.EMPTY
                ? ComplicationData.TYPE_EMPTY : ComplicationSystem.pickType(provider, mSupportedTypes);
        ComplicationSystem.setProvider(this, mWatchFace, mComplicationId, provider, type);
        WatchFaceService.dispatchProviderChanged(mWatchFace, mComplicationId);

        Intent result = new Intent();
        ComplicationProviderInfo info = ComplicationSystem.getProviderInfo(this, mWatchFace, mComplicationId);
        if (info != null) {
            result.putExtra(EXTRA_PROVIDER_INFO, info);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
