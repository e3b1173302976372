// Stand-in for the display behind a TextureView (a device, not rebuilt here). Robolectric's
// TextureView hands out no canvas, so lockCanvas gives one backed by a bitmap of the view's size,
// and unlockCanvasAndPost keeps that bitmap as the frame shown. Joined through robolectric.properties.
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

@Implements(TextureView.class)
public class TextureViewCanvas extends ShadowTextureView {
    @RealObject
    private TextureView view;
    private Bitmap drawing;
    private Bitmap shown;

    @Implementation
    protected Canvas lockCanvas() {
        // Never null and at least 1×1, unlike TextureView, which gives null without a surface.
        drawing = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        return new Canvas(drawing);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        shown = drawing;
    }

    public Bitmap getShownFrame() {
        return shown;
    }
}
