/*
 * Shows an exit screen with six promoted-app tiles, a blinking rate-us control and an exit button.
 * onCreate builds the tiles and fills them from a JSON file on external storage, or from a
 * built-in list when that file gives no text. It then polls LauncherActivity every 2 seconds until
 * it reports the exit ad shown, and rereads the file once. The rate dialog runs a demo loop with
 * RatingHandAnimationListener through the shared fields rating, ratingBar, handImage,
 * handAnimation and handler. Submitting opens the store listing for a rating of 0 or at least 4,
 * and a feedback email otherwise.
 */
package com.velradex.video.editor.maker.all.exitpage_new;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.SimpleRatingBar;
import com.velradex.video.editor.maker.all.VersionUtils;
import com.velradex.video.editor.maker.all.activities.LauncherActivity;

import model.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExitActivity extends AppCompatActivity
	implements SimpleRatingBar.OnRatingBarChangeListener {

      /**
       * Holds one tile's icon and title views; appViews keeps one holder per id pair, in array
       * order.
       */
      private static class AppViewHolder {
          ImageView appImage;
          TextView appTitle;
      }
	/**
	 * Reads the whole file at adsFilePath into one string, joining lines with no separator. A
	 * missing file gives an empty string, and a read error discards any partial text and also
	 * gives an empty string, so callers only test the length. adsFilePath must already be set, as
	 * onCreate does first.
	 */
	public String readAdsFile() {
      StringBuilder jsonData = new StringBuilder();
      File adsFile = new File(adsFilePath);
      if (adsFile.exists()) {
          BufferedReader adsReader = null;
          try {
              adsReader = new BufferedReader(new FileReader(adsFile));
              String jsonLine;
              while ((jsonLine = adsReader.readLine()) != null) {
                  jsonData.append(jsonLine);
              }
          } catch (IOException e) {
              e.printStackTrace();
              if (jsonData.length() > 0) {
                  jsonData.delete(0, jsonData.length());
              }
          } finally {
              if (adsReader != null) {
                  try {
                      adsReader.close();
                  } catch (IOException e) {
                      e.printStackTrace();
                  }
              }
          }
      }
      return jsonData.toString();
  }
    /**
     * Last star value the user picked; 0 means none yet, which both the submit logic and
     * RatingHandAnimationListener test.
     */
    float rating;
    Animation handAnimation;
	private String adsJson;
	private RelativeLayout rateUsLayout;
    private Dialog rateDialog;
    /**
     * Package-visible so RatingHandAnimationListener posts its 800 ms replay here; resetRateView
     * and onDestroy clear every message on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
   private TextView rateUsText, ratingHintText;
   /**
    * ratingBar, handImage and handAnimation are left package-visible for
    * RatingHandAnimationListener to drive.
    */
   SimpleRatingBar ratingBar;
   /**
    * The list the tile click handlers index into; a reload refills this same list in place, so
    * existing listeners see the new entries.
    */
   private ArrayList<AppInfo> apps;
    private Animator textRevealAnimator, layoutRevealAnimator;
   ImageView handImage;
	private final Handler loadHandler = new Handler(Looper.getMainLooper());
	private String adsFilePath;

	/**
	 * Parallel arrays: index i pairs the icon and title of tile i, so both must keep the same
	 * length.
	 */
	private final int[] appImageIds = {R.id.app_image_1, R.id.app_image_2, R.id.app_image_3,
		                               R.id.app_image_4, R.id.app_image_5, R.id.app_image_6};
	private final int[] appTitleIds = {R.id.app_title_1, R.id.app_title_2, R.id.app_title_3,
		                               R.id.app_title_4, R.id.app_title_5, R.id.app_title_6};
	private final ArrayList<AppViewHolder> appViews = new ArrayList<>();

	/**
	 * Turns the JSON into AppInfo entries from its exit_ads array. A JSONException, such as a
	 * missing exit_ads key, or an entry missing its name, icon link, store link or version, ends
	 * parsing and returns the entries built so far. For example, three entries where the second
	 * lacks version_number give a one-entry list.
	 */
	private ArrayList<AppInfo> parseAds(String ads) {
		ArrayList<AppInfo> ourApps = new ArrayList<>();
		try {
			JSONObject jsonObj = new JSONObject(ads);
			if (jsonObj == JSONObject.NULL) return ourApps;
			JSONArray entries = jsonObj.getJSONArray("exit_ads");
			if (entries != null && entries.length() > 0) {
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);
					if (entry == JSONObject.NULL) continue;
					AppInfo app = new AppInfo();
					app.setAppName(entry.getString("app_name"));
					app.setIconLink(entry.getString("app_icon_link"));

					// Parse the local icon path, if present in the ad JSON
					try {
						// A missing key throws here and is caught locally, so the entry is still
						// kept, just with no local icon path.
						String localPath = entry.getString("local_path_for_app_icon");
						if (localPath != null) {
							app.setLocalIconPath(localPath);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					app.setPlayStoreLink(entry.getString("app_play_store_link"));
					app.setVersionNumber(entry.getInt("version_number"));
					ourApps.add(app);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ourApps;
	}

	private void onRateUsTextClick(View view) {
		try {
			showRateDialog();
			stopBlinking();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onRateUsLayoutClick(View view) {
		try {
			showRateDialog();
			stopBlinking();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onExitClick(View view) {
		finish();
	}

	@Override
	@SuppressLint("SuspiciousIndentation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_exit_net);
		try {
			// Android 11 and later read from the app's own external files directory; earlier
			// versions read from the root of shared external storage.
			if (VersionUtils.isAndroid11Plus()) {
				adsFilePath = getExternalFilesDir(null).getAbsolutePath() + "/.Visu/scripts/vs_exitAds.txt";
			} else {
				adsFilePath = Environment.getExternalStorageDirectory()
					+ "/.Visu/scripts/vs_exitAds.txt";
			}
			Animation appButtonAnim
				= AnimationUtils.loadAnimation(this, R.anim.exit_anim);
			// The tile animation is stretched to 1700 ms, and this one instance is started on all
			// six icons.
			appButtonAnim.setDuration(1700);
			handAnimation = AnimationUtils.loadAnimation(this, R.anim.hand_up);

			rateUsLayout = findViewById(R.id.rate_us_relative_layout);
			rateUsText = findViewById(R.id.rate_us);
			Button exitButton = findViewById(R.id.exit);

			prefs = getApplicationContext().getSharedPreferences("RatePreference",
				Context.MODE_PRIVATE);

			rateUsText.setOnClickListener(this::onRateUsTextClick);
			rateUsLayout.setOnClickListener(this::onRateUsLayoutClick);
			exitButton.setOnClickListener(this::onExitClick);

			for (int i = 0; i < appImageIds.length; i++) {
				AppViewHolder holder = new AppViewHolder();
				holder.appImage = findViewById(appImageIds[i]);
				holder.appTitle = findViewById(appTitleIds[i]);
				holder.appImage.startAnimation(appButtonAnim);
				appViews.add(holder);
			}
			apps = new ArrayList<>();
			try {
				adsJson = readAdsFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An empty string means no file or a read error, so the six default entries are used
			// instead. They carry no local icon path, so bindApps leaves each image as the layout
			// defines it.
			if (adsJson != null && adsJson.length() > 0) {
				apps = parseAds(adsJson);
			} else {
				// No downloaded ads yet, fall back to the built-in list
				for (int i = 0; i < 6; i++) {
					AppInfo app = new AppInfo();
					app.setPlayStoreLink(DefaultApps.playStoreLinks[i]);
					app.setAppName(DefaultApps.appNames[i]);
					apps.add(app);
				}
			}
			bindApps(apps);
		
			// Polls starting now. While LauncherActivity reports the exit ad not shown, the poll
			// reposts itself every 2 seconds. Once it is shown, the poll schedules a single reload
			// 500 ms later and stops.
			loadHandler.postDelayed(new Runnable() {

				private void scheduleReload() {
					new Handler(Looper.getMainLooper()).postDelayed(this::reloadAds, 500);
				}

				private void reloadAds() {
					String jsonString = null;
					try {
						jsonString = readAdsFile();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (jsonString != null && jsonString.length() > 0) {
						ArrayList<AppInfo> reloadedApps = parseAds(jsonString);
						// A non-empty result replaces the list. An empty result keeps the current
						// entries and only rebinds them.
						if (reloadedApps.size() > 0)
							apps.clear();
						apps.addAll(reloadedApps);
						bindApps(apps);
					}
				}

				@Override
				public void run() {
					try {
						if (LauncherActivity.isExitAdShown()) {
							runOnUiThread(this::scheduleReload);
						} else {
							loadHandler.postDelayed(this, 2000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 0);


			// Starts the rate-us blink 1.5 seconds after creation, on a local handler distinct
			// from the field of the same name.
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(this::startBlinking, 1500);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startBlinking() {
		// blinkRunnable is null after onDestroy, so a late call does nothing.
		if (rateUsLayout != null && blinkRunnable != null) {
			rateUsLayout.post(blinkRunnable);
		}
	}

	/**
	 * Queue for every blink after the first one; stopBlinking and onDestroy remove pending runs
	 * from it.
	 */
	private final Handler blinkHandler = new Handler(Looper.getMainLooper());
	// Alternates the rate-us text and layout with a circular reveal every 1.5 seconds
	private Runnable blinkRunnable = new Runnable() {
		@Override
		public void run() {
			// The finally block queues the next run 1.5 s later even when a step throws, so the
			// cycle keeps going until its callbacks are removed.
			try {
				// Whichever of the text or the layout is showing is swapped for the other. The
				// incoming view is raised and revealed, and the outgoing view is hidden when the
				// 1000 ms reveal ends.
				if (rateUsText.getVisibility() == View.VISIBLE) {
					if (rateUsLayout != null) {
						rateUsLayout.bringToFront();
						rateUsLayout.setVisibility(View.INVISIBLE);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							try {
								int centerY = rateUsLayout.getHeight() / 2;
								// The reveal grows from the left edge's midpoint, and twice the
								// width covers every corner. For example, a 200×60 view reveals
								// from (0,30) to radius 400, beyond the farthest corner at about
								// 202.
								int endRadius = rateUsLayout.getWidth() * 2;
								layoutRevealAnimator
									= ViewAnimationUtils.createCircularReveal(rateUsLayout,
									0, centerY, 0, endRadius);
								layoutRevealAnimator.setDuration(1000);
								rateUsLayout.setVisibility(View.VISIBLE);
								layoutRevealAnimator.start();
								layoutRevealAnimator.addListener(new Animator.AnimatorListener() {
									@Override
									public void onAnimationStart(Animator animator) {}

									@Override
									public void onAnimationEnd(Animator animator) {
										if (rateUsText
											.getVisibility()
											== View.VISIBLE) {
											rateUsText
												.setVisibility(View.GONE);
										}
									}

									@Override
									public void onAnimationCancel(Animator animator) {}

									@Override
									public void onAnimationRepeat(Animator animator) {}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// Below Lollipop there is no circular reveal, so the two views are
							// swapped at once.
							if (rateUsText.getVisibility() == View.VISIBLE) {
								rateUsText.setVisibility(View.GONE);
							}
							rateUsLayout.setVisibility(View.VISIBLE);
						}
					}
				} else {
					rateUsText.bringToFront();
					rateUsText.setVisibility(View.INVISIBLE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						try {
							int centerY = rateUsText.getHeight() / 2;
							int endRadius = rateUsText.getWidth() * 2;
							textRevealAnimator
								= ViewAnimationUtils.createCircularReveal(rateUsText, 0,
								centerY, 0, endRadius);
							textRevealAnimator.setDuration(1000);
							rateUsText.setVisibility(View.VISIBLE);
							textRevealAnimator.start();
							textRevealAnimator.addListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animator) {}

								@Override
								public void onAnimationEnd(Animator animator) {
									if (rateUsLayout != null
										&& rateUsLayout.getVisibility() == View.VISIBLE) {
										rateUsLayout.setVisibility(View.GONE);
									}
								}

								@Override
								public void onAnimationCancel(Animator animator) {}

								@Override
								public void onAnimationRepeat(Animator animator) {}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						if (rateUsLayout != null && rateUsLayout.getVisibility() == View.VISIBLE) {
							rateUsLayout.setVisibility(View.GONE);
						}
						rateUsText.setVisibility(View.VISIBLE);
					}
				}
			} finally {
				blinkHandler.postDelayed(blinkRunnable, 1500);
			}
		}
	};

	private void stopBlinking() {
		try {
			blinkHandler.removeCallbacks(blinkRunnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills tile i from entry i: title, content description, a click listener, and an icon from a
	 * local file when that file exists. Tiles past the end of the list are left untouched, so with
	 * four entries tiles five and six keep whatever they showed before.
	 */
	private void bindApps(final ArrayList<AppInfo> ourApps) {
		try {
			for (int i = 0; i < appViews.size(); i++) {
				AppViewHolder holder = appViews.get(i);
				if (i < ourApps.size()) {
					holder.appTitle.setText(ourApps.get(i).getAppName());
					holder.appImage.setContentDescription(ourApps.get(i).getAppName());

					// Use local_path_for_app_icon if available
					if (ourApps.get(i).getLocalIconPath() != null) {
						try {
							File iconFile = new File(ourApps.get(i).getLocalIconPath());
							if (iconFile.exists()) {
								// On API 23 and later the icon goes through a FileProvider content
								// URI with the R.string.provider authority; older versions use a
								// plain file URI.
								Uri uri = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
									? FileProvider.getUriForFile
									(ExitActivity.this,
										getString(R.string.provider), iconFile)
									: Uri.fromFile(iconFile);
								holder.appImage.setImageURI(uri);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Captures the list and the position, not the entry, so a reload that refills
					// the same list changes what this tile opens.
					final int index = i;
					holder.appImage.setOnClickListener(view ->
						openAppLink(ourApps, index, view));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the entry's store link. If no app can handle it, the link is retried as a web URL
	 * built from the text after the first '='. For example, a link ending in ?id=com.example.app
	 * becomes the web details page for com.example.app. A link with no '=' throws during the retry
	 * and is only logged, while a second ActivityNotFoundException shows a toast.
	 */
	private void openAppLink(ArrayList<AppInfo> ourApps, int i, View view) {
		try {
			Uri uri = Uri.parse(ourApps.get(i).getPlayStoreLink());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e1) {
			e1.printStackTrace();
			try {
				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
					+ ourApps.get(i).getPlayStoreLink().split("=")[1]);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			} catch (ActivityNotFoundException e2) {
				e2.printStackTrace();
				Toast.makeText(this, getString(R.string.no_app_found), Toast.LENGTH_SHORT)
					.show();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the load poll, the demo replays on handler and any queued blinks, then dismisses
		// the dialog and cancels the animators. Listeners are removed before cancel so no end
		// callback changes views during teardown.
		super.onDestroy();
		try {
			if (loadHandler != null) {
				loadHandler.removeCallbacksAndMessages(null);
			}
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			if (blinkHandler != null) {
				blinkHandler.removeCallbacks(blinkRunnable);
			}
			if (blinkRunnable != null) {
				blinkRunnable = null;
			}
			if (rateUsLayout != null) {
				rateUsLayout = null;
			}
			if (rateDialog != null && rateDialog.isShowing()) {
				rateDialog.dismiss();
				rateDialog = null;
			}
			if (handImage != null) {
				handImage.clearAnimation();
				handImage = null;
			}
			if (handAnimation != null) {
				handAnimation.cancel();
				handAnimation = null;
			}
			if (layoutRevealAnimator != null) {
				layoutRevealAnimator.removeAllListeners();
				layoutRevealAnimator.cancel();
				layoutRevealAnimator = null;
			}
			if (textRevealAnimator != null) {
				textRevealAnimator.removeAllListeners();
				textRevealAnimator.cancel();
				textRevealAnimator = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new dialog on every call, resets rating to 0, and shows the dialog only if the
	 * activity is not finishing. The first hand animation starts 200 ms later on a fresh handler
	 * rather than on handler, so resetRateView cannot cancel that first start.
	 */
	private void showRateDialog() {
		try {
			rating = 0;
			rateDialog = new Dialog(this);
			rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			rateDialog.setContentView(R.layout.dialog_rate_app);
			rateDialog.setCanceledOnTouchOutside(false);
			rateDialog.setCancelable(true);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			// Copies the window's current attributes and switches only the size to wrap content;
			// they are applied once the views are wired.
			lp.copyFrom(Objects.requireNonNull(rateDialog.getWindow()).getAttributes());
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

			handImage = rateDialog.findViewById(R.id.hand_image_view);
			ImageView closeButton = rateDialog.findViewById(R.id.close_rate_dialog);
			ratingHintText = rateDialog.findViewById(R.id.rate_5_stars);
			ratingBar = rateDialog.findViewById(R.id.simple_rating_bar);
			ratingBar.setOnRatingBarChangeListener(this);

			closeButton.setOnClickListener(this::dismissRateDialog);
			new Handler(Looper.getMainLooper()).postDelayed(this::startHandAnimation,
				200);
			ratingHintText.setOnClickListener(this::onRateSubmitClick);

			rateDialog.getWindow().setAttributes(lp);
			rateDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
			rateDialog.setOnDismissListener(this::onRateDialogDismiss);
			if (!isFinishing()) {
				if (rateDialog != null && !rateDialog.isShowing()) {
					rateDialog.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removing every message on handler also drops a pending 800 ms replay from
	 * RatingHandAnimationListener, which ends the demo loop.
	 */
	private void resetRateView() {
		try {
			handler.removeCallbacksAndMessages(null);
			handImage.clearAnimation();
			handImage.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * rating is reset to 0 because RatingHandAnimationListener only continues the loop while it is
	 * 0.
	 */
	private void startHandAnimation() {
		try {
			rating = 0;
			handImage.startAnimation(handAnimation);
			handImage.setVisibility(View.VISIBLE);
			handAnimation.setAnimationListener(new RatingHandAnimationListener(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every submit sets RateClick to true in RatePreference. No rating, or a rating of 4 or more,
	 * opens the store listing and closes the dialog. Anything in between, such as 3, sends a
	 * feedback email with the model, OS, device and screen size, and leaves the dialog open.
	 */
	private void onRateSubmitClick(View view) {
		try {
			prefsEditor = prefs.edit();
			prefsEditor.putBoolean("RateClick", true);
			prefsEditor.apply();
			if (rating == 0) {
				openPlayStore();
				if (rateDialog != null && rateDialog.isShowing()) {
					rateDialog.dismiss();
				}
			} else if (rating >= 4) {
				openPlayStore();
				if (rateDialog != null && rateDialog.isShowing()) {
					rateDialog.dismiss();
				}
			} else {
				try {
					int height;
					int width;
					android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
					// Android 11 and later read real metrics from the activity's display; older
					// versions read the default display's metrics.
					if (VersionUtils.isAndroid11Plus()) {
						Display display = getDisplay();
						display.getRealMetrics(dm);
					} else {
						getWindowManager().getDefaultDisplay().getMetrics(dm);
					}
					height = dm.heightPixels;
					width = dm.widthPixels;
					String body = "\n Model: "
						+ Build.MODEL
						+ " ("
						+ Build.MANUFACTURER
						+ ")";
					body += "\n OS: " + Build.VERSION.RELEASE;
					body += "\n Device: " + Build.DEVICE;
					body += "\n Screen: " + width + " X" + height;
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("message/rfc822");
					intent.putExtra(Intent.EXTRA_EMAIL,
						new String[]{"feedback@mail.example"});
					intent.putExtra(Intent.EXTRA_TEXT, body);
					startActivity(Intent.createChooser(intent, "Send feedback..."));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "There are no email clients installed.",
						Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

   private void onRateDialogDismiss(DialogInterface dialogInterface) {
		resetRateView();
	}

	/**
	 * Tries the store app with a market URI for this package, then opens R.string.app_link in any
	 * viewer, then shows a toast if neither resolves.
	 */
	private void openPlayStore() {
		try {
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e1) {
			e1.printStackTrace();
			try {
				Uri uri = Uri.parse(getString(R.string.app_link));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			} catch (ActivityNotFoundException e2) {
				e2.printStackTrace();
				Toast.makeText(this, getString(R.string.no_app_found), Toast.LENGTH_SHORT)
					.show();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dismissRateDialog(View view) {
		rateDialog.dismiss();
	}

	/**
	 * Only user changes are stored. A value of 3 or less switches the hint to the feedback text,
	 * and higher values to the rate-five-stars text. resetRateView stops the hand demo, and the
	 * nonzero rating keeps RatingHandAnimationListener from restarting it.
	 */
	@Override
	public void onRatingChanged(SimpleRatingBar simpleRatingBar, float newRating,
		boolean fromUser) {
		if (fromUser) {
			try {
				this.rating = newRating;
				resetRateView();
				if (rating <= 3f) {
					ratingHintText.setText(getString(R.string.feedback));
				} else {
					ratingHintText.setText(getString(R.string.rate_5_star));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
