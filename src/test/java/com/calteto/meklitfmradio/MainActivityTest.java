/*
 * Robolectric tests drive MainActivity through launch, playback controls, volume, timers,
 * buffering, phone calls and a load failure, all against a fake stream registered with
 * ShadowMediaPlayer before each test. Each test builds the activity with start, passing the URL as
 * the audioUrl extra, then advances the main looper with idle so the player's delayed prepare can
 * finish. Results are read from views and from the activity's private player field.
 */
package com.calteto.meklitfmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String STREAM = "http://127.0.0.1:8000/stream";
    private static final String STREAMING = "[ streaming on air . . . ]";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void registerStream() {
        // The duration is 3 h in ms (3*60*60*1000 = 10,800,000) and the prepare delay is 500 ms.
        // The URL must match exactly what MainActivity hands to the player, or the shadow has no
        // media info for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM),
                new ShadowMediaPlayer.MediaInfo(3 * 60 * 60 * 1000, 500));
    }

    private void start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("audioUrl", url);
        // setup() runs the lifecycle through resume, so the layout is visible at once, but the
        // player still needs looper time before it plays.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MediaPlayer player() {
        // The field is read by name through reflection, so renaming it in MainActivity fails these
        // tests only at run time.
        return ReflectionHelpers.getField(activity, "player");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void streaming() {
        start(STREAM);
        // 600 ms is past the 500 ms prepare delay, so the stream is already playing when this
        // returns.
        idle(600);
    }

    @Test
    public void opensThenStreamsByItself() {
        start(STREAM);
        for (int id : new int[] {R.id.meklit_title, R.id.slogan, R.id.logo, R.id.status, R.id.loader,
                R.id.volumeBar, R.id.urlLink}) {
            // isShown is true only if the view and every ancestor are visible.
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals("Meklit FM Radio", text(R.id.meklit_title));
        assertFalse(activity.findViewById(R.id.playerView).isShown());

        idle(600);
        assertTrue(player().isPlaying());
        assertEquals(STREAMING, text(R.id.status));
        assertTrue(activity.findViewById(R.id.playerView).isShown());
        assertTrue(activity.findViewById(R.id.progress).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());

        // The player is kept before destroy so its state can still be checked afterwards; END is
        // the shadow's state after release.
        MediaPlayer player = player();
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void playButtonTogglesPauseAndResume() {
        streaming();
        activity.findViewById(R.id.playButton).performClick();
        assertFalse(player().isPlaying());
        assertEquals(" ", text(R.id.status));

        activity.findViewById(R.id.playButton).performClick();
        assertTrue(player().isPlaying());
        assertEquals(STREAMING, text(R.id.status));
    }

    @Test
    public void volumeBarAndImagesSetBothChannels() {
        streaming();
        // The gain starts at 1.0. Progress 30 gives 0.3, so the bar reads as a percentage, and
        // each volume image moves the gain by 0.1.
        assertVolume(1f);
        ((SeekBar) activity.findViewById(R.id.volumeBar)).setProgress(30);
        assertVolume(0.3f);

        activity.findViewById(R.id.volDown).performClick();
        assertVolume(0.2f);
        activity.findViewById(R.id.volUp).performClick();
        assertVolume(0.3f);
        assertTrue(player().isPlaying());

        // A pause followed by a resume must keep the 0.3 gain rather than reset it to full.
        activity.findViewById(R.id.playButton).performClick();
        activity.findViewById(R.id.playButton).performClick();
        assertVolume(0.3f);
    }

    private void assertVolume(float gain) {
        assertEquals(gain, shadowOf(player()).getLeftVolume(), 0.001f);
        assertEquals(gain, shadowOf(player()).getRightVolume(), 0.001f);
    }

    @Test
    public void websiteButtonOpensTheBrowser() {
        start(STREAM);
        activity.findViewById(R.id.urlLink).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("https://station.example/"), intent.getData());
    }

    @Test
    public void timersCountWhilePlayingAndStopWhenPaused() {
        streaming();
        // After 3 s of playback the elapsed timer shows " 0:03".
        idle(3000);
        assertEquals(" 0:03", text(R.id.timeElapsed));
        assertEquals("- 0:03", text(R.id.timeRemained));

        activity.findViewById(R.id.playButton).performClick();
        // While paused, five more seconds pass, yet both texts must still hold the values from
        // before the pause.
        idle(5000);
        assertEquals(" 0:03", text(R.id.timeElapsed));
        assertEquals("- 0:03", text(R.id.timeRemained));
    }

    @Test
    public void timerFormatShowsHours() {
        // 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s. Hours and minutes are unpadded, and
        // seconds are padded to two digits.
        assertEquals("1:2:05", new MediaPlayerUtility().milliSecondsToTimer(3725000));
    }

    @Test
    public void bufferingShowsInTheStatus() {
        streaming();
        // invokeInfoListener calls the activity's listener directly, so the status changes without
        // idling the looper.
        shadowOf(player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals("player is buffering ...", text(R.id.status));
        shadowOf(player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(STREAMING, text(R.id.status));
    }

    @Test
    public void callPausesAndIdleResumesOnlyAfterACall() {
        streaming();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // setCallState notifies the registered listener, and a ringing call pauses playback.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player().isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player().isPlaying());

        // After the user pauses by hand, an idle call state must not resume playback; a resume
        // follows only a pause caused by a call.
        activity.findViewById(R.id.playButton).performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(player().isPlaying());
    }

    @Test
    public void streamThatCannotBeLoadedShowsTheMessage() {
        String refused = "http://127.0.0.1:8000/missing";
        // addException makes setting this data source throw the IOException, so the activity shows
        // its load-failure text and never starts playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(refused), new IOException("refused"));
        start(refused);
        idle(600);
        assertEquals("Could not load file for playback.", text(R.id.status));
        assertFalse(player().isPlaying());
    }
}
