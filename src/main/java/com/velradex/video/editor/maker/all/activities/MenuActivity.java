/*
 * Serves as the main menu of a video editor. Eight buttons each play a bounce animation and, when
 * it ends, open the system video picker with a request code that stands for the chosen tool. When
 * the picker returns, onActivityResult maps that code back to a tool activity and turns the
 * returned content URI into a file path through FilePathResolver. It then starts the tool with the
 * path in the "selectedVideoPath" extra. The request codes sent from onCreate and those matched in
 * onActivityResult must stay in step, because the code is the only link between a button and its
 * target screen.
 */
package com.velradex.video.editor.maker.all.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.FilePathResolver;

/**
 * Holds one bounce Animation per menu button and one path resolver; everything else is wired up in
 * onCreate and reached through the picker round trip.
 */
public class MenuActivity extends AppCompatActivity {

    /**
     * Each button has its own Animation instance, even though all eight load the same resource.
     * Every click replaces the listener on its button's animation, so a shared instance would let
     * the most recent click's listener decide which picker opens.
     */
    private Animation addOverlayAnimation;

    private Animation addAudioAnimation;

    private Animation fastForwardAnimation;

    private Animation slowMotionAnimation;

    private Animation trimAnimation;

    private Animation flipAnimation;

    private Animation compressAnimation;

    private Animation convertAnimation;
    /**
     * Created in onCreate, before any picker can be launched from this screen. onActivityResult
     * dereferences it without a null check, so it must be set by the time a result arrives.
     */
    private FilePathResolver pathResolver;

    /**
     * Dispatches on the request code. Each branch reads the picked URI, tries getPath first, and
     * falls back to queryPath only when that returns null. It then stores the path and starts the
     * tool only when some path was found. Results other than RESULT_OK, and codes not listed here,
     * are ignored. An exception thrown inside a branch is printed and swallowed, so a failed
     * resolution leaves the user on the menu with no message. Example: a pick launched from the
     * slow-motion button returns code 124 and opens ChangeVideoSpeedActivity with comingFor set to
     * SLOW_MOTION.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Code 11 is sent only by the image-overlay button and leads to
        // ImageOverlayToVideoActivity.
        if (resultCode == RESULT_OK && requestCode == 11) {
            try {
                Intent intent = new Intent(getApplicationContext(), ImageOverlayToVideoActivity.class);
                final Uri selectedVideo = resultData.getData();
                // getPath is the first route from URI to file path. queryPath is asked only when
                // getPath yields null, and the result may still be null if both fail.
                String path = pathResolver.getPath(this, selectedVideo);
                if (path == null)
                    path = pathResolver.queryPath(this, selectedVideo);

                // The extra is added before the null check, but the intent is started only for a
                // non-null path. The target screen therefore never opens with a null
                // "selectedVideoPath".
                intent.putExtra("selectedVideoPath", path);
                if (path != null) {
                    startActivity(intent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (resultCode == RESULT_OK && requestCode == 121) {
            // Code 121 comes from the add-audio button; apart from the target
            // AddAudioToVideoActivity this branch matches the overlay branch step for step.
            try {
                Intent intent = new Intent(getApplicationContext(), AddAudioToVideoActivity.class);
                final Uri selectedVideo = resultData.getData();
                String path = pathResolver.getPath(this, selectedVideo);
                if (path == null)
                    path = pathResolver.queryPath(this, selectedVideo);


                intent.putExtra("selectedVideoPath", path);
                if (path != null) {
                    startActivity(intent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }  else if (resultCode == RESULT_OK && requestCode == 123) {
            try {
                // Codes 123 and 124 open the same ChangeVideoSpeedActivity. Only the comingFor
                // extra, FAST_MOTION here and SLOW_MOTION in the next branch, tells that screen
                // which mode the user picked. Any new mode string must be understood by that
                // activity.
                Intent intent = new Intent(getApplicationContext(), ChangeVideoSpeedActivity.class);
                final Uri selectedVideo = resultData.getData();
                String path = pathResolver.getPath(this, selectedVideo);
                if (path == null)
                    path = pathResolver.queryPath(this, selectedVideo);
                intent.putExtra("selectedVideoPath", path);
                // The mode string is added whether or not a path was found, but like the path it
                // is delivered only when the intent is actually started.
                intent.putExtra("comingFor", "FAST_MOTION");
                if (path != null) {
                    startActivity(intent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (resultCode == RESULT_OK && requestCode == 124) {
            try {
                Intent intent = new Intent(getApplicationContext(), ChangeVideoSpeedActivity.class);
                final Uri selectedVideo = resultData.getData();
                String path = pathResolver.getPath(this, selectedVideo);
                if (path == null)
                    path = pathResolver.queryPath(this, selectedVideo);
                intent.putExtra("selectedVideoPath", path);
                // Same resolution as the fast-motion branch; only the comingFor value differs.
                intent.putExtra("comingFor", "SLOW_MOTION");
                if (path != null) {
                    startActivity(intent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else if (resultCode == RESULT_OK && requestCode == 125) {
            try {
                // Code 125 comes from the convert button and leads to
                // ConvertVideoFormatesActivity.
                Intent intent = new Intent(getApplicationContext(), ConvertVideoFormatesActivity.class);
                final Uri selectedVideo = resultData.getData();
                String path = pathResolver.getPath(this, selectedVideo);
                if (path == null)
                    path = pathResolver.queryPath(this, selectedVideo);
                intent.putExtra("selectedVideoPath", path);
                if (path != null) {
                    startActivity(intent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (resultCode == RESULT_OK && requestCode == 126) {
            try {
                // This branch alone checks resultData for null before reading it. When it is null
                // nothing is started and the user stays on the menu.
                if (resultData != null) {
                    Intent intent = new Intent(getApplicationContext(), CompressVideoActivity.class);
                    final Uri selectedVideo = resultData.getData();
                    String path = pathResolver.getPath(this, selectedVideo);
                    if (path == null)
                        path = pathResolver.queryPath(this, selectedVideo);
                    intent.putExtra("selectedVideoPath", path);
                    if (path != null) {
                        startActivity(intent);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (resultCode == RESULT_OK && requestCode == 127) {
            try {
                // Code 127 comes from the horizontal-flip button and leads to FlipVideoActivity.
                Intent intent = new Intent(getApplicationContext(), FlipVideoActivity.class);
                final Uri selectedVideo = resultData.getData();
                String path = pathResolver.getPath(this, selectedVideo);
                if (path == null)
                    path = pathResolver.queryPath(this, selectedVideo);
                intent.putExtra("selectedVideoPath", path);
                if (path != null) {
                    startActivity(intent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }  else if (resultCode == RESULT_OK && requestCode == 128) {
            try {

                // Code 128, from the trim button, does its work inside a Runnable passed to
                // runOnUiThread. onActivityResult already runs on the main thread, so the Runnable
                // runs at once rather than being queued. It reads resultData as a captured,
                // effectively final parameter.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), TrimVideoActivity.class);
                        final Uri selectedVideo = resultData.getData();
                        // Inside the anonymous Runnable, this refers to the Runnable, so the
                        // enclosing activity has to be named as MenuActivity.this when passed as
                        // the context.
                        String path = pathResolver.getPath(MenuActivity.this, selectedVideo);
                        if (path == null)
                            path = pathResolver.queryPath(MenuActivity.this, selectedVideo);
                        intent.putExtra("selectedVideoPath", path);
                        if (path != null) {
                            startActivity(intent);
                        }

                    }
                });


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first. The transition set right after it then
        // applies to that exit.
        super.onBackPressed();
        applyExitTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The enter transition is set in onCreate, before the layout is inflated, so the slide
        // applies to the animation that brings this screen in.
        applyEnterTransition();
        setContentView(R.layout.activity_menu);

        pathResolver = new FilePathResolver();
        // Animations are loaded once here and reused on every click of the matching button rather
        // than reloaded per tap.
        addOverlayAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        addAudioAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        fastForwardAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        slowMotionAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        trimAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        flipAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        compressAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        convertAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);

        // Each click starts the bounce on the pressed view and only then sets the listener.
        // Because the animation ends later, the listener is already in place when onAnimationEnd
        // fires, so the picker opens only after the bounce finishes. Setting a new listener on
        // each click replaces the previous one rather than adding to it.
        findViewById(R.id.addImageAsOverlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.startAnimation(addOverlayAnimation);
                addOverlayAnimation.setAnimationListener(
                        new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {
                            }

                            @Override public void onAnimationEnd(Animation animation) {

                                try {
                                    // First attempt: a pick intent aimed at the MediaStore
                                    // external video collection, filtered to video MIME types,
                                    // sent with request code 11.
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                    intent.setType("video/*");
                                    startActivityForResult(intent, 11);

                                } catch (ActivityNotFoundException e) {
                                    // If no app handles that pick, the fallback wraps a plain
                                    // ACTION_PICK for video in a chooser titled "Select video". It
                                    // keeps the same request code, so onActivityResult still
                                    // routes the choice to the overlay tool.
                                    try {
                                        Intent i = new Intent(Intent.ACTION_PICK);
                                        i.setType("video/*");
                                        i.putExtra(MediaStore.EXTRA_OUTPUT, "");
                                        startActivityForResult(Intent.createChooser(i, "Select video"), 11);
                                    } catch (Exception e1) {
                                        // If the fallback fails as well, the error is only printed
                                        // and the user stays on the menu without feedback.
                                        e1.printStackTrace();
                                    } }
                            }

                            @Override public void onAnimationRepeat(Animation animation) {
                            }
                        });
            }
        });

        // Same click, animate, pick pattern as the overlay button, with request code 121 so the
        // result leads to the add-audio screen.
        findViewById(R.id.add_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.startAnimation(addAudioAnimation);
                addAudioAnimation.setAnimationListener(
                        new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {
                            }

                            @Override public void onAnimationEnd(Animation animation) {


                                try {
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                    intent.setType("video/*");
                                    startActivityForResult(intent, 121);

                                } catch (ActivityNotFoundException e) {
                                    try {
                                        Intent i = new Intent();
                                        i.setType("video/*");
                                        i.setAction(Intent.ACTION_PICK);
                                        i.putExtra(MediaStore.EXTRA_OUTPUT, "");
                                        startActivityForResult(Intent.createChooser(i, "Select video"), 121);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    } }
                            }

                            @Override public void onAnimationRepeat(Animation animation) {
                            }
                        });
            }
        });

        // Request code 123 marks this pick for the speed screen in FAST_MOTION mode.
        findViewById(R.id.fastForwardVideo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.startAnimation(fastForwardAnimation);
                fastForwardAnimation.setAnimationListener(
                        new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {
                            }

                            @Override public void onAnimationEnd(Animation animation) {


                                try {
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                    intent.setType("video/*");
                                    startActivityForResult(intent, 123);

                                } catch (ActivityNotFoundException e) {
                                    try {
                                        Intent i = new Intent();
                                        i.setType("video/*");
                                        i.setAction(Intent.ACTION_PICK);
                                        i.putExtra(MediaStore.EXTRA_OUTPUT, "");
                                        startActivityForResult(Intent.createChooser(i, "Select video"), 123);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    } }

                            }

                            @Override public void onAnimationRepeat(Animation animation) {
                            }
                        });
            }
        });

        // Request code 124 marks this pick for the same speed screen in SLOW_MOTION mode. Keeping
        // it distinct from 123 is what lets onActivityResult tell the two apart.
        findViewById(R.id.slowMotionVideo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.startAnimation(slowMotionAnimation);
                slowMotionAnimation.setAnimationListener(
                        new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {
                            }

                            @Override public void onAnimationEnd(Animation animation) {

                                try {
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                    intent.setType("video/*");
                                    startActivityForResult(intent, 124);

                                } catch (ActivityNotFoundException e) {
                                    try {
                                        Intent i = new Intent();
                                        i.setType("video/*");
                                        i.setAction(Intent.ACTION_PICK);
                                        i.putExtra(MediaStore.EXTRA_OUTPUT, "");
                                        startActivityForResult(Intent.createChooser(i, "Select video"), 124);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    } }

                            }

                            @Override public void onAnimationRepeat(Animation animation) {
                            }
                        });
            }
        });

        // Request code 128 marks this pick for TrimVideoActivity, handled through the
        // runOnUiThread branch of onActivityResult.
        findViewById(R.id.trimVideo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.startAnimation(trimAnimation);
                trimAnimation.setAnimationListener(
                        new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {
                            }

                            @Override public void onAnimationEnd(Animation animation) {


                                try {
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                    intent.setType("video/*");
                                    startActivityForResult(intent, 128);

                                } catch (ActivityNotFoundException e) {
                                    try {
                                        Intent i = new Intent();
                                        i.setType("video/*");
                                        i.setAction(Intent.ACTION_PICK);
                                        i.putExtra(MediaStore.EXTRA_OUTPUT, "");
                                        startActivityForResult(Intent.createChooser(i, "Select video"), 128);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    } }

                            }

                            @Override public void onAnimationRepeat(Animation animation) {
                            }
                        });
            }
        });

        // Request code 127 marks this pick for FlipVideoActivity.
        findViewById(R.id.horizontalFlipVideo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.startAnimation(flipAnimation);
                flipAnimation.setAnimationListener(
                        new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {
                            }

                            @Override public void onAnimationEnd(Animation animation) {


                                try {
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                    intent.setType("video/*");
                                    startActivityForResult(intent, 127);

                                } catch (ActivityNotFoundException e) {
                                    try {
                                        Intent i = new Intent();
                                        i.setType("video/*");
                                        i.setAction(Intent.ACTION_PICK);
                                        i.putExtra(MediaStore.EXTRA_OUTPUT, "");
                                        startActivityForResult(Intent.createChooser(i, "Select video"), 127);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    } }

                            }

                            @Override public void onAnimationRepeat(Animation animation) {
                            }
                        });
            }
        });
        // Request code 126 marks this pick for CompressVideoActivity; its result branch is the one
        // that checks resultData for null.
        findViewById(R.id.compressVideo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.startAnimation(compressAnimation);
                compressAnimation.setAnimationListener(
                        new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {
                            }

                            @Override public void onAnimationEnd(Animation animation) {


                                try {
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                    intent.setType("video/*");
                                    startActivityForResult(intent, 126);

                                } catch (ActivityNotFoundException e) {
                                    try {
                                        Intent i = new Intent();
                                        i.setType("video/*");
                                        i.setAction(Intent.ACTION_PICK);
                                        i.putExtra(MediaStore.EXTRA_OUTPUT, "");
                                        startActivityForResult(Intent.createChooser(i, "Select video"), 126);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    } }


                            }

                            @Override public void onAnimationRepeat(Animation animation) {
                            }
                        });
            }
        });
        // Request code 125 marks this pick for ConvertVideoFormatesActivity. This is the last of
        // the eight buttons, and its code must match the 125 branch in onActivityResult.
        findViewById(R.id.convertVideo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.startAnimation(convertAnimation);
                convertAnimation.setAnimationListener(
                        new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {
                            }

                            @Override public void onAnimationEnd(Animation animation) {


                                try {
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                    intent.setType("video/*");
                                    startActivityForResult(intent, 125);

                                } catch (ActivityNotFoundException e) {
                                    try {
                                        Intent i = new Intent();
                                        i.setType("video/*");
                                        i.setAction(Intent.ACTION_PICK);
                                        i.putExtra(MediaStore.EXTRA_OUTPUT, "");
                                        startActivityForResult(Intent.createChooser(i, "Select video"), 125);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    } }

                            }

                            @Override public void onAnimationRepeat(Animation animation) {
                            }
                        });
            }
        });

    }

    /**
     * Called from onCreate. It replaces the default activity animation with a pair of slide
     * resources for entering this screen.
     */
    protected void applyEnterTransition() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Called from onBackPressed after super has finished the activity. It uses a different pair of
     * slide resources from the enter transition, so leaving the menu animates differently from
     * entering it.
     */
    protected void applyExitTransition() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
