/*
 * Shows a sticker picker whose grid combines bundled drawables with PNG files downloaded earlier
 * into a hidden stickers folder, and returns the tapped sticker to the caller as the activity
 * result. onCreate builds the list of packs not yet named in a comma-separated download history
 * kept in SharedPreferences, and a full-screen dialog lists those packs as tiles. Tapping a tile
 * stores the pack key in selectedName and starts one of the AsyncTask subclasses. That task
 * downloads a fixed range of numbered PNGs into the folder, then on the main thread rebuilds the
 * sticker grid from disk and appends the key to the history. Banner ads are attached to the main
 * screen and to the dialog only when consent and network allow, and onDestroy closes the dialogs
 * and destroys the ad views.
 */
package com.velradex.video.editor.maker.all.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velradex.video.editor.maker.all.DownloadProgressDialog;
import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.StickerItem;
import com.velradex.video.editor.maker.all.StoragePathHelper;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;

import utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The activity's fields are shared with every inner download task. selectedName, prefs,
 * prefsEditor, stickersDir, the two dialogs and the per-pack flags are read and written by the
 * tasks as well as by onCreate. Because of this, a task is not self-contained: it depends on the
 * value selectedName held when it was started and on the dialogs created in onCreate.
 */
public class StickersActivity extends AppCompatActivity 
{
	/**
	 * Backs the GridView inside downloadDialog; it reads the stickers list directly, so any change
	 * to that list shows after notifyDataSetChanged.
	 */
	private StickerGridAdapter gridAdapter;
	private Dialog downloadDialog;
	private ImageView downloadButton;
	private RecyclerView stickersRecycler;
	/**
	 * One LayoutParams object is built in onCreate and handed to every tile container in the
	 * dialog grid, so all tiles get the same square size.
	 */
	private RelativeLayout.LayoutParams itemLayoutParams;
	/**
	 * Adapter position of the last tapped pack tile; it is used to remove that tile from stickers
	 * right after its download task is started.
	 */
	private int selectedPosition;
	private DownloadProgressDialog progressDialog;
	private AdView bannerAdView, dialogAdView;
	private DisplayMetrics displayMetrics;
	private int screenWidth;
	/**
	 * Packs that can still be downloaded, in the order of stickerKeys, minus those found in the
	 * download history. Items are removed when tapped, so this list shrinks during a session and
	 * drives the download button's visibility.
	 */
	ArrayList<StickerItem> stickers = new ArrayList<>();
	/**
	 * The stored history split on commas. As this class writes the history, its first element is
	 * "0" and each later element is a pack key, for example "0,owl,animal1" gives ["0", "owl",
	 * "animal1"]. Arrays.asList returns a fixed-size list, so this list is only read and is
	 * replaced by reassignment.
	 */
	private List<String> downloadedKeys;
	/**
	 * historyValue is scratch space for building the new history string; selectedName is the key
	 * of the tapped pack and selects what each task downloads; downloadHistory is the raw stored
	 * string; stickersDir is the folder path ending in a slash, so a file name can be appended
	 * directly.
	 */
	private String historyValue, selectedName, downloadHistory, stickersDir;
	/**
	 * Per-pack flags used in each task's onPostExecute so that the branch for history entries that
	 * do not match the pack reloads the sticker grid only once per activity instance. A paired
	 * pack such as animal1 and animal2 shares one flag.
	 */
	private boolean animal1Added, animal2dAdded, birthday1Added, christmasAdded, featherAdded, flower1Added,
					monster1Added, love1Added, owlAdded, hairAdded, birdsAdded, spectaclesAdded,
					smileyAdded, tatoos1Added, fruits1Added;
	
	private FrameLayout bannerContainer,dialogAdContainer;
	Animation scaleAnimation;
	/**
	 * One editor taken in onCreate is reused by every task to write the history; each write is
	 * followed by commit.
	 */
	SharedPreferences.Editor prefsEditor;
	SharedPreferences prefs;
	
	/**
	 * The three arrays stickerKeys, stickerNames and stickerIcons run in parallel with 22 entries
	 * each, so index i describes one pack: its history key, its tile title and its tile icon.
	 * Adding a pack means adding an entry at the same index in all three arrays, adding a case in
	 * the grid click switch, and handling the key in a download task.
	 */
	private String[] stickerKeys = {"animal1",   "animal2",  "animal2d",    "birds",    "birthday1", "birthday2", "christmas",  "feather",
									"flower1", "flower2",	"fruits1",	 "fruits2",	"hair",			"love1",	"love2",	  "monster1",
									"monster2",  "owl",	 	 "smiley",    "spectacles",  "tatoos1",  "tatoos2"};
	/**
	 * Titles shown under each tile in the download dialog, matched to stickerKeys by index.
	 */
	private String[] stickerNames = {"AnimalStickers1","AnimalStickers2","Animals2d","Birds","BirthdayStickers1","BirthdayStickers2","ChristmasStickers","FeatherStickers",
											"FlowerStickers1","FlowerStickers2","FruitsStickers1","FruitsStickers2","HairStickers","LoveStickers1","LoveStickers2",
											"MonsterStickers1","MonsterStickers2","OwlStickers","SmileyStickers","SpectaclesStickers","TatoosStickers1",
											"TatoosStickers2"};
	/**
	 * Drawable resources decoded into bitmaps for the tiles, matched to stickerKeys by index.
	 */
	private int[] stickerIcons = {R.drawable.animalpack11, R.drawable.animalpack2, R.drawable.animal2d, R.drawable.birds, R.drawable.birthdaypack1, R.drawable.birthdaypack2,
								 R.drawable.christamas, R.drawable.feathwe,R.drawable.flowerpack1, R.drawable.flowerpack2,  R.drawable.fruitpack1, R.drawable.fruitpack2,
								  R.drawable.hair, R.drawable.lovepaack1, R.drawable.lovepack2, R.drawable.monsterpack1, R.drawable.monsterpack2,  R.drawable.owl, R.drawable.smiley,
								  R.drawable.spectacles, R.drawable.tattopack1, R.drawable.tatoopack2 };
	/**
	 * Bundled stickers that are always listed first in the recycler, 48 entries in total. Their
	 * order fixes their positions: a position below the list size means a drawable id, any later
	 * position means a downloaded file.
	 */
	private Integer[] emojiIcons = {R.drawable.smily_emoji, R.drawable.laughing_emoji, R.drawable.kissing_emoji, R.drawable.winking_eye_emoji, R.drawable.wow_emoji,R.drawable.emoji_with_specs,
									R.drawable.emoji_with_love_symbol_eyes,R.drawable.closing_eyes_emoji,R.drawable.blowing_kiss_emoji,R.drawable.gift_of_love,R.drawable.i_love_you_this_much,
									R.drawable.kisses,R.drawable.letter_of_love,R.drawable.love_birds,R.drawable.love_cake,R.drawable.love_game,R.drawable.love_rain,	R.drawable.love_shape_lock_with_key,
									R.drawable.love_symbles,
									// Birthday Stickers
									R.drawable.birthday_candles,R.drawable.birthday_cap,R.drawable.cake,R.drawable.emiji_with_whistle,R.drawable.emoji_with_baloons,R.drawable.emoji_with_birthday_cake,
									R.drawable.emoji_with_happy_birthday_board,R.drawable.gift,	R.drawable.happy_birthday_card,R.drawable.happy_birthday_chocolate,
									// Friendship Stickers
									R.drawable.best_friends,R.drawable.crazy_friends,R.drawable.friends_baloons,R.drawable.friends_band,R.drawable.friends_bands,R.drawable.friends_forever,
									R.drawable.friends_with_hands,R.drawable.friendship_puzzle,R.drawable.happy_friendship_day,R.drawable.real_friendship,
									// Romantic Stickers
									R.drawable.boquet,R.drawable.bride_and_groom,R.drawable.candles,R.drawable.happy_anniversary_with_wine,R.drawable.kissing_emoji_couples,
									R.drawable.mr_and_mrs_letter,R.drawable.party_glasses,R.drawable.wedding_anniversary,R.drawable.wedding_ring};

	
	/**
	 * Sets up the screen in a fixed order: storage path and history first, then the main banner,
	 * then the list of downloadable packs, the recycler, the measured screen width, the dialogs
	 * and finally the click listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stickers_layout);
		// The folder is hidden because its name starts with a dot; it is the same folder that
		// reloadStickers scans and that the tasks write into.
		stickersDir = StoragePathHelper.getStoragePath(getApplicationContext()) + "/MyVideoEditor/" + ".stickers/";
		
		// Hides the status bar for this activity window; the dialog below sets the same flag for
		// its own window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The preferences file is private to the app and holds a single history string under
		// key_name1.
		prefs = getApplicationContext().getSharedPreferences("download_history", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		// "0" is the default when nothing has been downloaded yet, and it is also the marker that
		// the branch below tests for a fresh install.
		downloadHistory = prefs.getString("key_name1", "0");
		// For example "0,owl" splits into ["0", "owl"]; the "0" entry never equals a pack key, so
		// it does not block any pack.
		downloadedKeys = Arrays.asList(downloadHistory.split(","));
				
		// The main banner is only built when consent allows ad requests and a network is
		// available; in every other case its container is hidden so it takes no space.
		bannerContainer = findViewById(R.id.ad_view_container);
		if (VideoEditorApplication.getInstance().getConsentHelper().canRequestAds()) {
			if ((NetworkUtils.isNetworkAvailable(getApplicationContext())) == true) {
				// post runs the setup after the container has been attached and laid out, so its
				// layout params exist; the cast requires the container's parent to be a
				// LinearLayout.
				bannerContainer.post(new Runnable() {
					@Override
					public void run() {
						// A null banner size from the ads manager means no banner can be sized, so
						// the container is hidden instead.
						if (VideoEditorApplication.getInstance().getAdsManager().getBannerAdSize() != null) {
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bannerContainer.getLayoutParams();
							// The container height is fixed to the banner height in pixels before
							// the ad loads, so the layout does not jump when the ad appears.
							params.height = VideoEditorApplication.getInstance().getAdsManager().getBannerAdSize().getHeightInPixels(getApplicationContext());
							bannerContainer.setLayoutParams(params);
							bannerContainer.setBackgroundColor(getResources().getColor(R.color.banner_ad_bg));

							// The AdView is built with the application context and kept in a field
							// so onDestroy can destroy it.
							bannerAdView = new AdView(getApplicationContext());
							bannerAdView.setAdUnitId(getString(R.string.banner_id));
							AdRequest adRequest = new AdRequest.Builder().build();
							bannerAdView.setAdSize(VideoEditorApplication.getInstance().getAdsManager().getBannerAdSize());
							bannerAdView.loadAd(adRequest);

							bannerAdView.setAdListener(new AdListener() {
								@Override
								public void onAdLoaded() {
									super.onAdLoaded();

									// onAdLoaded can arrive after the user has left the screen;
									// the checks skip touching views of an activity that is
									// finishing, being recreated or destroyed.
									if (!isFinishing() && !isChangingConfigurations() && !isDestroyed()) {
										// Clears the container first so a second onAdLoaded does
										// not add the same view twice, which would throw because
										// the view already has a parent.
										bannerContainer.removeAllViews();
										// The view is added hidden, then animated in from the
										// bottom and made visible, so the slide animation is what
										// the user sees first.
										bannerAdView.setVisibility(View.GONE);
										bannerContainer.addView(bannerAdView);

										Animation slideAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_bottom_in);
										slideAnimation.setStartOffset(0);
										bannerAdView.startAnimation(slideAnimation);
										bannerAdView.setVisibility(View.VISIBLE);
									}
								}
							});
						} else {
							bannerContainer.setVisibility(View.GONE);
						}
					}
				});
			} else {
				bannerContainer.setVisibility(View.GONE);
			}
		} else {
			bannerContainer.setVisibility(View.GONE);
		}


		// With no history, every pack in stickerKeys becomes a tile, 22 in total.
		if(downloadHistory.equals("0"))
		{
			for(int i = 0; i < stickerKeys.length; i++)
			{
				StickerItem item = new StickerItem();
				// Each tile icon is decoded into a full bitmap here, once per pack.
				item.setIcon(BitmapFactory.decodeResource(getResources(), stickerIcons[i]));
				item.setKey(stickerKeys[i]);
				item.setTitle(stickerNames[i]);
				stickers.add(item);
			}
		}
		else
		{
			// removeItem marks that the current pack key was found in the history; it is reset
			// after each key so one match does not hide later packs.
			boolean removeItem = false;
			for(int i = 0; i < stickerKeys.length; i++)
			{
				// Linear search of the history for this key. With history "0,owl,birds" the packs
				// owl and birds are skipped and 20 tiles remain.
				for(int j = 0; j < downloadedKeys.size(); j++)
				{
					if(stickerKeys[i].equals(downloadedKeys.get(j)))
					{
						removeItem = true;
						break;
					}
				}
				// Keys not in the history become tiles in the same order as stickerKeys.
				if(removeItem == false)
				{
					StickerItem item = new StickerItem();
					item.setIcon(BitmapFactory.decodeResource(getResources(), stickerIcons[i]));
					item.setKey(stickerKeys[i]);
					item.setTitle(stickerNames[i]);
					stickers.add(item);
				}
				else
				{
					// Reset before moving on to the next key, because the flag is declared outside
					// the outer loop.
					removeItem = false;
				}
			}
		}
		
		
		// The sticker grid shows four stickers per row; StickerViewHolder sizes each cell to a
		// quarter of the screen width to match.
		stickersRecycler = findViewById(R.id.stickersRecyclerv);
		stickersRecycler.setLayoutManager(new GridLayoutManager(this, 4));
		// View holders are only created when the RecyclerView lays out, after onCreate returns,
		// which is why displayMetrics can be assigned after this call even though
		// StickerViewHolder reads it.
		reloadStickers();
		
		displayMetrics = getResources().getDisplayMetrics();
		// screenWidth is in pixels; it sizes the dialog tiles below.
		screenWidth = displayMetrics.widthPixels;
		// The animation is loaded once and set to repeat without end whenever it is started.
		scaleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ad_scale);
		scaleAnimation.setRepeatCount(Animation.INFINITE);
	
		downloadButton = findViewById(R.id.download_button);
		// more_anim must be an animation-list drawable, otherwise the cast below throws
		// ClassCastException.
		downloadButton.setImageResource(R.drawable.more_anim);
		downloadButton.setVisibility(View.VISIBLE);
		// Starting the frame animation makes the download button animate while it is shown.
		final AnimationDrawable animDownload = (AnimationDrawable) downloadButton.getDrawable();
		animDownload.start();
		
		// One progress dialog is shared by all download tasks; each task shows it in onPreExecute
		// and hides it in onPostExecute.
		progressDialog = new DownloadProgressDialog(this, "Downloading.....");

		// The download dialog is built once and only shown or hidden later, so its grid and ad
		// survive between openings.
		downloadDialog = new Dialog(this);
		downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		downloadDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The transparent background lets the dialog layout draw its own backdrop over the full
		// screen.
		downloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		downloadDialog.setContentView(R.layout.download_layout);
		downloadDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
		downloadDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;

		gridAdapter = new StickerGridAdapter();
		// Tiles are half the screen width on each side, for example 540 by 540 pixels on a
		// 1080-pixel-wide screen.
		itemLayoutParams = new RelativeLayout.LayoutParams(screenWidth/2, screenWidth/2);

		// The GridView and the second ad container both live in the dialog layout, so they are
		// looked up on the dialog rather than on the activity.
		GridView gridView = downloadDialog.findViewById(R.id.gridview);
		dialogAdContainer = downloadDialog.findViewById(R.id.ad_view_container_dialog);

		// Same consent, network and size checks as the main banner, applied to the dialog's own ad
		// container and AdView.
		if (VideoEditorApplication.getInstance().getConsentHelper().canRequestAds()) {
			if ((NetworkUtils.isNetworkAvailable(getApplicationContext())) == true) {
				dialogAdContainer.post(new Runnable() {
					@Override
					public void run() {
						if (VideoEditorApplication.getInstance().getAdsManager().getBannerAdSize() != null) {
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dialogAdContainer.getLayoutParams();
							params.height = VideoEditorApplication.getInstance().getAdsManager().getBannerAdSize().getHeightInPixels(getApplicationContext());
							dialogAdContainer.setLayoutParams(params);
							dialogAdContainer.setBackgroundColor(getResources().getColor(R.color.banner_ad_bg));

							dialogAdView = new AdView(getApplicationContext());
							dialogAdView.setAdUnitId(getString(R.string.banner_id));
							AdRequest adRequest = new AdRequest.Builder().build();
							dialogAdView.setAdSize(VideoEditorApplication.getInstance().getAdsManager().getBannerAdSize());
							dialogAdView.loadAd(adRequest);

							dialogAdView.setAdListener(new AdListener() {
								@Override
								public void onAdLoaded() {
									super.onAdLoaded();

									// Guards against adding the view to a finishing activity, as
									// for the main banner.
									if (!isFinishing() && !isChangingConfigurations() && !isDestroyed()) {
										dialogAdContainer.removeAllViews();
										dialogAdView.setVisibility(View.GONE);
										dialogAdContainer.addView(dialogAdView);

										Animation slideAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_bottom_in);
										slideAnimation.setStartOffset(0);
										dialogAdView.startAnimation(slideAnimation);
										dialogAdView.setVisibility(View.VISIBLE);
									}
								}
							});
						} else {
							dialogAdContainer.setVisibility(View.GONE);
						}
					}
				});
			} else {
				dialogAdContainer.setVisibility(View.GONE);
			}
		} else {
			dialogAdContainer.setVisibility(View.GONE);
		}

		// The adapter reads stickers directly, so the tiles built above appear without copying the
		// list.
		gridView.setAdapter(gridAdapter);
		downloadButton.setVisibility(View.VISIBLE);

		// A tap on a pack tile starts its download and removes the tile straight away, before the
		// download has finished, so the same pack cannot be started twice from the grid.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) 
				{
					// Recorded so the removal below targets the tile that was tapped.
					selectedPosition = position;
					// selectedName is a shared field; the task started below reads it in
					// doInBackground and onPostExecute to choose the file range and the history
					// key.
					selectedName = stickers.get(position).getKey();
					
					// Each key starts a new task instance. Paired packs share one task class, for
					// example animal1 and animal2 both use AnimalsDownloadTask, which chooses the
					// files from selectedName. An execute call may only be made once per AsyncTask
					// instance, which is why a new instance is created each time.
					switch(selectedName)
					{
						case "animal1": new AnimalsDownloadTask().execute("https://storage.googleapis.com/visustickers/animals/", String.valueOf(position), ".png"); break;
							
						case "animal2": new AnimalsDownloadTask().execute("https://storage.googleapis.com/visustickers/animals/", String.valueOf(position), ".png"); break;
						
						case "animal2d": new Animals2dDownloadTask().execute("https://storage.googleapis.com/visustickers/animals2d/", String.valueOf(position), ".png"); break;
							
						case "birthday1": new BirthdayDownloadTask().execute("https://storage.googleapis.com/visustickers/birthday/", String.valueOf(position), ".png"); break;
						
						case "birthday2": new BirthdayDownloadTask().execute("https://storage.googleapis.com/visustickers/birthday/", String.valueOf(position), ".png"); break;
						
						case "christmas": new ChristmasDownloadTask().execute("https://storage.googleapis.com/visustickers/christmas/", String.valueOf(position), ".png"); break;
						
						case "feather": new FeatherDownloadTask().execute("https://storage.googleapis.com/visustickers/feather/", String.valueOf(position), ".png"); break;
						
						case "flower1": new FlowersDownloadTask().execute("https://storage.googleapis.com/visustickers/flowers/", String.valueOf(position), ".png"); break;
						
						case "flower2": new FlowersDownloadTask().execute("https://storage.googleapis.com/visustickers/flowers/", String.valueOf(position), ".png"); break;
						
						case "fruits1": new FruitsDownloadTask().execute("https://storage.googleapis.com/visustickers/fruits/", String.valueOf(position), ".png"); break;
						
						case "fruits2": new FruitsDownloadTask().execute("https://storage.googleapis.com/visustickers/fruits/", String.valueOf(position), ".png"); break;
						
						case "hair": new HairDownloadTask().execute("https://storage.googleapis.com/visustickers/hair/", String.valueOf(position), ".png"); break;
						
						case "love1": new LoveDownloadTask().execute("https://storage.googleapis.com/visustickers/love/", String.valueOf(position), ".png"); break;
						
						case "love2": new LoveDownloadTask().execute("https://storage.googleapis.com/visustickers/love/", String.valueOf(position), ".png"); break;
						
						case "monster1": new MonstersDownloadTask().execute("https://storage.googleapis.com/visustickers/monsters/", String.valueOf(position), ".png"); break;
						
						case "monster2": new MonstersDownloadTask().execute("https://storage.googleapis.com/visustickers/monsters/", String.valueOf(position), ".png"); break;
						
						case "owl": new OwlDownloadTask().execute("https://storage.googleapis.com/visustickers/owl/", String.valueOf(position), ".png"); break;
						
						case "birds": new BirdsDownloadTask().execute("https://storage.googleapis.com/visustickers/birds/", String.valueOf(position), ".png"); break;
												
						case "smiley": new SmileyDownloadTask().execute("https://storage.googleapis.com/visustickers/smiley/", String.valueOf(position), ".png"); break;
						
						case "spectacles": new SpectaclesDownloadTask().execute("https://storage.googleapis.com/visustickers/spectacles/", String.valueOf(position), ".png"); break;
						
						case "tatoos1": new TattoosDownloadTask().execute("https://storage.googleapis.com/visustickers/tatoos/", String.valueOf(position), ".png"); break;
						
						case "tatoos2": new TattoosDownloadTask().execute("https://storage.googleapis.com/visustickers/tatoos/", String.valueOf(position), ".png"); break;
					}
					
					// Removing by position works because selectedPosition was captured from the
					// same list that the adapter shows.
					stickers.remove(selectedPosition);
					gridAdapter.notifyDataSetChanged();
                    // When the last downloadable pack has been tapped, the button that opens the
                    // dialog is hidden since there is nothing left to offer.
                    if(stickers.size() == 0)
					{
						downloadButton.setVisibility(View.GONE);
					}
					else
					{
						downloadButton.setVisibility(View.VISIBLE);
					}
				}
			});

		// Opens the download dialog only when a network is available; otherwise it shows a short
		// toast and leaves the dialog closed.
		downloadButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					if ((NetworkUtils.isNetworkAvailable(getApplicationContext())) == true) {
						if (downloadDialog != null) {
							// The isShowing check avoids calling show on a dialog that is already
							// on screen.
							if (!downloadDialog.isShowing()) {
								downloadDialog.show();
							}
						}
					} else {
						Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
					}

				}
			});

		// Covers the case where every pack was already in the history when the activity opened,
		// for example after all 22 had been downloaded.
		if(stickers.size() == 0)
		{
			downloadButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the absolute paths of the PNG files in one folder. When the folder does not exist it
	 * is created and an empty list is returned. The order of the list follows File.listFiles,
	 * which gives no ordering guarantee.
	 */
	private ArrayList<String> listPngFiles(String directoryName)
	{
		File directory = new File(directoryName);
		ArrayList<String> resultList = new ArrayList<>();

		if(directory.exists())
		{
			// Only names ending in ".png" pass, so any other file in the folder is not listed.
			File[] pngFiles = directory.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File file, String name) {
					return(name.endsWith(".png"));
				}

			});
			for(File file : pngFiles){
				resultList.add(file.getAbsolutePath());
			}
		}
		else
		{
			// mkdir creates only the last folder of the path; the download tasks call mkdirs on
			// the parent before writing, which also creates missing parents.
			directory.mkdir();
		}

		// An empty list gives a recycler with only the bundled emoji stickers.
		return(resultList);
	}

	/**
	 * Rebuilds the sticker grid: bundled drawable ids first, then every PNG found on disk. A new
	 * adapter is created on each call, so new files show without tracking which ones changed.
	 */
	private void reloadStickers() {
		ArrayList<Integer> emojis = new ArrayList<>();
		// Copies the array into a fresh list for each reload, so the adapter never shares a list
		// with the field.
		Collections.addAll(emojis, emojiIcons);
		// This path is built the same way as stickersDir in onCreate, so it scans the folder the
		// tasks write into.
		ArrayList<String> pngEmojis = listPngFiles(StoragePathHelper.getStoragePath(getApplicationContext()) + "/MyVideoEditor/" + ".stickers/");
		// For example with the 48 bundled ids and 12 downloaded files the adapter reports 60
		// items.
		StickerRecyclerAdapter stickerRecyclerAdapter = new StickerRecyclerAdapter(emojis, pngEmojis);
		stickersRecycler.setAdapter(stickerRecyclerAdapter);
		stickerRecyclerAdapter.notifyDataSetChanged();
	}
    
	/**
	 * Adapter for the pack tiles in the download dialog; it reads the outer stickers list, so it
	 * needs no fields of its own.
	 */
	private class StickerGridAdapter extends BaseAdapter 
	{
		public StickerGridAdapter()
		{	
		}
		
		@Override
		public int getCount() {
			// Follows the live size of stickers, which shrinks as tiles are tapped.
			return stickers.size();
		}

		@Override
		public Object getItem(int position)
		{
			return stickers.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every tile reports id 0; the click listener uses the position, not the id.
			return 0;
		}

		/**
		 * Builds one tile with its icon bitmap and title from the StickerItem at this position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			GridViewHolder holder;
			
			// A new view is inflated on every call instead of reusing convertView, so each tile is
			// built fresh and the holder is only attached as a tag.
			convertView = getLayoutInflater().inflate(R.layout.more_stickers_adapter, parent, false);
			holder = new GridViewHolder();
		
			holder.imageView = convertView.findViewById(R.id.creation_imageView);
			holder.titleView = convertView.findViewById(R.id.cat_title);
			holder.container = convertView.findViewById(R.id.rl_griditem_creation);
			// The shared half-width params make every tile the same square size.
			holder.container.setLayoutParams(itemLayoutParams);
			holder.imageView.setImageBitmap(stickers.get(position).getIcon());
			holder.titleView.setText(stickers.get(position).getTitle());
	
            convertView.setTag(holder);
			return convertView;
		}

        class GridViewHolder 
		{
			ImageView imageView;
			TextView titleView;
			RelativeLayout container;
		}
	}

    /**
     * Adapter for the sticker grid. Positions 0 up to emojiIds.size() - 1 are bundled drawables
     * and the rest are downloaded file paths, shifted by the emoji count.
     */
    private class StickerRecyclerAdapter extends RecyclerView.Adapter<StickerRecyclerAdapter.StickerViewHolder> {

        /**
         * Bundled drawable resource ids, in the order of emojiIcons.
         */
        private ArrayList<Integer> emojiIds;
        /**
         * Absolute paths of downloaded PNG files, in the order listPngFiles returned them.
         */
        private ArrayList<String> stickerPaths;

        public StickerRecyclerAdapter(ArrayList<Integer> emojiIds, ArrayList<String> stickerPaths) {
            this.emojiIds = emojiIds;
            this.stickerPaths = stickerPaths;
        }

        @Override
        public int getItemCount() {
            // Count of both sources, for example 48 + 12 = 60.
            return emojiIds.size() + stickerPaths.size();
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, int position) {

            // The adapter position is captured once so the click listener below uses the same
            // position as the image that was loaded.
            final int index = holder.getAdapterPosition();

            // With 48 emoji ids, position 47 is the last drawable and position 50 loads
            // stickerPaths.get(2).
            if (index < emojiIds.size()) {
                // Glide loads the resource id or path into the image view off the main thread and
                // ties the request to this activity's lifecycle.
                com.bumptech.glide.Glide.with(StickersActivity.this).load(emojiIds.get(index)).into(holder.stickerImage);
            } else {
                com.bumptech.glide.Glide.with(StickersActivity.this).load(stickerPaths.get(index - emojiIds.size())).into(holder.stickerImage);
            }

            holder.stickerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The result tells the caller which kind of sticker was picked. IS_DRAWABLE
                    // true means SELECTED_STICKER holds an Integer drawable id; false means it
                    // holds a String file path.
                    Intent returnIntent = new Intent();

                    if (index < emojiIds.size()) {
                        returnIntent.putExtra("IS_DRAWABLE", true);
                        returnIntent.putExtra("SELECTED_STICKER", emojiIds.get(index));
                    } else {
                        returnIntent.putExtra("IS_DRAWABLE", false);
                        returnIntent.putExtra("SELECTED_STICKER", stickerPaths.get(index - emojiIds.size()));
                    }

                    // Sets the result before finish so it is delivered to the activity that
                    // started this one.
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the cell from the activity's context with attachToRoot false, as
            // RecyclerView requires.
            View view = LayoutInflater.from(StickersActivity.this).inflate(R.layout.sticker_item, parent, false);
            return new StickerViewHolder(view);
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {

            ImageView stickerImage;

            public StickerViewHolder(View itemView) {
                super(itemView);

                stickerImage = itemView.findViewById(R.id.stickers_item_imagev);
                // Each cell is a quarter of the screen width on each side, for example 270 by 270
                // pixels on a 1080-pixel screen, which fills the four columns of the grid.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels / 4, displayMetrics.widthPixels / 4);
                stickerImage.setLayoutParams(params);
            }
        }
    }
	
	/* Stickers Downloads */
	private class AnimalsDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Path of the last file saved in doInBackground; it stays null when no file of the pack
		 * was saved, and onPostExecute then skips the reload and history update.
		 */
		String resultPath = null;
		/**
		 * The stream and connection are fields reused across loop iterations, so the finally block
		 * closes whatever the current iteration opened.
		 */
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		/**
		 * Downloads one animal pack, chosen by selectedName: animal1 takes numbers 1 to 6 and
		 * animal2 takes 7 to 12 from the same remote folder, each saved under its own file suffix.
		 */
		@Override
		protected String doInBackground(String[] params) 
		{
			// The switch reads the shared selectedName rather than the execute arguments.
			switch(selectedName)
			{
				case "animal1":
					// Each number is fetched on its own; a failure is caught inside the loop, so
					// the remaining numbers are still tried.
					for(int i = 1; i <= 6; i++)	
					{
						try 
						{
							// The remote name is the base string resource plus the folder and the
							// number, for example "animals/3.png".
							URL url = new URL(getString(R.string.sticker_url) + "animals/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							// getInputStream throws for an HTTP error status, which sends this
							// number to the catch below and leaves the file unwritten.
							input = connection.getInputStream();
							// totalLength is the Content-Length header value; it is only used for
							// the percentage published below.
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Local names join the number with a pack suffix, for example 3a1.png
							// for animal1, so numbers from different packs do not collide in the
							// shared folder.
							File downloadFile = new File(stickersDir +  i + "a1.png");
							// Creates the stickers folder and any missing parents before the file
							// is opened.
							downloadFile.getParentFile().mkdirs();
							// An existing file of the same name is removed first, so the new
							// download replaces it.
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							// Copies the body in 2048-byte chunks until read returns -1 at end of
							// stream.
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								// The percentage uses long arithmetic, for example 1024 of 4096
								// bytes gives 1024 * 100 / 4096 = 25.
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							// Only reached after the whole body was written, so resultPath names a
							// completed file.
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							// The error is logged and the loop moves on to the next number.
							e.printStackTrace();
						}
						finally
						{
							// Closing in finally releases the file handle whether or not the copy
							// succeeded.
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							// disconnect releases the HTTP connection for this number.
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
				
				case "animal2":
					// animal2 covers numbers 7 to 12 of the same remote folder.
					for(int i = 7; i <= 12; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "animals/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// The a2 suffix keeps these files apart from animal1's, for example
							// 7a2.png.
							File downloadFile = new File(stickersDir +  i + "a2.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
			}
			
			
			// Returns the last saved path, or null when every number failed.
			return resultPath;
		}

		/**
		 * Runs on the main thread before doInBackground and shows the shared progress dialog
		 * unless it is already showing.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		/**
		 * Published percentages arrive here on the main thread, and nothing is done with them.
		 */
		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Runs on the main thread after the download: both dialogs are closed, then on success the
		 * grid is rebuilt from disk and the pack key is appended to the history.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			// Closing the download dialog returns the user to the sticker grid that the reload
			// below refreshes.
			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			// A null path means no file was saved, so neither the grid nor the history changes.
			if (imagePath != null) 
			{
				// The history is read again because another task may have added to it since
				// onCreate.
				downloadHistory = prefs.getString("key_name1", "0");
				downloadedKeys = Arrays.asList(downloadHistory.split(","));
				// Trace with history "0,owl" after animal1: "0" does not match and the flag is
				// false, so the flag is set and the grid reloads once; "owl" then finds the flag
				// set. With "0,owl,animal1" after animal2, the flag is already set and the
				// "animal1" entry reloads the grid. At least one reload happens in both cases,
				// since "0" is the first entry.
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					if(downloadedKeys.get(i).equals("animal1") || downloadedKeys.get(i).equals("animal2"))
					{
						reloadStickers();
					}
					else
					{
						if(animal1Added == false)
						{
							animal1Added = true;
							reloadStickers();
						}
					}
				}
				
				// The new key is appended after the reload, for example "0,owl" becomes
				// "0,owl,animal1", so the next onCreate leaves this pack out of the dialog.
				switch(selectedName)
				{
					case "animal1":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "animal1");
						prefsEditor.putString("key_name1", historyValue);
						// commit writes to disk synchronously, so the history is stored before the
						// task ends.
						prefsEditor.commit();
						break;
				
					case "animal2":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "animal2");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				}
				
			}
		}
	}
	
	/**
	 * Same download flow as AnimalsDownloadTask for the single animal2d pack.
	 */
	private class Animals2dDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Stays null unless at least one of the six files was saved.
		 */
		String resultPath = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		@Override
		protected String doInBackground(String[] params) 
		{
			// Only the animal2d key matches; any other selectedName skips the switch and returns
			// null.
			switch(selectedName)
			{
				case "animal2d":
					// Fetches numbers 1 to 6 from the animals2d remote folder.
					for(int i = 1; i <= 6; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "animals2d/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Saved with the a2d suffix, for example 4a2d.png.
							File downloadFile = new File(stickersDir + i + "a2d.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								// Same percentage formula, for example 512 of 2048 bytes gives 25.
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
					break;
			}
			
			
			// The path of the last saved file becomes the argument of onPostExecute.
			return resultPath;
		}

		/**
		 * Shows the shared progress dialog before the download starts.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Closes both dialogs, then on success reloads the grid and records animal2d.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			if (imagePath != null) 
			{
				// Re-reads the stored history so entries from other tasks are included.
				downloadHistory = prefs.getString("key_name1", "0");
				downloadedKeys = Arrays.asList(downloadHistory.split(","));
				// With history "0" the single "0" entry sets animal2dAdded and reloads the grid
				// once.
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					if(downloadedKeys.get(i).equals("animal2d"))
					{
						reloadStickers();
					}
					else
					{
						if(animal2dAdded == false)
						{
							animal2dAdded = true;
							reloadStickers();
						}
					}
				}
				
				// Appends animal2d to the stored history.
				switch(selectedName)
				{
					case "animal2d":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "animal2d");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				
				}
				
			}
		}
	}
	
	/**
	 * Downloads one birthday pack: birthday1 takes numbers 1 to 9 and birthday2 takes 10 to 18,
	 * which makes these packs nine files each instead of six.
	 */
	private class BirthdayDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Path of the last saved birthday file, or null.
		 */
		String resultPath = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		@Override
		protected String doInBackground(String[] params) 
		{
			// Chooses the range from the shared selectedName.
			switch(selectedName)
			{
				case "birthday1":
					// birthday1 covers numbers 1 to 9 of the birthday remote folder.
					for(int i = 1; i <= 9; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "birthday/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Saved with the birda1 suffix, for example 9birda1.png.
							File downloadFile = new File(stickersDir +  i + "birda1.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
				
				case "birthday2":
					// birthday2 covers numbers 10 to 18 of the same remote folder.
					for(int i = 10; i <= 18; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "birthday/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// The birda2 suffix keeps these files apart, for example 10birda2.png.
							File downloadFile = new File(stickersDir +  i + "birda2.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
			}
			
			// Null only when all nine numbers failed.
			return resultPath;
		}

		/**
		 * Shows the shared progress dialog before downloading.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Closes both dialogs and, on success, reloads the grid and appends birthday1 or
		 * birthday2.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			if (imagePath != null) 
			{
				// Fresh read of the history, since another task may have appended to it.
				downloadHistory = prefs.getString("key_name1", "0");
				downloadedKeys = Arrays.asList(downloadHistory.split(","));
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					// Either birthday key in the history triggers a reload; any other entry
					// reloads only while birthday1Added is false, and birthday1Added is shared by
					// both birthday packs.
					if(downloadedKeys.get(i).equals("birthday1") || downloadedKeys.get(i).equals("birthday2"))
					{
						reloadStickers();
					}
					else
					{
						if(birthday1Added == false)
						{
							birthday1Added = true;
							reloadStickers();
						}
					}
				}
				
				// Records whichever of the two birthday keys was selected.
				switch(selectedName)
				{
					case "birthday1":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "birthday1");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
							
					case "birthday2":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "birthday2");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				}
				
			}
		}
	}
	
	/**
	 * Downloads the single christmas pack of six files.
	 */
	private class ChristmasDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Path of the last saved christmas file, or null.
		 */
		String resultPath = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		@Override
		protected String doInBackground(String[] params) 
		{
			switch(selectedName)
			{
				case "christmas":
					// Fetches numbers 1 to 6 from the christmas remote folder.
					for(int i = 1; i <= 6; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "christmas/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Saved with the ch suffix, for example 2ch.png.
							File downloadFile = new File(stickersDir +  i + "ch.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
			}
			
			// Null when none of the six files was saved.
			return resultPath;
		}

		/**
		 * Shows the shared progress dialog.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Closes both dialogs and, on success, reloads the grid and records christmas.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			if (imagePath != null) 
			{
				// This loop walks downloadedKeys as last assigned, in onCreate or by an earlier
				// task's onPostExecute, since the history is not read again here; the first "0"
				// entry still reloads the grid once through christmasAdded.
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					if(downloadedKeys.get(i).equals("christmas"))
					{
						reloadStickers();
					}
					else
					{
						if(christmasAdded == false)
						{
							christmasAdded = true;
							reloadStickers();
						}
					}
				}
				
				// Appends christmas to the stored history, read fresh from preferences.
				switch(selectedName)
				{
					case "christmas":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "christmas");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				}
				
			}
		}
	}
	
	/**
	 * Downloads the single feather pack of six files.
	 */
	private class FeatherDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Path of the last saved feather file, or null.
		 */
		String resultPath = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		@Override
		protected String doInBackground(String[] params) 
		{
			switch(selectedName)
			{
				case "feather":
					// Fetches numbers 1 to 6 from the feather remote folder.
					for(int i = 1; i <= 6; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "feather/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Saved with the fea suffix, for example 5fea.png.
							File downloadFile = new File(stickersDir +  i + "fea.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
			}
			
			
			// Null when every one of the six numbers failed.
			return resultPath;
		}

		/**
		 * Shows the shared progress dialog.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Closes both dialogs and, on success, reloads the grid and records feather.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			if (imagePath != null) 
			{
				// As in the christmas task, this walks downloadedKeys as last assigned rather than
				// a fresh read of the history; featherAdded limits the reload from the
				// non-matching branch to once.
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					if(downloadedKeys.get(i).equals("feather"))
					{
						reloadStickers();
					}
					else
					{
						if(featherAdded == false)
						{
							featherAdded = true;
							reloadStickers();
						}
					}
				}
				
				// The history string itself is read fresh here before feather is appended.
				switch(selectedName)
				{
					case "feather":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "feather");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				}
				
			}
		}
	}
	
	/**
	 * Downloads one flower pack: flower1 takes numbers 1 to 6 and flower2 takes 7 to 12.
	 */
	private class FlowersDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Path of the last saved flower file, or null.
		 */
		String resultPath = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		@Override
		protected String doInBackground(String[] params) 
		{
			switch(selectedName)
			{
				case "flower1":
					// flower1 covers numbers 1 to 6 of the flowers remote folder.
					for(int i = 1; i <= 6; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "flowers/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Saved with the f1 suffix, for example 1f1.png.
							File downloadFile = new File(stickersDir +  i + "f1.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
				
				case "flower2":
					// flower2 covers numbers 7 to 12 of the same remote folder.
					for(int i = 7; i <= 12; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "flowers/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// The f2 suffix keeps these apart, for example 12f2.png.
							File downloadFile = new File(stickersDir +  i + "f2.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
			}
			
			// Null when no flower file was saved.
			return resultPath;
		}

		/**
		 * Shows the shared progress dialog.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Closes both dialogs and, on success, reloads the grid and appends flower1 or flower2.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			if (imagePath != null) 
			{
				// Fresh read of the stored history.
				downloadHistory = prefs.getString("key_name1", "0");
				downloadedKeys = Arrays.asList(downloadHistory.split(","));
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					// Either flower key reloads the grid; other entries reload only once, through
					// flower1Added, which both flower packs share.
					if(downloadedKeys.get(i).equals("flower1") || downloadedKeys.get(i).equals("flower2"))
					{
						reloadStickers();
					}
					else
					{
						if(flower1Added == false)
						{
							flower1Added = true;
							reloadStickers();
						}
					}
				}
				
				// Records whichever flower key was selected.
				switch(selectedName)
				{
					case "flower1":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "flower1");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				
					case "flower2":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "flower2");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				}
				
			}
		}
	}
	
	/**
	 * Downloads one fruits pack: fruits1 takes numbers 1 to 6 and fruits2 takes 7 to 12.
	 */
	private class FruitsDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Path of the last saved fruits file, or null.
		 */
		String resultPath = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		@Override
		protected String doInBackground(String[] params) 
		{
			switch(selectedName)
			{
				case "fruits1":
					// fruits1 covers numbers 1 to 6 of the fruits remote folder.
					for(int i = 1; i <= 6; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "fruits/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Saved with the fru1 suffix, for example 6fru1.png.
							File downloadFile = new File(stickersDir +  i + "fru1.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
				
				case "fruits2":
					// fruits2 covers numbers 7 to 12 of the same remote folder.
					for(int i = 7; i <= 12; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "fruits/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// The fru2 suffix keeps these apart, for example 8fru2.png.
							File downloadFile = new File(stickersDir +  i + "fru2.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
			}
			
			// Null when no fruits file was saved.
			return resultPath;
		}

		/**
		 * Shows the shared progress dialog.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Closes both dialogs and, on success, reloads the grid and appends fruits1 or fruits2.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			if (imagePath != null) 
			{
				// Fresh read of the stored history.
				downloadHistory = prefs.getString("key_name1", "0");
				downloadedKeys = Arrays.asList(downloadHistory.split(","));
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					// Either fruits key reloads the grid; other entries reload once, through
					// fruits1Added, which both fruits packs share.
					if(downloadedKeys.get(i).equals("fruits1") || downloadedKeys.get(i).equals("fruits2"))
					{
						reloadStickers();
					}
					else
					{
						if(fruits1Added == false)
						{
							fruits1Added = true;
							reloadStickers();
						}
					}
				}
				
				// Records whichever fruits key was selected.
				switch(selectedName)
				{
					case "fruits1":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "fruits1");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				
					case "fruits2":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "fruits2");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				}
				
			}
		}
	}
	
	/**
	 * Downloads one love pack: love1 takes numbers 1 to 9 and love2 takes 10 to 18, nine files
	 * each like the birthday packs.
	 */
	private class LoveDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Path of the last saved love file, or null.
		 */
		String resultPath = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		@Override
		protected String doInBackground(String[] params) 
		{
			switch(selectedName)
			{
				case "love1":
					// love1 covers numbers 1 to 9 of the love remote folder.
					for(int i = 1; i <= 9; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "love/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Saved with the lov1 suffix, for example 9lov1.png.
							File downloadFile = new File(stickersDir +  i + "lov1.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
				
				case "love2":
					// love2 covers numbers 10 to 18 of the same remote folder.
					for(int i = 10; i <= 18; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "love/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// The lov2 suffix keeps these apart, for example 18lov2.png.
							File downloadFile = new File(stickersDir +  i + "lov2.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
			}
			
			// Null when none of the nine files was saved.
			return resultPath;
		}

		/**
		 * Shows the shared progress dialog.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Closes both dialogs and, on success, reloads the grid and appends love1 or love2.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			if (imagePath != null) 
			{
				// Fresh read of the stored history.
				downloadHistory = prefs.getString("key_name1", "0");
				downloadedKeys = Arrays.asList(downloadHistory.split(","));
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					// Either love key reloads the grid; other entries reload once, through
					// love1Added, which both love packs share.
					if(downloadedKeys.get(i).equals("love1") || downloadedKeys.get(i).equals("love2"))
					{
						reloadStickers();
					}
					else
					{
						if(love1Added == false)
						{
							love1Added = true;
							reloadStickers();
						}
					}
				}
				
				// Records whichever love key was selected.
				switch(selectedName)
				{
					case "love1":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "love1");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				
					case "love2":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "love2");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				}
				
			}
		}
	}
	
	/**
	 * Downloads one monster pack: monster1 takes numbers 1 to 6 and monster2 takes 7 to 12.
	 */
	private class MonstersDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Path of the last saved monster file, or null.
		 */
		String resultPath = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		@Override
		protected String doInBackground(String[] params) 
		{
			switch(selectedName)
			{
				case "monster1":
					// monster1 covers numbers 1 to 6 of the monsters remote folder.
					for(int i = 1; i <= 6; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "monsters/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Saved with the mon1 suffix, for example 3mon1.png.
							File downloadFile = new File(stickersDir +  i + "mon1.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
				
				case "monster2":
					// monster2 covers numbers 7 to 12 of the same remote folder.
					for(int i = 7; i <= 12; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "monsters/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// The mon2 suffix keeps these apart, for example 9mon2.png.
							File downloadFile = new File(stickersDir +  i + "mon2.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
			}
			
			// Null when no monster file was saved.
			return resultPath;
		}

		/**
		 * Shows the shared progress dialog.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Closes both dialogs and, on success, reloads the grid and appends monster1 or monster2.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			if (imagePath != null) 
			{
				// Fresh read of the stored history.
				downloadHistory = prefs.getString("key_name1", "0");
				downloadedKeys = Arrays.asList(downloadHistory.split(","));
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					// Either monster key reloads the grid; other entries reload once, through
					// monster1Added, which both monster packs share.
					if(downloadedKeys.get(i).equals("monster1") || downloadedKeys.get(i).equals("monster2"))
					{
						reloadStickers();
					}
					else
					{
						if(monster1Added == false)
						{
							monster1Added = true;
							reloadStickers();
						}
					}
				}
				
				// Records whichever monster key was selected.
				switch(selectedName)
				{
					case "monster1":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "monster1");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				
					case "monster2":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "monster2");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				}
				
			}
		}
	}
	
	/**
	 * Downloads the single owl pack of six files.
	 */
	private class OwlDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Path of the last saved owl file, or null.
		 */
		String resultPath = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		@Override
		protected String doInBackground(String[] params) 
		{
			switch(selectedName)
			{
				case "owl":
					// Fetches numbers 1 to 6 from the owl remote folder.
					for(int i = 1; i <= 6; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "owl/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Saved with the owl suffix, for example 4owl.png.
							File downloadFile = new File(stickersDir +  i + "owl.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
			}
			
			
			// Null when none of the six files was saved.
			return resultPath;
		}

		/**
		 * Shows the shared progress dialog.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Closes both dialogs and, on success, reloads the grid and records owl.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			if (imagePath != null) 
			{
				// Fresh read of the stored history.
				downloadHistory = prefs.getString("key_name1", "0");
				downloadedKeys = Arrays.asList(downloadHistory.split(","));
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					// An existing owl entry reloads the grid; other entries reload once, through
					// owlAdded.
					if(downloadedKeys.get(i).equals("owl"))
					{
						reloadStickers();
					}
					else
					{
						if(owlAdded == false)
						{
							owlAdded = true;
							reloadStickers();
						}
					}
				}
				
				// Appends owl to the stored history.
				switch(selectedName)
				{
					case "owl":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "owl");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				}
				
			}
		}
	}
	
	/**
	 * Downloads the single hair pack of six files.
	 */
	private class HairDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Path of the last saved hair file, or null.
		 */
		String resultPath = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		@Override
		protected String doInBackground(String[] params) 
		{
			switch(selectedName)
			{
				case "hair":
					// Fetches numbers 1 to 6 from the hair remote folder.
					for(int i = 1; i <= 6; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "hair/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Saved with the h suffix, for example 2h.png.
							File downloadFile = new File(stickersDir +  i + "h.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
			}
			
			// Null when none of the six files was saved.
			return resultPath;
		}

		/**
		 * Shows the shared progress dialog.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Closes both dialogs and, on success, reloads the grid and records hair.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			if (imagePath != null) 
			{
				// Fresh read of the stored history.
				downloadHistory = prefs.getString("key_name1", "0");
				downloadedKeys = Arrays.asList(downloadHistory.split(","));
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					// An existing hair entry reloads the grid; other entries reload once, through
					// hairAdded.
					if(downloadedKeys.get(i).equals("hair"))
					{
						reloadStickers();
					}
					else
					{
						if(hairAdded == false)
						{
							hairAdded = true;
							reloadStickers();
						}
					}
				}
				
				// Appends hair to the stored history.
				switch(selectedName)
				{
					case "hair":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "hair");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				}
				
			}
		}
	}
	
	/**
	 * Downloads the single birds pack of six files.
	 */
	private class BirdsDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Path of the last saved birds file, or null.
		 */
		String resultPath = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		@Override
		protected String doInBackground(String[] params) 
		{
			switch(selectedName)
			{
				case "birds":
					// Fetches numbers 1 to 6 from the birds remote folder.
					for(int i = 1; i <= 6; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "birds/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Saved with the b suffix, for example 1b.png; the other packs use
							// suffixes that do not end in a lone b, so these names stay distinct.
							File downloadFile = new File(stickersDir +  i + "b.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
			}
			
			// Null when none of the six files was saved.
			return resultPath;
		}

		/**
		 * Shows the shared progress dialog.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Closes both dialogs and, on success, reloads the grid and records birds.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			if (imagePath != null) 
			{
				// Fresh read of the stored history.
				downloadHistory = prefs.getString("key_name1", "0");
				downloadedKeys = Arrays.asList(downloadHistory.split(","));
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					// An existing birds entry reloads the grid; other entries reload once, through
					// birdsAdded.
					if(downloadedKeys.get(i).equals("birds"))
					{
						reloadStickers();
					}
					else
					{
						if(birdsAdded == false)
						{
							birdsAdded = true;
							reloadStickers();
						}
					}
				}
				
				// Appends birds to the stored history.
				switch(selectedName)
				{
					case "birds":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "birds");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				}
				
			}
		}
	}
	
	/**
	 * Downloads the single spectacles pack of six files.
	 */
	private class SpectaclesDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Path of the last saved spectacles file, or null.
		 */
		String resultPath = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		@Override
		protected String doInBackground(String[] params) 
		{
			switch(selectedName)
			{
				case "spectacles":
					// Fetches numbers 1 to 6 from the spectacles remote folder.
					for(int i = 1; i <= 6; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "spectacles/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Saved with the spec suffix, for example 5spec.png.
							File downloadFile = new File(stickersDir +  i + "spec.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
			}
			
			// Null when none of the six files was saved.
			return resultPath;
		}

		/**
		 * Shows the shared progress dialog.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Closes both dialogs and, on success, reloads the grid and records spectacles.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			if (imagePath != null) 
			{
				// Fresh read of the stored history.
				downloadHistory = prefs.getString("key_name1", "0");
				downloadedKeys = Arrays.asList(downloadHistory.split(","));
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					// An existing spectacles entry reloads the grid; other entries reload once,
					// through spectaclesAdded.
					if(downloadedKeys.get(i).equals("spectacles"))
					{
						reloadStickers();
					}
					else
					{
						if(spectaclesAdded == false)
						{
							spectaclesAdded = true;
							reloadStickers();
						}
					}
				}
				
				// Appends spectacles to the stored history.
				switch(selectedName)
				{
					case "spectacles":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "spectacles");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				}
				
			}
		}
	}
	
	/**
	 * Downloads the single smiley pack of six files.
	 */
	private class SmileyDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Path of the last saved smiley file, or null.
		 */
		String resultPath = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		@Override
		protected String doInBackground(String[] params) 
		{
			switch(selectedName)
			{
				case "smiley":
					// Fetches numbers 1 to 6 from the smiley remote folder.
					for(int i = 1; i <= 6; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "smiley/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Saved with the smi suffix, for example 3smi.png.
							File downloadFile = new File(stickersDir +  i + "smi.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
			}
			
			// Null when none of the six files was saved.
			return resultPath;
		}

		/**
		 * Shows the shared progress dialog.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Closes both dialogs and, on success, reloads the grid and records smiley.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			if (imagePath != null) 
			{
				// Fresh read of the stored history.
				downloadHistory = prefs.getString("key_name1", "0");
				downloadedKeys = Arrays.asList(downloadHistory.split(","));
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					// An existing smiley entry reloads the grid; other entries reload once,
					// through smileyAdded.
					if(downloadedKeys.get(i).equals("smiley"))
					{
						reloadStickers();
					}
					else
					{
						if(smileyAdded == false)
						{
							smileyAdded = true;
							reloadStickers();
						}
					}
				}
				
				// Appends smiley to the stored history.
				switch(selectedName)
				{
					case "smiley":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "smiley");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				}
				
			}
		}
	}
	
	/**
	 * Downloads one tattoo pack: tatoos1 takes numbers 1 to 6 and tatoos2 takes 7 to 12.
	 */
	private class TattoosDownloadTask extends AsyncTask<String, String, String> 
	{
		/**
		 * Path of the last saved tattoo file, or null.
		 */
		String resultPath = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		
		@Override
		protected String doInBackground(String[] params) 
		{
			switch(selectedName)
			{
				case "tatoos1":
					// tatoos1 covers numbers 1 to 6 of the tatoos remote folder.
					for(int i = 1; i <= 6; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "tatoos/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// Saved with the tato1 suffix, for example 2tato1.png.
							File downloadFile = new File(stickersDir +  i + "tato1.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
				
				case "tatoos2":
					// tatoos2 covers numbers 7 to 12 of the same remote folder.
					for(int i = 7; i <= 12; i++)	
					{
						try 
						{
							URL url = new URL(getString(R.string.sticker_url) + "tatoos/" + i + ".png");
							connection = (HttpURLConnection) url.openConnection();
							input = connection.getInputStream();
							int totalLength = connection.getContentLength();
							long downloaded = 0;	
							
							// The tato2 suffix keeps these apart, for example 11tato2.png.
							File downloadFile = new File(stickersDir +  i + "tato2.png");
							downloadFile.getParentFile().mkdirs();
							if(downloadFile.exists())
							{
								downloadFile.delete();
							}
							output = new FileOutputStream(downloadFile);
							int count = 0;
							byte data[] = new byte[2048];
							while ((count = input.read(data)) != -1) 
							{
								downloaded += count;
								publishProgress("" + (int) ((downloaded * 100) / totalLength));
								output.write(data, 0, count);
							}
							output.flush();
							resultPath = downloadFile.getAbsolutePath();	
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							if (output != null) 
							{
								try 
								{
									output.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							if (connection != null) 
							{
								try 
								{
									connection.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (input != null)
							{
								try 
								{
									input.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
                    break;
			}
			
			// Null when no tattoo file was saved.
			return resultPath;
		}

		/**
		 * Shows the shared progress dialog.
		 */
		@Override
		protected void onPreExecute() 
		{
			if (progressDialog != null) 
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String[] progress) 
		{
		}

		/**
		 * Closes both dialogs and, on success, reloads the grid and appends tatoos1 or tatoos2.
		 */
		@Override
		protected void onPostExecute(String imagePath) 
		{
			if (progressDialog != null) 
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			if (downloadDialog != null) 
			{
				if (downloadDialog.isShowing()) 
				{
					downloadDialog.dismiss();
				}
			}
			if (imagePath != null) 
			{
				// Fresh read of the stored history.
				downloadHistory = prefs.getString("key_name1", "0");
				downloadedKeys = Arrays.asList(downloadHistory.split(","));
				for(int i = 0; i < downloadedKeys.size(); i++)
				{
					// Either tattoo key reloads the grid; other entries reload once, through
					// tatoos1Added, which both tattoo packs share.
					if(downloadedKeys.get(i).equals("tatoos1") || downloadedKeys.get(i).equals("tatoos2"))
					{
						reloadStickers();
					}
					else
					{
						if(tatoos1Added == false)
						{
							tatoos1Added = true;
							reloadStickers();
						}
					}
				}
				
				// Records whichever tattoo key was selected.
				switch(selectedName)
				{
					case "tatoos1":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "tatoos1");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				
					case "tatoos2":
						historyValue = prefs.getString("key_name1", "0");
						historyValue = historyValue.concat("," + "tatoos2");
						prefsEditor.putString("key_name1", historyValue);
						prefsEditor.commit();
						break;
				}
				
			}
		}
	}
	
	
	/**
	 * Back finishes the activity without calling setResult, so the caller gets the default
	 * cancelled result and no sticker; the key event is still passed on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only passes saved state to the superclass; none of this activity's fields is restored, so
	 * onCreate rebuilds everything from preferences and disk.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves only what the superclass saves; selectedName and the pack list are not stored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Releases what onCreate attached: both dialogs and both ad views. The whole cleanup sits in
	 * one try block, so an exception stops the remaining steps and is only logged.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		try {
			// Open dialogs would leak their windows; a task finishing later finds them closed.
			if (downloadDialog != null && downloadDialog.isShowing()) {
				downloadDialog.dismiss();
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The dialog's ad view is removed from its container before it is destroyed and its
			// field cleared.
			if (dialogAdContainer != null) {
				dialogAdContainer.removeAllViews();
			}
			if (dialogAdView != null) {
				dialogAdView.destroy();
				dialogAdView = null;
			}

			// Same cleanup for the main banner: remove it from its container, destroy it, and
			// clear the field.
			if (bannerContainer != null) {
				bannerContainer.removeAllViews();
			}
			if (bannerAdView != null) {
				bannerAdView.destroy();
				bannerAdView = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
