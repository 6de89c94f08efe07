/*
 * Checks on the watch side that a premium message from a phone node unlocks the watch's settings
 * screens. Each test sets a fresh data-layer folder through a system property, joins it as the
 * phone through LocalDataLayer, then starts a WatchHost, which the test reaches as the phone's
 * first connected node. After the message is delivered, the main settings list no longer shows the
 * premium row, and the background screen's switch writes BACKGROUND_SW to the config DataItem. The
 * helpers bind adapter rows directly and read the config back through the watch service.
 */
package fr.beldelin.wear.watch.racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.internal.LocalDataLayer;

import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.settings.IController;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;
import fr.beldelin.wear.watch.racing.settings.MainSettingsActivity;
import fr.beldelin.wear.watch.racing.settings.SettingsBackgroundActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Premium bought on the phone reaches the running face, and the watch's locked settings open. */
@RunWith(RobolectricTestRunner.class)
public class PremiumMessageTest {

    /**
     * Gives each test a new empty folder, deleted after it.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private LocalDataLayer mPhone;

    @Before
    public void phoneAndWatch() throws IOException {
        // Set before LocalDataLayer.of and before WatchHost is built, so both work in this test's
        // folder.
        System.setProperty("wear.datalayer.dir", mFolder.newFolder("datalayer").getPath());
        // The phone device (no watch feature yet) joins the data layer with the phone app's capabilities
        Context app = RuntimeEnvironment.getApplication();
        // getApplicationContext returns the wrapper itself, so anything the data layer takes from
        // the application context is this wrapper rather than the application object.
        mPhone = LocalDataLayer.of(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
    }

    @Test
    public void premiumMessageFromThePhoneUnlocksTheSettings() throws IOException {
        WatchHost watch = new WatchHost();
        // Index 0 relies on the watch started just above being the only connected node.
        String watchNode = mPhone.connectedNodes().get(0).getId();
        // The path is the watch application's feature path followed by "/watchfacepremium"; the
        // message has no payload.
        mPhone.sendMessage(watchNode, ((AbstractWearApplication) watch.service.getApplication()).getFeaturePath()
                + "/watchfacepremium", null);
        watch.run(Duration.ofSeconds(1));

        // setup runs the activity through create, start and resume before its rows are read.
        Activity main = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        watch.run(Duration.ofMillis(600));
        assertFalse(rows(main).contains(main.getString(R.string.premium)));

        // Background was locked: its switch now writes the config and the screen rebuilds with the colour row
        ((IController) main).itemSelected(rows(main).indexOf(main.getString(R.string.config_background_prem)));
        // The selection started the background screen; its intent is passed on so the new activity
        // gets the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity background = Robolectric.buildActivity(SettingsBackgroundActivity.class, intent).setup().get();
        watch.run(Duration.ofMillis(600));
        // Four rows while the switch is off; after the click, two remain, and row 1 then holds the
        // colour picker preview.
        assertEquals(4, list(background).getAdapter().getItemCount());
        RecyclerView.ViewHolder sw = bind(list(background), 0);
        sw.itemView.performClick();
        watch.run(Duration.ofMillis(600));
        // Each click is followed by a run, so the rebuilt list and the written config are in place
        // before they are read.
        assertEquals(2, list(background).getAdapter().getItemCount());
        assertEquals(1, config(watch).getInt("BACKGROUND_SW"));
        assertTrue(bind(list(background), 1).itemView.findViewById(R.id.color_picker_preview) != null);
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The screens use one of two list ids; the first one found is returned.
        return list != null ? list : activity.findViewById(R.id.wearable_recycler_view);
    }

    private static RecyclerView.ViewHolder bind(RecyclerView list, int position) {
        // Creates a new holder for the row's view type and binds it, so a row is read whether or
        // not the list has laid it out.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().onBindViewHolder(holder, position);
        return holder;
    }

    private static List<String> rows(Activity main) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(main).getAdapter().getItemCount(); i++) {
            // Labels are collected in adapter order, so indexOf on the result gives the position
            // itemSelected expects.
            rows.add(bind(list(main), i).itemView.<TextView>findViewById(R.id.label).getText().toString());
        }
        return rows;
    }

    private static DataMap config(WatchHost watch) {
        // A one-element array lets the callback store its result; the entry stays null if the
        // callback did not run within the 100 ms run.
        DataMap[] config = new DataMap[1];
        WatchFaceUtil.fetchConfigDataMap(watch.service, AbstractWearApplication.getInstance().getFeaturePath(),
                map -> config[0] = map);
        watch.run(Duration.ofMillis(100));
        return config[0];
    }
}
