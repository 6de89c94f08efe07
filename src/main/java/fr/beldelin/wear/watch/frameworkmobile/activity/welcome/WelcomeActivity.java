/*
 * Runs a first-launch introduction as a series of swipeable slides, built only after the remote
 * configuration has loaded. The slide list holds slide-type ids that double as indexes into the
 * title, description, color and image resource arrays, so the adapter, the dots and the navigation
 * checks all look types up through that list. The weather, notification permission and ad consent
 * slides lock forward swiping until the next button or a blocked swipe triggers the matching
 * request, whose result then unlocks the pager. Tapping the button on the last slide refreshes the
 * battery data, marks the first launch done and opens the configuration screen.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.data.BatterySequence;
import fr.beldelin.wear.watch.frameworkmobile.data.WeatherSequence;
import fr.beldelin.wear.watch.frameworkmobile.utils.ConfigHelper;
import fr.beldelin.wear.watch.frameworkmobile.utils.IABHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * <p>
 * This class handle Welcome Activity which will be displayed on phone when the watchface will be installed
 * The purpose is to explain the watchface by several slides
 * <p>
 * slides : logo, watch side explanations, weather (asks for location permission and directly updates weather if granted),
 * notification permission, premium functionality, consent form and done
 * slides asking for a permission or a consent block the finger swipe until it has been handled
 * in ad mode, the consent form slide is added while the user goes through the slides
 * </p>
 */

public class WelcomeActivity extends AppCompatActivity implements IntroViewPager.OnNextPageRequestedListener {

    private static final String TAG = "AbstractWelcomeActivity";
    /**
     * Request code passed to requestPermissions for the location request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ID_WEATHER_PERMISSION = 100;

    /**
     * Slide type ids: each is used both as a list entry and as the index into the welcome resource
     * arrays, so the values follow the order of those arrays, not the display order (WEAR2 is
     * shown before WEAR1).
     */
    public static final int WELCOME_SLIDE_LOGO = 0;
    public static final int WELCOME_SLIDE_WEAR1 = 2;
    public static final int WELCOME_SLIDE_WEAR2 = 1;
    public static final int WELCOME_SLIDE_WEATHER = 3;

    public static final int WELCOME_SLIDE_IAB = 5;

    public static final int WELCOME_SLIDE_NOTIF = 4;
    public static final int WELCOME_SLIDE_DONE = 7;
    public static final int WELCOME_SLIDE_PREMIUM = 6;
    private Button mBtnNext;
    private IntroViewPager mViewPager;
    private IABHelper mIABHelper;

    private LinearLayout mDotsLayout;
    /**
     * Slide types in display order; null until the configuration callback fills it, and it may
     * grow by one consent slide while the user pages through.
     */
    private ArrayList<Integer> mSlidesToDisplay;
    private ProgressBar mProgressBar;
    /**
     * Set once the consent slide has been inserted, so the page listener adds it at most once.
     */
    private boolean mConsentAdded = false;
    /**
     * Set when the consent form has been shown from a blocked swipe; until then the consent slide
     * counts as unresolved and stays locked.
     */
    private boolean mConsentDone = false;
    /**
     * True only when the app is ad based; narrowed in the config callback so that it also requires
     * AdMob to be activated or this package to be forced.
     */
    private boolean mWithIAB = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prompts the user to install or update Google Play Services when they are not available;
        // any failure is only logged, so the welcome flow still opens.
        try {
            GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
            final int apiAvailable = googleApi.isGooglePlayServicesAvailable(this);
            if (apiAvailable != ConnectionResult.SUCCESS) {
                googleApi.makeGooglePlayServicesAvailable(this);
            }
        } catch (Exception e) {
            Logger.e(TAG, "onCreate: Google Play Services Available exception", e);
        }

        // Subscribes this device to the "watchface" messaging topic each time this screen is
        // created.
        FirebaseMessaging.getInstance().subscribeToTopic("watchface");

        Firebase.getInstance().logEvent("welcome","open");

        // Lets the content lay out behind the status bar, which changeStatusBarColor then makes
        // transparent.
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );

        // if app in ad mode, prepare consent form if needed
        if (AbstractApplication.getInstance().isAdBased()) {
            // Starting the consent check here lets the page listener later ask hasConsentForm when
            // it decides whether to insert the consent slide.
            mWithIAB = true;
            mIABHelper = new IABHelper(this, false);
            mIABHelper.checkConsentFormAvailable();
        }
        setContentView(R.layout.activity_welcome);

        mProgressBar = findViewById(R.id.progress_pending);
        mViewPager = findViewById(R.id.view_pager);
        mDotsLayout = findViewById(R.id.layoutDots);
        mBtnNext = findViewById(R.id.btn_next);

        changeStatusBarColor();
        mViewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        mViewPager.setOnNextPageRequestedListener(this);

        // on slide next button
        mBtnNext.setOnClickListener(v -> {

            // The pager position indexes mSlidesToDisplay, which holds slide types; the type
            // decides whether a tap requests a permission or consent instead of advancing.
            int lastIndex = mViewPager.getCurrentItem();

            int nextIndex = lastIndex + 1;
            // On any position but the last, the tap advances unless the slide still needs its
            // permission or consent. For example, on a weather slide without permission the tap
            // only starts the location request, and the pager moves on a later tap once
            // mPermissionWeather is true.
            if (nextIndex < mSlidesToDisplay.size()) {
                int icurrent = mSlidesToDisplay.get(lastIndex);
                if (icurrent == WELCOME_SLIDE_WEATHER && !mPermissionWeather) {
                    checkWeatherPermission();
                } else if (icurrent == WELCOME_SLIDE_NOTIF && !mPermissionNotif) {
                    checkNotifPermission();
                } else if (icurrent ==  WELCOME_SLIDE_IAB && mWithIAB) {
                    // While a form exists and consent is not done, the tap shows the consent form
                    // instead of advancing.
                    if ( mIABHelper.hasConsentForm() && !mConsentDone) {
                        mIABHelper.showConsentForm();
                    } else {
                        mViewPager.setCurrentItem(nextIndex);
                    }
                } else {
                    mViewPager.setCurrentItem(nextIndex);
                }
            } else {
                // The last slide's button ends the introduction.
                Logger.d(TAG, "install done: update phone battery now");
                BatterySequence.updateNow();
                Firebase.getInstance().logEvent("welcome","finish");
                launchHomeScreen();
            }
        });
        // The pager stays hidden behind the progress bar until the configuration is loaded,
        // because the slide list and the ad decision depend on it.
        mViewPager.setVisibility(View.GONE);
        ConfigHelper.getInstance().init(new ConfigHelper.ConfigInitListener() {
            @Override
            public void onConfigLoaded(final boolean reload) {
                // The callback can arrive after the activity is closing; in that case its views
                // are not touched.
                if (!WelcomeActivity.this.isFinishing() && !WelcomeActivity.this.isDestroyed()) {

                    String packkage = AbstractMobileApplication.getInstance().getShortPackageName();

                    // Bitwise AND of two 0/1 flags: the result is 1 only if AdMob is activated or
                    // the short package name is in the forced list, and the app was ad based in
                    // onCreate. For example, an ad-based app with AdMob off and its package not
                    // forced gives 0 & 1 = 0, so no consent slide will be added.
                    byte admob = (byte) (((ConfigHelper.CONFIG_BOOLEAN_ID.ADMOB_ACTIVATED.get()
                            || ConfigHelper.CONFIG_STRING_ID.ADMOB_PACKAGES_FORCED.contains(packkage )) ? 1 : 0) & (mWithIAB ? 1 :0));
                    mWithIAB = (admob & 1) != 0;

                    // Slides are built only here, so the listener, the adapter, the button and the
                    // dots all rely on this callback having run.
                    mSlidesToDisplay = getSlides();

                    mProgressBar.setVisibility(View.GONE);
                    MyViewPagerAdapter pagerAdapter = new MyViewPagerAdapter();
                    mViewPager.setAdapter(pagerAdapter);
                    mViewPager.setVisibility(View.VISIBLE);
                    mBtnNext.setVisibility(View.VISIBLE);
                    // onPageSelected is not called for the initial page, so the dots for page 0
                    // are drawn here.
                    addBottomDots(0);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks Play Services each time the screen comes back to the foreground, for example
        // after the user leaves for the install or update prompt.
        try {
            GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
            final int apiAvailable = googleApi.isGooglePlayServicesAvailable(this);
            if (apiAvailable != ConnectionResult.SUCCESS) {
                googleApi.makeGooglePlayServicesAvailable(this);
            }
        } catch (Exception e) {
            Logger.e(TAG, "onResume: Google Play Services Available exception", e);
        }

    }

    /**
     * Builds the base slide order: logo, the two wear slides, weather when isWeatherBased() is
     * true, notification on Android 13 and later, premium when isPremiumBased() is true, and done
     * last. On Android 12 with weather and premium it yields [0, 1, 2, 3, 6, 7]. The consent slide
     * is never in this list; the page listener inserts it.
     */
    protected ArrayList<Integer> getSlides() {
        ArrayList<Integer> slides = new ArrayList<>();

        slides.add(WELCOME_SLIDE_LOGO);
        slides.add(WELCOME_SLIDE_WEAR2);
        slides.add(WELCOME_SLIDE_WEAR1);

        if (AbstractApplication.getInstance().isWeatherBased()) {
            slides.add(WELCOME_SLIDE_WEATHER);
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip this slide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            slides.add(WELCOME_SLIDE_NOTIF);
        }

        if (AbstractApplication.getInstance().isPremiumBased()) {
            slides.add(WELCOME_SLIDE_PREMIUM);
        }
        // no need to add ads slide, it will be added automatically if user change slide

        slides.add(WELCOME_SLIDE_DONE);

        return slides;
    }

    /**
     * Becomes true once notification permission is granted, or is declined with no rationale to
     * show; either way it unlocks the notification slide.
     */
    private boolean mPermissionNotif = false;
    /**
     * Registered in a field initializer, so registration happens while the activity is constructed
     * and before it starts, as the Activity Result API requires. A denial that still allows a
     * rationale keeps the slide locked and shows an explanation.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    mPermissionNotif = true;
                    mViewPager.canSwipe(true);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, POST_NOTIFICATIONS)) {
                        // explain to user to authorize it
                        PermissionHelper.displayInfoToUser(this, Collections.singletonList(POST_NOTIFICATIONS));
                    } else {
                        // not granted, but let the user go on
                        mPermissionNotif = true;
                        mViewPager.canSwipe(true);
                    }
                }
            });

    /**
     * Below API 33 there is nothing to request, so the slide unlocks at once; otherwise the
     * request is launched only when the permission is missing.
     */
    private void checkNotifPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(POST_NOTIFICATIONS);
            } else {
                mPermissionNotif = true;
                mViewPager.canSwipe(true);
            }
        } else {
            mPermissionNotif = true;
            mViewPager.canSwipe(true);
        }
    }
    private boolean mPermissionWeather = false;
    /**
     * Either fine or coarse location is enough. Only when both are missing does it ask for both;
     * otherwise it unlocks the slide and starts a weather update at once.
     */
    private void checkWeatherPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_ID_WEATHER_PERMISSION);
        } else {
            mPermissionWeather = true;
            mViewPager.canSwipe(true);
            // if weather permission granted, directly update weather !
            Logger.d(TAG, "checkWeatherPermission: location already granted, update weather now");
            WeatherSequence.updateNow();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_ID_WEATHER_PERMISSION: {
                // If request is cancelled, the result arrays are empty: no grant, the slide stays locked.
                if (grantResults.length == 0) {
                    break;
                }
                // Only the first result is read; it belongs to ACCESS_COARSE_LOCATION, the first
                // permission requested in checkWeatherPermission.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mPermissionWeather = true;
                    mViewPager.canSwipe(true);
                    // if weather permission granted, directly update weather !
                    Logger.d(TAG, "onRequestPermissionsResult: location granted, update weather now");
                    WeatherSequence.updateNow();
                } else {
                    if (permissions.length>0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        // explain to user to authorize it
                        PermissionHelper.displayInfoToUser(this, Arrays.asList(permissions));
                    } else {
                        // not granted, but let the user go on
                        Logger.d(TAG, "onRequestPermissionsResult: location not granted, no update weather...");
                        // Here mPermissionWeather only means the question has been handled, not
                        // that location was granted.
                        mPermissionWeather = true;
                        mViewPager.canSwipe(true);
                    }
                }
            }
        }
    }

    /**
     * View pager page change listener
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        // Runs on each page change: redraws the dots, locks swiping on an unresolved slide,
        // inserts the consent slide when needed and sets the button label.
        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);
            int current = mSlidesToDisplay.get(position);

            // Each term is a plain comparison, so the non-short-circuit | gives the same result as
            // ||; at most one term can match because a slide has a single type.
            boolean block = (current == WELCOME_SLIDE_WEATHER && !mPermissionWeather)
                    | (current == WELCOME_SLIDE_IAB && !mConsentDone)
                    | (current == WELCOME_SLIDE_NOTIF  && !mPermissionNotif);
            mViewPager.canSwipe(!block);
            // last is the index where the consent slide goes: before done, or before premium when
            // isPremiumBased() is true.
            int last = mSlidesToDisplay.size() - 1;
            if (AbstractApplication.getInstance().isPremiumBased()) {
                last--;
            }

            // The slide is inserted when the user reaches the page two before that index. For
            // example, with slides [0, 1, 2, 4, 6, 7] in a premium app, last is 6 - 1 - 1 = 4, so
            // at position 2 the list becomes [0, 1, 2, 4, 5, 6, 7].
            if (position ==  last - 2 && mWithIAB && mIABHelper.hasConsentForm() && !mConsentAdded) {
                mConsentAdded = true;
                // notifyDataSetChanged makes the pager pick up the new count from getCount; the
                // new slide lies ahead of the current page.
                mSlidesToDisplay.add(last, WELCOME_SLIDE_IAB);
                mViewPager.getAdapter().notifyDataSetChanged();
            }
            // changing the next button text 'NEXT' / 'START'
            if (position == (mSlidesToDisplay.size() - 1)) {
                mBtnNext.setText(getString(R.string.start));
            } else {
                mBtnNext.setText(getString(R.string.next));
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /*
     * viewpager adapter
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        public MyViewPagerAdapter() {
        }

        @SuppressLint("SetTextI18n")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is built for the slide type at its position, not for the position itself;
            // every resource array is indexed by that type.
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            String[] title = getResources().getStringArray(R.array.welcome_title_pager);
            String[] desc = getResources().getStringArray(R.array.welcome_desc_pager);

            int type = mSlidesToDisplay.get(position);

            View view = layoutInflater.inflate(R.layout.welcome_slide, container, false);
            TextView title2 = view.findViewById(R.id.title);
            TextView desc2 = view.findViewById(R.id.desc);
            ImageView background = view.findViewById(R.id.preview);
            ImageView image = view.findViewById(R.id.image);

            // Only the logo title is a format string; it is filled with the string from the
            // theme's appName attribute.
            if (type == WELCOME_SLIDE_LOGO) {
                TypedValue value = new TypedValue();
                WelcomeActivity.this.getTheme().resolveAttribute(R.attr.appName, value, true);
                title2.setText(String.format(title[type], value.string.toString()));
            } else {
                title2.setText(title[type]);
            }
            // The preview image is shown only on the logo and premium slides.
            if (type == WELCOME_SLIDE_LOGO || type == WELCOME_SLIDE_PREMIUM) {
                background.setVisibility(View.VISIBLE);
            } else {
                background.setVisibility(View.GONE);
            }

            view.setBackgroundColor(getResources().getIntArray(R.array.welcome_array_background)[type]);
            TypedArray array = getResources().obtainTypedArray(R.array.welcome_array_images);
            // Each entry of the images array must be a bitmap drawable, or the cast fails; the
            // typed array is recycled once the drawable has been read.
            BitmapDrawable drawable = (BitmapDrawable) array.getDrawable(type);
            array.recycle();
            image.setImageDrawable(drawable);

            desc2.setText(desc[type]);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return mSlidesToDisplay.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    /**
     * Adding few dots at the bottom of the screen
     */
    private void addBottomDots(int currentPage) {
        // Rebuilds every dot on each call, after removing the old ones: one bullet per slide,
        // including an inserted consent slide.
        int dotsCount = mSlidesToDisplay.size();
        TextView[] dots = new TextView[dotsCount];

        // Both colors are taken from the current slide's type, so the whole row changes color with
        // the slide; only the current page's dot uses the active color.
        int slide = mSlidesToDisplay.get(currentPage);
        int[] activeColors = getResources().getIntArray(R.array.welcome_array_dot_active);
        int[] inactiveColors = getResources().getIntArray(R.array.welcome_array_dot_inactive);
        mDotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor( i == currentPage ? activeColors[slide]:inactiveColors[slide]);
            mDotsLayout.addView(dots[i]);
        }
    }

    /**
     * Mark the first launch as done and launch the config screen
     */
    private void launchHomeScreen() {
        // Clears the first-launch flag in WelcomeSession; the activity is then finished, so Back
        // does not return to the introduction.
        WelcomeSession welcomeSession = new WelcomeSession(getApplicationContext());
        welcomeSession.setFirstTimeLaunch(false);
        // The target activity class comes from the application through getConfigClass().
        startActivity(new Intent(WelcomeActivity.this,  AbstractMobileApplication.getInstance().getConfigClass()));
        finish();
    }

    /**
     * Change status bar color
     */
    private void changeStatusBarColor() {
        Window window = getWindow();
        // setStatusBarColor takes effect only when the window draws system bar backgrounds, so the
        // flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    public void onRequestedNextPageBlocked() {
        Logger.d(TAG, "onRequestedNextPageBlocked: ");
        // Called by IntroViewPager when a forward swipe is refused on a locked slide; it runs the
        // same permission checks as the next button.
        int lastIndex = mViewPager.getCurrentItem();
        int icurrent = mSlidesToDisplay.get(lastIndex);
        if (icurrent == WELCOME_SLIDE_WEATHER && !mPermissionWeather) {
            checkWeatherPermission();
        } else if (icurrent == WELCOME_SLIDE_NOTIF && !mPermissionNotif) {
            checkNotifPermission();
        } else if (icurrent ==  WELCOME_SLIDE_IAB && mWithIAB) {
           if ( mIABHelper.hasConsentForm() && !mConsentDone) {
               mIABHelper.showConsentForm();
               // Unlike the next button, this path marks consent as done as soon as the form is
               // shown, so a later tap on next advances; swiping itself is unlocked by the delayed
               // call.
               mConsentDone = true;
               // add a delay of 2s, to not be instantly allowed to switch
               mViewPager.postDelayed(()->mViewPager.canSwipe(true), 2000L);
           }
        }
    }
}
