package com.calteto.meklitfmradio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs MainActivity in its host, Robolectric, as a phone would launch it. The station is
 * Robolectric's ShadowMediaPlayer, with a live stream registered on this machine. Prints the status
 * and timers after some seconds and writes the screen to target/screen.png.
 * Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void run() throws Exception {
        String stream = "http://127.0.0.1:8000/stream";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream),
                new ShadowMediaPlayer.MediaInfo(3 * 60 * 60 * 1000, 1000));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("audioUrl", stream);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        for (int id : new int[] {R.id.status, R.id.timeElapsed, R.id.timeRemained}) {
            TextView text = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + text.getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
