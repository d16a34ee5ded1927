/*
 * Streams network audio in a portrait screen with play/pause, volume buttons, a volume bar, time
 * labels and a progress bar. onCreate finds the views first, then builds the player, because
 * initPlayer reads the volume bar and may write the status text. The player prepares
 * asynchronously, and onPrepared starts playback and begins the once-a-second label and progress
 * loops, which end themselves when playback is paused or the player is released. A phone-state
 * listener pauses playback during calls and resumes it afterwards. onDestroy unregisters that
 * listener, releases the player and sets the shared player field to null, which the callbacks
 * check.
 */
package com.calteto.meklitfmradio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

/**
 * The activity is itself the click, seek bar and MediaPlayer listener, so every callback works on
 * the same fields; callbacks it does not need are left empty.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {

    /**
     * Set only when a call pauses the player, so the return to idle resumes playback only after a
     * call interruption, not after a pause by the user.
     */
    private boolean ongoingCall = false;
    private MediaPlayer player;
    /**
     * Default stream, used when the launching intent carries no "audioUrl" extra.
     */
    private final String audioUrl = "http://203.0.113.20:10816/;stream/1";
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private LinearLayout playerView, progress;
    private ProgressBar loader;
    /**
     * Created while the activity is constructed on the main thread, so progress updates posted
     * through it run on the UI thread.
     */
    private Handler handler = new Handler();
    private SeekBar volumeBar;
    private AudioManager audioManager;
    private ProgressBar progressBar;
    private Button urlClickableBtn;
    private View root_layout;
    private ImageView logo, play_Btn, volUp, volDown, equalizer;
    private TextView title, slogan, timeElapsed, timeRemained, status, volume;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        // The order matters: initPlayer needs volumeBar and status from initView, and the call
        // listener is registered once player exists.
        initView();
        initPlayer();
        callStateListener();

        play_Btn.setOnClickListener(this);
        volUp.setOnClickListener(this);
        volDown.setOnClickListener(this);
        volumeBar.setOnSeekBarChangeListener(this);

    }

    private void initView() {
        title = findViewById(R.id.meklit_title);
        slogan = findViewById(R.id.slogan);
        timeElapsed = findViewById(R.id.timeElapsed);
        timeRemained = findViewById(R.id.timeRemained);
        volume = findViewById(R.id.volume);
        status = findViewById(R.id.status);
        logo = findViewById(R.id.logo);
        equalizer = findViewById(R.id.equalizer);
        volDown = findViewById(R.id.volDown);
        volumeBar = findViewById(R.id.volumeBar);
        progressBar = findViewById(R.id.progresskBar);
        play_Btn = findViewById(R.id.playButton);
        volUp = findViewById(R.id.volUp);
        urlClickableBtn = findViewById(R.id.urlLink);
        root_layout = findViewById(R.id.root_layout);
        playerView = findViewById(R.id.playerView);
        loader = findViewById(R.id.loader);
        progress = findViewById(R.id.progress);

        urlClickableBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Links to Browser URL link
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setData(Uri.parse("https://station.example/"));
                startActivity(i);
            }


        });
    }

    /**
     * Listeners are attached before prepareAsync so that the onPrepared callback, which starts
     * playback, reaches this activity.
     */
    public MediaPlayer initPlayer() {
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnInfoListener(this);
        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        String url = getIntent().getStringExtra("audioUrl");
        try {
            player.setDataSource(getApplicationContext(), Uri.parse(url != null ? url : audioUrl));
            // Returns at once; playback starts later in onPrepared, not here.
            player.prepareAsync();
        } catch (IOException e) {
            // Each failure leaves the player unprepared, shows the same message in status and
            // skips onPrepared.
            status.setText("Could not load file for playback.");
            e.printStackTrace();
        } catch (IllegalArgumentException ex) {
            status.setText("Could not load file for playback.");
        } catch (SecurityException e) {
            status.setText("Could not load file for playback.");
        } catch (IllegalStateException e) {
            status.setText("Could not load file for playback.");
        }
        player.setLooping(false);
        // Volume comes from the bar, for example progress 50 gives 0.5 on both channels.
        player.setVolume(volumeBar.getProgress() / 100.0F, volumeBar.getProgress() / 100.0F);
        return player;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops call-state callbacks from reaching this destroyed activity.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // The timer and progress loops end on their next tick once player is null.
        player.release();
        // The call listener and onCompletion also check for null, so late callbacks do nothing.
        player = null;
    }

    /**
     * The null check covers a completion reported after onDestroy; the player is stopped only if
     * still playing.
     */
    public void onCompletion(MediaPlayer mp) {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.stop();
        }

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        player.start();
        status.setText("[ streaming on air . . . ]");
        status.setTextColor(Color.parseColor("#008000"));
        play_Btn.setBackgroundResource(R.drawable.pause);
        playerView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
        // Each runnable reposts itself every second while the player is playing.
        timeElapsed.post(updateElapsedTimer);
        timeRemained.post(updateRemainedTimer);
        timeRemained.setTextColor(Color.parseColor("#ff0000"));
        updateProgressBar();
    }

    /**
     * volUp and volDown move the volume bar a tenth up or down; play_Btn toggles between pause
     * and resume.
     */
    public void onClick(View src) {
        // Volume buttons only move the bar, which clamps to its range; onProgressChanged then
        // applies the new volume, so bar and player stay in step.
        if (src == volUp) {
            volumeBar.setProgress(volumeBar.getProgress() + 10);
        } else if (src == volDown) {
            volumeBar.setProgress(volumeBar.getProgress() - 10);
        } else if (player != null && player.isPlaying()) {
            player.pause();
            status.setText(" ");
            play_Btn.setBackgroundResource(R.drawable.play);
        } else {
            resumeMedia();
        }
    }

    /**
     * The isPlaying guard keeps a second call from starting duplicate timer and progress loops.
     */
    private void resumeMedia() {
        if (!player.isPlaying()) {
            player.start();
            player.setVolume(volumeBar.getProgress() / 100.0F, volumeBar.getProgress() / 100.0F);
            play_Btn.setBackgroundResource(R.drawable.pause);
            status.setText("[ streaming on air . . . ]");
            status.setTextColor(Color.parseColor("#008000"));
            timeElapsed.post(updateElapsedTimer);
            timeRemained.post(updateRemainedTimer);
            timeRemained.setTextColor(Color.parseColor("#ff0000"));
            updateProgressBar();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Runs for programmatic changes as well, such as the volume buttons; progress 30 gives a
        // volume of 0.3.
        float volumeLevel = progress / 100.0F;
        player.setVolume(volumeLevel, volumeLevel);

    }

    private void callStateListener() {
        // Get the telephony manager
        telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Start listening for PhoneState changes
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    // if at least one call exists or the phone is ringing
                    // pause the MediaPlayer and remember the call
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Ringing and off-hook fall through to the same pause.
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (player != null) {
                            player.pause();
                            ongoingCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // phone idle. Start playing.
                        if (player != null) {
                            // Resumes only if a call caused the pause, and clears the flag so the
                            // next idle state does not resume again.
                            if (ongoingCall) {
                                ongoingCall = false;
                                resumeMedia();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // Register the listener wit the telephony manager
        // Listen for changes to the device call state.
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        switch (what) {
            //setting Buffering state here
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                status.setText("player is buffering ...");
                break;

            //setting buffering off state
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                status.setText("[ streaming on air . . . ]");
                break;

            //if not any state return below string
            default:
                // Any info code other than buffering start or end replaces the status text.
                status.setText("unknown state of media");
                break;
        }
        // Returning false reports the event as not handled.
        return false;
    }

    // Runnable for elapsed time
    private Runnable updateElapsedTimer = new Runnable() {
        @Override
        public void run() {

            // Ends the loop when paused or released; resumeMedia posts it again later.
            if (player == null || !player.isPlaying()) {
                timeElapsed.removeCallbacks(this);
            } else {
                updateElapsedTimer(player.getCurrentPosition());
                timeElapsed.postDelayed(this, 1000);
            }
        }
    };

    // Runnable for remained time
    private Runnable updateRemainedTimer = new Runnable() {
        @Override
        public void run() {
            if (player == null || !player.isPlaying()) {
                timeRemained.removeCallbacks(this);
            } else {
                // Uses the current position, like the elapsed label, but prefixes it with "- ".
                updateRemainedTimer(player.getCurrentPosition());
                timeRemained.postDelayed(this, 1000);

            }
        }
    };

    private void updateElapsedTimer(int time) {
        // The utility keeps no state, so a new instance per tick gives the same result.
        MediaPlayerUtility utility = new MediaPlayerUtility();
        String elapsedLabel = utility.milliSecondsToTimer(time);
        timeElapsed.setText(" " + elapsedLabel);
    }

    private void updateRemainedTimer(int time) {
        MediaPlayerUtility utility = new MediaPlayerUtility();
        String remainedLabel = utility.milliSecondsToTimer(time);
        timeRemained.setText("- " + remainedLabel);
    }

    // duration remained profress bar
    final int totalTime = 1000000000;

    private void updateProgressBar() {
        if (player != null) {
            // The 1000L keeps the product in long arithmetic; one hour, 3,600,000 ms, gives
            // 3,600,000,000 / 1,000,000,000 = 3.
            progressBar.setProgress((int) (player.getCurrentPosition() * 1000L / totalTime));
            if (player.isPlaying()) {
                // A new one-second update is scheduled only while playing, so pausing ends the
                // chain and resumeMedia or onPrepared restarts it.
                Runnable nextUpdate = new Runnable() {
                    public void run() {
                        updateProgressBar();
                    }
                };
                handler.postDelayed(nextUpdate, 1000);
            }
        }
    }
}
