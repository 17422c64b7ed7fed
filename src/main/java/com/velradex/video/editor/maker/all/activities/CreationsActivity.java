/*
 * Lists the app's saved videos from the MediaStore bucket "MyVideoEditor" in a three-column grid,
 * grouped under section headers by the marker found in each file name. A tap opens a video for
 * sharing, and a long click starts a selection for deletion. loadVideos runs queryVideos on an
 * RxJava io thread, which fills the per-group lists and the flat allMedia list, with a header row
 * before each non-empty group. The main-thread observer then builds MediaAdapter over that same
 * list and sets up the banner. Selection lives in selectedMedia and selectionFlags, whose flags
 * follow allMedia rows. onDelete removes rows at once when MediaFileUtils returns no IntentSender;
 * otherwise it starts the sender, and onActivityResult finishes the removal.
 */
package com.velradex.video.editor.maker.all.activities;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import utils.NetworkUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.velradex.video.editor.maker.all.DeleteBottomSheetFragment;
import com.velradex.video.editor.maker.all.MediaFileUtils;
import com.velradex.video.editor.maker.all.MediaScanner;
import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.VersionUtils;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;
import com.velradex.video.editor.maker.all.media.Media;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Implements DeleteBottomSheetFragment.OnDeleteClickListener so the bottom sheet that the delete
 * button shows can call onDelete.
 */
public class CreationsActivity extends AppCompatActivity implements DeleteBottomSheetFragment.OnDeleteClickListener {
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Set in onCreate, and used as the Context for delete senders and toasts inside the delayed
     * runnables and in onActivityResult.
     */
    private WeakReference<CreationsActivity> activityRef;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private MediaAdapter adapter;
    /**
     * Flat backing list for the grid, with header rows (Media carrying only a section title)
     * interleaved with video rows. MediaAdapter holds this same list object, so every removal here
     * must be followed by a notify call on the adapter.
     */
    private ArrayList<Media> allMedia = new ArrayList<>();
    /**
     * Videos chosen for deletion, in the order they were picked; contains and remove rely on Media
     * equality.
     */
    private ArrayList<Media> selectedMedia = new ArrayList<>();
    /**
     * One Boolean per row of allMedia, filled with false by the MediaAdapter constructor. When
     * removeFromGroup drops a header row, it removes the same index here to keep the header flags
     * in line with the rows.
     */
    private ArrayList<Boolean> selectionFlags = new ArrayList<>();
    /**
     * This and the seven lists below hold one group each. queryVideos fills them, and
     * removeFromGroup drops the header row of a group once its list is empty.
     */
    private ArrayList<Media> overlayVideos = new ArrayList<>();
    private ArrayList<Media> audioAddedVideos = new ArrayList<>();
    private ArrayList<Media> fastForwardedVideos = new ArrayList<>();
    private ArrayList<Media> slowMotionVideos = new ArrayList<>();
    private ArrayList<Media> compressedVideos = new ArrayList<>();
    private ArrayList<Media> flippedVideos = new ArrayList<>();
    private ArrayList<Media> trimmedVideos = new ArrayList<>();
    private ArrayList<Media> convertedVideos = new ArrayList<>();
    private ImageView deleteButton;
    private ImageView cancelButton;
    private TextView deleteCount;
    private TextView creationsText;
    /**
     * True from the first long-click selection until the selection empties or is cancelled; while
     * true, a tap toggles a video instead of opening it.
     */
    private boolean selectionMode;
    private ImageView noVideosView;
    /**
     * Kept so that onDelete can dismiss the sheet it was called from.
     */
    private com.google.android.material.bottomsheet.BottomSheetDialogFragment deleteDialog;
    /**
     * This field and the three below are scratch values that queryVideos overwrites for each
     * cursor row.
     */
    private int durationColumn;
    private int sizeColumn;
    private int duration;
    private long fileSize;
    //Ads
    private FrameLayout adContainer;
    private AdView adView;
    /**
     * Holds the loadVideos subscription so onDestroy can dispose it and stop a late result from
     * reaching a destroyed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Takes mediaList[index] out of the group list that its name marker selects. If that group
     * becomes empty, it also removes the group's header row from allMedia and selectionFlags and
     * notifies the adapter. The markers are tested in the same order as in queryVideos, so an item
     * is found in the list it was put into. Example: deleting the last two trimmed videos one by
     * one leaves trimmedVideos at size 1 after the first call with no header change; the second
     * call empties it and drops the "Trim" header row.
     */
    private void removeFromGroup(int index, ArrayList<Media> mediaList) {
        // Callers pass selectedMedia, which only ever holds video rows, so getName is set here.
        if (mediaList.get(index).getName().contains("overlayvideo")) {
            // The item must be present in its group list; if indexOf returned -1, remove would
            // throw.
            overlayVideos.remove(overlayVideos.indexOf(mediaList.get(index)));
            if (overlayVideos.size() == 0) {
                // Item rows carry an empty section title, so only a header can match. queryVideos
                // adds one header per group, so the loop stops at the first match.
                for (int i = 0; i < allMedia.size(); i++) {
                    if (allMedia.get(i).getSectionTitle().equals("Overlay")) {
                        allMedia.remove(i);
                        // Removing the same index keeps selectionFlags the same length as
                        // allMedia.
                        selectionFlags.remove(i);
                        adapter.notifyItemRemoved(i);
                        // Rebinds every later row, so their click listeners pick up their new
                        // positions after the shift.
                        adapter.notifyItemRangeChanged(i, allMedia.size());
                        break;
                    }
                }
            }
        } else if (mediaList.get(index).getName().contains("audioAddedVideo")) {
            audioAddedVideos.remove(audioAddedVideos.indexOf(mediaList.get(index)));
            if (audioAddedVideos.size() == 0) {
                for (int i = 0; i < allMedia.size(); i++) {
                    if (allMedia.get(i).getSectionTitle().equals("Audio")) {
                        allMedia.remove(i);
                        selectionFlags.remove(i);
                        adapter.notifyItemRemoved(i);
                        adapter.notifyItemRangeChanged(i, allMedia.size());
                        break;
                    }
                }
            }
        } else if (mediaList.get(index).getName().contains("fastforwardedVideo")) {
            fastForwardedVideos.remove(fastForwardedVideos.indexOf(mediaList.get(index)));
            if (fastForwardedVideos.size() == 0) {
                for (int i = 0; i < allMedia.size(); i++) {
                    if (allMedia.get(i).getSectionTitle().equals("SpeedUp")) {
                        allMedia.remove(i);
                        selectionFlags.remove(i);
                        adapter.notifyItemRemoved(i);
                        adapter.notifyItemRangeChanged(i, allMedia.size());
                        break;
                    }
                }
            }
        } else if (mediaList.get(index).getName().contains("slowMotionVideo")) {
            slowMotionVideos.remove(slowMotionVideos.indexOf(mediaList.get(index)));
            if (slowMotionVideos.size() == 0) {
                for (int i = 0; i < allMedia.size(); i++) {
                    if (allMedia.get(i).getSectionTitle().equals("Slow Motion")) {
                        allMedia.remove(i);
                        selectionFlags.remove(i);
                        adapter.notifyItemRemoved(i);
                        adapter.notifyItemRangeChanged(i, allMedia.size());
                        break;
                    }
                }
            }
        } else if (mediaList.get(index).getName().contains("myCompress")) {
            compressedVideos.remove(compressedVideos.indexOf(mediaList.get(index)));
            if (compressedVideos.size() == 0) {
                for (int i = 0; i < allMedia.size(); i++) {
                    if (allMedia.get(i).getSectionTitle().equals("Compress")) {
                        allMedia.remove(i);
                        selectionFlags.remove(i);
                        adapter.notifyItemRemoved(i);
                        adapter.notifyItemRangeChanged(i, allMedia.size());
                        break;
                    }
                }
            }
        } else if (mediaList.get(index).getName().contains("myHFlipVideo")) {
            flippedVideos.remove(flippedVideos.indexOf(mediaList.get(index)));
            if (flippedVideos.size() == 0) {
                for (int i = 0; i < allMedia.size(); i++) {
                    if (allMedia.get(i).getSectionTitle().equals("Flip")) {
                        allMedia.remove(i);
                        selectionFlags.remove(i);
                        adapter.notifyItemRemoved(i);
                        adapter.notifyItemRangeChanged(i, allMedia.size());
                        break;
                    }
                }
            }
        } else if (mediaList.get(index).getName().contains("trimmedVideo")) {
            trimmedVideos.remove(trimmedVideos.indexOf(mediaList.get(index)));
            if (trimmedVideos.size() == 0) {
                for (int i = 0; i < allMedia.size(); i++) {
                    if (allMedia.get(i).getSectionTitle().equals("Trim")) {
                        allMedia.remove(i);
                        selectionFlags.remove(i);
                        adapter.notifyItemRemoved(i);
                        adapter.notifyItemRangeChanged(i, allMedia.size());
                        break;
                    }
                }
            }
        } else if (mediaList.get(index).getName().contains("convertVideo")) {
            convertedVideos.remove(convertedVideos.indexOf(mediaList.get(index)));
            if (convertedVideos.size() == 0) {
                for (int i = 0; i < allMedia.size(); i++) {
                    if (allMedia.get(i).getSectionTitle().equals("Converter")) {
                        allMedia.remove(i);
                        selectionFlags.remove(i);
                        adapter.notifyItemRemoved(i);
                        adapter.notifyItemRangeChanged(i, allMedia.size());
                        break;
                    }
                }
            }
        } else if (mediaList.get(index).getName().contains("conv")) {
            convertedVideos.remove(convertedVideos.indexOf(mediaList.get(index)));
            if (convertedVideos.size() == 0) {
                for (int i = 0; i < allMedia.size(); i++) {
                    if (allMedia.get(i).getSectionTitle().equals("Converter")) {
                        allMedia.remove(i);
                        selectionFlags.remove(i);
                        adapter.notifyItemRemoved(i);
                        adapter.notifyItemRangeChanged(i, allMedia.size());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Emits a single empty string, whose only job is to start queryVideos once on the io
     * scheduler; queryVideos does not use its argument.
     */
    private static io.reactivex.Observable<String> emptyPathSource() {
        return io.reactivex.Observable.just("");
    }

    /**
     * This check and the three below compare a URI authority with a fixed provider name, so
     * getPathFromUri can pick how to resolve a document URI.
     */
    private boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * The chain emits once, runs queryVideos on the io scheduler and hands its Boolean to the
     * observer on the main thread. onStart shows the progress bar, onNext builds the grid or shows
     * the empty view, and onComplete follows. queryVideos appends to allMedia without clearing it;
     * onCreate is the only caller shown.
     */
    private void loadVideos() {
        try {
            disposables.add(
                    emptyPathSource()
                            .map(
                                    query -> queryVideos(query)
                            )
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribeWith(
                                    new io.reactivex.observers.DisposableObserver<Boolean>() {
                                        @Override
                                        public void onComplete() {
                                            // onComplete comes after onNext, so in the empty case
                                            // onNext has already shown noVideosView.
                                            if (allMedia.size() == 0) {
                                                //nothing to show
                                                noVideosView.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        @Override
                                        protected void onStart() {
                                            super.onStart();
                                            try {
                                                if (progressBar.getVisibility() == View.GONE) {
                                                    progressBar.setVisibility(View.VISIBLE);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onNext(Boolean b) {
                                            try {
                                                progressBar.setVisibility(View.GONE);
                                                if (allMedia.size() > 0) {
                                                    noVideosView.setVisibility(View.GONE);

                                                    // The constructor appends one false flag per row, so
                                                    // selectionFlags is built here and nowhere earlier.
                                                    adapter = new MediaAdapter(allMedia);
                                                    ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                                                    GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 3);
                                                    // Headers (type 10) span all three columns and
                                                    // videos (type 12) take one. Example: a Trim header
                                                    // followed by four videos gives a full-width header
                                                    // row, then a row of three tiles and a row of one.
                                                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                                        @Override
                                                        public int getSpanSize(int i) {
                                                            switch (adapter.getItemViewType(i)) {
                                                                case 10:
                                                                    return 3;
                                                                case 12:
                                                                    return 1;
                                                                default:
                                                                    // getItemViewType only returns 10 or 12, so this
                                                                    // branch is not reached.
                                                                    return -1;
                                                            }
                                                        }
                                                    });
                                                    recyclerView.setLayoutManager(layoutManager);
                                                    recyclerView.setAdapter(adapter);

                                                    //ADS
                                                    adContainer = findViewById(R.id.ad_view_container);
                                                    // The banner is set up only when ad requests are
                                                    // allowed and the network is available. Every other
                                                    // path hides the container, so it takes no space.
                                                    if (VideoEditorApplication.getInstance().getConsentHelper().canRequestAds()) {
                                                        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                                            // Runs the banner setup on a later pass of the main
                                                            // loop, after the current binding work.
                                                            adContainer.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (VideoEditorApplication.getInstance().getAdsManager().getBannerAdSize() != null) {
                                                                        // Sizes the container to the banner height before
                                                                        // the ad loads, so the space is reserved; the cast
                                                                        // expects the container's parent to be a
                                                                        // RelativeLayout.
                                                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
                                                                        layoutParams.height = (VideoEditorApplication.getInstance().getAdsManager().getBannerAdSize().getHeightInPixels(getApplicationContext()));
                                                                        adContainer.setLayoutParams(layoutParams);

                                                                        adContainer.setBackgroundColor(getResources().getColor(R.color.banner_ad_bg_2));
                                                                        adView = new AdView(getApplicationContext());
                                                                        adView.setAdUnitId(getString(R.string.banner_id));
                                                                        AdRequest adRequest = new AdRequest.Builder().build();
                                                                        adView.setAdSize(VideoEditorApplication.getInstance().getAdsManager().getBannerAdSize());
                                                                        adView.loadAd(adRequest);
                                                                        adView.setAdListener(new AdListener() {
                                                                            @Override
                                                                            public void onAdLoaded() {
                                                                                super.onAdLoaded();
                                                                                // The load callback can arrive after the user has
                                                                                // left, so the view is only attached while the
                                                                                // activity is still alive.
                                                                                if (!isFinishing() && !isChangingConfigurations() && !isDestroyed()) {
                                                                                    adContainer.removeAllViews();
                                                                                    // The banner is attached hidden and then started
                                                                                    // with the slide-in animation before it is made
                                                                                    // visible, so it appears with the animation.
                                                                                    adView.setVisibility(View.GONE);
                                                                                    adContainer.addView(adView);
                                                                                    final Animation slide_in = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_bottom_in);
                                                                                    slide_in.setStartOffset(0); //0 ms in milisecond
                                                                                    adView.startAnimation(slide_in);
                                                                                    adView.setVisibility(View.VISIBLE);
                                                                                }
                                                                            }

                                                                        });
                                                                    } else {
                                                                        adContainer.setVisibility(View.GONE);
                                                                    }
                                                                }
                                                            });

                                                        } else {
                                                            adContainer.setVisibility(View.GONE);
                                                        }
                                                    } else {
                                                        adContainer.setVisibility(View.GONE);
                                                    }

                                                } else {
                                                    // adContainer is only looked up in the other branch,
                                                    // so it is fetched here before it is hidden.
                                                    adContainer = findViewById(R.id.ad_view_container);
                                                    adContainer.setVisibility(View.GONE);
                                                    noVideosView.setVisibility(View.VISIBLE);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable th) {

                                        }
                                    }
                            )
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the eight group lists and queries external videos whose bucket display name is
     * "MyVideoEditor", newest first. Each row becomes a Media carrying its content URI as path,
     * with id, duration, size and name, and goes into the first group whose marker its name
     * contains; names with no marker are skipped. Each non-empty group is then appended to
     * allMedia with a header first, in the order Overlay, Audio, SpeedUp, Slow Motion, Compress,
     * Flip, Trim, Converter. Example: rows "b_overlayvideo", "a_trimmedVideo", "c" give [Overlay,
     * b, Trim, a]. Every path returns false.
     */
    private Boolean queryVideos(String path) {
        try {
            overlayVideos.clear();
            audioAddedVideos.clear();
            fastForwardedVideos.clear();
            slowMotionVideos.clear();
            compressedVideos.clear();
            flippedVideos.clear();
            trimmedVideos.clear();
            convertedVideos.clear();

            // Bound to the "?" placeholder in the selection below, so only that bucket is
            // returned.
            String[] selectionArgs = new String[]{
                    "MyVideoEditor"
            };
            String[] projection = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DURATION,};
            // Groups keep cursor order, so this descending sort puts the newest video first within
            // each section.
            String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";
            Cursor videocursor = getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=? ",
                    selectionArgs,
                    sortOrder);

            if (videocursor != null) {
                for (int i = 0; i < videocursor.getCount(); i++) {
                    videocursor.moveToPosition(i);
                    long id = videocursor.getLong(videocursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    String fileName = videocursor.getString(videocursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    // The content URI is stored as the path; Glide loads thumbnails from it, and
                    // getPathFromUri later turns it back into a file path.
                    Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

                    Media media = new Media();
                    media.setPath(uri.toString());
                    media.setId(id);

                    // The column indexes are the same for every row; they are looked up again each
                    // time.
                    durationColumn = videocursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                    sizeColumn = videocursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                    duration = videocursor.getInt(durationColumn);
                    fileSize = videocursor.getLong(sizeColumn);

                    media.setDuration(duration);
                    media.setSize(fileSize);

                    // The first matching marker wins, so the order of these tests decides the
                    // group when a name contains more than one marker.
                    if (fileName.contains("overlayvideo")) {
                        // An empty section title marks a video row; getItemViewType treats any
                        // title other than the eight header titles as an item.
                        media.setSectionTitle("");
                        media.setName(fileName);
                        overlayVideos.add(media);
                    } else if (fileName.contains("audioAddedVideo")) {
                        media.setSectionTitle("");
                        media.setName(fileName);
                        audioAddedVideos.add(media);
                    } else if (fileName.contains("fastforwardedVideo")) {
                        media.setSectionTitle("");
                        media.setName(fileName);
                        fastForwardedVideos.add(media);
                    } else if (fileName.contains("slowMotionVideo")) {
                        media.setSectionTitle("");
                        media.setName(fileName);
                        slowMotionVideos.add(media);
                    } else if (fileName.contains("myCompress")) {
                        media.setSectionTitle("");
                        media.setName(fileName);
                        compressedVideos.add(media);
                    } else if (fileName.contains("myHFlipVideo")) {
                        media.setSectionTitle("");
                        media.setName(fileName);
                        flippedVideos.add(media);
                    } else if (fileName.contains("trimmedVideo")) {
                        media.setSectionTitle("");
                        media.setName(fileName);
                        trimmedVideos.add(media);
                    } else if (fileName.contains("convertVideo")) {
                        media.setSectionTitle("");
                        media.setName(fileName);
                        convertedVideos.add(media);
                    } else if (fileName.contains("conv")) {
                        media.setSectionTitle("");
                        media.setName(fileName);
                        convertedVideos.add(media);
                    }

                }
                videocursor.close();
            }

            if (overlayVideos.size() != 0) {
                // A header row carries only its section title; its name, path and size are left
                // unset.
                Media media = new Media();
                media.setSectionTitle("Overlay");
                allMedia.add(media);
                allMedia.addAll(overlayVideos);
            }
            if (audioAddedVideos.size() != 0) {
                Media media = new Media();
                media.setSectionTitle("Audio");
                allMedia.add(media);
                allMedia.addAll(audioAddedVideos);
            }
            if (fastForwardedVideos.size() != 0) {
                Media media = new Media();
                media.setSectionTitle("SpeedUp");
                allMedia.add(media);
                allMedia.addAll(fastForwardedVideos);
            }
            if (slowMotionVideos.size() != 0) {
                Media media = new Media();
                media.setSectionTitle("Slow Motion");
                allMedia.add(media);
                allMedia.addAll(slowMotionVideos);
            }
            if (compressedVideos.size() != 0) {
                Media media = new Media();
                media.setSectionTitle("Compress");
                allMedia.add(media);
                allMedia.addAll(compressedVideos);
            }
            if (flippedVideos.size() != 0) {
                Media media = new Media();
                media.setSectionTitle("Flip");
                allMedia.add(media);
                allMedia.addAll(flippedVideos);
            }
            if (trimmedVideos.size() != 0) {
                Media media = new Media();
                media.setSectionTitle("Trim");
                allMedia.add(media);
                allMedia.addAll(trimmedVideos);
            }
            if (convertedVideos.size() != 0) {
                Media media = new Media();
                media.setSectionTitle("Converter");
                allMedia.add(media);
                allMedia.addAll(convertedVideos);
            }

            // The return value only triggers onNext; the result travels through the shared lists.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adapter over allMedia itself, with view type 10 for header rows and 12 for video rows. Click
     * listeners change selectedMedia, selectionFlags and the activity's toolbar views directly.
     */
    public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Media> mediaList;

        public MediaAdapter(ArrayList<Media> mediaList) {
            this.mediaList = mediaList;
            // Appends rather than replaces. This matches one flag per row only because
            // selectionFlags starts empty and the adapter is created once, in onNext. Example: six
            // rows add six false flags.
            for (int i = 0; i < mediaList.size(); i++) {
                selectionFlags.add(false);
            }
        }

        @Override
        public int getItemCount() {
            return mediaList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // These titles must match the ones set in queryVideos exactly; a row with any other
            // title, including the empty one on videos, is treated as an item.
            if (mediaList.get(position).getSectionTitle().equals("Overlay") || mediaList.get(position).getSectionTitle().equals("Audio") || mediaList.get(position).getSectionTitle().equals("SpeedUp") || mediaList.get(position).getSectionTitle().equals("Slow Motion") || mediaList.get(position).getSectionTitle().equals("Compress") || mediaList.get(position).getSectionTitle().equals("Flip") || mediaList.get(position).getSectionTitle().equals("Trim") || mediaList.get(position).getSectionTitle().equals("Converter")) {
                return 10;
            }
            return 12;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // Listeners below capture this final position, which is only correct until rows shift.
            // The notifyItemRangeChanged calls after each removal rebind the later rows, so those
            // listeners are rebuilt with fresh positions.
            final int position = viewHolder.getAdapterPosition();
            switch (getItemViewType(position)) {
                case 10:
                    HeaderViewHolder header = (HeaderViewHolder) viewHolder;
                    // Shows the group title followed by " :".
                    header.headerText.setText(mediaList.get(position).getSectionTitle() + " :");
                    break;
                case 12:
                    ItemViewHolder item = (ItemViewHolder) viewHolder;

                    com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();
                    // The same movie icon is used while loading and when the thumbnail cannot be
                    // decoded.
                    options.placeholder(R.drawable.ic_baseline_movie_24px);
                    options.error(R.drawable.ic_baseline_movie_24px);
                    // Glide loads a frame from the content URI string, and with(activity) ties the
                    // request to this activity's lifecycle.
                    com.bumptech.glide.Glide.with(CreationsActivity.this)
                            .load(mediaList.get(position).getPath())
                            .apply(options)
                            .into(item.thumbnail);

                    long videoSize = mediaList.get(position).getSize();
                    item.sizeText.setText(formatFileSize(videoSize));
                    // The tick follows selectedMedia membership, so a rebind after clearSelection
                    // hides it.
                    if (selectedMedia.contains(mediaList.get(viewHolder.getAdapterPosition()))) {
                        item.doneIcon.setVisibility(View.VISIBLE);
                    } else {
                        item.doneIcon.setVisibility(View.GONE);
                    }
                    item.thumbnail.setOnClickListener(new View.OnClickListener() {
                        // Resolves the content URI to a file path, which may be null, and opens
                        // ShareActivity with that path and the stored size; failures are printed
                        // and the screen stays.
                        private void openShareScreen(int position) {
                            try {
                                Intent intent = new Intent(CreationsActivity.this, ShareActivity.class);
                                intent.putExtra("savedVideoPath", getPathFromUri(getApplicationContext(), Uri.parse(mediaList.get(position).getPath())));
                                intent.putExtra("savedVideoSize", mediaList.get(position).getSize());
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onClick(View v) {
                            // In selection mode a tap toggles the video, and removing the last one
                            // leaves selection mode and restores the title. Outside selection mode
                            // the tap goes through the ads manager, with openShareScreen as the
                            // callback. A tap alone never starts selection mode.
                            if (selectionMode) {
                                if (selectedMedia.contains(mediaList.get(position))) {
                                    selectedMedia.remove(mediaList.get(position));
                                    selectionFlags.set(position, false);
                                    item.doneIcon.setVisibility(View.GONE);
                                    if (selectedMedia.size() == 0) {
                                        selectionMode = false;
                                        deleteButton.setVisibility(View.GONE);
                                        deleteCount.setVisibility(View.GONE);
                                        cancelButton.setVisibility(View.GONE);
                                        creationsText.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    selectedMedia.add(mediaList.get(position));
                                    selectionFlags.set(position, true);
                                    item.doneIcon.setVisibility(View.VISIBLE);
                                }
                                deleteCount.setText(String.valueOf(selectedMedia.size()));
                            } else {
                                VideoEditorApplication.getInstance().getAdsManager().showInterstitialAd(
                                        () -> openShareScreen(position),
                                        1);
                            }
                        }
                    });
                    // Toggles the same way as a tap, but the first pick also turns on selection
                    // mode and shows the delete button, counter and cancel button. Returning true
                    // consumes the long press, so the tap listener does not also fire.
                    item.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (selectedMedia.contains(mediaList.get(position))) {
                                selectedMedia.remove(mediaList.get(position));
                                selectionFlags.set(position, false);
                                item.doneIcon.setVisibility(View.GONE);
                                if (selectedMedia.size() == 0) {
                                    selectionMode = false;
                                    deleteButton.setVisibility(View.GONE);
                                    deleteCount.setVisibility(View.GONE);
                                    cancelButton.setVisibility(View.GONE);
                                    creationsText.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (selectedMedia.size() == 0) {
                                    selectionMode = true;
                                    deleteButton.setVisibility(View.VISIBLE);
                                    deleteCount.setVisibility(View.VISIBLE);
                                    cancelButton.setVisibility(View.VISIBLE);
                                    creationsText.setVisibility(View.GONE);
                                }
                                selectedMedia.add(mediaList.get(position));
                                selectionFlags.set(position, true);
                                item.doneIcon.setVisibility(View.VISIBLE);
                            }
                            deleteCount.setText(String.valueOf(selectedMedia.size()));
                            return true;
                        }
                    });
                    break;
            }
        }

        /**
         * Inflates the header layout for type 10 and the tile layout otherwise; the default branch
         * is never reached, since only types 10 and 12 are returned.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(CreationsActivity.this);
            switch (viewType) {
                case 10:
                    View viewHeader = inflater.inflate(R.layout.creations_tv_item, viewGroup, false);
                    return new HeaderViewHolder(viewHeader);

                case 12:
                    View viewItem = inflater.inflate(R.layout.creations_imgv_item, viewGroup, false);
                    return new ItemViewHolder(viewItem);

                default:
                    View viewDefault = inflater.inflate(R.layout.creations_imgv_item, viewGroup, false);
                    return new ItemViewHolder(viewDefault);
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView headerText;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                headerText = itemView.findViewById(R.id.creationsTextview);
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            RelativeLayout thumbnailLayout;
            private ImageView doneIcon;
            private TextView sizeText;

            public ItemViewHolder(View itemView) {
                super(itemView);
                this.thumbnail = itemView.findViewById(R.id.creationsImgv);
                this.thumbnailLayout = itemView.findViewById(R.id.creationsImgvParentLayout);
                this.doneIcon = itemView.findViewById(R.id.done_image_view);
                this.sizeText = itemView.findViewById(R.id.video_size);

                // Each tile is a square one 3.3th of the screen width, so three fit per row with
                // room for margins. Example: a width of 1080 px gives 1080 / 3.3 = 327.27,
                // truncated to 327 px per side.
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                // Built as FrameLayout params, so the tile layout's parent has to be a
                // FrameLayout.
                FrameLayout.LayoutParams tileLayoutParams = new FrameLayout.LayoutParams((int) (width / 3.3f), (int) (width / 3.3f));
                tileLayoutParams.setMargins(5, 5, 5, 10);
                thumbnailLayout.setLayoutParams(tileLayoutParams);
            }
        }
    }

    @Override
    public void onDelete() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                }
                selectionMode = false;
                try {
                    if (selectedMedia.size() == 1) {
                        try {

                            // The row index is read before anything is removed, while the selected
                            // video is still in allMedia.
                            int deleteIndex = allMedia.indexOf(selectedMedia.get(0));
                            IntentSender intentSender = MediaFileUtils.createDeleteIntentSender(activityRef.get(), selectedMedia.get(0));

                            if (intentSender == null) {
                                try {
                                    // The path is taken before the row is removed, because the
                                    // Media is no longer reachable through allMedia afterwards.
                                    String path = allMedia.get(deleteIndex).getPath();
                                    allMedia.remove(deleteIndex);
                                    adapter.notifyItemRemoved(deleteIndex);
                                    adapter.notifyItemRangeChanged(deleteIndex, allMedia.size());

                                    // This has to run before selectedMedia.clear(), because it
                                    // reads selectedMedia[0] to find the group.
                                    removeFromGroup(0, selectedMedia);

                                    selectedMedia.clear();
                                    Toast.makeText(activityRef.get(), getString(R.string.file_delete), Toast.LENGTH_SHORT).show();
                                    selectionMode = false;

                                    // The removed video's path, a content URI string, is handed to
                                    // MediaScanner.
                                    new MediaScanner(getApplicationContext(), path);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // single delete request code
                                startIntentSenderForResult(intentSender, 40046, null, 0, 0, 0, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (selectedMedia.size() > 1) {
                        try {
                            // selectedMedia is left as it is on this path, so onActivityResult can
                            // find the same videos once the batch request returns.
                            if (VersionUtils.supportsBatchDelete()) {
                                IntentSender intentSender = MediaFileUtils.createBatchDeleteIntentSender(activityRef.get(), selectedMedia);
                                if (intentSender != null) {
                                    // batch delete request code
                                    startIntentSenderForResult(intentSender, 40047, null, 0, 0, 0, null);
                                }
                            } else {
                                for (int i = 0; i < selectedMedia.size(); i++) {
                                    // The index is looked up again for each video, because earlier
                                    // removals in this loop shift later rows down.
                                    int deleteIndex = allMedia.indexOf(selectedMedia.get(i));
                                    IntentSender intentSender = MediaFileUtils.createDeleteIntentSender(activityRef.get(), selectedMedia.get(i));
                                    if (intentSender == null) {
                                        String path = allMedia.get(deleteIndex).getPath();
                                        allMedia.remove(deleteIndex);
                                        adapter.notifyItemRemoved(deleteIndex);
                                        adapter.notifyItemRangeChanged(deleteIndex, allMedia.size());
                                        // Index i in selectedMedia is the video just removed from
                                        // allMedia, so its group is updated to match.
                                        removeFromGroup(i, selectedMedia);
                                        new MediaScanner(getApplicationContext(), path);
                                    }
                                }
                                selectedMedia.clear();
                                Toast.makeText(activityRef.get().getApplicationContext(), getString(R.string.file_delete), Toast.LENGTH_SHORT).show();
                                selectionMode = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //alterUI
                deleteButton.setVisibility(View.GONE);
                deleteCount.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                creationsText.setVisibility(View.VISIBLE);
                if (allMedia.size() == 0) {
                    //all gone
                    noVideosView.setVisibility(View.VISIBLE);
                }

            }
        }, 250);
    }

    /**
     * Divides by 1024 up to four times and returns the largest unit whose value is above 1, with
     * two decimals in the default locale's format. Examples: 1536 gives "1.50 KB", 5242880 gives
     * "5.00 MB", and exactly 1024 gives "1024.00 Bytes", because 1.0 is not above 1. Zero gives
     * "0.00 Bytes".
     */
    public String formatFileSize(long size) {
        double data = size;
        double kb = (data / 1024.0);
        double mb = kb / 1024.0;
        double gb = mb / 1024.0;
        double tb = gb / 1024.0;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        if (tb > 1) {
            return decimalFormat.format(tb).concat(" TB");
        }
        if (gb > 1) {
            return decimalFormat.format(gb).concat(" GB");
        }
        if (mb > 1) {
            return decimalFormat.format(mb).concat(" MB");
        }
        if (kb > 1) {
            return decimalFormat.format(kb).concat(" KB");
        }
        return decimalFormat.format(data).concat(" Bytes");
    }

    /**
     * Resolves a URI to a file path. For document URIs it first maps external-storage ids to a
     * path under the external storage directory, download ids to a public downloads URI, and media
     * ids to an _id selection on the matching collection. It then reads the DATA column for
     * content URIs, takes the path of file URIs and returns null otherwise. The URIs built in
     * queryVideos are not document URIs, so they go straight to the DATA query of their own row.
     */
    public String getPathFromUri(Context context, Uri uri) {
        String selection = null;
        String[] selectionArgs = null;
        // Uri is different in versions after KITKAT (Android 4.4), we need to
        // deal with different Uris.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // The id is expected to contain a colon; the part after the first colon is used as
                // the path relative to external storage.
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Long.valueOf throws on a non-numeric id; the exception is not caught here and
                // reaches the caller.
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // The part before the colon picks the collection; a type other than image, video
                // or audio leaves uri as it was, but the _id selection is still added.
                final String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{
                        split[1]
                };
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            if (isGooglePhotosUri(uri)) {
                // URIs with this authority return their last path segment without any query.
                return uri.getLastPathSegment();
            }
            // MediaStore.Images.Media.DATA names the shared data column, so the same projection
            // also works for video and audio rows.
            String[] projection = new String[]{
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = null;
            try {
                // A null cursor makes the next line throw; the catch below prints it and the
                // method returns null.
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // An empty cursor falls through to the final null.
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Called from onCreate so the screen slides in from the right.
     */
    protected void applyOpenTransition() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Called after super.onBackPressed so the exit slides the other way.
     */
    protected void applyCloseTransition() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Completes deletions that needed user confirmation. Codes 40046 and 40047 come from onDelete.
     * Any other result, or a cancel, leaves the list unchanged; a cancel drops the selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 40046 && resultCode == Activity.RESULT_OK) {
            try {
                // After the user confirms, a delete sender is requested again for the same video,
                // and the row is removed only when none is returned.
                IntentSender intentSender = MediaFileUtils.createDeleteIntentSender(activityRef.get(), selectedMedia.get(0));
                if (intentSender == null) {
                    try {
                        // selectedMedia still holds the video because onDelete leaves it in place
                        // when it starts a sender.
                        int deleteIndex = allMedia.indexOf(selectedMedia.get(0));

                        allMedia.remove(deleteIndex);
                        adapter.notifyItemRemoved(deleteIndex);
                        adapter.notifyItemRangeChanged(deleteIndex, allMedia.size());

                        removeFromGroup(0, selectedMedia);

                        selectedMedia.clear();
                        Toast.makeText(activityRef.get(), getString(R.string.file_delete), Toast.LENGTH_SHORT).show();
                        selectionMode = false;
                        if (allMedia.size() == 0) {
                            //all gone
                            noVideosView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 40047 && resultCode == Activity.RESULT_OK) {
            try {
                // Each confirmed video's row index is looked up again, since every removal shifts
                // the rows after it.
                for (int i = 0; i < selectedMedia.size(); i++) {
                    int deleteIndex = allMedia.indexOf(selectedMedia.get(i));

                    allMedia.remove(deleteIndex);
                    adapter.notifyItemRemoved(deleteIndex);
                    adapter.notifyItemRangeChanged(deleteIndex, allMedia.size());

                    removeFromGroup(i, selectedMedia);
                }
                selectedMedia.clear();
                Toast.makeText(activityRef.get(), getString(R.string.file_delete), Toast.LENGTH_SHORT).show();
                selectionMode = false;

                //alterUI
                deleteButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                deleteCount.setVisibility(View.GONE);
                creationsText.setVisibility(View.VISIBLE);
                if (allMedia.size() == 0) {
                    //all gone
                    noVideosView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 40046 || requestCode == 40047) {
            // onDelete has already reset the toolbar and selection mode, so only the selection
            // itself is cleared here.
            clearSelection();
        }
    }

    /**
     * Unmarks the selected rows and empties selectedMedia. selectionFlags is indexed by row
     * position. Only rows marked true are reset and passed to the adapter.
     */
    private void clearSelection() {
        for (int i = 0; i < selectionFlags.size(); i++) {
            if (selectionFlags.get(i)) {
                selectionFlags.set(i, false);
                // Rebinding happens on a later layout pass, after selectedMedia is cleared below,
                // so onBindViewHolder then hides the tick.
                adapter.notifyItemChanged(i);
            }
        }
        selectedMedia.clear();
    }

    @Override
    public void onBackPressed() {
        if (selectionMode) {
            deleteButton.setVisibility(View.GONE);
            deleteCount.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            creationsText.setVisibility(View.VISIBLE);
            clearSelection();
            selectionMode = false;
        } else {
            super.onBackPressed();
            applyCloseTransition();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyOpenTransition();
        setContentView(R.layout.activity_creations);

        recyclerView = findViewById(R.id.creationsRecyclerview);
        noVideosView = findViewById(R.id.no_videos);
        progressBar = findViewById(R.id.progress_bar);
        // Set before loadVideos and before any listener that reads it.
        activityRef = new WeakReference<>(this);
        loadVideos();

        deleteButton = findViewById(R.id.delete_videos);
        cancelButton = findViewById(R.id.cancel_image_view);
        deleteCount = findViewById(R.id.delete_count);
        creationsText = findViewById(R.id.creations_text_view);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new sheet is made on each click and kept so onDelete can dismiss it.
                deleteDialog = new DeleteBottomSheetFragment();
                deleteDialog.show(getSupportFragmentManager(), "Bottom Sheet Delete Dialog");
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a 250 ms delay, this leaves selection mode and clears the selection
                // without deleting anything.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deleteButton.setVisibility(View.GONE);
                        deleteCount.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                        creationsText.setVisibility(View.VISIBLE);
                        clearSelection();
                        selectionMode = false;
                    }
                }, 250);
            }
        });

        //bottomsheet
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        // collapsed state
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // Collapsed with a peek height of 0, so the sheet takes no visible space until expanded.
        bottomSheetBehavior.setPeekHeight(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
        try {
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
