/*
 * Exercises MTFPMoviePlayer and MTFPMovieView against Robolectric's shadow media player and checks
 * the engine callbacks each stage records. Setup registers a 4000 ms clip with no preparation
 * delay at the external path, so prepare completes on the next main-looper idle. Tests reach the
 * wrapped MediaPlayer through the private player field to inspect or drive its shadow state. The
 * last test renders a subtitle onto the view's texture with native graphics and counts red pixels
 * in the shown frame.
 */
package tw.com.melvinor.android.mhxr.mycard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.melvinor.android.mhxr.mycard.EngineCalls.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import device.TextureViewCanvas;
import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class MovieTest {
    private static final String MOVIE = "/sdcard/movie/opening.mp4";

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(4000, 0));
        Engine.clear();
    }

    /**
     * Reads the player's private player field by reflection; every check of the underlying state
     * goes through this helper.
     */
    private static ShadowMediaPlayer device(MTFPMoviePlayer player) {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "player"));
    }

    @Test
    public void preparedFilePlaysSeeksFailsAndIsReleased() {
        MTFPMoviePlayer player = new MTFPMoviePlayer();
        player.setExternalStoragePath(MOVIE);
        player.setSurface(new SurfaceTexture(0));
        player.prepare();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("MediaPlayerOnPrepared"), names());

        player.setVolume(0.5f);
        player.play();
        // Playback runs 1 s, then the player seeks to 3000 ms. The 2 s played after that pass the
        // 4000 ms end, so completion follows seek completion.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        player.pause();
        player.seek(3000);
        ShadowLooper.idleMainLooper();
        player.play();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("MediaPlayerOnPrepared", "MediaPlayerOnSeekCompleted", "MediaPlayerOnCompletion"), names());

        // The error code and its extra reach the engine unchanged as its two arguments.
        device(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, -1004);
        assertEquals(Arrays.asList(MediaPlayer.MEDIA_ERROR_SERVER_DIED, -1004), Arrays.asList(named("MediaPlayerOnError").get(0).args));

        // Taken before cleanUp so the released instance can still be inspected afterwards.
        ShadowMediaPlayer device = device(player);
        player.cleanUp();
        assertEquals(ShadowMediaPlayer.State.END, device.getState());
    }

    @Test
    public void unreadablePathLeavesThePlayerUnprepared() {
        MTFPMoviePlayer player = new MTFPMoviePlayer();
        // EMULATE makes calls in a wrong state behave as on a real device instead of being
        // silently accepted.
        device(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // No media info is registered for this asset, so prepare cannot succeed and play must not
        // start it.
        player.setAssetPath(RuntimeEnvironment.getApplication(), "movie/missing.mp4");
        player.prepare();
        player.play();
        ShadowLooper.idleMainLooper();
        assertFalse(EnumSet.of(ShadowMediaPlayer.State.PREPARED, ShadowMediaPlayer.State.STARTED).contains(device(player).getState()));
        assertTrue(named("MediaPlayerOnPrepared").isEmpty());

        // As Android's player does, and Robolectric's does not, stop() throws when never prepared.
        ReflectionHelpers.setField(player, "player", new MediaPlayer() {
            @Override public void stop() {
                throw new IllegalStateException("stop called in state 0");
            }
        });
        ShadowMediaPlayer device = device(player);
        // cleanUp has to get past the throwing stop and still release the player to END.
        player.cleanUp();
        assertEquals(ShadowMediaPlayer.State.END, device.getState());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void subtitleViewDrawsOnItsTexture() {
        MTFPMoviePlayer player = new MTFPMoviePlayer();
        player.setExternalStoragePath(MOVIE);
        player.prepare();
        // Shadow fields set the clip to 320 by 160, half the 640 by 320 view.
        ReflectionHelpers.setField(device(player), "videoWidth", 320);
        ReflectionHelpers.setField(device(player), "videoHeight", 160);
        MTFPMovieView view = new MTFPMovieView(RuntimeEnvironment.getApplication(), player, 2);
        view.layout(0, 0, 640, 320);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 320);
        assertEquals(1, named("MTFPMovieViewTextureAvailable").size());
        // Texture availability is reported once while the view itself stays invisible.
        assertEquals(View.INVISIBLE, view.getVisibility());

        view.setSubtitle(0, "The hunt begins", -100, -60, "sans-serif", 24, 255, 0, 0, true, 0);
        // Only red pixels are counted below, so this blue subtitle at index 5 cannot satisfy the
        // check.
        view.setSubtitle(5, "ignored", 0, 0, "sans-serif", 24, 0, 0, 255, false, 0);
        view.setSubtitleCenter(0, 40);
        view.update();
        Bitmap frame = ((TextureViewCanvas) Shadow.extract(view)).getShownFrame();
        assertEquals(640, frame.getWidth());
        int red = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                if (frame.getPixel(x, y) == Color.RED) {
                    red++;
                }
            }
        }
        // Any pure red pixel shows that the first subtitle, colored 255, 0, 0, reached the frame.
        assertTrue(red > 0);
    }
}
