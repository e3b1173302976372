/*
 * Draws subtitle text on a transparent TextureView sized against the player's video. The
 * constructor fixes the number of subtitle slots. setSubtitle, setOrientation and
 * setSubtitleCenter only record state; nothing appears until update() clears the canvas and
 * redraws every non-empty slot under a matrix that centres, rotates and scales to fit the video.
 * When the texture becomes available the view is hidden and cleared, and an
 * MTFPMovieViewTextureAvailable event goes to native code. update() should follow that event,
 * because lockCanvas returns null before the surface exists.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.view.TextureView;
import android.view.View;

public class MTFPMovieView extends TextureView {

    private MTFPMoviePlayer player;
    private int orientation;
    private int subtitleCenterX;
    private int subtitleCenterY;
    private Subtitle[] subtitles;
    private int subtitleCount;

    public MTFPMovieView(Context context, MTFPMoviePlayer player, int subtitleCount) {
        super(context);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                DebugLog.logInfo("MTFPMovieView", "MovieView texture available.");
                // Hidden and made non-opaque before the first clear, so nothing shows until a
                // caller sets it visible again.
                setVisibility(View.INVISIBLE);
                setOpaque(false);

                // CLEAR mode replaces the pixels with transparent ones instead of blending, so the
                // layer starts empty.
                Canvas canvas = lockCanvas();
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                unlockCanvasAndPost(canvas);

                // Notify Event
                MTFPEvent e = new MTFPEvent("MTFPMovieViewTextureAvailable", 1);
                // The one parameter slot is null, so the event carries only its name.
                e.setParameter(0, null);
                MTFPJNI.notifyEvent(e);
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
            }

            // Returning true lets the TextureView release the SurfaceTexture itself.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                return true;
            }

            public void onSurfaceTextureUpdated(SurfaceTexture st) {
            }
        });

        this.player = player;
        // Every slot is pre-allocated, so setSubtitle and update never meet a null entry; a count
        // of zero gives an empty array and update draws nothing.
        subtitles = new Subtitle[subtitleCount];
        for (int i = 0; i < subtitleCount; i++) {
            subtitles[i] = new Subtitle();
        }
        this.subtitleCount = subtitleCount;
        this.orientation = 0;
        this.subtitleCenterX = 0;
        this.subtitleCenterY = 0;
    }

    /**
     * theta is a code, not degrees: update() maps 1, 2 and 3 to 90, 180 and 270, and any other
     * value to no rotation.
     */
    public void setOrientation(int theta) {
        this.orientation = theta;
    }

    /**
     * Only stores values; the text is drawn on the next update(). alignment is a 3x3 grid code:
     * value mod 3 picks left, centre or right, and 0-2, 3-5 and 6-8 put the top, the middle or the
     * baseline at y.
     */
    public void setSubtitle(int index, String text, int x , int y, String font, int size, int r , int g, int b, boolean shadow, int alignment) {
        // An index at or above the slot count is logged and ignored.
        if (index < subtitleCount) {
            subtitles[index].text = text;
            subtitles[index].x = x;
            subtitles[index].y = y;
            subtitles[index].fontName = font;
            subtitles[index].size = size;
            // Alpha is fixed at 255, so subtitles are always opaque.
            subtitles[index].color = Color.argb(255, r, g, b);
            subtitles[index].shadow = shadow;
            subtitles[index].alignment = alignment;
        }
        else {
            DebugLog.logInfo("MTFPMovieView", "Invalid subtitle's index.");
        }
    }

    /**
     * The offset is in video pixels and is rotated and scaled along with the text, because the
     * matrix in update() applies it first.
     */
    public void setSubtitleCenter(int x, int y) {
        this.subtitleCenterX = x;
        this.subtitleCenterY = y;
    }

    /**
     * Must run after the texture is available, since it locks the canvas.
     */
    public void update() {
        float viewWidth = this.getWidth();
        float viewHeight = this.getHeight();
        float videoWidth = this.player.getVideoWidth();
        float videoHeight = this.player.getVideoHeight();

        float rotation;
        float ratioW;
        float ratioH;
        // At 90 and 270 the video lies sideways, so its width is fitted against the view height
        // and its height against the view width.
        switch (this.orientation) {
            case 1:
                rotation = 90;
                ratioW = viewHeight / videoWidth;
                ratioH = viewWidth / videoHeight;
                break;
            case 2:
                rotation = 180;
                ratioW = viewWidth / videoWidth;
                ratioH = viewHeight / videoHeight;
                break;
            case 3:
                rotation = 270;
                ratioW = viewHeight / videoWidth;
                ratioH = viewWidth / videoHeight;
                break;
            default:
                rotation = 0;
                ratioW = viewWidth / videoWidth;
                ratioH = viewHeight / videoHeight;
                break;
        }
        // The smaller ratio fits the whole video inside the view; e.g. a 1280x720 video in a
        // 1920x1200 view gives ratioW 1.5 and ratioH 1.667, so text is scaled by 1.5.
        float ratio = (ratioW < ratioH) ? ratioW : ratioH;

        Canvas canvas = this.lockCanvas();
        // Each call starts from a transparent frame, so a slot whose text is emptied disappears.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Matrix matrix = new Matrix();
        // The steps apply in order: a point is shifted so (0,0) sits at the view centre plus the
        // subtitle-centre offset, then rotated about the view centre, then scaled about it, so
        // subtitle x and y are video pixels from the centre.
        matrix.setTranslate(viewWidth / 2 + this.subtitleCenterX, viewHeight / 2 + this.subtitleCenterY);
        matrix.postRotate(rotation, viewWidth / 2, viewHeight / 2);
        matrix.postScale(ratio, ratio, viewWidth / 2, viewHeight / 2);

        canvas.setMatrix(matrix);

        Paint paint = new Paint();
        Rect rect = new Rect();

        // Null or empty text skips the slot.
        for (Subtitle subtitle : this.subtitles) {
            if (subtitle.text != null && subtitle.text.length() > 0) {
                paint.setTypeface(Typeface.create(subtitle.fontName, Typeface.NORMAL));
                paint.setTextSize(subtitle.size);
                // rect holds the text's tight bounds relative to the baseline origin; the
                // alignment steps below shift the start point by it.
                paint.getTextBounds(subtitle.text, 0, subtitle.text.length(), rect);

                float baseX = subtitle.x;
                float baseY = subtitle.y;

                // horizontal alignment
                switch (subtitle.alignment) {
                    case 1:
                    case 4:
                    case 7:
                        // Subtracting rect.centerX() puts the middle of the drawn ink at x,
                        // including any left bearing.
                        baseX -= rect.centerX();
                        break;
                    case 2:
                    case 5:
                    case 8:
                        baseX -= rect.width();
                        break;
                }

                // vertical alignment
                switch (subtitle.alignment) {
                    case 0:
                    case 1:
                    case 2:
                        // ascent() is negative, so subtracting it moves the baseline down until
                        // the text top sits at y; 3-5 move by half that, and 6-8 keep the baseline
                        // at y.
                        baseY -= paint.ascent();
                        break;
                    case 3:
                    case 4:
                    case 5:
                        baseY -= paint.ascent() / 2;
                        break;
                }

                // The black shadow is drawn first, one video pixel down and right before scaling,
                // so the coloured text lands on top.
                if (subtitle.shadow) {
                    paint.setARGB(255, 0, 0, 0);
                    canvas.drawText(subtitle.text, baseX + 1, baseY + 1, paint);
                }

                // The Paint is shared across slots, but typeface, size and colour are set again
                // for each, so no slot's settings carry over.
                paint.setColor(subtitle.color);
                canvas.drawText(subtitle.text, baseX, baseY, paint);
            }
        }

        this.unlockCanvasAndPost(canvas);
    }

    /**
     * Per-slot state written by setSubtitle and read only by update().
     */
    private class Subtitle {
        public String text;
        public int x, y;
        public String fontName;
        public float  size;
        public int    color;
        public boolean shadow;
        public int    alignment;
    }

}
