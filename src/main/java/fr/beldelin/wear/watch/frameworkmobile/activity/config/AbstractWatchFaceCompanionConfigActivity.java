/*
 * Runs the phone-side settings screen for a watch face and keeps the paired watch, a saved preset
 * and any home-screen widgets in step with it. onCreate sets up the drawer, the preview, premium
 * handling, store links and, once remote configuration allows it, consent and ads. Every onStart
 * then runs a PeerTask that finds the watch node and asks the Wearable data layer for its stored
 * configuration. The answer reaches onComplete; without a watch, loadAfterError falls back to
 * loadForWidget, which reads the saved CURRENT_DATA. Both paths call setUpAllPickers, where the
 * subclass builds cards through the add* helpers. Each helper files its view in a per-type map
 * keyed by configuration key, seeds mPreset and the preview, and installs a listener that updates
 * the preset, refreshes the view and sends a one-key DataMap to the watch.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.InAppPremiumManager;
import fr.beldelin.wear.watch.framework.color.ColorPanelView;
import fr.beldelin.wear.watch.framework.utils.DrawingUtils;
import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.OnCheckedChangeListenerWrapper;
import fr.beldelin.wear.watch.framework.utils.OnItemSelectedListenerWrapper;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.GlideApp;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.activity.CorruptedInstallActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.FitRequestActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.PermissionRequestActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.PermissionHelper;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeSession;
import fr.beldelin.wear.watch.frameworkmobile.data.WeatherSequence;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import fr.beldelin.wear.watch.frameworkmobile.faces.FaceData;
import fr.beldelin.wear.watch.frameworkmobile.faces.FacesGridView;
import fr.beldelin.wear.watch.frameworkmobile.faces.FacesListener;
import fr.beldelin.wear.watch.frameworkmobile.faces.FacesLoader;
import fr.beldelin.wear.watch.frameworkmobile.faces.FacesTable;
import fr.beldelin.wear.watch.frameworkmobile.imagepicker.ImageAdapter;
import fr.beldelin.wear.watch.frameworkmobile.imagepicker.ImagePanelView;
import fr.beldelin.wear.watch.frameworkmobile.preset.AbstractPresetFragment;
import fr.beldelin.wear.watch.frameworkmobile.preset.Preset;
import fr.beldelin.wear.watch.frameworkmobile.preview.OnPreviewReadyListener;
import fr.beldelin.wear.watch.frameworkmobile.preview.WatchFacePreviewView;
import fr.beldelin.wear.watch.frameworkmobile.rate.AppRate;
import fr.beldelin.wear.watch.frameworkmobile.utils.ConfigHelper;
import fr.beldelin.wear.watch.frameworkmobile.utils.IABHelper;
import fr.beldelin.wear.watch.frameworkmobile.utils.InstallationHelper;
import fr.beldelin.wear.watch.frameworkmobile.utils.NotificationHelper;
import fr.beldelin.wear.watch.frameworkmobile.utils.PreferenceHelper;
import fr.beldelin.wear.watch.frameworkmobile.widget.ScreenOnOffService;
import fr.beldelin.wear.watch.frameworkmobile.widget.WatchFaceWidget;
import fr.beldelin.wear.watch.frameworkmobile.widget.WatchFaceWidgetInstance;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

/**
 * Abstract base that a concrete watch-face app extends. It must supply the in-app key and the
 * preset dialog, and it builds its cards by overriding setUpAllPickersImpl. It is itself the
 * listener for four callbacks: the faces catalogue (onFacesLoaded), premium state
 * (onPremiumResult), the watch's data item (onComplete) and preview readiness (onPreviewReady), so
 * each of those results ends up in this activity's fields.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractWatchFaceCompanionConfigActivity extends AppCompatActivity implements
        FacesListener, InAppPremiumManager.IInAppPremiumUser, OnCompleteListener<DataItem>, OnPreviewReadyListener {
    /**
     * Static switch for testing. When true, PeerTask.onPostExecute skips its "no peer" and
     * "failed" branches and goes on to request the data item even without a usable peer id.
     */
    public static boolean DEBUG_TEST_ALL_SETTINGS;
    private static final String TAG = "AbstractWatchFaceCompan";
    /**
     * Minimum gap of 60000 ms between two accepted taps on the weather-update button and between
     * two accepted taps on the premium-sync button. It is compared against lastClickMillis and
     * lastClickPremiumMillis.
     */
    private static final long THRESHOLD_MILLIS = 60 * 1000;
    /**
     * Minimum gap of 5000 ms between touch-area requests; mRunTouchAreasEnable re-enables the
     * button after the same delay.
     */
    private static final long THRESHOLD_TOUCH_AREAS_MILLIS = 5 * 1000;
    /**
     * Action of the local broadcast that mSyncPremiumReceiver listens for. It is used only as the
     * IntentFilter action in registerSyncPremiumReceiver.
     */
    public static final String PREMIUM_SYNC_INTENT_KEY = "PREMIUM_SYNC";
    /**
     * Receives PREMIUM_SYNC broadcasts through LocalBroadcastManager on the application context.
     * Its only effect is to force the premium state on in mInAppPremiumManager.
     */
    private final BroadcastReceiver mSyncPremiumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "onReceive: Sync premium");
            // Apps that are not premium-based, and users who are already premium, need no forcing.
            // The receiver returns before touching the manager, so a repeated broadcast costs
            // nothing.
            if (!mIsPremiumBased || mInAppPremiumManager.isPremium()) {
                // No need to do it
                return;
            }
            // Reached only in a premium-based app with a non-premium user.
            mInAppPremiumManager.forcePremium();
        }
    };

    /**
     * Static, so one flag is shared by every instance of this activity in the process. It makes
     * registerSyncPremiumReceiver idempotent across repeated setUpAllPickers calls, and
     * unregisterSyncPremiumReceiver clears it in onStop.
     */
    private static boolean mSyncPremiumReceiverRegistered = false;
    
    /**
     * Request code handed to startUpdateFlowForResult for the immediate in-app update flow.
     */
    private static final int REQ_CODE_VERSION_UPDATE = 530;
    /**
     * Created in checkForAppUpdate during onCreate. onResume and onClickInstallUpdate both query
     * it, so it must exist before the first resume.
     */
    AppUpdateManager appUpdateManager;

    /**
     * Error codes passed from PeerTask through loadAfterError to showErrorCode. NOPEER produces
     * the alert built by displayNoConnectedDeviceDialog. Any other code produces a NoWatchFragment
     * unless the user has asked not to see it again.
     */
    private static final int ERROR_CODE_NOPEER = 50000;
    /**
     * Used when the node query itself throws an ExecutionException, as opposed to returning an
     * empty node list.
     */
    private static final int ERROR_CODE_FAILED = 60000;

    /**
     * Store search page for the publisher. It is used by the "other faces" button, which goes
     * through addFaceLink and so gets a referrer suffix, and by the drawer's watch-faces item,
     * which opens it without one.
     */
    private static final String PUBLISHER_PLAYSTORE_URI = "https://play.google.com/store/search?q=pub:FaceApps";

    /**
     * Set once in initDrawer and used to open the drawer from the home button and to close it on
     * back or after an item is chosen.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Created in onCreate; showEndInstall calls its verifyInstallation after the configuration is
     * shown.
     */
    private InstallationHelper mInstallationHelper;
    /**
     * Holds the "no device connected" alert so onStop and onDestroy can dismiss it before the
     * window goes away.
     */
    private AlertDialog mConnectedDialog = null;
    /**
     * The dialog fragments below are kept only so onPause can dismiss them; each is recreated when
     * it is next shown.
     */
    private NoWatchFragment mNoWatchFragment = null;
    private TranslateFragment mTranslateFragment = null;
    private CollectFragment mCollectFragment = null;
    private AnnounceFragment mAnnounceFragment = null;
    /**
     * The last thumbnail picker opened by setUpThumbs. It is dismissed after any pick, on stop and
     * on destroy.
     */
    private AlertDialog mThumbsDialog = null;

    // Current preset values
    private Preset mPreset;

    // Premium in app management
    protected InAppPremiumManager mInAppPremiumManager;
    // Management for TCF consent form
    private IABHelper mIABHelper;

    /**
     * Catalogue delivered by onFacesLoaded and read by the grid, the announce card and the
     * last-face handlers. It stays null until the loader answers.
     */
    private FacesTable mFacesData;
    /**
     * Its listener is cleared in onDestroy so that a late result does not call back into a
     * destroyed activity.
     */
    private FacesLoader mFacesLoader;
    private FacesGridView mGridMine;

    // To sync with our Wear activity
    protected String mPeerId;
    /**
     * Keys registered through addWidgetSpinner. For these keys applyOnSpinner converts the stored
     * value to a spinner position with BaseConfig.getWidgetIndex, and the fitness permission
     * refresh loops over them. The list is cleared at the start of each setUpAllPickers pass, so
     * it holds only the current pass's keys.
     */
    private final ArrayList<String> mWidgetConfigKeys = new ArrayList<>();
    /**
     * Last colour applied per key. It is written on every applyOnColor call, so the picker in
     * setUpColor always has a current colour to open on.
     */
    private final HashMap<String, Integer> mMapColors = new HashMap<>();
    /**
     * Current thumbnail index per key, written by applyOnThumb. The picker highlights this entry
     * and treats a missing entry as index 0.
     */
    private final HashMap<String, Integer> mMapThumbs = new HashMap<>();
    /**
     * Spinner per key. Being present here is also what lets applyOnSpinner claim an integer key in
     * applyPreset, after the switch, colour and thumbnail maps have all declined it.
     */
    private final HashMap<String, Spinner> mMapSpinners = new HashMap<>();
    /**
     * Permission labels for widget spinners. They are filled only on API 23 and above, so on older
     * systems get returns null and setPermText ignores the key.
     */
    private final HashMap<String, TextView> mMapSpinnerPerm = new HashMap<>();
    /**
     * Hour labels per key, refreshed by applyOnTextHour.
     */
    private final HashMap<String, TextView> mMapTextHour = new HashMap<>();
    /**
     * Colour swatches per key; an entry here is what makes applyOnColor accept a key.
     */
    private final HashMap<String, ColorPanelView> mMapColorSelectors = new HashMap<>();
    /**
     * Thumbnail panels per key; an entry here is what makes applyOnThumb accept a key.
     */
    private final HashMap<String, ImagePanelView> mMapThumbSelectors = new HashMap<>();
    /**
     * Text fields per key; an entry here is what makes applyOnEditText accept a key.
     */
    private final HashMap<String, EditText> mMapTexts = new HashMap<>();
    /**
     * Protected so subclasses can reach their switches directly, for example from onSwitchChange.
     */
    protected final HashMap<String, SwitchCompat> mMapSwitches = new HashMap<>();
    /**
     * Premium buttons on cards, keyed "card_" plus the card's title resource id. onPremiumResult
     * hides them all once the user is premium.
     */
    private final ConcurrentHashMap<String, View> mMapPremiumButtons = new ConcurrentHashMap<>();
    /**
     * Premium labels keyed by configuration key, or by "card_" plus the title id for card titles.
     * onPremiumResult hides them all once the user is premium.
     */
    private final ConcurrentHashMap<String, View> mMapPremiumHints = new ConcurrentHashMap<>();
    /**
     * Views that are enabled only for premium users. onPremiumResult sets every one of them
     * enabled or disabled from the new state.
     */
    private final ConcurrentHashMap<String, View> mMapPremiumViews = new ConcurrentHashMap<>();
    /**
     * Stays null unless initAds ran, which takes an ad-based app and remote configuration that
     * allows ads. Every lifecycle use checks for null first.
     */
    protected AdView mAdView = null;
    /**
     * Shown from onCreate until the delayed runnable of showEndInstall or showErrorCode dismisses
     * it, or until onStop or onDestroy does.
     */
    private ProgressDialog mProgressDialog;
    private WatchFacePreviewView mPreviewView;
    /**
     * Set once by onPreviewReady. loadAfterError tests it to decide whether to run its work now or
     * park it.
     */
    private boolean mPreviewReady = false;
    /**
     * At most one deferred action. A second loadAfterError before the preview is ready replaces
     * the first, and onPreviewReady runs whatever is parked exactly once.
     */
    private Runnable mRunnablePreviewReady = null;

    /**
     * Short package name from the application. It is appended to store URLs and referrer
     * parameters, and it is matched against the remote forced-ads list.
     */
    private String mPackageName = "";

    /**
     * Click timestamps for the three throttled buttons. Starting at 0 means the first tap of a
     * session always passes the threshold test.
     */
    private long lastClickMillis = 0;
    private long lastClickPremiumMillis = 0;
    private long lastClickTouchAreasMillis = 0;

    // Do it only once dude!
    private boolean mNeedCreateView = true;
    /**
     * Read from the application in onCreate before any card is built. initIAB and initAds return
     * at once when it is false.
     */
    protected boolean mIsAdBased = false;
    /**
     * When false, every hidable and hasButton argument is forced to false, onPremiumResult does
     * nothing, and the preset button always turns red on change.
     */
    protected boolean mIsPremiumBased = false;
    /**
     * Records which source last filled the cards: true for the watch's data item, false for the
     * locally saved widget data. Switching source clears every view and map. It starts true, so
     * the first watch load reuses nothing, while the first widget load clears the empty
     * containers.
     */
    protected boolean mForWatch = true;
    /**
     * Counts the cards created since the last clear. addCard sends card number 0 to the top
     * container and every later card to the main container.
     */
    private int mCardCount = 0;

    /**
     * Runs the one-time setup in a fixed order. Each redirect calls finish and returns before any
     * field is set; since finish from onCreate leads straight to onDestroy, that method
     * null-checks what may be missing. The premium manager is created before initPreset,
     * initInterface and all card building, because those read isPremium. checkForAppUpdate must
     * run here because onResume uses appUpdateManager. The watch configuration itself is not
     * requested here but from onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate: ");

        Firebase.getInstance().logEvent("app", "start");

        // A corrupted installation sends the user to the explanation screen, and nothing below
        // runs.
        if (CorruptedInstallActivity.isInstallCorrupted(AbstractWatchFaceCompanionConfigActivity.this)) {
            Firebase.getInstance().logEvent("app", "corrupted");
            final Intent intent = new Intent(this, CorruptedInstallActivity.class);
            startActivity(intent);
            this.finish();
            return;
        } else {
            Firebase.getInstance().logEvent("app", "validated");
        }

        // The first launch sends the user to the welcome flow instead of the settings screen.
        WelcomeSession welcome = new WelcomeSession(getApplicationContext());
        if (welcome.isFirstTimeLaunch()) {
            Firebase.getInstance().logEvent("app", "install");
            // That's it, we starts the welcoming!
            final Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            this.finish();
            return;
        } else {
            Firebase.getInstance().logEvent("app", "ready");
        }

        // Both flags are read before any helper that consults them can run.
        mIsAdBased = AbstractApplication.getInstance().isAdBased();
        mIsPremiumBased = AbstractApplication.getInstance().isPremiumBased();

        mPackageName = AbstractMobileApplication.getInstance().getShortPackageName();
        // The display name comes from the theme attribute appName. It titles the progress dialog
        // and the drawer header, and it ends the feedback mail subject.
        TypedValue appName = new TypedValue();
        getTheme().resolveAttribute(R.attr.appName, appName, true);
        String name = appName.string.toString();

        // We registered to be notified of new version!
        FirebaseMessaging.getInstance().subscribeToTopic("watchface");
        
        // The layout must be set before displayPendingConnection and every findViewById below.
        setContentView(R.layout.activity_config_drawer);
        // While waiting for a response, reassure the user that something is happening
        this.displayPendingConnection(name);

        // Bellows code is to avoid the view to focus at the bottom
        final ScrollView scrollerForFocus = findViewById(R.id.mainScrollView);
        // Letting the scroll view take focus before its children stops the page from jumping to a
        // focusable field inside a card when the page opens.
        scrollerForFocus.setFocusableInTouchMode(true);
        scrollerForFocus.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);

        // Create side menu, assume action bar do not exist!
        initDrawer(name);

        // The saved state is passed through so the premium manager can restore its own state at
        // the end of initPremiumManager.
        initPremiumManager(savedInstanceState);

        // Set all possible links
        initLinks();

        // Connection helpers
        mInstallationHelper = new InstallationHelper(this);

        // The last named preset is restored before any card exists, so the setUp* helpers write
        // their loaded values into that preset.
        initPreset();
        initInterface();

        // Creates appUpdateManager and shows the update card only when the store reports an
        // update.
        checkForAppUpdate();

        // Load ads & consent only when the configuration is downloaded
        ConfigHelper.getInstance().init(new ConfigHelper.ConfigInitListener() {
            // Can run after the activity has ended, so that is checked first. It also returns when
            // the configuration is not activated. Ads go ahead if the remote ADMOB_ACTIVATED flag
            // is on, or if this package appears in the remote forced list. The consent helper is
            // set up before the banner in both cases.
            @Override
            public void onConfigLoaded(boolean activated) {
                if (AbstractWatchFaceCompanionConfigActivity.this.isFinishing() ||
                        AbstractWatchFaceCompanionConfigActivity.this.isDestroyed() || !activated) {
                    return;
                }
                // Example: with the flag off and the package absent from ADMOB_PACKAGES_FORCED,
                // neither consent nor ads are created, and mAdView stays null.
                if (!ConfigHelper.CONFIG_BOOLEAN_ID.ADMOB_ACTIVATED.get() &&
                        !ConfigHelper.CONFIG_STRING_ID.ADMOB_PACKAGES_FORCED.contains(mPackageName)) {
                    Logger.d(TAG, "ConfigHelper: ads deactivated !");
                    return;
                } else {
                    Logger.d(TAG, "ConfigHelper: ads activated !");
                }
                initIAB();
                initAds();
            }
        });

        // The watch-face companion intent may name the peer watch. When it does not, for example
        // on a launcher start, mPeerId stays null and PeerTask picks the first connected node.
        mPeerId = getIntent().getStringExtra("android.support.wearable.watchface.extra.PEER_ID");

        // populate preview and faces others
        mFacesLoader = new FacesLoader();
        // The loader reports through onFacesLoaded, which posts its UI work with runOnUiThread, so
        // the answer may come back on another thread.
        mFacesLoader.setFacesListener(this);
        // The request starts at once; the grid and cards are filled when the catalogue arrives.
        mFacesLoader.requestFaces();
    }

    /**
     * Registers the four purchasable products. Each gets the layout to tap, the text view to
     * label, the label string and the displayed price text. It is protected so a subclass can
     * offer a different list, and it runs before startSetup so the manager knows every product
     * before setup begins.
     */
    protected void addSkusToBuy() {
        mInAppPremiumManager.addSkuToBuy("sku_candy", R.id.croissantLayout, R.id.textCroissant, R.string.croissant, "1 €");
        mInAppPremiumManager.addSkuToBuy("sku_cheese", R.id.fromageLayout, R.id.textFromage, R.string.fromage, "2 €");
        mInAppPremiumManager.addSkuToBuy("sku_beer", R.id.saucissonLayout, R.id.textSaucisson, R.string.saucisson, "5 €");
        mInAppPremiumManager.addSkuToBuy("sku_wine", R.id.vinLayout, R.id.textVin, R.string.vin, "10 €");
    }

    /**
     * Order matters here. The manager is built with the subclass's key, a cached premium state is
     * reflected at once, the dialog layout and products are registered, then setup starts, and the
     * saved state is restored last.
     */
    private void initPremiumManager(@Nullable Bundle savedInstanceState) {
        // Create premium manager
        mInAppPremiumManager = new InAppPremiumManager(this, this, getInAppPurchasePublicKey(), true);

        // At this point no card exists yet, so the premium maps are empty and mAdView is null.
        // Called from the UI thread, onPremiumResult in practice only shows the premium logo.
        if (mInAppPremiumManager.isPremium()) {
            onPremiumResult(true);
        }

        // Select the fragment to use to show the dialog
        mInAppPremiumManager.setFragmentlayout(R.layout.fragment_dialog_premium);

        // Add all products
        addSkusToBuy();

        // Called only after every product has been added by addSkusToBuy.
        mInAppPremiumManager.startSetup();

        // Restore saved state
        mInAppPremiumManager.restoreState(savedInstanceState);
    }

    /**
     * Adds the live preview to its container, shows the version label and wires the rate and
     * "other faces" store buttons. The preview reports readiness to this activity through
     * onPreviewReady.
     */
    private void initInterface() {
        final RelativeLayout layout = findViewById(R.id.previewContainer);
        mPreviewView = new WatchFacePreviewView(getBaseContext());
        mPreviewView.setListener(this);
        final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layout.addView(mPreviewView, relativeParams);

        // The label shows "v" plus the installed version name. If the package lookup fails, the
        // label keeps its layout text and only a stack trace is printed.
        final PackageManager m = getPackageManager();
        String versionName;
        try {
            PackageInfo p = m.getPackageInfo(getPackageName(), 0);
            versionName = p.versionName;
            Logger.d(TAG, "initInterface: version = " + versionName);
            TextView textView = findViewById(R.id.version);
            textView.setText(String.format("v%s", versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Button open playstore on watch face for rate it
        this.addFaceLink(R.id.buttonRate, "https://play.google.com/store/apps/details?id=fr.beldelin.wear.watch." + mPackageName, "rate_it");

        // Button open playstore on publisher profile for other things
        this.addFaceLink(R.id.buttonOther, PUBLISHER_PLAYSTORE_URI, "other_faces");
    }

    /**
     * Allow to restore the last/current preset
     */
    private void initPreset() {
        // The preset name saved under PRESET_NAME is itself the preferences key that holds that
        // preset's serialized data. An empty name leaves a blank Preset.
        final SharedPreferences prefs = AbstractMobileApplication.getInstance().getPrefs();

        mPreset = new Preset();
        String name = prefs.getString("PRESET_NAME", "");
        // If the name exists but its data key is missing, loadFromData receives an empty string.
        if (!"".equals(name)) {
            final String data = prefs.getString(name, "");
            mPreset.loadFromData(name, data);
        }
    }

    /**
     * One-shot: after the first call the listener is detached, so later readiness events never
     * reach this method. A parked loadAfterError action runs exactly once and is then dropped.
     */
    @Override
    public void onPreviewReady() {
        mPreviewReady = true;
        if (mPreviewView != null) {
            mPreviewView.setListener(null);
        }

        if (mRunnablePreviewReady != null) {
            mRunnablePreviewReady.run();
            mRunnablePreviewReady = null;
        }
    }

    /**
     * Wires the privacy link and the follow and share buttons. Each social listener is shared by
     * two buttons, an icon and a labelled button, so both log the same event.
     */
    private void initLinks() {
        TextView textLink = findViewById(R.id.mySwitchPolicy);
        textLink.setClickable(true);
        textLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Html.fromHtml turns the anchor into a clickable span, and LinkMovementMethod, set above,
        // is what makes that span respond to taps.
        String text = "<a href='https://www.faceapps.example/privacy-policy/'>Privacy Policy</a>";
        textLink.setText(Html.fromHtml(text));

        // Follow instagram
        final View.OnClickListener followInstagram = new View.OnClickListener() {
            // Opens the social profile through startWebActivity. If no exported activity handles
            // the intent, nothing happens.
            @Override
            public void onClick(View v) {
                Firebase.getInstance().logEvent("follow", "instagram");
                Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/_u/faceapps_example/"));
                shareIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                startWebActivity(shareIntent);
            }
        };
        findViewById(R.id.followI).setOnClickListener(followInstagram);
        findViewById(R.id.buttonFollowInstagram).setOnClickListener(followInstagram);

        // Follow Twitter
        final View.OnClickListener followTwitter = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Firebase.getInstance().logEvent("follow", "twitter");
                Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.com/faceapps_example/"));
                shareIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                startWebActivity(shareIntent);
            }
        };
        findViewById(R.id.followT).setOnClickListener(followTwitter);
        findViewById(R.id.buttonFollowTwitter).setOnClickListener(followTwitter);

        // Follow Share
        findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
            // The share text is the formatted string resource with the app name, followed directly
            // by the short package name. A chooser is always shown, even when only one app can
            // handle plain-text sends.
            @Override
            public void onClick(View v) {
                TypedValue appName = new TypedValue();
                getTheme().resolveAttribute(R.attr.appName, appName, true);
                String tempMessage = getString(R.string.shareMessage, appName.string);
                String textContent = tempMessage + AbstractWatchFaceCompanionConfigActivity.this.mPackageName;
                Firebase.getInstance().logEvent("share", "open");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textContent);
                startActivity(Intent.createChooser(sendIntent, "Share this watch face"));
            }
        });

        // Follow website
        findViewById(R.id.buttonFollowWeb).setOnClickListener(new View.OnClickListener() {
            // Opens the publisher's website through startWebActivity, so it does nothing when no
            // exported browser activity resolves.
            @Override
            public void onClick(View v) {
                Firebase.getInstance().logEvent("follow", "web");
                final Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.faceapps.example/"));
                shareIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                startWebActivity(shareIntent);
            }
        });
    }


    /**
     * Runs only for ad-based apps. It creates the consent helper only for non-premium users, then
     * checks whether a consent form is available. It is called from the remote configuration
     * callback just before initAds.
     */
    public void initIAB() {
        if (!mIsAdBased) {
            return;
        }

        // Initialize TCF consent form only if premium isn't activated
        if (!mInAppPremiumManager.isPremium()) {
            // Check if consent form of TCF is still available or not
            mIABHelper = new IABHelper(this, true);
            mIABHelper.checkConsentFormAvailable();
        }
    }

    /**
     * Builds the banner, adds it to its container, then initializes the mobile ads SDK. The ad is
     * requested only from the initialization callback, and only if the user is not premium at that
     * moment.
     */
    private void initAds() {
        if (!mIsAdBased) {
            return;
        }

        final AbstractMobileApplication app = AbstractMobileApplication.getInstance();
        app.getAdAppId();
        final String AD_UNIT_ID = app.getAdUnitId();

        // The view is added to the layout before the SDK is initialized, so the container gets its
        // slot even when the ad never loads.
        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(AD_UNIT_ID);

        final LinearLayout layout = findViewById(R.id.adContainer);
        final LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(mAdView, linearParams);

        try {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Logger.d(TAG, "onInitializationComplete: DONE!");

                    // Logs each mediation adapter's description and latency. A null status is
                    // skipped.
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    for (String adapterClass : statusMap.keySet()) {
                        AdapterStatus status = statusMap.get(adapterClass);
                        if (status != null) {
                            Logger.d(TAG, "onInitializationComplete: "
                                    + String.format(
                                    "Adapter name: %s, Description: %s, Latency: %d",
                                    adapterClass, status.getDescription(), status.getLatency()));
                        }
                    }

                    // Premium is checked here, when initialization completes, not when initAds
                    // started. A premium state confirmed in between still hides the banner instead
                    // of loading an ad.
                    if (mInAppPremiumManager == null ||
                            !mInAppPremiumManager.isPremium()) {
                        final AdRequest adRequest = new AdRequest.Builder().build();
                        mAdView.loadAd(adRequest);
                    } else {
                        mAdView.setVisibility(View.GONE);
                    }
                }
            });

            // The listener only logs; a failed load leaves the empty banner view in place.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Logger.d(TAG, "onAdLoaded: Ad is loaded!");
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    Logger.d(TAG, "onAdClosed: Ad is closed!");
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError errorCode) {
                    // Code to be executed when an ad request fails.
                    Logger.d(TAG, "onAdFailedToLoad: Ad failed to load! error code: " + errorCode);
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    Logger.d(TAG, "onAdOpened: Ad is opened!");
                }
            });
        } catch (Exception e) {
            // Any exception from initialize or listener setup hides the banner, so the container
            // does not keep an empty ad slot.
            Logger.w(TAG, "Ad initialize fail...");
            mAdView.setVisibility(View.GONE);
        }
    }


    /**
     * Fills the drawer header with the app name and installs the toolbar as the action bar, with a
     * menu icon as its home button. The home button opens the drawer through
     * onOptionsItemSelected.
     */
    private void initDrawer(final String name) {
        // Creation of side menu
        mDrawerLayout = findViewById(R.id.drawer_layout);
        final NavigationView navigationView = findViewById(R.id.nav_view);
        // Set application name in drawer
        final View hView = navigationView.getHeaderView(0);
        final TextView tv_name = hView.findViewById(R.id.drawer_name);
        tv_name.setText(getResources().getString(R.string.drawer_name, name));

        // With the title hidden and home-as-up enabled, tapping the menu icon reaches
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(findViewById(R.id.toolbar));
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_menu);
        }

        // Each branch logs an analytics event, then acts. The drawer is closed and true returned
        // whatever the item, so every item counts as handled, including ids that match no branch.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Opens this app's system details page. The explanatory toast appears only if the
                // page actually started; a failure is only logged.
                if (menuItem.getItemId() == R.id.nav_permissions) {
                    Firebase.getInstance().logEvent("nav", "permissions");
                    // Open settings and explain why
                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    // NEW_TASK makes the settings screen open in its own task instead of on top of
                    // this activity's stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                        Toast.makeText(AbstractWatchFaceCompanionConfigActivity.this, R.string.permission_explain, Toast.LENGTH_LONG).show();
                    } catch (final Exception ex) {
                        Logger.d(TAG, "onNavigationItemSelected: Can not open settings");
                    }
                } else if (menuItem.getItemId() == R.id.nav_trouble) {
                    Firebase.getInstance().logEvent("nav", "trouble");
                    // Help me pls
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.faceapps.example/faq/"));
                    startWebActivity(intent);
                } else if (menuItem.getItemId() == R.id.nav_feedback) {
                    Firebase.getInstance().logEvent("nav", "report");
                    // Sharing feedback, ouch!
                    final String feedbackTitle = Uri.encode(getResources().getString(R.string.feedback_title) + name);
                    // Subject and body are encoded with Uri.encode so that spaces and "&" in the
                    // translated strings do not break the mailto query. The subject is the
                    // translated title followed by the app name.
                    final String feedbackBody = Uri.encode(getResources().getString(R.string.feedback_content));
                    // Build feedback intent
                    final Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // If no mail client handles the chooser, the ActivityNotFoundException is
                    // turned into a short toast.
                    intent.setData(Uri.parse("mailto: support@faceapps.example?subject=" + feedbackTitle + "&body=" + feedbackBody));
                    try {
                        startActivity(Intent.createChooser(intent, "Send mail..."));
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(AbstractWatchFaceCompanionConfigActivity.this, R.string.noEmailClient, Toast.LENGTH_SHORT).show();
                    }
                } else if (menuItem.getItemId() == R.id.nav_donate) {
                    Firebase.getInstance().logEvent("nav", "donate");
                    // Goes straight to the purchase flow, unlike onGoPremiumClicked, which first
                    // checks whether the user is already premium.
                    mInAppPremiumManager.onGoPremium();
                } else if (menuItem.getItemId() == R.id.nav_collect) {
                    Firebase.getInstance().logEvent("nav", "collect");
                    // To Collect
                    mCollectFragment = new CollectFragment();
                    // Kept in a field so onPause can dismiss it.
                    mCollectFragment.show(getSupportFragmentManager(), "dialogCollect");
                } else if (menuItem.getItemId() == R.id.nav_translate) {
                    Firebase.getInstance().logEvent("nav", "translate");
                    // To translate
                    mTranslateFragment = new TranslateFragment();
                    mTranslateFragment.show(getSupportFragmentManager(), "dialogTranslate");
                } else if (menuItem.getItemId() == R.id.nav_star) {
                    Firebase.getInstance().logEvent("nav", "star");
                    try {
                        // The store app's package is forced. If it is missing, starting the intent
                        // throws, and the generic catch shows the store-access toast.
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=fr.beldelin.wear.watch." + mPackageName));
                        // Same forced-package pattern as the rating item, here opening the
                        // publisher search page without a referrer.
                        intent.setPackage("com.android.vending");
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(AbstractWatchFaceCompanionConfigActivity.this.getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
                    }
                } else if (menuItem.getItemId() == R.id.nav_watchfaces) {
                    Firebase.getInstance().logEvent("nav", "watchfaces");
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(PUBLISHER_PLAYSTORE_URI));
                        intent.setPackage("com.android.vending");
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(AbstractWatchFaceCompanionConfigActivity.this.getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
                    }
                } else if (menuItem.getItemId() == R.id.nav_web) {
                    Firebase.getInstance().logEvent("nav", "web");
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.faceapps.example/"));
                    startWebActivity(intent);
                } else if (menuItem.getItemId() == R.id.nav_privacy) {
                    Firebase.getInstance().logEvent("nav", "privacy");
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.faceapps.example/privacy-policy/"));
                    startWebActivity(intent);
                }
                // close drawer when item is tapped
                mDrawerLayout.closeDrawers();

                // Returning true keeps the tapped item highlighted as selected by NavigationView.
                return true;
            }
        });
    }

    /**
     * Resolves the default handler first and starts the intent only when a handler exists and is
     * exported. When none resolves, the method returns silently; the no-browser toast appears only
     * if startActivity itself throws.
     */
    private void startWebActivity(Intent intent) {
        try {
            // MATCH_DEFAULT_ONLY limits the lookup to activities that accept the default category,
            // which is how implicit view intents are delivered.
            final ActivityInfo activity = intent.resolveActivityInfo(getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
            if (activity != null) {
                if (activity.exported) {
                    startActivity(intent);
                }
            }
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.error_no_browser, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the event to go to an url
     *
     * @param buttonId    The button.
     * @param uri         The targeted uri.
     * @param analyticsId The id to use for analytics
     */
    private void addFaceLink(int buttonId, final String uri, final String analyticsId) {
        // Sets a click handler that opens a store page in the store app with a referrer. For a
        // short package name "abc" it appends "&referrer=utm_source%3Dabc%26utm_medium%3Dapp" to
        // the given URI, which is the percent-encoded "utm_source=abc&utm_medium=app".
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Firebase.getInstance().logEvent("button", analyticsId);
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The suffix starts with "&", so it extends a query string the given URI
                    // already has; both callers pass a URI that contains "?".
                    intent.setData(Uri.parse(uri + "&referrer=utm_source%3D" + mPackageName + "%26utm_medium%3Dapp"));
                    intent.setPackage("com.android.vending");
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(AbstractWatchFaceCompanionConfigActivity.this.getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Keeps the catalogue in mFacesData even when it is null, then returns before touching views.
     * In that case the announce card, the last-face card and the grid keep whatever the layout
     * defines. The UI work is posted to the main thread and skipped if the activity has been
     * destroyed by then.
     */
    @Override
    public void onFacesLoaded(FacesTable facesData) {
        Logger.d(TAG, "onFacesLoaded: Faces loaded, refresh!");
        mFacesData = facesData;
        // Returning here leaves mFacesData null, and the last-face handlers read that field.
        if (facesData == null) {
            return;
        }

        final AbstractWatchFaceCompanionConfigActivity activity = this;
        // Needed because the loader may call back off the main thread, and views may only be
        // touched on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "run: Populate grid");
                // The runnable can run after the activity is gone, and inflating into a destroyed
                // window would fail.
                if (activity.isDestroyed()) {
                    return;
                }
                // Populate grids...
                View cardAnnounce = findViewById(R.id.cardAnnounce);
                // The announce card shows only when a title exists. The title is rendered from
                // HTML and blinks forever between 40 % and full opacity, reversing every 500 ms
                // after a 20 ms start offset.
                if (mFacesData.announceTitle != null) {
                    cardAnnounce.setVisibility(View.VISIBLE);
                    TextView txtContent = cardAnnounce.findViewById(R.id.announce);
                    txtContent.setText(Html.fromHtml(mFacesData.announceTitle));

                    Animation anim = new AlphaAnimation(0.4f, 1.0f);
                    anim.setDuration(500); //You can manage the blinking time with this parameter
                    anim.setStartOffset(20);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    txtContent.startAnimation(anim);

                    // The card becomes tappable only when there is detail text, which is then
                    // shown in an AnnounceFragment.
                    if (mFacesData.announceDetail != null) {
                        // Allow to see more
                        cardAnnounce.setClickable(true);
                        cardAnnounce.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAnnounceFragment = new AnnounceFragment(mFacesData.announceDetail);
                                mAnnounceFragment.show(getSupportFragmentManager(), "dialogAnnounce");
                            }
                        });
                    }
                } else {
                    cardAnnounce.setVisibility(View.GONE);
                }

                // NOLASTFACE holds the link of the last face the user dismissed. The card stays
                // hidden while the catalogue's last face has that same link, and reappears once a
                // face with a different link becomes the last one.
                final String prevUnwanted = AbstractMobileApplication.getInstance().getPrefs().getString("NOLASTFACE", "");
                FaceData lastFaceData = mFacesData.mLastFace;
                View lastFaceCard = findViewById(R.id.cardlastface);
                // A missing last face also hides the card.
                if (lastFaceData != null && !prevUnwanted.equals(lastFaceData.getLink())) {
                    lastFaceCard.setVisibility(View.VISIBLE);
                    final ImageView image = lastFaceCard.findViewById(R.id.imageLastFace);
                    // Download image
                    final String url = "https://www.faceapps.example/faces/" + lastFaceData.getImage();
                    // Glide loads the image asynchronously into the card's image view, using the
                    // activity as its lifecycle owner.
                    GlideApp.with(activity)
                            .load(url)
                            .into(image);
                } else {
                    lastFaceCard.setVisibility(View.GONE);
                }

                // Setup grid
                mGridMine = findViewById(R.id.facesGridView);
                // The listener is attached before the adapter; both use the same mMine array, so
                // grid positions index faces directly.
                addOnItemClickListener(mGridMine, mFacesData.mMine, mPackageName);
                mGridMine.setAdapter(new FacesAdapter(activity, mFacesData.mMine));
            }

            // Builds a store URL from the face's package link plus the referrer suffix and opens
            // it in the store app. Any failure to start becomes the store-access toast.
            private void addOnItemClickListener(FacesGridView gridView, final FaceData[] faces, final String appName) {
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                        // Example: a link "a.b.c" opens the details page for id a.b.c, and the
                        // analytics event is "c", the part after the last dot. A link without dots
                        // logs the whole link.
                        String link = faces[position].getLink();
                        String social = "&referrer=utm_source%3D" + appName + "%26utm_medium%3Dapp";
                        String uri = "https://play.google.com/store/apps/details?id=" + link;
                        String[] splitPoint = link.split(Pattern.quote("."));
                        Firebase.getInstance().logEvent("face", splitPoint[splitPoint.length - 1]);
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(uri + social));
                            intent.setPackage("com.android.vending");
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(AbstractWatchFaceCompanionConfigActivity.this.getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on every return to the foreground. It marks the activity active, puts the fit button
     * into its waiting state, and launches a new PeerTask, so the watch configuration is fetched
     * again each time the screen is shown.
     */
    @Override
    protected void onStart() {
        Logger.d(TAG, "onStart: ");
        super.onStart();
        mActive = true;
        // With enableLater false no re-enable is scheduled. The button stays disabled, with its
        // spinner running, until setUpAllPickers calls updateUIFromFitnessPermission, which
        // relabels it and schedules the re-enable.
        setFitButtonTo(R.string.connectGoogleAccount, false);

        // PeerTask holds the activity only weakly and hands the data item back to onComplete.
        PeerTask peerTask = new PeerTask(this);
        peerTask.execute();
    }

    /**
     * Read by the delayed runnables in showEndInstall and showErrorCode, so their work is skipped
     * if the screen has been stopped within those 500 ms.
     */
    private boolean mActive = false;

    /**
     * Closes every dialog window before the activity leaves the screen, unregisters the premium
     * receiver and cancels the pending fit-button re-enable. The weather, premium and touch-area
     * re-enable runnables stay posted; they are removed only in onDestroy.
     */
    @Override
    protected void onStop() {
        Logger.d(TAG, "onStop: ");
        mActive = false;
        dismissProgressDialog();
        dismissConnectedDialog();
        dismissThumbsDialog();
        // Clears the static flag as well, so the next setUpAllPickers registers the receiver
        // again.
        unregisterSyncPremiumReceiver();
        mHandler.removeCallbacks(mRunButtonEnable);

        super.onStop();
    }

    /**
     * We closes any dialog before going to background
     */
    @Override
    public void onPause() {
        // Each fragment is dismissed only when visible, but its reference is always dropped; a
        // fragment that was not showing is simply forgotten.
        Logger.d(TAG, "onPause: ");
        if (mNoWatchFragment != null && mNoWatchFragment.isVisible()) {
            mNoWatchFragment.dismiss();
        }
        mNoWatchFragment = null;
        if (mCollectFragment != null && mCollectFragment.isVisible()) {
            mCollectFragment.dismiss();
        }
        mCollectFragment = null;
        if (mTranslateFragment != null && mTranslateFragment.isVisible()) {
            mTranslateFragment.dismiss();
        }
        mTranslateFragment = null;
        if (mAnnounceFragment != null && mAnnounceFragment.isVisible()) {
            mAnnounceFragment.dismiss();
        }
        mAnnounceFragment = null;

        // Pausing the banner stops its refresh while the screen is in the background; onResume
        // resumes it.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Refreshes the weather date and location, and the battery warning, so changes made elsewhere
     * show on return. It resumes the banner and the premium manager, then resumes an immediate
     * update that is already in progress.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume: ");
        // Both weather helpers return at once when their labels have not been inflated yet.
        updateLastWeatherDate();
        updateLastWeatherLocation();
        updateBatteryRestriction();

        if (mAdView != null) {
            mAdView.resume();
        }

        if(mInAppPremiumManager != null) {
            mInAppPremiumManager.resume();
        }

        // appUpdateManager was created in onCreate by checkForAppUpdate. Only
        // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS restarts the flow; an available but unstarted
        // update is left to the update card.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            // If an in-app update is already running, resume the update.
                            startAppUpdate(appUpdateInfo);
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        this.dismissConnectedDialog();
        this.dismissThumbsDialog();
        this.dismissProgressDialog();
        // Detaching the loader listener keeps a late catalogue result from reaching this destroyed
        // activity.
        if (mFacesLoader != null) {
            mFacesLoader.setFacesListener(null);
        }
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (mInAppPremiumManager != null) {
            mInAppPremiumManager.dispose();
        }
        // Passing null removes every callback and message posted on mHandler, including the
        // re-enable runnables that onStop leaves in place.
        mHandler.removeCallbacksAndMessages(null);
        if (mPreviewView != null) {
            mPreviewView.setListener(null);
        }
        super.onDestroy();
    }

    /**
     * Fallback used when no watch configuration can be fetched. It builds the cards from the
     * locally saved widget data, then shows the error after its 500 ms delay. When the preview has
     * not reported readiness yet, the work is parked in mRunnablePreviewReady, and the values the
     * apply helpers push to mPreviewView then arrive after the preview is ready.
     */
    private void loadAfterError(final int errorCode) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                loadForWidget();
                showErrorCode(errorCode);
            }
        };

        // A later call before readiness replaces the parked action rather than queueing a second
        // one.
        if (mPreviewReady) {
            action.run();
        } else {
            // As soon as the view will be ready, this action will be performed
            mRunnablePreviewReady = action;
        }
    }

    /**
     * Removes every card from both containers and empties every per-key map, so the next
     * setUpAllPickers pass inflates fresh views instead of rebinding old ones. The card count
     * returns to 0, so the next first card goes back to the top container, and the flag that
     * allows card creation is set again.
     */
    private void clearViewsAndReferences() {
        ((LinearLayout) findViewById(R.id.settingsContainer)).removeAllViews();
        ((LinearLayout) findViewById(R.id.settingsContainerTop)).removeAllViews();

        // Remove all references to the views
        mWidgetConfigKeys.clear();
        // The value maps are cleared together with the view maps, so no stale colour or thumbnail
        // index can outlive its view.
        mMapThumbs.clear();
        mMapColors.clear();
        mMapSpinners.clear();
        mMapSpinnerPerm.clear();
        mMapTextHour.clear();
        mMapColorSelectors.clear();
        mMapThumbSelectors.clear();
        mMapSwitches.clear();
        mMapTexts.clear();
        mMapPremiumButtons.clear();
        mMapPremiumHints.clear();
        mMapPremiumViews.clear();

        // Resetting the count here is what lets the first card of the new pass land in
        // settingsContainerTop again.
        mCardCount = 0;
        mNeedCreateView = true;
    }

    /**
     * Receives the watch's data item requested by PeerTask. It rebuilds the views only when the
     * previous pass came from widget data; on a repeated watch load the existing views are rebound
     * through the maps. Premium state is pushed to the watch on every call. A successful item
     * feeds its DataMap to setUpAllPickers; a failed task or a missing item passes null, so every
     * control falls back to its default.
     */
    @Override
    public void onComplete(@NonNull Task<DataItem> task) {
        if (isDestroyed() || isFinishing()) {
            return;
        }

        // Switching from widget data to watch data discards the widget-built views. Staying on
        // watch data keeps them, and the add* helpers then find their views in the maps and only
        // rebind values.
        if (!mForWatch) {
            clearViewsAndReferences();
        }
        mForWatch = true;

        // Sync premium to watch!
        new InAppPremiumManager.SyncNowThread(mInAppPremiumManager).start();

        // getResult may still be null on success when the watch has stored no item yet at that
        // URI.
        if (task.isSuccessful()) {
            final DataItem result = task.getResult();
            if (result != null) {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(result);
                this.setUpAllPickers(dataMapItem.getDataMap());
                showEndInstall();

                return;
            }
        }

        // The null map makes every setUp* helper use its default value.
        this.setUpAllPickers(null);
        showEndInstall();
    }

    /**
     * Builds the cards from CURRENT_DATA in the default SharedPreferences. An empty or missing
     * entry leads to defaults everywhere. Coming from a watch pass, the views are cleared first so
     * no watch values linger.
     */
    private void loadForWidget() {
        if (mForWatch) {
            clearViewsAndReferences();
        }
        mForWatch = false;

        // Load the current values and use them when setting up the settings!
        final Context context = getApplicationContext();
        // CURRENT_DATA is read from the default SharedPreferences here, while saveCurrentPreset
        // writes it through the application's getPrefs.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String data = prefs.getString("CURRENT_DATA", "");
        Logger.d(TAG, "loadForWidget: configData = " + data);
        // No saved data yet, so every control is built from its default.
        if ("".equals(data)) {
            // No data
            this.setUpAllPickers(null);
            return;
        }

        // The serialized data is parsed through a throwaway Preset only to obtain its DataMap;
        // mPreset itself is not replaced here.
        Preset preset = new Preset();
        preset.loadFromData("CURRENT_DATA", data);
        final DataMap configuration = preset.getDataMap();

        this.setUpAllPickers(configuration);
    }

    /**
     * Shared end of both loading paths. It resets the widget key list before the subclass
     * registers its widget spinners again, lets the subclass build or rebind its cards, refreshes
     * the fit button and permission labels, makes sure the premium receiver is registered, and may
     * respawn the home widget.
     */
    private void setUpAllPickers(DataMap config) {
        // Specify widget keys
        mWidgetConfigKeys.clear();

        // Specific for child
        this.setUpAllPickersImpl(config);

        // Fitness permission
        updateUIFromFitnessPermission();

        // Sync premium
        registerSyncPremiumReceiver();

        // Allow to restart widget if needed and config is changed
        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Only on Android 12 and above, only when a widget is active, and only when exact alarms
        // are not permitted. The widget instance is then re-enabled with the awake flag cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && WatchFaceWidget.isAnyWidgetActive(this)
                && !alarmManager.canScheduleExactAlarms()) {
            Logger.d(TAG, "run: Widget should be respawned!");
            ScreenOnOffService.isAwake = false;
            WatchFaceWidgetInstance.getInstance().enable(this);
        }
    }

    /**
     * Guarded by the static flag, so the repeated calls from each setUpAllPickers pass register
     * the receiver once.
     */
    private void registerSyncPremiumReceiver() {
        if (mSyncPremiumReceiverRegistered) {
            return;
        }
        mSyncPremiumReceiverRegistered = true;
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mSyncPremiumReceiver, new IntentFilter(PREMIUM_SYNC_INTENT_KEY));
    }

    /**
     * Clears the flag before unregistering, so a later register call adds the receiver again.
     */
    private void unregisterSyncPremiumReceiver() {
        if (mSyncPremiumReceiverRegistered) {
            mSyncPremiumReceiverRegistered = false;
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(mSyncPremiumReceiver);
        }
    }

    /**
     * Base part of the card building. It wires the notification switch, which is premium-gated
     * under the key "NOTIF" in premium-based apps, shows the cards container, and closes card
     * creation. Because the add* helpers that inflate unconditionally return when creation is
     * closed, a subclass must add its cards before calling this super method.
     */
    protected void setUpAllPickersImpl(DataMap config) {
        // Setup notification switch
        final SwitchCompat thisactive = findViewById(R.id.mySwitchNotif);
        // The notification switch is backed by NotificationHelper, not by the preset, so its
        // changes are never sent to the watch.
        setUpPrefSwitchNotif(thisactive);
        // In a premium-based app the switch is usable only by premium users, and registering it
        // lets onPremiumResult toggle it later.
        if (mIsPremiumBased) {
            thisactive.setEnabled(mInAppPremiumManager.isPremium());
            mMapPremiumViews.put("NOTIF", thisactive);
        }

        // Display cards
        findViewById(R.id.cardsContainer).setVisibility(View.VISIBLE);
        // From here on, addCard and the guarded helpers return without inflating, until
        // clearViewsAndReferences opens creation again.
        mNeedCreateView = false;
    }

    /**
     * Deferred by 500 ms so the configuration is shown first. The delayed work checks the
     * installation, configures the rating prompt (1 install day, 3 launches, a remind interval of
     * 1, a "later" button, not cancelable), shows that prompt if its conditions are met, and
     * dismisses the progress dialog.
     */
    private void showEndInstall() {
        // We do other things in background to not slow the opening on the watch
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After onStop the runnable does nothing; onStop has already dismissed the
                // progress dialog.
                if (!mActive) {
                    return;
                }
                // Runs only once a configuration has been displayed, never on the error path.
                mInstallationHelper.verifyInstallation();
                // App rate when the configuration will be shown
                AppRate.with(AbstractWatchFaceCompanionConfigActivity.this)
                        .setStoreType(AppRate.StoreType.GOOGLEPLAY)
                        .setInstallDays(1)
                        .setLaunchTimes(3)
                        .setRemindInterval(1)
                        .setShowLaterButton(true)
                        .setCancelable(false)
                        .monitor();
                // Show the rate appcompat dialog if conditions are reached
                AppRate.showRateDialogIfMeetsConditions(AbstractWatchFaceCompanionConfigActivity.this);

                // Allow to hide the progress dialog
                dismissProgressDialog();
            }
        }, 500);
    }

    /**
     * Deferred by 500 ms, like showEndInstall, and skipped if the screen has been stopped since.
     * NOPEER gets the simple alert. Any other code gets the no-watch fragment, unless
     * DO_NOT_DISPLAY_AGAIN is set in the NOWATCH preferences file. Both paths end by dismissing
     * the progress dialog.
     */
    private void showErrorCode(final int errorCode) {
        // We do other things in background to not slow the opening on the watch
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mActive) {
                    return;
                }

                // Only ERROR_CODE_NOPEER takes this branch; ERROR_CODE_FAILED falls through to the
                // fragment.
                if (errorCode == ERROR_CODE_NOPEER) {
                    displayNoConnectedDeviceDialog(errorCode);
                } else {
                    // The preference is read on every call, so setting it from the fragment takes
                    // effect from the next error on.
                    if (!getApplicationContext().getSharedPreferences("NOWATCH", Context.MODE_PRIVATE).getBoolean("DO_NOT_DISPLAY_AGAIN", false)) {
                        mNoWatchFragment = new NoWatchFragment();
                        mNoWatchFragment.show(getSupportFragmentManager(), "dialogNoWatch");
                    }
                }
                // Allow to hide the progress dialog
                dismissProgressDialog();
            }
        }, 500);
    }

    /**
     * Display the pending dialog when the activity is created
     *
     * @param label the name of the activity
     */
    private void displayPendingConnection(String label) {
        // Created before any data is loaded and kept in a field for the later dismiss calls.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(label);
        mProgressDialog.setMessage(getResources().getString(R.string.loadingData));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so back cannot close it; only the delayed dismissals or the lifecycle
        // dismissals remove it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Displays an error when there is no connected device
     */
    private void displayNoConnectedDeviceDialog(int code) {
        // The alert is not cancelable, and its OK button has an empty handler; AlertDialog closes
        // itself when a button is pressed.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The code is concatenated in decimal after the literal "0x". ERROR_CODE_NOPEER, for
        // example, displays as "(0x50000)".
        final String messageText = getResources().getString(R.string.title_no_device_connected) + " (0x" + code + ")";
        final String okText = getResources().getString(R.string.ok_no_device_connected);
        builder.setMessage(messageText)
                .setCancelable(false)
                .setPositiveButton(okText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });
        // Stored so onStop and onDestroy can dismiss it.
        mConnectedDialog = builder.show();
    }

    /**
     * Close the progress
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Close the no connected dialog
     */
    private void dismissConnectedDialog() {
        if (mConnectedDialog != null && mConnectedDialog.isShowing()) {
            mConnectedDialog.dismiss();
        }
    }

    /**
     * Close the thumb dialog
     */
    private void dismissThumbsDialog() {
        if (mThumbsDialog != null && mThumbsDialog.isShowing()) {
            mThumbsDialog.dismiss();
        }
    }

    /**
     * Get called when a menu item has been called
     *
     * @param item Menu item selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home icon is handled; it opens the drawer from the start edge. Any other item
        // goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and leaves the activity only when the drawer is
        // already closed.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Find out if a new update is available
     */
    private void checkForAppUpdate() {
        // The update card is hidden before the asynchronous query, so it appears only when the
        // store reports an available update.
        findViewById(R.id.cardnewupdate).setVisibility(View.GONE);
        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(this);

        // Creating the manager here is what makes it available to onResume and
        // onClickInstallUpdate.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Shows the update card when an update is available
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Only UPDATE_AVAILABLE shows the card; an update already in progress is handled
                // in onResume.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    findViewById(R.id.cardnewupdate).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Starts the immediate, blocking update flow with REQ_CODE_VERSION_UPDATE. A failure to send
     * the intent is printed and otherwise ignored.
     */
    private void startAppUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    REQ_CODE_VERSION_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public and View-typed so a layout onClick can call it. Availability is queried again at tap
     * time instead of relying on the result that showed the card.
     */
    public void onClickInstallUpdate(View view) {
        Firebase.getInstance().logEvent("inappupdate", "go");
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            // Request the update.
                            startAppUpdate(appUpdateInfo);
                        }
                    }
                });
    }

    /**
     * Hide the last face card
     */
    public void onRemoveLastFace(View view) {
        // Hides the last-face card and stores that face's link under NOLASTFACE, so onFacesLoaded
        // keeps the card hidden for this same face on later launches. It reads mFacesData, so it
        // is meaningful only once the card has been shown.
        findViewById(R.id.cardlastface).setVisibility(View.GONE);
        final SharedPreferences.Editor e = AbstractMobileApplication.getInstance().getPrefs().edit();
        // apply writes asynchronously; the hidden card already reflects the choice.
        e.putString("NOLASTFACE", mFacesData.mLastFace.getLink());
        e.apply();
    }

    /**
     * Go to the last watch face
     */
    public void onGoLastFace(View view) {
        // Same URL, referrer and analytics pattern as the grid items, using the catalogue's last
        // face. Example: a link ending in ".x" logs the event "x" under "lastface".
        final String link = mFacesData.mLastFace.getLink();
        final String uri = "https://play.google.com/store/apps/details?id=" + link;
        final String social = "&referrer=utm_source%3D" + mPackageName + "%26utm_medium%3Dapp";
        final String[] splitPoint = link.split(Pattern.quote("."));
        Firebase.getInstance().logEvent("lastface", splitPoint[splitPoint.length - 1]);
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri + social));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Set the mobile premium!
     */
    public void onGoPremiumClicked(View v) {
        // In an app that is not premium-based the purchase flow opens even for a premium user;
        // only premium-based apps short-circuit with the "already premium" toast.
        Logger.d(TAG, "onGoPremiumClicked: Go premium clicked.");
        if (mIsPremiumBased && mInAppPremiumManager.isPremium()) {
            Toast.makeText(getBaseContext(), R.string.alreadypremium, Toast.LENGTH_SHORT).show();
            Logger.d(TAG, "onGoPremiumClicked: No need! You're already premium. Isn't that awesome?");
            return;
        }

        mInAppPremiumManager.onGoPremium();
    }

    /**
     * From interface :  InAppPremiumManager.IInAppPremiumUser
     * onPremiumResult
     * To define what to do when premium results
     *
     * @param isPremium to define the premium state
     */
    @Override
    public void onPremiumResult(boolean isPremium) {
        // Entry point for premium changes from the manager, and also called directly from
        // initPremiumManager. Non-premium-based apps ignore it. The work is posted to the UI
        // thread because the manager may answer from elsewhere.
        Logger.d(TAG, "onPremiumResult: isPremium = " + isPremium);
        if (!mIsPremiumBased) {
            return;
        }

        // Posting makes the map iterations and view changes below run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE rather than GONE keeps the logo's space, so the layout does not shift
                // when premium changes.
                findViewById(R.id.premiumLogo).setVisibility(isPremium ? View.VISIBLE : View.INVISIBLE);
                // All premium things in grey or not coulod be clicked
                for (Map.Entry<String, View> e : mMapPremiumViews.entrySet()) {
                    // We "disable" simply the view
                    e.getValue().setEnabled(isPremium);
                }

                // Becoming premium hides the banner, every premium hint and every card premium
                // button. Losing premium only re-disables the gated views and resets the preset
                // button; hidden hints and buttons stay hidden.
                if (isPremium) {
                    // Never display this shit anymore
                    if (mAdView != null) {
                        mAdView.setVisibility(View.GONE);
                    }
                    for (Map.Entry<String, View> e : mMapPremiumHints.entrySet()) {
                        e.getValue().setVisibility(View.GONE);
                    }
                    for (Map.Entry<String, View> e : mMapPremiumButtons.entrySet()) {
                        e.getValue().setVisibility(View.GONE);
                    }
                } else {
                    // A non-premium result turns the preset button back to teal, undoing any
                    // earlier red "modified" tint.
                    resetPresetButton();
                }
            }
        });
    }

    /**
     * Save mPreset into the main preferences
     */
    private void saveCurrentPreset() {
        // Serializes the whole current preset, not just the changed key, into CURRENT_DATA, which
        // is what loadForWidget reads back later. It is called from the background thread started
        // by sendRawConfigUpdateMessage.
        final String dataStr = mPreset.saveToData();
        Logger.d(TAG, "saveCurrentPreset: data = " + dataStr);

        final SharedPreferences.Editor e = AbstractMobileApplication.getInstance().getPrefs().edit();
        e.putString("CURRENT_DATA", dataStr);
        e.apply();
    }

    /**
     * Entry point of the preset button. Free users of a premium-based app get a toast instead.
     * Otherwise the subclass's preset dialog is shown, and per the existing comment it calls
     * applyPreset when a preset is loaded.
     */
    public void onManagePreset(View v) {
        Logger.d(TAG, "onManagePreset: Load preset clicked.");

        // Verify isPremium
        if (mIsPremiumBased && !mInAppPremiumManager.isPremium()) {
            // The toast is wrapped in a try block so a failure there only logs a warning instead
            // of ending the click handler with an exception.
            try {
                Toast.makeText(getApplicationContext(), R.string.managerPremiumDesc, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Logger.w(TAG, "onManagePreset: something went wrong with toast");
            }
            return;
        }

        Firebase.getInstance().logEvent("preset", "open");

        // This will call applyPreset if loading work...
        this.getPresetFragmentInstance().show(getSupportFragmentManager(), "dialogLoad");
    }

    /**
     * Applies every key of a loaded preset to the views and the preview, makes the preset current,
     * resets the button colour and sends the whole map to the watch in one message. Keys whose
     * value is neither a String nor an Integer are skipped.
     */
    public void applyPreset(Preset preset) {
        final DataMap presetMap = preset.getDataMap();

        // Apply the config if possible
        final Set<String> keys = presetMap.keySet();
        // The containsKey check always holds for keys taken from keySet; only null values are
        // filtered, by the check below.
        for (String key : keys) {
            if (!presetMap.containsKey(key)) {
                continue;
            }
            Logger.d(TAG, "applyPreset: apply key=" + key);

            // Hard to factorize setup calls to perform to refresh the views
            // We need probably to have one map for each type of data
            final Object o = presetMap.get(key);
            if (o == null) {
                continue;
            }
            // Strings can only belong to text fields. A key with no registered field makes
            // applyOnEditText return false, and the value is then ignored.
            if (o instanceof String) {
                applyOnEditText(key, (String) o, true);
            } else if (o instanceof Integer) {
                final Integer i = (Integer) o;
                // The empty branches exist only so that the first helper that owns the key wins,
                // in the order switch, colour, thumbnail, hour, spinner. Example: value 1 on a switch
                // key checks the switch and calls onSwitchChange; the same 1 on a colour key sets
                // colour 1.
                if (applyOnSwitch(key, i == 1, true, true)) {
                } else if (applyOnColor(key, i)) {
                } else if (applyOnThumb(key, i)) {
                } else if (applyOnTextHour(key, i)) {
                } else {
                    applyOnSpinner(key, i, true);
                }
            }
        }

        // The loaded preset replaces mPreset as a whole; values held only by the old preset are
        // not carried over.
        mPreset = preset;
        this.resetPresetButton();

        // Send an update to watch the update preset!
        sendRawConfigUpdateMessage(presetMap);
        Logger.d(TAG, "applyPreset: Sent watch face config message: Whole preset");
    }

    /**
     * Turns the preset button red to signal unsaved changes, but not for free users of a
     * premium-based app once the premium manager is initialized. Before initialization the red
     * tint is applied for everyone.
     */
    private void setUiPresetUpdated() {
        // Example: premium-based app, manager initialized, user not premium, so all three terms
        // are false and the button keeps its current colour.
        if (!mIsPremiumBased || !mInAppPremiumManager.isInitialized() || mInAppPremiumManager.isPremium()) {
            this.setPresetButtonColor(R.color.red600_color_widgets_center);
        }
    }

    /**
     * Teal is the "unchanged" colour; applyPreset and a non-premium onPremiumResult both restore
     * it.
     */
    public void resetPresetButton() {
        this.setPresetButtonColor(R.color.teal600_color_widgets_center);
    }

    /**
     * A single-entry ColorStateList whose state set contains only 0 matches every state, so the
     * tint is the same whether the button is pressed, focused or idle.
     */
    private void setPresetButtonColor(int colorId) {
        FloatingActionButton btn = findViewById(R.id.buttonManagePreset);
        btn.setBackgroundTintList(new ColorStateList(
                new int[][]{new int[]{ 0}},
                new int[]{ getResources().getColor(colorId) }));
    }

    public Preset getPreset() {
        return mPreset;
    }

    /**
     * The updatePreset overloads write one value into mPreset and mark the button as modified only
     * when Preset reports the value as set. Callers send to the watch only when this returns true
     * and the matching apply helper also returns true.
     */
    private boolean updatePreset(String key, String value) {
        if (mPreset.setStringValue(key, value)) {
            this.setUiPresetUpdated();
            return true;
        }
        return false;
    }

    /**
     * Booleans are stored as integers: true becomes 1, false becomes 0, matching the value == 1
     * test used when switches are loaded.
     */
    private boolean updatePreset(String key, boolean value) {
        if (mPreset.setIntValue(key, value ? 1 : 0)) {
            this.setUiPresetUpdated();
            return true;
        }
        return false;
    }

    /**
     * Used for spinner positions or wrapped values, hours, colours and thumbnail indexes alike.
     */
    private boolean updatePreset(String key, int value) {
        if (mPreset.setIntValue(key, value)) {
            this.setUiPresetUpdated();
            return true;
        }
        return false;
    }

    /**
     * Shows the hour with fixed minutes: 7 gives "7:00" and 23 gives "23:00". Returns false when
     * the key has no hour label. It does not update the preview.
     */
    private boolean applyOnTextHour(String key, int hour) {
        if (!mMapTextHour.containsKey(key)) {
            return false;
        }

        final TextView to = mMapTextHour.get(key);
        if (to != null) {
            // The minute is always formatted as 00, matching the pickers, which start at minute 0
            // and whose minute result is ignored.
            to.setText(String.format("%d:%02d", hour, 0));
        }
        return true;
    }

    /**
     * Returns false when the key has no text field, which also tells applyPreset that the key
     * belongs elsewhere. The send button passes perform as false because the typed text is already
     * in the field; the preview is updated either way.
     */
    private boolean applyOnEditText(String key, String value, boolean perform) {
        if (!mMapTexts.containsKey(key)) {
            return false;
        }

        // Re-setting text the user has just typed would move the cursor, which is why the send
        // path skips it.
        if (perform) {
            final EditText text = mMapTexts.get(key);
            if (text != null) {
                text.setText(value);
            }
        }

        // Update preview if needed
        if (mPreviewView != null) {
            mPreviewView.updateUiForKey(key, value);
        }

        return true;
    }

    /**
     * perform controls whether the switch widget is set. callListener controls whether the
     * subclass hook onSwitchChange runs: setUpSwitch passes false when loading values, while the
     * user toggle and applyPreset pass true. The preview gets 1 or 0.
     */
    private boolean applyOnSwitch(String key, boolean state, boolean perform, boolean callListener) {
        if (!mMapSwitches.containsKey(key)) {
            return false;
        }

        if (perform) {
            final SwitchCompat s = mMapSwitches.get(key);
            if (s != null) {
                s.setChecked(state);
            }
        }

        // Perform additional task for subclasses
        if (callListener) {
            // Subclass hook, for example to show or hide dependent rows; it runs after the widget
            // has been set.
            this.onSwitchChange(key);
        }

        // Update preview if needed
        if (mPreviewView != null) {
            mPreviewView.updateUiForKey(key, state ? 1 : 0);
        }

        return true;
    }

    /**
     * The colour is recorded in mMapColors before the swatch is updated, so the picker opened
     * later always starts on the value last applied.
     */
    private boolean applyOnColor(String key, int color) {
        if (!mMapColorSelectors.containsKey(key)) {
            return false;
        }

        // There is no perform flag, so the swatch is repainted even when the change came from the
        // picker itself.
        mMapColors.put(key, color);
        final ColorPanelView c = mMapColorSelectors.get(key);
        if (c != null) {
            c.setColor(color);
        }

        // Update preview if needed
        if (mPreviewView != null) {
            mPreviewView.updateUiForKey(key, color);
        }

        return true;
    }

    /**
     * Like applyOnColor, this records the index first so the picker grid can highlight it, then
     * repaints the panel and updates the preview.
     */
    private boolean applyOnThumb(String key, int thumb) {
        if (!mMapThumbSelectors.containsKey(key)) {
            return false;
        }

        mMapThumbs.put(key, thumb);
        ImagePanelView t = mMapThumbSelectors.get(key);
        if (t != null) {
            t.setThumb(thumb);
        }

        // Update preview if needed
        if (mPreviewView != null) {
            mPreviewView.updateUiForKey(key, thumb);
        }

        return true;
    }

    /**
     * Stores and previews the value itself, but positions the spinner through
     * BaseConfig.getWidgetIndex for widget keys, since those hold wrapped values, not positions.
     * Other spinners use the value directly as a position.
     */
    private boolean applyOnSpinner(String key, int value, boolean perform) {
        if (!mMapSpinners.containsKey(key)) {
            // No spinner associated
            return false;
        }

        if (perform) {
            int index = value;
            // mWidgetConfigKeys is refilled by addWidgetSpinner during each pass, so the
            // translation applies only to keys registered as widget spinners.
            if (mWidgetConfigKeys.contains(key)) {
                index = BaseConfig.getWidgetIndex(value);
            }
            final Spinner spinner = mMapSpinners.get(key);
            if (spinner != null) {
                spinner.setSelection(index);
            }
        }

        // Update preview if needed
        if (mPreviewView != null) {
            mPreviewView.updateUiForKey(key, value);
        }

        return true;
    }

    /**
     * Initializes an edit text
     */
    private void setUpEditText(@NonNull final EditText edit, final String key, final DataMap config, final String defaultValue, final Button reset, final Button send) {
        // Loads the text from the configuration or falls back to the default string, registers the
        // field, writes the preset and fills the field. The reset button restores the default and
        // sends it. The send button sends the typed text when it contains none of the refused
        // characters.
        String loadedStr = defaultValue;
        if (config != null) {
            loadedStr = config.getString(key, defaultValue);
        }
        Logger.d(TAG, "setUpEditText: " + key + " to value=" + loadedStr + "(def=" + defaultValue + ")");
        // The field is registered before applyOnEditText, which would otherwise return false for
        // this key.
        mMapTexts.put(key, edit);
        updatePreset(key, loadedStr);
        applyOnEditText(key, loadedStr, true);

        // The reset handler sends only if the preset accepted the value and the field is
        // registered.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean presetUpdated = updatePreset(key, defaultValue);
                boolean applied = applyOnEditText(key, defaultValue, true);
                if (presetUpdated && applied) {
                    sendStrConfigUpdateMessage(key, defaultValue);
                }
            }
        });

        // Separator characters of the preset data are refused
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = edit.getText().toString();
                if (!str.contains("=") && !str.contains("|") && !str.contains(";")) {
                    boolean presetUpdated = updatePreset(key, str);
                    // The preview is refreshed, but the field is left alone because it already
                    // shows the text.
                    boolean applied = applyOnEditText(key, str, false);
                    if (presetUpdated && applied) {
                        sendStrConfigUpdateMessage(key, str);
                    }
                } else {
                    Toast.makeText(getBaseContext(), R.string.charNotAllowed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The notification switch reflects NotificationHelper's stored state. On Android 13 and above
     * it is also ANDed with the system's notifications-enabled state, so the switch shows off
     * while the system blocks notifications.
     */
    private void setUpPrefSwitchNotif(@NonNull final SwitchCompat switchNotif) {
        final NotificationHelper notificationHelper = new NotificationHelper();
        boolean isActivated = notificationHelper.isActivated();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isActivated = isActivated & NotificationManagerCompat.from(this).areNotificationsEnabled();
        }

        Logger.d(TAG, "setUpPrefSwitchNotif: value=" + isActivated);
        switchNotif.setChecked(isActivated);

        // The wrapper receives the initial checked state. Turning the switch on asks for the
        // notification permission on Android 13 and above, and the helper is activated or
        // deactivated in every case.
        switchNotif.setOnCheckedChangeListener(new OnCheckedChangeListenerWrapper(isActivated,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Logger.d(TAG, "onCheckedChanged: isChecked = " + isChecked);
                        // Ask for permission!
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (isChecked) {
                                // Request value 1000 is passed through as is; permission handling
                                // happens in PermissionRequestActivity.
                                PermissionRequestActivity.checkAndAskIfNeeded(AbstractWatchFaceCompanionConfigActivity.this, BaseConfig.PERMISSION_TYPE_NOTIFICATION);
                            }
                        }
                        // The state is saved even when the permission request is pending or
                        // refused.
                        new NotificationHelper().activate(isChecked);
                    }
                }));
    }

    /**
     * Initializes a pref switch for a button
     */
    private void setUpSwitchForButton(@NonNull final SwitchCompat switchv, final String key, final int defaultValue, final Button button) {
        // The value is stored in the application preferences as 1 or 0, not in the preset, so it
        // is never sent to the watch. Turning it on shows a help toast, relabels the weather
        // button for the manual mode, and enables the linked button.
        final SharedPreferences prefs = AbstractMobileApplication.getInstance().getPrefs();
        final int value = prefs.getInt(key, defaultValue);
        Logger.d(TAG, "setUpSwitchForButton: " + key + " to value=" + value + "(def=" + defaultValue + ")");
        // Any stored value other than 1 counts as off.
        final boolean isChecked = (value == 1);
        switchv.setChecked(isChecked);
        if (button != null) {
            button.setEnabled(isChecked);
        }

        // The listener writes the preference first, then updates the UI, so PreferenceHelper sees
        // the new value when the weather button is next tapped.
        switchv.setOnCheckedChangeListener(new OnCheckedChangeListenerWrapper(isChecked,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Logger.d(TAG, "onCheckedChanged: isChecked = " + isChecked);
                        final SharedPreferences.Editor e = prefs.edit();
                        e.putInt(key, (isChecked ? 1 : 0));
                        e.apply();
                        if (isChecked) {
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.gmapsDefine), Toast.LENGTH_LONG).show();
                        }
                        // Update refresh button label
                        final Button weatherButton = findViewById(R.id.buttonWeather);
                        // The weather button exists only if a weather card was added, so it may be
                        // missing.
                        if (weatherButton != null) {
                            weatherButton.setText(isChecked ? R.string.updateWeatherNowManual : R.string.updateWeatherNow);
                        }
                        // Update linked button
                        if (button != null) {
                            button.setEnabled(isChecked);
                        }
                    }
                }));
    }

    /**
     * Set up graphic elements for a spinner which is associated to a preference
     */
    private void setUpPrefSpinner(@NonNull final Spinner spinner, final String key, final int defaultValue) {
        // Preference-backed spinner: it reads and writes a position in the application preferences
        // and never touches the preset or the watch.
        final SharedPreferences prefs = AbstractMobileApplication.getInstance().getPrefs();
        int value = prefs.getInt(key, defaultValue);
        Logger.d(TAG, "setUpPrefSpinner: " + key + " to value=" + value + "(def=" + defaultValue + ")");
        // Out-of-range stored positions fall back to the first entry. Example: stored 5 in a
        // 3-entry spinner selects position 0, and the wrapper is told 0.
        value = (value < spinner.getCount()) ? value : 0;
        spinner.setSelection(value);

        // Set features
        spinner.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(value,
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, android.view.View view, int pos, long id) {
                        Logger.d(TAG, "onItemSelected: position = " + pos + " (" + parent.getItemAtPosition(pos).toString() + ")");
                        final SharedPreferences.Editor e = AbstractMobileApplication.getInstance().getPrefs().edit();
                        // The raw position is stored, so reordering the entry array changes the
                        // meaning of saved values.
                        e.putInt(key, pos);
                        e.apply();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }));
    }

    /**
     * To perform connection
     */
    private void setUpFitConnection(@NonNull final Button install, @NonNull final Button connect) {
        // The install button shows only when the fitness app package is absent. The connect button
        // works as a toggle: without app-level permission, or without account grants, it starts a
        // connection request with value 7; with both, it revokes access, which disconnects.
        final PackageManager pm = getPackageManager();
        // A lot of warnings but we don't care because it will work well
        try {
            // The lookup throws NameNotFoundException when the package is absent, and that is what
            // reveals the install button.
            pm.getPackageInfo("com.google.android.apps.fitness", PackageManager.GET_ACTIVITIES);
            install.setVisibility(View.GONE);
        } catch (final PackageManager.NameNotFoundException e) {
            install.setVisibility(View.VISIBLE);
        }

        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "onClick: Install Google Account");
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.fitness"));
                    intent.setPackage("com.android.vending");
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(AbstractWatchFaceCompanionConfigActivity.this.getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Deactivate it and let the activity verify is needed
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "onClick: Define Google Account");

                // The app-level permission is checked before the account grants, because the
                // account check alone cannot tell whether the runtime permission is held.
                if (!FitRequestActivity.hasFitPermissionAccess(AbstractWatchFaceCompanionConfigActivity.this)) {
                    Logger.d(TAG, "No permission: request...");
                    FitRequestActivity.askForConnection(AbstractWatchFaceCompanionConfigActivity.this, BaseConfig.WIDGET_TYPE_NONE);
                    return;
                }

                FitnessOptions fitnessOptions = FitRequestActivity.getFitnessOptionsForRequest();
                GoogleSignInAccount account = GoogleSignIn.getAccountForExtension(AbstractWatchFaceCompanionConfigActivity.this, fitnessOptions);
                // Granted means "already connected", so this tap disconnects. The button is
                // disabled until the revoke finishes.
                if (GoogleSignIn.hasPermissions(account, fitnessOptions)) {
                    // Disable as we have what we need
                    Logger.d(TAG, "onClick: Already connected: disable");
                    connect.setEnabled(false);
                    GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder()
                            .addExtension(fitnessOptions)
                            .build();

                    GoogleSignInClient signInClient = GoogleSignIn.getClient(AbstractWatchFaceCompanionConfigActivity.this, signInOptions);
                    // On success the button is relabelled to connect, widget permission labels are
                    // refreshed for every widget key, and a toast confirms. On failure the button
                    // is enabled again.
                    signInClient
                            .revokeAccess()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    Logger.d(TAG, "Revoked Google Fit " + task.isSuccessful());
                                    if (task.isSuccessful()) {
                                        Logger.d(TAG, "Disabled Google Fit");
                                        setFitButtonTo(R.string.connectGoogleAccount, true);
                                        // Only widget keys whose values are 2, 9 or 10 get their
                                        // label refreshed; see updateCheckPermForFit.
                                        for (int i = 0; i < mWidgetConfigKeys.size(); i++) {
                                            // Updates widget label with the missing permissions
                                            final String key = mWidgetConfigKeys.get(i);
                                            updateCheckPermForFit(key);
                                        }
                                        Toast.makeText(AbstractWatchFaceCompanionConfigActivity.this, R.string.toastDisconnectGoogleAccount, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Logger.d(TAG, "There was an error disabling Google Fit");
                                        // Re-enable
                                        connect.setEnabled(true);
                                        Toast.makeText(AbstractWatchFaceCompanionConfigActivity.this, R.string.toastErrorDisconnectGoogleAccount, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                } else {
                    Logger.d(TAG, "No auth: request...");
                    FitRequestActivity.askForConnection(AbstractWatchFaceCompanionConfigActivity.this, BaseConfig.WIDGET_TYPE_NONE);
                }
            }
        });
    }

    /**
     * Enables or disables the permission text
     *
     * @param textv    The view.
     * @param widgetType The widget type whose permissions are checked.
     */
    private void setPermText(@Nullable final TextView textv, int widgetType) {
        // A null view is ignored, which covers widget spinners on systems below API 23, where
        // mMapSpinnerPerm has no entry.
        if (textv == null) {
            return;
        }

        // An empty string from PermissionHelper means nothing is missing and hides the label.
        // Otherwise the label lists what is missing for that value.
        final String missingPerm = PermissionHelper.getMissingPermissions(this, widgetType);
        if (missingPerm.length() > 0) {
            textv.setVisibility(View.VISIBLE);
            textv.setText(missingPerm);
        } else {
            textv.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes a widget spinner's permission label from the value now in mPreset. Only the values
     * that setUpWidgetSpinner sends to the fitness flow are refreshed.
     */
    private void updateCheckPermForFit(String key) {
        final DataMap config = mPreset.getDataMap();
        // Test for spinner
        if (!config.containsKey(key)) {
            return;
        }

        int widgetType = config.getInt(key);
        // The set 2, 9 and 10 is the same one tested in the widget spinner listener before asking
        // for a fitness connection.
        if (widgetType != BaseConfig.WIDGET_TYPE_RUNNER &&
                widgetType != BaseConfig.WIDGET_TYPE_CALORIES &&
                widgetType != BaseConfig.WIDGET_TYPE_DISTANCE) {
            return;
        }

        final TextView textv = mMapSpinnerPerm.get(key);
        setPermText(textv, widgetType);
    }

    /**
     * Loads the hour from the configuration or the default, registers the label, writes the preset
     * and shows "H:00". A tap opens a 24-hour picker whose minute is ignored.
     */
    private void setUpHourSelector(@NonNull final TextView text, final String key, final DataMap config, final int defaultHour) {
        int value = defaultHour;
        if (config != null) {
            value = config.getInt(key, defaultHour);
        }
        Logger.d(TAG, "setUpHourSelector: " + key + " to value=" + value + "(def=" + defaultHour + ")");
        mMapTextHour.put(key, text);
        updatePreset(key, value);
        applyOnTextHour(key, value);

        // The picker's initial hour is the value captured here at setup time.
        final int hour = value;
        // Now perform action
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last argument selects 24-hour mode; the minute starts at 0 and is never
                // stored.
                TimePickerDialog tpd = new TimePickerDialog(AbstractWatchFaceCompanionConfigActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
                        // The hour is sent only when both the preset and the registered label
                        // accepted it.
                        boolean presetUpdated = updatePreset(key, hourOfDay);
                        boolean applied = applyOnTextHour(key, hourOfDay);
                        if (presetUpdated && applied) {
                            sendConfigUpdateMessage(key, hourOfDay);
                        }
                    }
                }, hour, 0, true);

                tpd.setTitle(R.string.selectTime);
                tpd.show();
            }
        });
    }

    /**
     * Initializes a switch.
     */
    private void setUpSwitch(@NonNull final SwitchCompat theSwitch, final String key, final DataMap config, final int defaultValue) {
        // Switch values are integers in the configuration; only 1 means on, and every other value
        // means off.
        int value = defaultValue;
        if (config != null) {
            value = config.getInt(key, defaultValue);
        }
        Logger.d(TAG, "setUpSwitch: " + key + " to value=" + value + "(def=" + defaultValue + ")");
        // Registered before applyOnSwitch, which would otherwise return false.
        mMapSwitches.put(key, theSwitch);
        updatePreset(key, value == 1);
        // callListener is false here, so loading a value does not fire the subclass onSwitchChange
        // hook.
        applyOnSwitch(key, value == 1, true, false);

        theSwitch.setOnCheckedChangeListener(new OnCheckedChangeListenerWrapper(value == 1,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The state is read again from the widget rather than trusting the
                        // callback argument, so the value sent matches what the switch shows.
                        isChecked = theSwitch.isChecked();
                        int value = (isChecked ? 1 : 0);
                        boolean presetUpdated = updatePreset(key, isChecked);
                        boolean applied = applyOnSwitch(key, isChecked, false, true);
                        if (presetUpdated && applied) {
                            // Send info to watch
                            sendConfigUpdateMessage(key, value);
                        }
                    }
                }));
    }

    /**
     * Initializes a spinner for possible values for availability.
     */
    private void setUpWidgetSpinner(@NonNull final Spinner spinner, @NonNull final TextView spinnerPerm, @NonNull final ImageButton reset,
                                    final String key, final DataMap config, final int defaultValue) {
        // Widget spinners store a wrapped value, not a position. BaseConfig converts in both
        // directions: getWidgetIndex maps a value to a position, getWrappedWidget maps a selected
        // position back. The permission label, the custom button and the permission requests all
        // follow the wrapped value.
        int value = defaultValue;
        if (config != null) {
            value = config.getInt(key, defaultValue);
        }
        Logger.d(TAG, "setUpWidgetSpinner: " + key + " to value=" + value + "(def=" + defaultValue + ")");

        // Permission management for Android >= M
        final int currentApiVersion = Build.VERSION.SDK_INT;
        // Below API 23 there are no runtime permissions to report, so the label is hidden and
        // never registered.
        if (currentApiVersion < Build.VERSION_CODES.M) {
            spinnerPerm.setVisibility(View.GONE);
        } else {
            mMapSpinnerPerm.put(key, spinnerPerm);
            this.setPermText(spinnerPerm, value);
        }

        // Will be used at the end
        mMapSpinners.put(key, spinner);

        // For a custom complication
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "onClick: complication define");
                // The toast appears before the send is attempted and says nothing about whether it
                // succeeded.
                Toast.makeText(getBaseContext(), R.string.toastSendSuccess, Toast.LENGTH_SHORT).show();
                // Tasks.await must not run on the main thread, so the node query and sends run on
                // a new thread. The key's bytes go to every connected node on the feature path
                // plus "/confcomp".
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "run: complication define...");
                        try {
                            // Failures are only printed; the user already saw the success toast.
                            final List<Node> nodes = Tasks.await(Wearable.getNodeClient(getApplicationContext()).getConnectedNodes());
                            final MessageClient messageClient = Wearable.getMessageClient(getApplicationContext());
                            for (Node node : nodes) {
                                messageClient.sendMessage(node.getId(),
                                        AbstractApplication.getInstance().getFeaturePath() + "/confcomp",
                                        key.getBytes());
                            }
                        } catch (final ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        // Complication is visible if = 8
        if (value == BaseConfig.WIDGET_TYPE_COMPLICATION) {
            reset.setVisibility(View.VISIBLE);
        } else {
            reset.setVisibility(View.GONE);
        }

        // The spinner was registered in mMapSpinners above, so applyOnSpinner accepts the key and
        // moves to the converted position.
        updatePreset(key, value);
        applyOnSpinner(key, value, true);

        // The wrapper gets the position of the loaded value, not the value itself, because
        // selections are reported as positions.
        final int selectedValue = BaseConfig.getWidgetIndex(value);
        spinner.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(selectedValue,
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, android.view.View view, int pos, long id) {
                        //Dispatch info to watch
                        int wrappedPos = BaseConfig.getWrappedWidget(pos);
                        // Every selection is logged with its position, wrapped value and label.
                        Logger.d(TAG, "onItemSelected: position = " + pos + " wrappedWidget = " + wrappedPos + " (" + parent.getItemAtPosition(pos).toString() + ")");

                        // Permission management for Android >= M
                        if (currentApiVersion < Build.VERSION_CODES.M) {
                            spinnerPerm.setVisibility(View.GONE);
                        } else {
                            setPermText(spinnerPerm, wrappedPos);
                        }

                        // Value 8 shows the custom button and asks for no permission. Values 2, 9
                        // and 10 check the fitness permission and account grants and request a
                        // connection when either is missing. Every other value goes through the
                        // general permission request.
                        if (wrappedPos == BaseConfig.WIDGET_TYPE_COMPLICATION) {
                            // The custom complication
                            reset.setVisibility(View.VISIBLE);
                        } else {
                            reset.setVisibility(View.GONE);
                            // The request receives the wrapped value so FitRequestActivity knows
                            // which item triggered it.
                            if (wrappedPos == BaseConfig.WIDGET_TYPE_RUNNER ||
                                    wrappedPos == BaseConfig.WIDGET_TYPE_CALORIES ||
                                    wrappedPos == BaseConfig.WIDGET_TYPE_DISTANCE) {
                                // Verify auth
                                FitnessOptions fitnessOptions = FitRequestActivity.getFitnessOptionsForRequest();
                                GoogleSignInAccount account = GoogleSignIn.getAccountForExtension(AbstractWatchFaceCompanionConfigActivity.this, fitnessOptions);
                                if (!FitRequestActivity.hasFitPermissionAccess(AbstractWatchFaceCompanionConfigActivity.this) ||
                                        !GoogleSignIn.hasPermissions(account, fitnessOptions)) {
                                    FitRequestActivity.askForConnection(AbstractWatchFaceCompanionConfigActivity.this, wrappedPos);
                                }
                            } else {
                                // Runs even for values that need no permission;
                                // checkAndAskIfNeeded is given the value to decide.
                                PermissionRequestActivity.checkAndAskIfNeeded(AbstractWatchFaceCompanionConfigActivity.this, wrappedPos);
                            }
                        }
                        // perform is false because the spinner already shows the choice; the
                        // wrapped value, not the position, is stored and sent.
                        boolean presetUpdated = updatePreset(key, wrappedPos);
                        boolean applied = applyOnSpinner(key, wrappedPos, false);
                        if (presetUpdated && applied) {
                            sendConfigUpdateMessage(key, wrappedPos);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }));
    }

    /**
     * Initializes a spinner for shortcuts.
     */
    private void setUpShortcutSpinner(@NonNull final Spinner spinner, @NonNull final TextView spinnerPerm, @NonNull final ImageButton reset,
                                      final String key, final DataMap config, final int defaultValue) {
        // Shortcut spinners store the position directly, with no widget wrapping, and never show a
        // permission label. Position 10 shows the custom button, which sends the key to every
        // connected node on the feature path plus "/confshortcut" from a background thread.
        int value = defaultValue;
        if (config != null) {
            value = config.getInt(key, defaultValue);
        }
        Logger.d(TAG, "setUpSpinner: " + key + " to value=" + value + "(def=" + defaultValue + ")");

        // Will be used at the end
        mMapSpinners.put(key, spinner);

        // No permission on this one
        spinnerPerm.setVisibility(View.GONE);

        // For a custom shortcut
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "onClick: shortcut define");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "run: shortcut define...");
                        try {
                            // Same background node loop as the complication button, but there is
                            // no toast.
                            final List<Node> nodes = Tasks.await(Wearable.getNodeClient(getApplicationContext()).getConnectedNodes());
                            final MessageClient messageClient = Wearable.getMessageClient(getApplicationContext());
                            for (Node node : nodes) {
                                messageClient.sendMessage(node.getId(),
                                        AbstractApplication.getInstance().getFeaturePath() + "/confshortcut",
                                        key.getBytes());
                            }
                        } catch (final ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        // Custom shortcut is visible if = 10
        if (value == BaseConfig.SHORTCUT_CUSTOM) {
            reset.setVisibility(View.VISIBLE);
        } else {
            reset.setVisibility(View.GONE);
        }

        updatePreset(key, value);
        applyOnSpinner(key, value, true);

        // Unlike the widget spinner, the wrapper is given the raw value, because value and
        // position coincide here.
        spinner.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(value,
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, android.view.View view, int pos, long id) {
                        //Dispatch info to watch
                        Logger.d(TAG, "onItemSelected: position = " + pos + " (" + parent.getItemAtPosition(pos).toString() + ")");
                        // The custom button follows every selection, so it hides again as soon as
                        // another entry is chosen.
                        if (pos == BaseConfig.SHORTCUT_CUSTOM) {
                            reset.setVisibility(View.VISIBLE);
                        } else {
                            reset.setVisibility(View.GONE);
                        }
                        // Persist
                        boolean presetUpdated = updatePreset(key, pos);
                        boolean applied = applyOnSpinner(key, pos, false);
                        if (presetUpdated && applied) {
                            sendConfigUpdateMessage(key, pos);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }));
    }

    /**
     * Initializes a spinner.
     */
    private void setUpSpinner(@NonNull final Spinner spinner, final String key, final DataMap config, final int defaultValue) {
        // Plain preset-backed spinner: the stored value is the position, and each user selection
        // is stored and sent unchanged.
        int value = defaultValue;
        if (config != null) {
            value = config.getInt(key, defaultValue);
        }
        Logger.d(TAG, "setUpSpinner: " + key + " to value=" + value + "(def=" + defaultValue + ")");
        mMapSpinners.put(key, spinner);
        updatePreset(key, value);
        applyOnSpinner(key, value, true);
        // The wrapper is given the initial value.
        spinner.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(value,
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, android.view.View view, int pos, long id) {
                        //Dispatch info to watch
                        Logger.d(TAG, "onItemSelected: position = " + pos + " (" + parent.getItemAtPosition(pos).toString() + ")");
                        boolean presetUpdated = updatePreset(key, pos);
                        boolean applied = applyOnSpinner(key, pos, false);
                        if (presetUpdated && applied) {
                            sendConfigUpdateMessage(key, pos);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }));
    }

    /**
     * Setup the button and color view for the given parameters
     *
     * @param panel        Color panel view for the main color view
     * @param colorLayout  Clickable linear layout to spawn color picker.
     * @param key          Key to retrieve color from data map, and to associate with this color widget/view
     * @param config       Data map from where to read values
     * @param defaultColor Default color to use if no data found in the map
     */
    protected void setUpColor(@NonNull final ColorPanelView panel,
                              @NonNull final LinearLayout colorLayout,
                              final int id,
                              final String key,
                              final DataMap config,
                              final int defaultColor,
                              final int text,
                              boolean allowCustoms) {
        // Loads the colour, registers the swatch, writes the preset and paints the swatch. A tap
        // opens a picker built from the colour array resource, starting on the last applied
        // colour, with custom colours allowed or not.
        int intValue = defaultColor;
        if (config != null) {
            intValue = config.getInt(key, defaultColor);
        }
        Logger.d(TAG, "setUpColor: " + key + " to value=" + intValue + "|" + Utils.colorToHexString(intValue) + "(def=" + defaultColor + "|" + Utils.colorToHexString(defaultColor) + ")");
        // Registered first so applyOnColor accepts the key, which also fills mMapColors; the
        // picker below can therefore unbox that entry.
        mMapColorSelectors.put(key, panel);
        updatePreset(key, intValue);
        applyOnColor(key, intValue);

        colorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "onClick: ");
                // The preset list is rebuilt from the resource on every tap. An entry that does
                // not resolve to a colour falls back to the default colour.
                TypedArray colorArray = getResources().obtainTypedArray(id);
                final int[] presets = new int[colorArray.length()];

                for (int i = 0; i < colorArray.length(); i++) {
                    presets[i] = colorArray.getColor(i, defaultColor);
                }
                // TypedArray instances are pooled, so it is recycled as soon as the colours have
                // been copied.
                colorArray.recycle();

                // Dialog type 1 and shape 1 are passed as plain integers to the project's picker
                // builder. Alpha and shades are disabled.
                final ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                        .setDialogType(1)
                        .setDialogTitle(text)
                        .setColorShape(1)
                        .setPresets(presets)
                        .setAllowPresets(true)
                        .setAllowCustom(allowCustoms)
                        .setShowAlphaSlider(false)
                        .setShowColorShades(false)
                        .setColor(mMapColors.get(key))
                        .create();
                dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        Logger.d(TAG, "onColorSelected: final value:" + color + " " + Utils.colorToHexString(color));
                        boolean presetUpdated = updatePreset(key, color);
                        boolean applied = applyOnColor(key, color);
                        if (presetUpdated && applied) {
                            sendConfigUpdateMessage(key, color);
                        }
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {
                        Logger.d(TAG, "onColorSelected: dismissed");
                    }
                });

                // A tap can be handled while the activity is finishing, and showing a fragment
                // then would fail, so the dialog is just dropped.
                if (!isFinishing() && !isDestroyed()) {
                    dialog.show(getSupportFragmentManager(), "color-picker-dialog");
                }
            }
        });
    }

    /**
     * Initializes the grid view thumb selectors
     *
     * @param thumb     The clickable layout to spawn the selector
     * @param thumbView TheThumb panel view
     * @param id        Array id
     * @param idString  Array id for its text desc. Use -1 for no text desc
     * @param config    The preferences
     * @param title     Title of the dialog
     */
    protected void setUpThumbs(@NonNull final ImagePanelView thumbView,
                               @NonNull final LinearLayout thumb,
                               final int id,
                               final int idString,
                               final String key,
                               final DataMap config,
                               final int def,
                               final int title,
                               final boolean toblack,
                               final boolean allowUpdate) {
        // Loads the index, gives the panel its image array, registers it, writes the preset and
        // draws the current thumbnail. A tap opens a three-column grid dialog. When allowUpdate is
        // false, a pick only shows the premium toast and changes nothing.
        int thumbValue = def;
        if (config != null) {
            thumbValue = config.getInt(key, def);
        }
        Logger.d(TAG, "setUpThumbs: " + key + " to value=" + thumbValue + "(def=" + def + ")");
        // The panel draws from the same array id that the grid adapter later receives.
        thumbView.setThumbIds(id);
        if (toblack) {
            thumbView.setToBlack();
        }
        mMapThumbSelectors.put(key, thumbView);
        updatePreset(key, thumbValue);
        applyOnThumb(key, thumbValue);

        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "onClick: ");
                final GridView grid = new GridView(v.getContext());
                // A key with no recorded index opens the grid highlighting entry 0.
                final Integer currThumb = mMapThumbs.get(key);
                final int current = (currThumb == null) ? 0 : currThumb;
                final ImageAdapter adapter = new ImageAdapter(v.getContext(), id, idString, current, toblack, allowUpdate);
                grid.setAdapter(adapter);
                grid.setNumColumns(3); // We know we have 3
                grid.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing));
                grid.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing));
                grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                grid.setGravity(Gravity.CENTER);
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        Logger.d(TAG, "onItemClick: position = " + position);
                        // allowUpdate is fixed when the selector is set up, so a premium purchase
                        // made while the screen is open takes effect only after the next rebuild.
                        if (allowUpdate) {
                            boolean presetUpdated = updatePreset(key, position);
                            boolean applied = applyOnThumb(key, position);
                            if (presetUpdated && applied) {
                                sendConfigUpdateMessage(key, position);
                            }
                        } else {
                            Context pContext = v.getContext();
                            Toast.makeText(pContext, pContext.getString(R.string.widgetPremiumDesc), Toast.LENGTH_SHORT).show();
                        }
                        // The dialog closes after any pick, allowed or not.
                        dismissThumbsDialog();
                    }
                });

                final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setView(grid);
                builder.setTitle(title);
                // Stored so the item listener, onStop and onDestroy can dismiss it.
                mThumbsDialog = builder.show();
            }
        });
    }

    /**
     * Force the card to not display a separator at the end
     *
     * @param cont the container
     */
    protected void forceNoSeparator(@Nullable CardContainer cont) {
        // Accepts null because addCard returns null on passes that reuse existing views, and
        // subclasses pass that result straight through.
        if (cont == null) {
            return;
        }
        cont.forceNoSeparator();
    }

    /**
     * Retrieves the view associated with this configuration key
     *
     * @param key The view to retrieve
     * @return The view or null if not found
     */
    protected View getViewFromConfigKey(String key) {
        // Relies on the convention that every add* helper tags its row "layout_" plus its key.
        return getViewFromTag("layout_" + key);
    }

    /**
     * Retrieves the view associated with this tag
     *
     * @param tag The view to retrieve
     * @return The view or null if not found
     */
    private View getViewFromTag(String tag) {

        // The first card lives in settingsContainerTop and all others in settingsContainer, so
        // both are searched, main container first.
        View view = ((LinearLayout) findViewById(R.id.settingsContainer)).findViewWithTag(tag);
        if (view != null) {
            return view;
        }

        return ((LinearLayout) findViewById(R.id.settingsContainerTop)).findViewWithTag(tag);
    }

    /**
     * Shortcut for a card that is never premium-hidable.
     */
    protected CardContainer addCard(int nameId, boolean hasButton) {
        return addCard(nameId, false, hasButton);
    }

    /**
     * Returns null when card creation is closed, which is the normal result on a watch reload that
     * reuses existing views. Otherwise it inflates an empty card into the top container for the
     * first card and the main container for the rest, sets its title and registers its premium
     * label and button under "card_" plus the title id.
     */
    protected CardContainer addCard(int nameId, boolean hidable, boolean hasButton) {
        if (!mNeedCreateView) {
            return null;
        }

        // Outside premium-based apps neither the premium label nor the premium button ever
        // appears.
        hidable = mIsPremiumBased && hidable;
        hasButton = mIsPremiumBased && hasButton;

        LinearLayout layout;
        // Post-increment: the test reads the old count. Count 0 selects the top container and
        // becomes 1; every later card goes to the main container.
        if (mCardCount++ == 0) {
            layout = ((LinearLayout) findViewById(R.id.settingsContainerTop));
        } else {
            layout = ((LinearLayout) findViewById(R.id.settingsContainer));
        }

        final LayoutInflater factory = LayoutInflater.from(this);
        final View cardView = factory.inflate(R.layout.card_empty, layout, false);
        layout.addView(cardView);

        // Allow to get its name
        final TextView title = cardView.findViewById(R.id.title);
        title.setText(nameId);

        final TextView premTitle = cardView.findViewById(R.id.titlePremium);
        // The title label shows only on hidable cards while the user is not premium.
        // onPremiumResult can later hide it through mMapPremiumHints.
        premTitle.setVisibility((hidable && !mInAppPremiumManager.isPremium()) ? View.VISIBLE : View.GONE);
        mMapPremiumHints.put("card_" + nameId, premTitle);

        // Allow search for button...
        final View buttonPremium = cardView.findViewById(R.id.buttonPremium);
        // The button shows only for cards that asked for it, and only while the user is not
        // premium.
        buttonPremium.setVisibility((!hasButton || mInAppPremiumManager.isPremium()) ? View.GONE : View.VISIBLE);
        mMapPremiumButtons.put("card_" + nameId, buttonPremium);

        // Return an utility class
        return new CardContainer(cardView, hidable);
    }

    /**
     * Inflates with addSeparatorNext false, so a separator never schedules another separator after
     * itself.
     */
    protected void addSeparator(@NonNull CardContainer cont) {
        if (!mNeedCreateView) {
            return;
        }
        cont.inflateInCard(R.layout.mob_settings_separator, false);
    }

    /**
     * Descriptions do not schedule a separator, so the next row follows the description directly.
     */
    protected void addDescriptor(@NonNull CardContainer cont, int descriptionId) {
        if (!mNeedCreateView) {
            return;
        }
        final View descView = cont.inflateInCard(R.layout.mob_settings_descriptor, false);
        final TextView desc = descView.findViewById(R.id.desc);
        desc.setText(descriptionId);
    }

    /**
     * Adds an info row that shows a short text and swaps it for the full HTML text on tap. The row
     * schedules a separator after itself.
     */
    protected void addInfo(@NonNull CardContainer cont, int titleInfoId, int smallDescId, int bigDescId) {
        if (!mNeedCreateView) {
            return;
        }
        final View infoView = cont.inflateInCard(R.layout.mob_settings_info);

        final TextView title = infoView.findViewById(R.id.mySwitchInfoTitle);
        title.setText(titleInfoId);

        final TextView smallDesc = infoView.findViewById(R.id.mySwitchInfoSmallDesc);
        smallDesc.setText(smallDescId);

        final TextView desc = infoView.findViewById(R.id.mySwitchInfoDesc);
        // The long description is parsed as HTML; its visibility at inflation comes from the
        // layout.
        desc.setText(Html.fromHtml(getResources().getString(bigDescId)));

        final Button infosButton = infoView.findViewById(R.id.buttonInfo);
        // Toggles between the two texts based on the full text's current visibility and flips the
        // button label to match.
        infosButton.setOnClickListener(view -> {
            if (desc.getVisibility() == View.VISIBLE) {
                smallDesc.setVisibility(View.VISIBLE);
                desc.setVisibility(View.GONE);
                infosButton.setText(R.string.moreDataButton);
            } else {
                smallDesc.setVisibility(View.GONE);
                desc.setVisibility(View.VISIBLE);
                infosButton.setText(R.string.moreDataButtonClose);
            }
        });
    }

    /**
     * Asks every connected watch to show its touch areas by sending an empty message on the
     * feature path plus "/watchfacetouchareas". It is static and holds the activity weakly, so a
     * slow node query does not keep a closed screen alive.
     */
    public static class TouchAreasThread extends Thread {
        private final WeakReference<Activity> mActivityRef;

        public TouchAreasThread(final Activity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            // The reference is read once; a collected activity ends the thread at once.
            final Activity activity = mActivityRef.get();
            if (activity == null) {
                return;
            }

            // Checked before the blocking node query and again after it, because the screen can
            // close while Tasks.await waits.
            if (activity.isDestroyed() || activity.isFinishing()) {
                Logger.d(TAG, "displayInteractiveAreas: activity not available anymore");
                return;
            }
            Logger.d(TAG, "displayInteractiveAreas: execute");
            try {
                final List<Node> nodes = Tasks.await(
                        Wearable.getNodeClient(activity).getConnectedNodes());
                Logger.d(TAG, "displayInteractiveAreas: Nodes request succeeded.");
                // Tasks.await blocks this worker thread, not the main thread.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (nodes != null) {
                    Logger.d(TAG, "displayInteractiveAreas: send on " + nodes.size());
                    for (Node node : nodes) {
                        // The payload is null; the path alone tells the watch what to do. Send
                        // results are not awaited.
                        Wearable.getMessageClient(activity).sendMessage(
                                node.getId(),
                                AbstractApplication.getInstance().getFeaturePath() + "/watchfacetouchareas",
                                null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Display the interactive areas
     */
    protected void addInteractiveAreasButton(@NonNull CardContainer cont) {
        // Adds the touch-area button. A tap outside the throttle window starts TouchAreasThread,
        // records the time, disables the button behind a spinner and schedules re-enabling 5
        // seconds later. A tap inside the window does nothing.
        if (!mNeedCreateView) {
            return;
        }
        final View touchAreasView = cont.inflateInCard(R.layout.mob_settings_touchareas);

        final Button touchAreasButton = touchAreasView.findViewById(R.id.buttonTouchAreas);
        // The progress bar is found through the activity, so this assumes one touch-area row per
        // screen.
        touchAreasButton.setOnClickListener(v -> {
            final long currTimestamp = System.currentTimeMillis();
            if (currTimestamp - lastClickTouchAreasMillis >= THRESHOLD_TOUCH_AREAS_MILLIS) {
                Logger.d(TAG, "onClick: Launching button.");
                new TouchAreasThread(AbstractWatchFaceCompanionConfigActivity.this).start();

                // Update timestamp
                lastClickTouchAreasMillis = currTimestamp;
                // Update spin and prevent from spam
                final ProgressBar progressbar = findViewById(R.id.buttonTouchAreasProgressBar);
                progressbar.setIndeterminate(true);
                progressbar.setVisibility(View.VISIBLE);
                // Disable the button
                v.setEnabled(false);
                // Update info
                Toast.makeText(getBaseContext(), R.string.toastSendSuccess, Toast.LENGTH_SHORT).show();
                // Enable again after a delay
                mHandler.removeCallbacks(mRunTouchAreasEnable);
                // Any earlier re-enable is cancelled first, so only the newest 5-second timer is
                // active.
                mHandler.postDelayed(mRunTouchAreasEnable, THRESHOLD_TOUCH_AREAS_MILLIS);

            }
        });
    }

    /**
     * Fills a spinner from a list of strings on demand. setSpinner must be called before run,
     * otherwise run logs a warning and returns. The package-private no-argument constructor exists
     * for subclasses that build mValues themselves in initialize.
     */
    public static class SpinnerPopulateRunnable implements Runnable {
        protected ArrayList<String> mValues;
        protected Spinner mSpinnerView = null;

        /**
         * Don't use it. Need to be set before running.
         */
        SpinnerPopulateRunnable() {
        }

        public SpinnerPopulateRunnable(ArrayList<String> values) {
            mValues = values;
        }

        @Override
        public void run() {
            // Guards against a populator that runs without a spinner.
            if (mSpinnerView == null) {
                Logger.w(TAG, "run: No spinner defined...");
                return;
            }

            initialize();
        }

        /**
         * The spinner uses the platform's simple item and dropdown layouts.
         */
        protected void initialize() {
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(mSpinnerView.getContext(), android.R.layout.simple_spinner_item, mValues);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerView.setAdapter(adapter);
        }

        public void setSpinner(Spinner spinner) {
            mSpinnerView = spinner;
        }
    }

    /**
     * Builds the value list itself: a first entry from the timezone1 string, then one formatted
     * entry per id in the timezones array.
     */
    public static class TimezonePopulateRunnable extends SpinnerPopulateRunnable {
        protected void initialize() {
            final Context context = mSpinnerView.getContext();
            String[] timezones = context.getResources().getStringArray(R.array.timezones);
            // Populate adapter dynamically with timezones from pre-defined list
            mValues = new ArrayList<>();
            // Position 0 is this fixed entry, so array index i ends up at spinner position i + 1.
            mValues.add(context.getResources().getString(R.string.timezone1));
            for (String timezone : timezones) {
                // An id whose formatting throws is left out, which shifts the positions of every
                // later entry by one.
                try {
                    mValues.add(Utils.displayTimeZone(TimeZone.getTimeZone(timezone)));
                } catch (Exception e) {
                    Logger.d(TAG, "initialize: Unknown timezone " + timezone);
                }
            }
            // The dropdown is widened to 200 dp so the formatted zone names fit.
            mSpinnerView.setDropDownWidth(DrawingUtils.dpToPx(context, 200));

            super.initialize();
        }
    }

    /**
     * Same as the full addSwitch with no description, passing -1.
     */
    protected void addSwitch(@NonNull CardContainer cont, boolean hidable, int switchTitle, String key,
                             DataMap config, int defaultValue) {
        this.addSwitch(cont, hidable, switchTitle, -1, key, config, defaultValue);
    }

    /**
     * Create a switch to set a configuration key into the preset
     */
    protected void addSwitch(@NonNull CardContainer cont, boolean hidable, int switchTitle, int switchDesc,
                             String key, DataMap config, int defaultValue) {
        // Creates the switch row only if this key has no switch yet; otherwise the registered
        // switch is reused. Either way setUpSwitch rebinds its value and listener from the new
        // configuration.
        hidable = mIsPremiumBased && hidable;

        // A registered switch means the views survived a reload, so nothing is inflated and cont
        // is not touched.
        SwitchCompat theswitch = mMapSwitches.get(key);

        if (theswitch == null) {
            final View layout = cont.inflateInCard(R.layout.mob_settings_switch);
            // The tag lets getViewFromConfigKey find the row later.
            layout.setTag("layout_" + key);

            theswitch = layout.findViewById(R.id.theSwitch);
            theswitch.setText(switchTitle);

            final TextView description = layout.findViewById(R.id.desc);
            final TextView premTitle = layout.findViewById(R.id.premium);
            if (switchDesc != -1) {
                description.setText(switchDesc);
            } else {
                description.setVisibility(View.GONE);
            }

            // Unusable by free mobile
            premTitle.setVisibility((hidable && cont.isNotPremiumCard() && !mInAppPremiumManager.isPremium()) ? View.VISIBLE : View.GONE);
            // The premium label shows only when the row is hidable, the card is not already a
            // premium card and the user is not premium. A premium card already carries the label
            // in its title.
            mMapPremiumHints.put(key, premTitle);
            // Hidable switches are disabled for free users and registered so onPremiumResult
            // enables them after a purchase.
            if (hidable) {
                mMapPremiumViews.put(key, theswitch);
                // We "disable" simply the view
                theswitch.setEnabled(mInAppPremiumManager.isPremium());
            }
        }

        // Runs on both fresh and reused rows, so values always come from the current
        // configuration.
        setUpSwitch(theswitch, key, config, defaultValue);
    }

    /**
     * One row holds two hour selectors and is tagged only with keyFrom. Creation is guarded by
     * mNeedCreateView, so on a reuse pass neither hour is reloaded from the new configuration.
     */
    protected void addHoursSelector(@NonNull CardContainer cont, String keyFrom, String keyTo, DataMap config,
                                    int defaultFrom, int defaultTo) {
        if (!mNeedCreateView) {
            return;
        }
        final View layout = cont.inflateInCard(R.layout.mob_settings_fromto);
        // Only keyFrom is tagged, so getViewFromConfigKey(keyTo) finds nothing.
        layout.setTag("layout_" + keyFrom);

        final TextView from = layout.findViewById(R.id.buttonFrom);
        final TextView to = layout.findViewById(R.id.buttonTo);
        setUpHourSelector(from, keyFrom, config, defaultFrom);
        setUpHourSelector(to, keyTo, config, defaultTo);
    }

    /**
     * Thumbnail selector with no description whose images are drawn in black; see setUpThumbs'
     * toblack.
     */
    protected void addBlackThumb(@NonNull CardContainer cont, boolean hidable, int thumbTitle, int thumbsId,
                                 String key, DataMap config, int defaultValue) {
        this.addThumb(cont, hidable, thumbTitle, -1, thumbsId, key, config, defaultValue, true);
    }

    /**
     * Thumbnail selector with no description and normal colours.
     */
    protected void addThumb(@NonNull CardContainer cont, boolean hidable, int thumbTitle, int thumbsId,
                            String key, DataMap config, int defaultValue) {
        this.addThumb(cont, hidable, thumbTitle, -1, thumbsId, key, config, defaultValue, false);
    }

    /**
     * Thumbnail selector with a description and normal colours.
     */
    protected void addThumb(@NonNull CardContainer cont, boolean hidable, int thumbTitle, int thumbDesc,
                            int thumbsId, String key, DataMap config, int defaultValue) {
        this.addThumb(cont, hidable, thumbTitle, thumbDesc, thumbsId, key, config, defaultValue, false);
    }

    /**
     * Passes -1 for the names array, which the existing javadoc of setUpThumbs documents as "no
     * text desc".
     */
    protected void addThumb(@NonNull CardContainer cont, boolean hidable, int thumbTitle, int thumbDesc,
                            int thumbsId, String key, DataMap config, int defaultValue, boolean toBlack) {
        this.addThumb(cont, hidable, thumbTitle, thumbDesc, thumbsId, -1, key, config, defaultValue, toBlack);
    }

    /**
     * Create a thumb selector to set a configuration key into the preset
     */
    protected void addThumb(@NonNull CardContainer cont, boolean hidable, int thumbTitle, int thumbDesc,
                            int thumbsId, int namesId, String key, DataMap config, int defaultValue, boolean toBlack) {
        // Unlike switches and colours, thumbnail rows are not registered in mMapPremiumViews. The
        // premium gate is applied at pick time instead, through allowUpdate.
        hidable = mIsPremiumBased && hidable;

        // A registered panel means the row exists; its clickable layout is then found again
        // through the row tag.
        ImagePanelView thumbView = mMapThumbSelectors.get(key);
        LinearLayout thumbLayout;

        if (thumbView == null) {
            final View layout = cont.inflateInCard(R.layout.mob_settings_thumb);
            layout.setTag("layout_" + key);

            final TextView title = layout.findViewById(R.id.title);
            title.setText(thumbTitle);

            thumbView = layout.findViewById(R.id.theThumb);
            thumbLayout = layout.findViewById(R.id.colorlayout);

            final TextView description = layout.findViewById(R.id.desc);
            if (thumbDesc != -1) {
                description.setText(thumbDesc);
            } else {
                description.setVisibility(View.GONE);
            }

            // Unusable by free mobile
            final TextView premTitle = layout.findViewById(R.id.premium);
            // Same rule as the other rows: the label shows only for hidable rows on non-premium
            // cards while the user is not premium.
            premTitle.setVisibility((hidable && cont.isNotPremiumCard() && !mInAppPremiumManager.isPremium()) ? View.VISIBLE : View.GONE);
            mMapPremiumHints.put(key, premTitle);
        } else {
            // Relies on the row having been tagged "layout_" plus key when it was first inflated.
            thumbLayout = getViewFromTag("layout_" + key).findViewById(R.id.colorlayout);
        }

        // Example: a hidable thumbnail in a premium-based app with a free user gets allowUpdate
        // false, so the grid opens but a pick shows the premium toast.
        setUpThumbs(thumbView, thumbLayout, thumbsId, namesId, key, config, defaultValue, thumbTitle, toBlack,
                mInAppPremiumManager.isPremium() || !hidable);
    }

    /**
     * Colour selector with no description that allows custom colours.
     */
    protected void addColor(@NonNull CardContainer cont, boolean hidable, int colorTitle, int colorsId,
                            String key, DataMap config, int defaultColorId) {
        this.addColor(cont, hidable, colorTitle, -1, colorsId, key, config, defaultColorId, true);
    }

    /**
     * Colour selector with a description that allows custom colours.
     */
    protected void addColor(@NonNull CardContainer cont, boolean hidable, int colorTitle, int colorDesc,
                            int colorsId, String key, DataMap config, int defaultColorId) {
        this.addColor(cont, hidable, colorTitle, colorDesc, colorsId, key, config, defaultColorId, true);
    }

    /**
     * Create a color selector to set a configuration key into the preset
     */
    protected void addColor(@NonNull CardContainer cont, boolean hidable, int colorTitle, int colorDesc,
                            int colorsId, String key, DataMap config, int defaultColorId, boolean allowCustom) {
        // Creates or reuses the colour row, gates its clickable layout behind premium when
        // hidable, then binds it through setUpColor.
        hidable = mIsPremiumBased && hidable;

        ColorPanelView colorView = mMapColorSelectors.get(key);
        LinearLayout colorLayout;

        if (colorView == null) {
            final View layout = cont.inflateInCard(R.layout.mob_settings_color);
            layout.setTag("layout_" + key);

            final TextView title = layout.findViewById(R.id.title);
            title.setText(colorTitle);

            colorView = layout.findViewById(R.id.theColor);
            colorLayout = layout.findViewById(R.id.colorlayout);

            final TextView description = layout.findViewById(R.id.desc);
            if (colorDesc != -1) {
                description.setText(colorDesc);
            } else {
                description.setVisibility(View.GONE);
            }

            // Unusable by free mobile
            final TextView premTitle = layout.findViewById(R.id.premium);
            premTitle.setVisibility((hidable && cont.isNotPremiumCard() && !mInAppPremiumManager.isPremium()) ? View.VISIBLE : View.GONE);
            mMapPremiumHints.put(key, premTitle);
            if (hidable) {
                mMapPremiumViews.put(key, colorLayout);
                // We "disable" simply the view
                colorLayout.setEnabled(mInAppPremiumManager.isPremium());
            }
        } else {
            // Reuse path: the clickable layout is found through the row tag set when the row was
            // inflated.
            colorLayout = getViewFromTag("layout_" + key).findViewById(R.id.colorlayout);
        }

        // The default arrives as a colour resource id and is resolved to a colour integer here.
        setUpColor(colorView, colorLayout, colorsId, key, config, getResources().getColor(defaultColorId), colorTitle, allowCustom);
    }

    /**
     * Create a widget spinner to set a configuration key into the preset
     */
    protected void addWidgetSpinner(@NonNull CardContainer cont, boolean hidable, int titleId, int entriesId,
                                    String key, DataMap config, int defaultValue) {
        // Recorded on every call, fresh or reused. The list was emptied at the start of
        // setUpAllPickers, so no key appears twice per pass.
        mWidgetConfigKeys.add(key);
        hidable = mIsPremiumBased && hidable;

        Spinner thespinner = mMapSpinners.get(key);
        // Looked up before the spinner check, so on a reuse pass the existing row supplies the
        // permission label and reset button.
        View layout = getViewFromTag("layout_" + key);

        if (thespinner == null) {
            layout = cont.inflateInCard(R.layout.mob_settings_widgetspinner);
            layout.setTag("layout_" + key);

            final TextView title = layout.findViewById(R.id.title);
            title.setText(titleId);

            final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, entriesId, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            thespinner = layout.findViewById(R.id.theSpinner);
            thespinner.setAdapter(adapter);
            thespinner.setPromptId(titleId);

            // Unusable by free mobile
            final TextView premTitle = layout.findViewById(R.id.premium);
            premTitle.setVisibility((hidable && cont.isNotPremiumCard() && !mInAppPremiumManager.isPremium()) ? View.VISIBLE : View.GONE);
            mMapPremiumHints.put(key, premTitle);
            if (hidable) {
                mMapPremiumViews.put(key, thespinner);
                // We "disable" simply the view
                thespinner.setEnabled(mInAppPremiumManager.isPremium());
            }
        }

        // Fresh and reused rows both go through setUpWidgetSpinner, which reloads the value and
        // reattaches the listeners.
        final ImageButton reset = layout.findViewById(R.id.complicationResetButton);
        setUpWidgetSpinner(thespinner, layout.findViewById(R.id.perm), reset, key, config, defaultValue);
    }

    /**
     * Create a shortcut spinner to set a configuration key into the preset
     */
    protected void addShortcutSpinner(@NonNull CardContainer cont, boolean hidable, int titleId, int entriesId,
                                      String key, DataMap config, int defaultValue) {
        // Same row layout as widget spinners, but the key is not added to mWidgetConfigKeys, so
        // positions are stored without conversion.
        hidable = mIsPremiumBased && hidable;

        Spinner thespinner = mMapSpinners.get(key);
        View layout = getViewFromTag("layout_" + key);

        if (thespinner == null) {
            layout = cont.inflateInCard(R.layout.mob_settings_widgetspinner);
            layout.setTag("layout_" + key);

            final TextView title = layout.findViewById(R.id.title);
            title.setText(titleId);

            final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, entriesId, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            thespinner = layout.findViewById(R.id.theSpinner);
            thespinner.setAdapter(adapter);
            thespinner.setPromptId(titleId);

            // Unusable by free mobile
            final TextView premTitle = layout.findViewById(R.id.premium);
            premTitle.setVisibility((hidable && cont.isNotPremiumCard() && !mInAppPremiumManager.isPremium()) ? View.VISIBLE : View.GONE);
            mMapPremiumHints.put(key, premTitle);
            if (hidable) {
                mMapPremiumViews.put(key, thespinner);
                // We "disable" simply the view
                thespinner.setEnabled(mInAppPremiumManager.isPremium());
            }
        }

        final ImageButton reset = layout.findViewById(R.id.complicationResetButton);
        // The row's permission label is hidden by setUpShortcutSpinner, since shortcuts report no
        // permissions.
        setUpShortcutSpinner(thespinner, layout.findViewById(R.id.perm), reset, key, config, defaultValue);
    }

    /**
     * Create a spinner from an array of entries
     */
    protected void addSpinner(@NonNull CardContainer cont, boolean hidable, int tzTitleId, int entriesId, String key,
                              DataMap config, int defaultValue) {
        // Preset-backed spinner from an entries array, with no description.
        this.addSpinner(cont, hidable, tzTitleId, -1, entriesId, key, config, defaultValue, false, null);
    }

    /**
     * Preset-backed spinner whose entries come from a populator, for example the timezone list.
     */
    protected void addSpinner(@NonNull CardContainer cont, boolean hidable,
                              int tzTitleId, final SpinnerPopulateRunnable populator, String key,
                              DataMap config, int defaultValue) {
        this.addSpinner(cont, hidable, tzTitleId, -1, -1, key, config, defaultValue, false, populator);
    }

    /**
     * Create a spinner to set a configuration key into the preset
     */
    protected void addSpinner(@NonNull CardContainer cont, boolean hidable,
                              int tzTitleId, int tzDescId, int entriesId, String key,
                              DataMap config, int defaultValue) {
        // Preset-backed spinner from an entries array, with a description.
        this.addSpinner(cont, hidable, tzTitleId, tzDescId, entriesId, key, config, defaultValue, false, null);
    }

    /**
     * Preference-backed variant. It is guarded by mNeedCreateView, so on a reuse pass it is
     * skipped and the spinner keeps its existing listener.
     */
    protected void addPrefSpinner(@NonNull CardContainer cont, boolean hidable, int tzTitleId, int tzDescId,
                                  int entriesId, String key, int defaultValue) {
        if (!mNeedCreateView) {
            return;
        }

        // A null configuration is fine because the preference path never reads it.
        this.addSpinner(cont, hidable, tzTitleId, tzDescId, entriesId, key, null, defaultValue, true, null);
    }

    /**
     * Shared body of the spinner helpers. It creates or reuses the row, fills it from the
     * populator or the entries resource, applies the premium rules, then binds either to
     * preferences or to the preset.
     */
    private void addSpinner(@NonNull CardContainer cont, boolean hidable, int tzTitleId, int tzDescId,
                            int entriesId, String key, DataMap config, int defaultValue, boolean isPref,
                            final SpinnerPopulateRunnable populator) {
        hidable = mIsPremiumBased && hidable;

        Spinner thespinner = mMapSpinners.get(key);

        View layout = null;
        if (thespinner == null) {
            layout = cont.inflateInCard(R.layout.mob_settings_spinner);
            layout.setTag("layout_" + key);

            final TextView title = layout.findViewById(R.id.title);
            title.setText(tzTitleId);

            thespinner = layout.findViewById(R.id.theSpinner);
            // A populator takes priority; entriesId is then ignored and is -1 from the populator
            // overload.
            if (populator != null) {
                populator.setSpinner(thespinner);
                populator.run();
            } else {
                final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, entriesId, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                thespinner.setAdapter(adapter);
            }
            thespinner.setPromptId(tzTitleId);

            final TextView description = layout.findViewById(R.id.desc);
            if (tzDescId != -1) {
                description.setText(tzDescId);
            } else {
                description.setVisibility(View.GONE);
            }

            // Unusable by free mobile
            final TextView premTitle = layout.findViewById(R.id.premium);
            premTitle.setVisibility((hidable && cont.isNotPremiumCard() && !mInAppPremiumManager.isPremium()) ? View.VISIBLE : View.GONE);
            mMapPremiumHints.put(key, premTitle);

            if (hidable) {
                mMapPremiumViews.put(key, thespinner);
                // We "disable" simply the view
                thespinner.setEnabled(mInAppPremiumManager.isPremium());
            }
        }

        // isPref selects preference storage; otherwise the value goes through the preset to the
        // watch.
        if (isPref) {
            setUpPrefSpinner(thespinner, key, defaultValue);
        } else {
            setUpSpinner(thespinner, key, config, defaultValue);
        }
    }

    /**
     * Add a card to connect to google fit
     */
    protected void addFitConnection(@NonNull CardContainer cont) {
        // Adds the fit connection row. Its buttons are found through the activity, so one such row
        // per screen is expected.
        if (!mNeedCreateView) {
            return;
        }
        final View fitView = cont.inflateInCard(R.layout.mob_settings_fit);
        fitView.setTag("layout_fit");

        // This connect button is the one setFitButtonTo and mRunButtonEnable later relabel and
        // re-enable by id.
        final Button connect = findViewById(R.id.buttonConnectGoogleFit);
        setUpFitConnection(findViewById(R.id.buttonInstallGoogleFit), connect);
    }

    /**
     * Web fallback used when a battery settings screen cannot be opened on the device.
     */
    private void goToBatteryFaq() {
        final Intent uriIntent = new Intent(Intent.ACTION_VIEW);
        uriIntent.setData(Uri.parse("https://www.faceapps.example/faq/how-to-turn-off-battery-optimization/"));
        startWebActivity(uriIntent);
    }

    /**
     * Need to add the battery menu
     *
     * @param cont
     */
    protected void addBackgroundRestriction(@NonNull CardContainer cont) {
        // Adds the battery row with its restriction warning and two buttons. One opens this app's
        // system page; the other, on Android 6 and above, opens the battery optimization list.
        // Either falls back to the help page when no activity handles it.
        if (!mNeedCreateView) {
            return;
        }
        final View batteryView = cont.inflateInCard(R.layout.mob_settings_battery);
        batteryView.setTag("layout_bgrestrict");
        updateBatteryRestriction();

        // Found through the activity, so one battery row per screen is expected.
        final Button batteryButton = findViewById(R.id.buttonBatteryApp);
        batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "onClick: battery app");
                Firebase.getInstance().logEvent("battery", "app");
                // Open settings and explain why
                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                    Toast.makeText(AbstractWatchFaceCompanionConfigActivity.this, R.string.battery_app_explain, Toast.LENGTH_LONG).show();
                } catch (final ActivityNotFoundException ex) {
                    // Open web page
                    goToBatteryFaq();
                }
            }
        });

        final Button batterySettingsButton = findViewById(R.id.buttonBatterySettings);
        // The optimization settings action needs API 23, so below it the button is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            batterySettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d(TAG, "onClick: battery settings");
                    Firebase.getInstance().logEvent("battery", "settings");
                    // Open settings and explain why
                    final Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    try {
                        startActivity(intent);
                        Toast.makeText(AbstractWatchFaceCompanionConfigActivity.this, R.string.battery_settings_explain, Toast.LENGTH_LONG).show();
                    } catch (final ActivityNotFoundException ex) {
                        // Open web page
                        goToBatteryFaq();
                    }
                }
            });
        } else {
            batterySettingsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the warning when the app is background-restricted (API 28 and above) or is not exempt
     * from battery optimization (API 23 and above). Without the battery row it does nothing, so
     * onResume can call it on any screen.
     */
    private void updateBatteryRestriction() {
        final View perm = findViewById(R.id.mySwitchBatteryPerm);
        if (perm != null) {
            boolean isBackgroundRestricted = false;
            // On older systems both flags stay false and the warning is hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                isBackgroundRestricted = activityManager.isBackgroundRestricted();
            }

            boolean isOptimizing = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());
                isOptimizing = !isIgnoringBatteryOptimizations;
            }

            // Either condition alone is enough to show the warning.
            perm.setVisibility((isBackgroundRestricted || isOptimizing) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Text row whose default is a string resource id. Creation follows the usual reuse and premium
     * rules, then setUpEditText binds the value and the reset and send buttons.
     */
    protected void addEditText(@NonNull CardContainer cont, boolean hidable, int textTitleId, String key,
                               DataMap config, int defaultValue) {
        hidable = mIsPremiumBased && hidable;

        EditText theEdit = mMapTexts.get(key);

        if (theEdit == null) {
            final View layout = cont.inflateInCard(R.layout.mob_settings_edittext);
            layout.setTag("layout_" + key);
            final TextView title = layout.findViewById(R.id.title);
            title.setText(textTitleId);

            theEdit = layout.findViewById(R.id.theEditText);

            // Unusable by free mobile
            final TextView premTitle = layout.findViewById(R.id.premium);
            premTitle.setVisibility((hidable && cont.isNotPremiumCard() && !mInAppPremiumManager.isPremium()) ? View.VISIBLE : View.GONE);
            mMapPremiumHints.put(key, premTitle);
            if (hidable) {
                mMapPremiumViews.put(key, theEdit);
                // We "disable the view
                theEdit.setEnabled(mInAppPremiumManager.isPremium());
            }
        }

        // Actions here
        final Button reset = ((View) theEdit.getParent()).findViewById(R.id.reset);
        final Button send = ((View) theEdit.getParent()).findViewById(R.id.send);
        // The default string is resolved from its resource id before binding.
        final String defaultValueStr = getResources().getString(defaultValue);
        setUpEditText(theEdit, key, config, defaultValueStr, reset, send);
    }

    /**
     * Add a switch with button for the current configuration
     *
     * @param cont         The container
     * @param hidable      Indicates if this is hidable or not
     * @param switchTitle  the title
     * @param switchDesc   the description (or -1)
     * @param key          the key in preset
     * @param defaultValue the default value
     * @param listener     the listener for the button
     */
    protected void addSwitchForButton(@NonNull CardContainer cont, boolean hidable, int switchTitle, int switchDesc,
                                      String key, int defaultValue, View.OnClickListener listener) {
        // Preference-backed switch plus button. It is guarded by mNeedCreateView, so a reuse pass
        // keeps the existing row and listener. The value lives in preferences, not in the preset.
        hidable = mIsPremiumBased && hidable;
        if (!mNeedCreateView) {
            return;
        }
        final View layout = cont.inflateInCard(R.layout.mob_settings_switchforbutton);
        layout.setTag("layout_" + key);

        final TextView title = layout.findViewById(R.id.title);
        title.setText(switchTitle);

        final SwitchCompat theswitch = layout.findViewById(R.id.theSwitch);

        // Set features for button
        final Button button = layout.findViewById(R.id.theButton);
        button.setOnClickListener(listener);

        final TextView description = layout.findViewById(R.id.desc);
        if (switchDesc != -1) {
            description.setText(switchDesc);
        } else {
            description.setVisibility(View.GONE);
        }

        // Unusable by free mobile
        final TextView premTitle = layout.findViewById(R.id.premium);
        premTitle.setVisibility((hidable && cont.isNotPremiumCard() && !mInAppPremiumManager.isPremium()) ? View.VISIBLE : View.GONE);
        mMapPremiumHints.put(key, premTitle);
        if (hidable) {
            mMapPremiumViews.put(key, theswitch);
            // We "disable" simply the view
            theswitch.setEnabled(mInAppPremiumManager.isPremium());
        }

        // Start setup
        setUpSwitchForButton(theswitch, key, defaultValue, button);
    }

    /**
     * Adds the weather row with its last update date, its location and a throttled update button.
     * The button label depends on whether a manual location is set.
     */
    protected void addUpdateWeatherNowButton(@NonNull CardContainer cont) {
        if (!mNeedCreateView) {
            return;
        }
        final View weatherView = cont.inflateInCard(R.layout.mob_settings_updateweather);

        updateLastWeatherDate();
        updateLastWeatherLocation();
        // Read once for the initial label; the click handler reads it again so a change made since
        // then is honoured.
        final boolean geoSet = PreferenceHelper.isWeatherManual(getApplicationContext());

        // Allow to perform the update!
        final Button button = weatherView.findViewById(R.id.buttonWeather);
        // Depends on geolologin
        button.setText(geoSet ? R.string.updateWeatherNowManual : R.string.updateWeatherNow);
        // Set the action
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final long currTimestamp = System.currentTimeMillis();
                // Example: an update at t=0 records 0; a tap at t=30 s gets the wait toast; a tap
                // at t=61 s is accepted. The timestamp moves only when an update actually starts.
                if (currTimestamp - lastClickMillis > THRESHOLD_MILLIS) {
                    Logger.d(TAG, "onClick: Launching an update of weather.");
                    final boolean geoSet = PreferenceHelper.isWeatherManual(getApplicationContext());
                    // With a manual location no permission is needed. Otherwise
                    // checkAndAskIfNeeded with value 0 must report the permission as available; if
                    // it does not, nothing happens beyond its request.
                    if (geoSet ||
                            PermissionRequestActivity.checkAndAskIfNeeded(AbstractWatchFaceCompanionConfigActivity.this, BaseConfig.WIDGET_TYPE_WEATHER)) {
                        // Perform it
                        WeatherSequence.updateNow();
                        // Update timestamp
                        lastClickMillis = currTimestamp;

                        // Update spin and prevent from spam
                        final ProgressBar progressbar = findViewById(R.id.weatherProgressBar);
                        progressbar.setIndeterminate(true);
                        progressbar.setVisibility(View.VISIBLE);
                        // Disable the button
                        button.setEnabled(false);
                        // Enable again after a delay
                        mHandler.removeCallbacks(mRunWeatherEnable);
                        // Earlier timers are cancelled first, so only one 5-second re-enable is
                        // pending.
                        mHandler.postDelayed(mRunWeatherEnable, 5000);
                    }
                } else {
                    Logger.d(TAG, "onClick: Wait before an update of weather.");
                    // A throttled tap still runs mRunWeatherEnable at once, refreshing the date
                    // and location labels and making sure the button is enabled.
                    Toast.makeText(getBaseContext(), R.string.updateWeatherToast, Toast.LENGTH_SHORT).show();
                    // Launch a fake task to indicate it
                    mRunWeatherEnable.run();
                }
            }
        });
    }

    /**
     * Only for premium-based apps. A tap from a non-premium user shows a toast. A premium user's
     * tap outside the 60-second window starts a background sync, disables the button behind a
     * spinner and re-enables it 5 seconds later.
     */
    protected void addSyncPremium(@NonNull CardContainer cont) {
        if (!mIsPremiumBased) {
            return;
        }
        if (!mNeedCreateView) {
            return;
        }
        final View view = cont.inflateInCard(R.layout.mob_settings_updatepremium);

        // Allow to perform the sync
        final Button button = view.findViewById(R.id.buttonSyncPremium);
        // Set the action
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked before the throttle, so a non-premium tap does not use up the window.
                if (!mInAppPremiumManager.isPremium()) {
                    Toast.makeText(getBaseContext(), R.string.syncPremiumNotToast, Toast.LENGTH_SHORT).show();
                    return;
                }

                final long currTimestamp = System.currentTimeMillis();
                // The timestamp is updated only when a sync actually starts.
                if (currTimestamp - lastClickPremiumMillis > THRESHOLD_MILLIS) {
                    Logger.d(TAG, "onClick: Launching an update of premium.");
                    // Trigger it
                    new InAppPremiumManager.SyncNowThread(mInAppPremiumManager).start();
                    // Update timestamp
                    lastClickPremiumMillis = currTimestamp;

                    // Update spin and prevent from spam
                    final ProgressBar progressbar = findViewById(R.id.syncPremiumProgressBar);
                    progressbar.setIndeterminate(true);
                    progressbar.setVisibility(View.VISIBLE);
                    // Disable the button
                    button.setEnabled(false);
                    // Update info
                    Toast.makeText(getBaseContext(), R.string.syncPremiumToast, Toast.LENGTH_SHORT).show();

                    // Enable again after a delay
                    mHandler.removeCallbacks(mRunPremiumEnable);
                    mHandler.postDelayed(mRunPremiumEnable, 5000);
                } else {
                    Logger.d(TAG, "onClick: Wait before an update of premium.");
                    Toast.makeText(getBaseContext(), R.string.syncPremiumNotNowToast, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Update the last weather date in the view
    private void updateLastWeatherDate() {
        // Without the weather row there is no label, and the method returns.
        final TextView date = findViewById(R.id.descWeatherLastUpdate);
        if (date == null) {
            return;
        }

        final Context context = getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastUpdate = prefs.getLong("WEATHER_LAST_UPDATE", 0);
        // 0 means no update recorded yet, and the label keeps its existing text.
        if (lastUpdate > 0) {
            // Uses the default locale and time zone; for example, a timestamp prints as
            // "yyyy-MM-dd HH:mm" in local time.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            final Date resultdate = new Date();
            resultdate.setTime(lastUpdate);
            date.setText(sdf.format(resultdate));
        }
    }

    // Trigger an update of the last location
    private void updateLastWeatherLocation() {
        // Resolves the saved coordinates to a locality on a worker thread, because Geocoder can
        // block, then posts the text to the label. Without the weather row it does nothing.
        final TextView location = findViewById(R.id.descWeatherLocation);
        if (location == null) {
            return;
        }

        // Geocoding must not run on the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Round by 3-digit, don't need to be so precise
                double dlat = Math.floor(prefs.getFloat("WEATHER_POSITION_LAT", 0) * 1000) / 1000;
                // Math.floor truncates towards negative infinity, so a value of 1.23456 becomes
                // 1.234 and -1.23456 becomes -1.235. Missing coordinates read as 0 and display as
                // "0.0, 0.0".
                double dlon = Math.floor(prefs.getFloat("WEATHER_POSITION_LON", 0) * 1000) / 1000;
                Logger.d(TAG, "retrieve: location dlat=" + dlat);
                Logger.d(TAG, "retrieve: location dlon=" + dlon);
                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                // The plain coordinates are the fallback text; they stay when geocoding finds
                // nothing or throws.
                String locality = dlat + ", " + dlon;
                try {
                    List<Address> addresses = geocoder.getFromLocation(dlat, dlon, 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        String thelocality = address.getLocality();
                        String CountryCode = address.getCountryCode();
                        String postalcode = address.getPostalCode();

                        // Example: locality L, country code C and postal code P give "L\nC P";
                        // with no locality the coordinate text takes L's place, and with no
                        // country code the postal code goes on the second line alone.
                        locality = thelocality != null ? thelocality : locality;
                        if (CountryCode != null) {
                            locality += "\n" + CountryCode;
                            if (postalcode != null) {
                                locality += " " + postalcode;
                            }
                        } else if (postalcode != null) {
                            locality += "\n" + postalcode;
                        }
                        Logger.d(TAG, "retrieve: location locality=" + locality);
                    }
                } catch (IOException e) {
                    // An I/O failure only prints; the coordinates are still shown.
                    e.printStackTrace();
                }

                // On UI Thread
                final String finalLocality = locality;
                // Views may only be touched on the main thread, so the result is posted there.
                AbstractWatchFaceCompanionConfigActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        location.setText(finalLocality);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends configuration to watch
     * <p>
     * DataMap is send over indirectly by a MessageApi
     *
     * @param data DataMap to be send.
     */
    private void sendRawConfigUpdateMessage(DataMap data) {
        // Sends the DataMap bytes to mPeerId on the feature path and confirms with a toast, but
        // only when a peer is known. Whatever the peer state, it then saves the whole preset and
        // asks active widgets to redraw, on a background thread.
        if (mPeerId != null) {
            // A DataMap serialized to bytes travels as a message payload; the watch side must
            // decode it again.
            final byte[] rawData = data.toByteArray();
            Wearable.getMessageClient(this).sendMessage(mPeerId,
                    AbstractMobileApplication.getInstance().getFeaturePath(), rawData);
            Toast.makeText(getApplicationContext(), R.string.configsent, Toast.LENGTH_SHORT).show();
        }

        // Run in background, all work of widgets and prefs
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Save the current data
                saveCurrentPreset();

                // Also dispatch config to home widget
                final Context context = getApplicationContext();
                // Only when a widget is active does it get a local broadcast with the widget's
                // draw action.
                if (WatchFaceWidget.isAnyWidgetActive(context)) {
                    Logger.d(TAG, "run: Widget should be updated!");
                    final Intent action = new Intent(WatchFaceWidgetInstance.getWidgetDrawAction());
                    LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(action);
                } else {
                    Logger.d(TAG, "run: No Widget to update!");
                }
            }
        }).start();
    }

    /**
     * Wraps one integer key into a fresh DataMap, so the watch receives only the changed key. The
     * log shows the value in hex; colour -1, for example, logs as ffffffff.
     */
    private void sendConfigUpdateMessage(String configKey, int newValue) {
        DataMap config = new DataMap();
        config.putInt(configKey, newValue);
        sendRawConfigUpdateMessage(config);
        Logger.d(TAG, "sendConfigUpdateMessage: Sent watch face config message: " + configKey + " -> " + Integer.toHexString(newValue));
    }

    /**
     * String counterpart of sendConfigUpdateMessage, used by the text fields.
     */
    private void sendStrConfigUpdateMessage(String configKey, String newValue) {
        DataMap config = new DataMap();
        config.putString(configKey, newValue);
        sendRawConfigUpdateMessage(config);
        Logger.d(TAG, "sendStrConfigUpdateMessage: Sent watch face config message: " + configKey + " -> " + newValue);
    }

    /**
     * Finds the peer watch, then requests its current configuration.
     */
    static class PeerTask extends AsyncTask<Void, Void, String> {
        /**
         * Marker results, so onPostExecute can tell "no node connected" from "node query failed".
         */
        private static final String NO_PEER = "NO_PEER";
        private static final String NO_WATCH = "NO_WATCH";
        /**
         * A weak reference, because the task may outlive the activity it was started from.
         */
        private final WeakReference<AbstractWatchFaceCompanionConfigActivity> mActivityRef;

        PeerTask(AbstractWatchFaceCompanionConfigActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        /**
         * Returns the known peer id, or the first connected node's id, which is also stored in
         * mPeerId. It returns NO_PEER when the node list is empty and NO_WATCH when the query
         * fails. It returns null when the activity is gone or when an interrupt occurred before
         * any id was known.
         */
        @Override
        protected String doInBackground(Void... params) {
            Logger.d(TAG, "doInBackground: ");
            final AbstractWatchFaceCompanionConfigActivity activity = mActivityRef.get();
            if (activity == null) {
                return null;
            }

            // A peer id from the intent or an earlier run is reused without querying nodes.
            if (activity.mPeerId == null) {
                try {
                    final List<Node> nodes = Tasks.await(Wearable.getNodeClient(activity).getConnectedNodes());
                    // An empty node list means the phone is connected to no watch.
                    if (nodes.size() <= 0) {
                        return NO_PEER;
                    }
                    // With several watches connected, the first listed node is used.
                    activity.mPeerId = nodes.get(0).getId();
                } catch (ExecutionException e) {
                    // ExecutionException means the query itself failed, which is reported
                    // separately from having no peer.
                    return NO_WATCH;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // After an interrupt, mPeerId may still be null, and onPostExecute treats null like
            // NO_PEER.
            return activity.mPeerId;
        }

        @Override
        protected void onPostExecute(String peerId) {
            super.onPostExecute(peerId);
            Logger.d(TAG, "onPostExecute: peerId = " + peerId);
            final AbstractWatchFaceCompanionConfigActivity activity = mActivityRef.get();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }

            // In the test mode, failures fall through and the data item is requested with whatever
            // peerId holds.
            if (!DEBUG_TEST_ALL_SETTINGS) {
                if (peerId == null || NO_PEER.equals(peerId)) {
                    activity.loadAfterError(ERROR_CODE_NOPEER);
                    return;
                }
                if (NO_WATCH.equals(peerId)) {
                    activity.loadAfterError(ERROR_CODE_FAILED);
                    return;
                }
            }

            // Request the configuration stored by the watch
            final Uri uri = new Uri.Builder()
                    .scheme("wear")
                    .path(AbstractMobileApplication.getInstance().getFeaturePath())
                    .authority(peerId)
                    .build();
            // The activity itself is the OnCompleteListener, so the result always goes to
            // onComplete.
            Wearable.getDataClient(activity).getDataItem(uri).addOnCompleteListener(activity);
        }
    }

    /**
     * Card holding settings views, adding separators between them
     */
    public class CardContainer {
        /**
         * Set after each inflated row that asks for it, and consumed by the next inflation, which
         * inserts the separator first. The last row of a card therefore never gets a trailing
         * separator.
         */
        private boolean mAddSeparatorNext = false;
        private final View mCard;
        /**
         * True for hidable cards. Rows in such cards skip their own premium label because the card
         * title already carries one.
         */
        private final boolean mPremiumCard;

        public CardContainer(View card, boolean premiumCard) {
            mCard = card;
            mPremiumCard = premiumCard;
        }

        /**
         * Inflates a row that schedules a separator before whatever comes next.
         */
        public View inflateInCard(int layoutId) {
            return inflateInCard(layoutId, true);
        }

        /**
         * Example: row A (true), then row B gives A, separator, B. A description (false) followed
         * by row C gives no separator between them.
         */
        public View inflateInCard(int layoutId, boolean addSeparatorNext) {
            // addSeparator inflates with false, so inserting the separator cannot schedule a
            // second one.
            if (mAddSeparatorNext) {
                mAddSeparatorNext = false;
                addSeparator(this);
            }
            // Set after the pending separator is handled, so it applies to the next inflation
            // only.
            mAddSeparatorNext = addSeparatorNext;

            final LinearLayout content = mCard.findViewById(R.id.layoutContent);
            final View view = LayoutInflater.from(mCard.getContext()).inflate(layoutId, content, false);
            content.addView(view);
            return view;
        }

        /**
         * Cancels a pending separator, for example before a row that should sit flush under the
         * previous one.
         */
        public void forceNoSeparator() {
            mAddSeparatorNext = false;
        }

        /**
         * Read by the row helpers when deciding whether to show a row's own premium label.
         */
        public boolean isNotPremiumCard() {
            return !mPremiumCard;
        }
    }

    /**
     * Created with the activity on the main thread, so every delayed re-enable runs on the main
     * thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Re-enables the touch-area button 5 seconds after a send and hides its spinner.
     */
    Runnable mRunTouchAreasEnable = new Runnable() {
        @Override
        public void run() {
            // Enable the button back
            final Button button = findViewById(R.id.buttonTouchAreas);
            button.setEnabled(true);

            final ProgressBar progressbar = findViewById(R.id.buttonTouchAreasProgressBar);
            progressbar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Re-enables the premium sync button 5 seconds after a sync starts and hides its spinner.
     */
    Runnable mRunPremiumEnable = new Runnable() {
        @Override
        public void run() {
            // Enable the button back
            final Button button = findViewById(R.id.buttonSyncPremium);
            button.setEnabled(true);

            final ProgressBar progressbar = findViewById(R.id.syncPremiumProgressBar);
            progressbar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Refreshes the weather date and location, then re-enables the button. It runs 5 seconds after
     * an update or immediately on a throttled tap.
     */
    Runnable mRunWeatherEnable = new Runnable() {
        @Override
        public void run() {
            // Update dates
            updateLastWeatherDate();
            updateLastWeatherLocation();

            // Enable the button back
            final Button button = findViewById(R.id.buttonWeather);
            button.setEnabled(true);

            final ProgressBar progressbar = findViewById(R.id.weatherProgressBar);
            progressbar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Re-enables the fit connect button and hides its spinner after the delay set by
     * setFitButtonTo.
     */
    Runnable mRunButtonEnable = new Runnable() {
        @Override
        public void run() {
            // Enable the button back
            final Button button = findViewById(R.id.buttonConnectGoogleFit);
            button.setEnabled(true);

            final ProgressBar progressbar = findViewById(R.id.buttonConnectProgressBar);
            progressbar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Query the Google Fit API to get the latest permission state. Then update the UI with the
     * current permission state for fit.
     */
    private void updateUIFromFitnessPermission() {
        // Checks both the app-level fitness permission and the account's grants. When both hold,
        // the button is labelled disconnect and the widget permission labels are refreshed.
        // Otherwise it is labelled connect. Either way the button is re-enabled after 5 seconds.
        Logger.d(TAG, "buildCheckFitnessClient: ");
        FitnessOptions fitnessOptions = FitRequestActivity.getFitnessOptionsForRequest();
        GoogleSignInAccount account = GoogleSignIn.getAccountForExtension(this, fitnessOptions);
        // Both checks are needed: the permission can be held while the account grants were
        // revoked, and the other way round.
        if (FitRequestActivity.hasFitPermissionAccess(this) &&
                GoogleSignIn.hasPermissions(account, fitnessOptions)) {
            Logger.d(TAG, "Fitness permission are granted");
            setFitButtonTo(R.string.disconnectGoogleAccount, true);

            // Also verify if available to update widget
            for (int i = 0; i < mWidgetConfigKeys.size(); i++) {
                // Updates widget label with the missing permissions
                final String key = mWidgetConfigKeys.get(i);
                updateCheckPermForFit(key);
            }
        } else {
            Logger.d(TAG, "Fitness permission are revoked");
            setFitButtonTo(R.string.connectGoogleAccount, true);
        }
    }

    // Update button to add the reason
    private void setFitButtonTo(int reasonId, boolean enableLater) {
        // Without the fit row there is no button, and the method returns.
        final Button button = findViewById(R.id.buttonConnectGoogleFit);
        if (button == null) {
            return;
        }
        button.setText(reasonId);
        // Disables it until we have all data we need
        button.setEnabled(false);

        final ProgressBar progressbar = findViewById(R.id.buttonConnectProgressBar);
        progressbar.setIndeterminate(true);
        progressbar.setVisibility(View.VISIBLE);

        // Handles all fitness updates if needed
        mHandler.removeCallbacks(mRunButtonEnable);
        // Earlier timers are cancelled above, so the newest call decides. enableLater false leaves
        // the button disabled until a later call schedules a re-enable.
        if (enableLater) {
            mHandler.postDelayed(mRunButtonEnable, 5000);
        }
    }

    /**
     * Returns the public key associated with in app purchases
     *
     * @return The public key.
     */
    protected abstract String getInAppPurchasePublicKey();

    /**
     * Called on every permitted preset button tap; the returned fragment is shown under the tag
     * "dialogLoad" and hands a loaded preset back through applyPreset.
     */
    protected abstract AbstractPresetFragment getPresetFragmentInstance();

    /**
     * Called when a switch value has changed, for subclasses
     */
    protected void onSwitchChange(String key) {
    }
}
