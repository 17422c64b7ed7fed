/*
 * Runs the home screen: on creation it sizes and loads an adaptive banner, gathers ad consent,
 * clears a hidden work folder and wires six animated buttons. Start and Creations record a pending
 * action in pendingAction and hand off to listener classes that request storage and microphone
 * permissions before navigating; onRequestPermissionsResult reads that same field to resume the
 * flow when a system permission result arrives. An exit ad task starts once storage access exists
 * and a network is up. Back opens ExitActivity, whose result under request code 40 finishes this
 * screen. onDestroy disposes the RxJava work and releases ad and exit resources.
 */
package com.velradex.video.editor.maker.all.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import utils.NetworkUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velradex.video.editor.maker.all.DrawableTintHelper;
import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.StoragePathHelper;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;
import com.velradex.video.editor.maker.all.exitpage_new.ExitActivity;
import com.velradex.video.editor.maker.all.exitpage_new.ExitTask;

import app.permission.PermissionHelper;
import consent.ConsentHelper;
import exit.ExitListener;
import preferences.PreferenceHelper;

import java.io.File;
import java.io.IOException;

public class LauncherActivity extends AppCompatActivity {

    /**
     * Which flow a permission result should resume: -1 none yet, 1 from Start (menu), 2 from
     * Creations. It is set only on click and never reset, so later permission results replay the
     * last chosen flow.
     */
    private int pendingAction = -1;

    private FrameLayout adContainer;
    private ImageView consentImageView;
    private FrameLayout blockerLayout;
    private AdView adView;

    private ImageButton startButton;
    private ImageButton creationsButton;
    private ImageButton moreAppsButton;
    private ImageButton rateUsButton;
    private ImageButton photogButton;
    private ImageButton videoRecorderButton;

    private Animation startButtonAnimation;
    private Animation creationsButtonAnimation;
    private Animation moreAppsButtonAnimation;
    private Animation rateUsButtonAnimation;
    private Animation photogButtonAnimation;
    private Animation videoRecorderButtonAnimation;

    /**
     * Static flag set by the exit listener when the exit ad is shown and read through
     * isExitAdShown; being static, it is shared by every instance of this activity.
     */
    static boolean exitAdShown;
    /**
     * Holds the MediaStore query subscription from checkMyVideosAndOpen so onDestroy can dispose
     * it and stop its callbacks from reaching a destroyed activity.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private ExitListener exitListener;
    private ExitTask exitTask;

    /**
     * Exit ad work starts only with a network; this is called from onCreate when storage is
     * already granted and again from the storage permission callbacks.
     */
    private void startExitAdIfOnline() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            startExitAd();
        }
    }

    /**
     * Empties the hidden .MyVideoEditor folder under the storage path on every launch, deleting
     * each direct entry and its MediaStore row. Nothing recurses into subfolders, and any error is
     * printed while the launch continues.
     */
    private void deleteAppFolderFiles() {
        try {
            String path = StoragePathHelper.getStoragePath(getApplicationContext());
            File appFolder = new File(path + "/.MyVideoEditor");
            if (appFolder.isDirectory()) {
                String[] files = appFolder.list();
                // list() returns null when the folder can't be read, hence the guard before
                // looping.
                if (files != null && files.length > 0) {
                    for (String file : files) {
                        File targetFile = new File(appFolder, file);
                        if (targetFile.exists()) {
                            targetFile.delete();
                            // Removing the index row keeps MediaStore queries from returning the
                            // deleted file.
                            deleteFromMediaStore(getContentResolver(), targetFile);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Deletes the MediaStore Files row whose _data column equals the file's path, trying the
     * canonical path first and falling back to the absolute one if getCanonicalPath throws. For
     * example, a file built as new File(dir, "../x.mp4") keeps the ".." in its absolute path while
     * its canonical path resolves it, so a row stored under either form is found.
     */
    public static void deleteFromMediaStore(ContentResolver contentResolver, File file) {
        String filePath;
        try {
            filePath = file.getCanonicalPath();
        } catch (IOException exception) {
            filePath = file.getAbsolutePath();
        }
        // The "external" Files URI covers every media type, not only video, so any indexed file in
        // the folder can match.
        Uri mediaStoreUri = MediaStore.Files.getContentUri("external");
        int rowsDeleted = contentResolver.delete(mediaStoreUri, "_data=?", new String[]{filePath});
        // Retry with the absolute path when the canonical one matched no row
        if (rowsDeleted == 0) {
            String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(filePath)) {
                contentResolver.delete(mediaStoreUri, "_data=?", new String[]{absolutePath});
            }
        }
    }

    /**
     * Computes the adaptive banner size from the screen width in dp and stores it in the shared
     * ads manager, where loadBannerAd reads it. Example: 1080 px wide at density 2.75 gives 392.7,
     * which the int cast truncates to 392 dp.
     */
    private void setupBannerAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float density = displayMetrics.density;
        int adWidth = (int) (displayMetrics.widthPixels / density);
        VideoEditorApplication.getInstance().getAdsManager().setBannerAdSize(
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getApplicationContext(), adWidth));
    }

    /**
     * Emits a single empty string only to start the background chain in checkMyVideosAndOpen;
     * hasMyVideoEditorVideos ignores the value.
     */
    private static io.reactivex.Observable<String> emptyStringSource() {
        return io.reactivex.Observable.just("");
    }

    /**
     * Lets other classes check whether the exit ad has been shown, through the static flag.
     */
    public static boolean isExitAdShown() {
        return exitAdShown;
    }

    /**
     * Marks the menu flow as pending, then plays the bounce; MenuNavigationListener continues with
     * permissions and navigation when the bounce ends.
     */
    private void onStartClicked(View view) {
        pendingAction = 1;
        startButton.startAnimation(startButtonAnimation);
        startButtonAnimation.setAnimationListener(new MenuNavigationListener(this));
    }

    /**
     * Same pattern as onStartClicked with pending action 2; CreationsNavigationListener ends in
     * checkMyVideosAndOpen.
     */
    private void onCreationsClicked(View view) {
        pendingAction = 2;
        creationsButton.startAnimation(creationsButtonAnimation);
        creationsButtonAnimation.setAnimationListener(new CreationsNavigationListener(this));
    }

    /**
     * Creates a fresh listener and ExitTask and starts the task; each call replaces the references
     * that onDestroy later uses for cleanup.
     */
    private void startExitAd() {
        exitListener = new ExitListener() {
            @Override
            public void onExitAdShown() {
                // Only this callback writes the static flag; dismissal leaves it as it is.
                LauncherActivity.exitAdShown = true;
            }

            @Override
            public void onExitAdDismissed() {
                // No additional action required
            }
        };
        exitTask = new ExitTask(getApplicationContext(), exitListener);
        exitTask.start();
    }

    /**
     * Decides how to open CreationsActivity: the MediaStore query runs on an IO thread and the
     * Boolean comes back on the main thread. Both outcomes request storage, then microphone
     * permission; when saved videos exist an interstitial is shown first and CreationsActivity
     * opens from its callback, otherwise it opens at once. Package-private so
     * CreationsNavigationListener can call it.
     */
    final void checkMyVideosAndOpen() {
        try {
            // subscribeOn moves the query off the main thread; observeOn brings the result back so
            // permission dialogs and startActivity run on the UI thread. The disposable is kept
            // for onDestroy.
            disposables.add(emptyStringSource()
                    .map(value -> hasMyVideoEditorVideos(value))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(new io.reactivex.observers.DisposableObserver<Boolean>() {

                        @Override
                        protected void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onNext(Boolean hasVideos) {
                            if (hasVideos) {
                                PermissionHelper.requestStoragePermission(LauncherActivity.this, () -> {
                                    requestMicrophoneThenShowAd();
                                });
                            } else {
                                PermissionHelper.requestStoragePermission(LauncherActivity.this, () -> {
                                    requestMicrophoneThenOpen();
                                });
                            }
                        }

                        // Left empty: hasMyVideoEditorVideos catches its own query exceptions and
                        // returns FALSE, so query failures arrive in onNext as false.
                        @Override
                        public void onError(Throwable error) {
                        }

                        @Override
                        public void onComplete() {
                        }

                        private void requestMicrophoneThenShowAd() {
                            PermissionHelper.requestMicrophonePermission(LauncherActivity.this, () -> {
                                showAdThenOpenCreations();
                            });
                        }

                        private void requestMicrophoneThenOpen() {
                            PermissionHelper.requestMicrophonePermission(LauncherActivity.this, () -> {
                                openCreationsNow();
                            });
                        }

                        private void showAdThenOpenCreations() {
                            // The 1 is forwarded to the ads manager unchanged; CreationsActivity
                            // opens from the callback rather than right after this call.
                            VideoEditorApplication.getInstance().getAdsManager().showInterstitialAd(() -> {
                                openCreations();
                            }, 1);
                        }

                        private void openCreations() {
                            try {
                                Intent intent = new Intent(getApplicationContext(), CreationsActivity.class);
                                startActivity(intent);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }

                        // Builds the same intent as openCreations but runs directly after
                        // permissions, with no interstitial.
                        private void openCreationsNow() {
                            try {
                                Intent intent = new Intent(getApplicationContext(), CreationsActivity.class);
                                startActivity(intent);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    })
            );
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns TRUE when MediaStore holds at least one video in the bucket named MyVideoEditor; a
     * null cursor, zero rows or any exception give FALSE. The cursor is closed on both the found
     * and the empty path, and the sort order does not affect the count check.
     */
    private Boolean hasMyVideoEditorVideos(String ignored) {
        try {
            String bucketName = "MyVideoEditor";
            Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"_id", "_display_name"},
                    "bucket_display_name=? ",
                    new String[]{bucketName},
                    "datetaken DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                return Boolean.TRUE;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Loads the banner only when consent allows ad requests; without a network the container is
     * hidden. The consent callbacks call this again, so any earlier AdView is destroyed before a
     * new one is built.
     */
    private void loadBannerAd() {
        if (!VideoEditorApplication.getInstance().getConsentHelper().canRequestAds()) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            adContainer.setVisibility(View.GONE);
            return;
        }
        // Posted to run on the main thread after the current setup pass; the cast below requires
        // the container's parent to be a RelativeLayout.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                if (VideoEditorApplication.getInstance().getAdsManager().getBannerAdSize() != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
                    // Reserving the banner's pixel height before the ad loads keeps the layout
                    // from shifting when the ad appears.
                    layoutParams.height = VideoEditorApplication.getInstance().getAdsManager()
                            .getBannerAdSize().getHeightInPixels(getApplicationContext());
                    adContainer.setLayoutParams(layoutParams);
                    if (adView != null) {
                        adView.destroy();
                    }
                    adView = new AdView(getApplicationContext());
                    adView.setAdUnitId(getString(R.string.banner_id));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.setAdSize(VideoEditorApplication.getInstance().getAdsManager().getBannerAdSize());
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // The ad can finish loading after the activity began finishing or was
                            // destroyed; view changes are skipped in that case.
                            if (!isFinishing() && !isChangingConfigurations() && !isDestroyed()) {
                                // Clearing first keeps a single banner in the container across
                                // repeated loads.
                                adContainer.removeAllViews();
                                // Hidden, then made visible as the slide-in animation starts, so
                                // the banner enters from the bottom.
                                adView.setVisibility(View.GONE);
                                adContainer.addView(adView);
                                Animation slideBottomIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_bottom_in);
                                slideBottomIn.setStartOffset(0);
                                adView.startAnimation(slideBottomIn);
                                adView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    // Without a banner size there is nothing to size or load, so the container is
                    // hidden.
                    adContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shows a full-screen blocker with a white-tinted spinner while the consent library refreshes
     * consent info, and hides it when the callback arrives, whatever the error.
     */
    private void setupConsentDialog() {
        try {
            blockerLayout.setVisibility(View.VISIBLE);
            ProgressBar progressBar = findViewById(R.id.block_progress_bar);
            Drawable drawable = progressBar.getIndeterminateDrawable();
            DrawableTintHelper.tint(drawable, getResources().getColor(R.color.White));
            VideoEditorApplication.getInstance().getConsentHelper().requestConsentInfo(this,
                    new ConsentHelper.ConsentCallback() {
                        @Override
                        public void onConsentResult(com.google.android.ump.FormError error) {
                            blockerLayout.setVisibility(View.GONE);
                            if (VideoEditorApplication.getInstance().getConsentHelper().canRequestAds()) {
                                SharedPreferences preferences = PreferenceHelper.getPreferences(getApplicationContext());
                                // The can_request_ads preference makes enabling a one-time step:
                                // ads are enabled and the banner loaded only on the first callback
                                // that finds consent granted while the flag is still false.
                                if (!preferences.getBoolean("can_request_ads", false)) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("can_request_ads", true);
                                    editor.apply();
                                    VideoEditorApplication.getInstance().getAdsManager().enableAds();
                                    loadBannerAd();
                                }
                            }
                            // The privacy options icon is shown only when GDPR applies and the
                            // consent library reports that privacy options are required.
                            if (VideoEditorApplication.getInstance().isGdprApplies() && VideoEditorApplication.getInstance().getConsentHelper().isPrivacyOptionsRequired()) {
                                consentImageView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 40 is the ExitActivity launched from onBackPressed; the result code is not
        // checked, so any return, including a cancel, finishes this screen.
        if (requestCode == 40) {
            try {
                finish();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Back does not finish directly because super is not called; it flags the exit ad and opens
     * ExitActivity, and onActivityResult closes this screen when that activity returns.
     */
    @Override
    public void onBackPressed() {
        VideoEditorApplication.getInstance().getAdsManager().setShowExitAd(true);
        Intent intent = new Intent(getApplicationContext(), ExitActivity.class);
        startActivityForResult(intent, 40);
    }

    /**
     * Order matters here: setupBannerAdSize runs before loadBannerAd reads the size, and
     * adContainer is looked up just before loadBannerAd uses it. All setup after setContentView
     * shares one try block, so an exception skips every remaining step, including the button
     * listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher2);
        try {
            PermissionHelper.setupPermissions(this, getString(R.string.app_name));
            setupBannerAdSize();
            // Without storage access the exit ad waits; the permission result callbacks start it
            // once access is granted.
            if (PermissionHelper.isStorageGranted(this)) {
                startExitAdIfOnline();
            }
            consentImageView = findViewById(R.id.user_consent_image_view);
            blockerLayout = findViewById(R.id.blocker_layout);
            // Each button gets its own Animation instance, so a listener set on one does not
            // affect the others.
            startButtonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            creationsButtonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            moreAppsButtonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            rateUsButtonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            photogButtonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            videoRecorderButtonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            startButton = findViewById(R.id.start);
            creationsButton = findViewById(R.id.creations);
            moreAppsButton = findViewById(R.id.more_apps);
            rateUsButton = findViewById(R.id.rateus);
            photogButton = findViewById(R.id.photog);
            videoRecorderButton = findViewById(R.id.video_recorder);
            // Runs on the main thread during startup, before any ad loading.
            deleteAppFolderFiles();
            adContainer = findViewById(R.id.ad_view_container);
            loadBannerAd();
            startButton.setOnClickListener(view -> {
                onStartClicked(view);
            });
            creationsButton.setOnClickListener(view -> {
                onCreationsClicked(view);
            });
            // The remaining four buttons bounce and then open a fixed address with ACTION_VIEW in
            // onAnimationEnd; a failed launch, such as no app to handle it, is printed and
            // ignored.
            moreAppsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moreAppsButton.startAnimation(moreAppsButtonAnimation);
                    // A new listener is attached on every click and replaces the old one, so each
                    // animation end triggers one launch.
                    moreAppsButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(getString(R.string.more_apps_from_visu_entertainment)));
                                startActivity(intent);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                }
            });
            rateUsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rateUsButton.startAnimation(rateUsButtonAnimation);
                    rateUsButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(getString(R.string.app_url_for_rate_us)));
                                startActivity(intent);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                }
            });
            photogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photogButton.startAnimation(photogButtonAnimation);
                    photogButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.photog.frames&hl=en"));
                                startActivity(intent);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                }
            });
            videoRecorderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    videoRecorderButton.startAnimation(videoRecorderButtonAnimation);
                    videoRecorderButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.screen.recorder.all&hl=en"));
                                startActivity(intent);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                }
            });
            // Called after consentImageView was found, so the consent callback can show the
            // privacy icon.
            setupConsentDialog();
            // Tapping the privacy icon hides it and clears can_request_ads before showing the
            // consent form. If ads are still allowed after dismissal, the one-time enable-and-load
            // block runs again and the banner is rebuilt.
            consentImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        consentImageView.setVisibility(View.GONE);
                        SharedPreferences preferences = PreferenceHelper.getPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("can_request_ads", false);
                        editor.apply();
                        VideoEditorApplication.getInstance().getConsentHelper().showConsentForm(LauncherActivity.this, new com.google.android.ump.ConsentForm.OnConsentFormDismissedListener() {
                            @Override
                            public void onConsentFormDismissed(com.google.android.ump.FormError error) {
                                // Same one-time check as in setupConsentDialog, reading the flag
                                // that was cleared just before the form opened.
                                if (VideoEditorApplication.getInstance().getConsentHelper().canRequestAds()) {
                                    if (!preferences.getBoolean("can_request_ads", false)) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putBoolean("can_request_ads", true);
                                        editor.apply();
                                        VideoEditorApplication.getInstance().getAdsManager().enableAds();
                                        loadBannerAd();
                                    }
                                }
                            }
                        });
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Disposes the pending MediaStore subscription first, then releases the ads manager, stops and
     * clears the exit task, and destroys the banner. The null checks cover an onCreate that failed
     * part way.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
        try {
            VideoEditorApplication.getInstance().getAdsManager().release();
            if (exitTask != null) {
                try {
                    exitTask.join();
                    exitTask.cancel();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                exitTask = null;
            }
            if (exitListener != null) {
                exitListener = null;
            }
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Routes system permission results through PermissionHelper and resumes whichever flow
        // pendingAction names; storage grants also start the exit ad when online.
        PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults,
                new PermissionHelper.PermissionResultListener() {
                    @Override
                    public void onPermissionGranted(PermissionHelper.PermissionType permissionType) {
                        // Every storage type, including the two Android 13 read variants, counts
                        // as storage access for the exit ad.
                        if (permissionType == PermissionHelper.PermissionType.WRITE ||
                                permissionType == PermissionHelper.PermissionType.READ ||
                                permissionType == PermissionHelper.PermissionType.READ_13_VIDEO ||
                                permissionType == PermissionHelper.PermissionType.READ_13) {
                            try {
                                startExitAdIfOnline();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onReadStorageGranted() {
                        // Read access is treated the same as write access.
                        onWriteStorageGranted();
                    }

                    @Override
                    public void onWriteStorageGranted() {
                        try {
                            startExitAdIfOnline();
                            // pendingAction 1 (Start) asks for the microphone, then shows an
                            // interstitial and opens MenuActivity from its callback; 2 (Creations)
                            // reruns checkMyVideosAndOpen, which asks for permissions again before
                            // navigating.
                            if (pendingAction == 1) {
                                PermissionHelper.requestMicrophonePermission(LauncherActivity.this,
                                        new PermissionHelper.PermissionCallback() {
                                            @Override
                                            public void onPermissionsReady() {
                                                VideoEditorApplication.getInstance().getAdsManager().showInterstitialAd(() -> {
                                                    openMenu();
                                                }, 1);
                                            }

                                            private void openMenu() {
                                                try {
                                                    Intent menuIntent = new Intent(getApplicationContext(), MenuActivity.class);
                                                    startActivity(menuIntent);
                                                } catch (Exception exception) {
                                                    exception.printStackTrace();
                                                }
                                            }
                                        });
                            } else if (pendingAction == 2) {
                                try {
                                    checkMyVideosAndOpen();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onContactsRingtoneGranted() {
                        try {
                            // Handled exactly like a write-storage grant.
                            startExitAdIfOnline();
                            if (pendingAction == 1) {
                                PermissionHelper.requestMicrophonePermission(LauncherActivity.this,
                                        new PermissionHelper.PermissionCallback() {
                                            @Override
                                            public void onPermissionsReady() {
                                                VideoEditorApplication.getInstance().getAdsManager().showInterstitialAd(() -> {
                                                    openMenu();
                                                }, 1);
                                            }

                                            private void openMenu() {
                                                try {
                                                    Intent menuIntent = new Intent(getApplicationContext(), MenuActivity.class);
                                                    startActivity(menuIntent);
                                                } catch (Exception exception) {
                                                    exception.printStackTrace();
                                                }
                                            }
                                        });
                            } else if (pendingAction == 2) {
                                try {
                                    checkMyVideosAndOpen();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    // Notification and contacts grants need no follow-up on this screen.
                    @Override
                    public void onNotificationGranted() {
                    }

                    @Override
                    public void onContactsGranted() {
                    }

                    @Override
                    public void onMicrophoneGranted() {
                        try {
                            // The order is reversed from the storage callbacks: after the
                            // microphone, the Start flow asks for storage before the interstitial
                            // and MenuActivity.
                            if (pendingAction == 1) {
                                PermissionHelper.requestStoragePermission(LauncherActivity.this,
                                        new PermissionHelper.PermissionCallback() {
                                            @Override
                                            public void onPermissionsReady() {
                                                VideoEditorApplication.getInstance().getAdsManager().showInterstitialAd(() -> {
                                                    openMenu();
                                                }, 1);
                                            }

                                            private void openMenu() {
                                                try {
                                                    Intent menuIntent = new Intent(getApplicationContext(), MenuActivity.class);
                                                    startActivity(menuIntent);
                                                } catch (Exception exception) {
                                                    exception.printStackTrace();
                                                }
                                            }
                                        });
                            } else if (pendingAction == 2) {
                                try {
                                    checkMyVideosAndOpen();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });
    }
}
