/*
 * Runs a GL ES 2 render loop on its own thread, drawing into this view's SurfaceTexture. When the
 * texture becomes available, the listener starts one EglRenderThread. That thread sets up EGL on
 * the surface, reports the size through MTFPJNI, then loops over checkRemoveView, renderFrame and
 * eglSwapBuffers until it is asked to stop. When the texture is destroyed, the listener stops the
 * thread, notifies native code unless the static destroying flag is set, and waits for the thread
 * to exit. On exit the thread reads destroying again to choose which teardown notification it
 * sends.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLUtils;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class MTFPGLTextureView extends TextureView {
    /**
     * Static, so each new view overwrites it; the static render thread class reaches the activity
     * only through this field.
     */
    static private MTFPActivity activity;

    /**
     * Set outside this class and read by both the UI-thread listener and the render thread; the
     * render thread clears it after sending notifyOnDestroy.
     */
    static public boolean destroying;

    private EglRenderThread renderThread;

    MTFPGLTextureView(final Context context) {
        super(context);

        activity = (MTFPActivity) context;

        setSurfaceTextureListener(new SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

                // The null check keeps one render thread per texture; the field is cleared only
                // after the old thread has been joined on destruction.
                if (renderThread == null) {
                    renderThread = new EglRenderThread(surface, width, height);
                    renderThread.start();
                }

            }

            @Override
            public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {

                // Stop is requested before the join, so the loop ends after its current frame; the
                // join then blocks this callback until run has finished its teardown.
                renderThread.requestStop();

                if (!destroying) {
                    MTFPJNI.notifyOnSurfaceDestroyStart();
                }

                try {
                    renderThread.join();
                } catch (InterruptedException e) {
                    DebugLog.logError("MTFPGLTextureView", e.getMessage());
                }

                renderThread = null;

                // Returning true lets TextureView release the SurfaceTexture, which by now the
                // joined thread no longer uses.
                return true;
            }
        });
    }

    /**
     * Owns every EGL object; all of them are created, used and released inside run on this one
     * thread.
     */
    private static class EglRenderThread extends Thread {
        private volatile boolean stopped;

        private EGL10 egl;
        private EGLDisplay display;
        private EGLSurface surface;
        private GL gl;
        private EGLConfig config;
        private EGLContext context;

        private SurfaceTexture surfaceTexture;
        private int width;
        private int height;

        /**
         * Exact channel sizes that chooseMatchingConfig demands, 5/6/5 bits, stricter than the
         * minimum of 4 passed to eglChooseConfig.
         */
        private static int redSize = 5;
        private static int greenSize = 6;
        private static int blueSize = 5;
        private static int contextClientVersion = EGL14.EGL_CONTEXT_CLIENT_VERSION;

        /**
         * A one-slot output array reused by each getConfigAttrib call; all such calls come from
         * run on this thread.
         */
        private int attribValue[] = new int[1];

        EglRenderThread(final SurfaceTexture surfaceTexture, final int width, final int height) {
            this.surfaceTexture = surfaceTexture;
            this.stopped = false;
            this.width = width;
            this.height = height;
        }

        /**
         * A failed query returns 0, so it reads as a zero-sized attribute; for depth and stencil
         * that counts as a pass in chooseMatchingConfig.
         */
        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attrib) {
            if (!egl.eglGetConfigAttrib(display, config, attrib, this.attribValue)) {
                return 0;

            }
            return this.attribValue[0];
        }

        /**
         * The order is needed: initialise the display, pick a config, create the context and
         * window surface, then make them current, so renderFrame's GL calls have a current context
         * on this thread. Any failed step throws, which ends the thread before the loop, and the
         * size is reported only after eglMakeCurrent succeeds.
         */
        private void initEgl() {
            egl = (EGL10) EGLContext.getEGL();

            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            if (display == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("eglGetDisplay failed"
                        + GLUtils.getEGLErrorString(egl.eglGetError()));
            }

            int version[] = new int[2];

            if (!egl.eglInitialize(display, version)) {
                throw new RuntimeException("eglInitialize failed"
                        + GLUtils.getEGLErrorString(egl.eglGetError()));
            }

            config = chooseConfig(egl, display);
            context = createContext(egl, display, config);

            surface = egl.eglCreateWindowSurface(display, config, surfaceTexture, null);

            if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
                throw new RuntimeException("eglCreateWindowSurface failed"
                        + GLUtils.getEGLErrorString(egl.eglGetError()));
            }

            if (!egl.eglMakeCurrent(display, surface, surface, context)) {
                throw new RuntimeException("eglMakeCurrent failed"
                        + GLUtils.getEGLErrorString(egl.eglGetError()));
            }

            gl = context.getGL();

            MTFPJNI.notifyOnSurfaceChanged(width, height);

        }

        private void destroyEgl() {

            gl = null;
            egl.eglDestroyContext(display, context);
            egl.eglDestroySurface(display, surface);
            context = null;
            surface = null;
            config = null;
            display = null;
            egl = null;
        }

        /**
         * Calls eglChooseConfig twice: first with a null array to count matches, then to fill an
         * array of that count. Zero matches throws before the exact filter runs.
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int attribs[] = {
                    EGL10.EGL_RED_SIZE, 4,
                    EGL10.EGL_GREEN_SIZE, 4,
                    EGL10.EGL_BLUE_SIZE, 4,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };

            int[] num_config = new int[1];
            egl.eglChooseConfig(display, attribs, null, 0, num_config);

            int numConfigs = num_config[0];

            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, attribs, configs, numConfigs, num_config);

            return chooseMatchingConfig(egl, display, configs);
        }

        public EGLConfig chooseMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            // Returns the first config with no depth, no stencil and exactly 5/6/5 colour bits, or
            // null if none qualifies. For example, an 8/8/8 config with 16 depth bits fails at the
            // depth check.
            for (EGLConfig config : configs) {
                int attribute = 0;
                int value = 0;

                attribute = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
                if (attribute != 0) {
                    continue;
                }

                value = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
                if (value != 0) {
                    continue;
                }

                value = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
                if (value != redSize) {
                    continue;
                }

                value = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
                if (value != greenSize) {
                    continue;
                }

                value = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
                if (value != blueSize) {
                    continue;
                }
                return config;
            }
            return null;
        }

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            // contextClientVersion holds the EGL_CONTEXT_CLIENT_VERSION key, so this list asks for
            // an ES 2 context, matching the ES2 renderable bit required in chooseConfig.
            int[] attrs = {contextClientVersion, 2, EGL10.EGL_NONE};
            EGLContext result =
                    egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrs);

            return result;
        }

        public void requestStop() {
            stopped = true;
        }

        @Override
        public void run() {
            initEgl();

            boolean isContextLost = false;
            int sleepTime = 10; // msec
            while (!stopped) {

                // After a context loss the thread stops rendering and only wakes every 10 ms to
                // check stopped.
                if (isContextLost) {
                    try {
                        sleep(sleepTime);
                    } catch (InterruptedException e) {
                        DebugLog.logError("MTFPGLTextureView", e.getMessage());
                    }

                    continue;
                }

                activity.checkRemoveView();
                MTFPJNI.renderFrame();

                // Only EGL_CONTEXT_LOST is survivable: native code is told once and the loop
                // idles. Any other swap failure throws and ends the thread.
                if (!egl.eglSwapBuffers(display, surface)) {
                    if (egl.eglGetError() != EGL11.EGL_CONTEXT_LOST) {
                        throw new RuntimeException("eglSwapBuffers failed");
                    }

                    MTFPJNI.notifyOnGLContextLost();
                    isContextLost = true;
                }
            }

            // Clearing destroying after notifyOnDestroy means a later render thread reports a
            // plain surface destroy unless the flag is set again.
            if (destroying) {
                MTFPJNI.notifyOnDestroy();
                destroying = false;
            } else {
                MTFPJNI.notifyOnSurfaceDestroyed();
            }

            // EGL objects are released only when the context was not lost.
            if (!isContextLost) {
                destroyEgl();
            }
        }

    }
}
