/*
 * Gives the tests a host's view of the library: volumes loaded slice by slice and awaited, 40x40
 * canvases, and rendering through RenderHelper with the result read inside its callback. It also
 * provides pixel lookups at voxel centres, and GL reads and writes of 3D textures on the shared
 * context on the GL thread. Every wait is bounded by a latch with a timeout, so a stuck load or
 * render fails the test rather than hanging it.
 */
package br.com.renrenix.texturedicom;

import br.com.renrenix.texturedicom.rendering.RenderHelper;
import br.com.renrenix.texturedicom.rendering.RenderResult;
import br.com.renrenix.texturedicom.rendering.RenderResultListener;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.Threading;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Vector3d;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: loads volumes made in the test, renders canvases through RenderHelper and
 * reads textures back, all as a host program would.
 */
public final class Volumes {

    private Volumes() {
    }

    /** Loads a volume given slice after slice (x fastest) and waits until every slice is in. */
    public static ImageSeries load(int w, int h, int d, TextureData.Format format, byte[] voxels) throws InterruptedException {
        ImageSeries series = new ImageSeries(w, h, d, format);
        // Bytes per slice come from the array length, so 2-byte formats need no extra argument: a
        // 3x1x1 short volume gives 6 bytes per slice.
        int sliceBytes = voxels.length / d;
        CountDownLatch loaded = new CountDownLatch(d);
        for (int z = 0; z < d; z++) {
            byte[] slice = new byte[sliceBytes];
            System.arraycopy(voxels, z * sliceBytes, slice, 0, sliceBytes);
            // Every callback counts down whatever its error flag, so the latch shows only that
            // each slice was answered.
            series.AddSliceData(z, slice, (s, n, error, message) -> loaded.countDown());
        }
        assertTrue("slices loaded", loaded.await(30, TimeUnit.SECONDS));
        return series;
    }

    /** A 40x40 canvas of the series, as a host would place it. */
    public static TextureImageCanvas canvas(ImageSeries series) {
        TextureImageCanvas canvas = series.getNewCanvas();
        // The tests compute pixel positions from this 40x40 size.
        canvas.setSize(40, 40);
        return canvas;
    }

    /**
     * Renders the canvas's current settings with RenderHelper (settings, when given, adjust the
     * helper's own canvas first) and reads the result inside the callback.
     */
    public static <T> T render(TextureImageCanvas canvas, boolean raw, Consumer<TextureImageCanvas> settings, final Function<RenderResult, T> read) throws InterruptedException {
        // The callback may run on another thread, so its value or exception is passed back through
        // this array and the latch.
        final Object[] out = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        RenderHelper helper = new RenderHelper(canvas, new RenderResultListener() {
            public void onRenderResultReceived(RenderResult result) {
                out[0] = read.apply(result);
                done.countDown();
            }

            public void onRenderException(Exception ex) {
                out[0] = ex;
                done.countDown();
            }
        }, raw);
        if (settings != null) {
            // Settings are applied to the helper's parameters canvas rather than to the canvas
            // passed in.
            settings.accept(helper.getParametersCanvas());
        }
        helper.renderFrame();
        assertTrue("rendered", done.await(60, TimeUnit.SECONDS));
        // A render exception is rethrown as an AssertionError, so it fails the test.
        if (out[0] instanceof Exception) {
            throw new AssertionError((Exception) out[0]);
        }
        @SuppressWarnings("unchecked")
        T result = (T) out[0];
        return result;
    }

    public static BufferedImage image(TextureImageCanvas canvas) throws InterruptedException {
        return render(canvas, false, null, RenderResult::asBufferedImage);
    }

    public static ByteBuffer raw(TextureImageCanvas canvas) throws InterruptedException {
        return render(canvas, true, null, RenderResult::asByteBuffer);
    }

    /** Red, green and blue at the centre of voxel (x, y) of a slice as the canvas places it. */
    public static int[] at(BufferedImage image, TextureImageCanvas canvas, int x, int y) {
        java.awt.Rectangle rect = canvas.getImageRect();
        // Adding 0.5 to x gives the voxel centre, scaled by the image rect: voxel 1 of 4 on a rect
        // 40 wide starting at x 0 lands on 1.5 * 40 / 4 = 15.
        ImageSeries series = canvas.getParentImageSeries();
        return rgb(image, rect.x + (int) ((x + 0.5) * rect.width / series.getSliceWidth()),
                rect.y + (int) ((y + 0.5) * rect.height / series.getSliceHeight()));
    }

    /** Asserts two vectors equal to within 1e-6 in each coordinate. */
    public static void assertVector(Vector3d expected, Vector3d actual) {
        assertTrue(expected + " != " + actual, expected.epsilonEquals(actual, 1e-6));
    }

    /** Red, green and blue of a pixel. */
    public static int[] rgb(BufferedImage image, int x, int y) {
        int c = image.getRGB(x, y);
        // Alpha in the top byte is dropped.
        return new int[]{(c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff};
    }

    /** Runs GL work on the shared context, on the GL thread. */
    public static void withGL(final Consumer<GL2> work) {
        // With wait set to true, the work runs on the GL thread and this call returns only after
        // it finishes. The context is released in finally, so a failure does not leave it current.
        Threading.invoke(true, () -> {
            GLContext context = ImageSeries.getOrCreateSharedGlContext();
            context.makeCurrent();
            try {
                work.accept(context.getGL().getGL2());
            } finally {
                context.release();
            }
        }, null);
    }

    /** Writes 8-bit host data into a single-channel 3D texture (host data standing in for an OpenCL result). */
    public static void write8(int textureId, int w, int h, int d, byte[] voxels) {
        withGL(gl -> {
            gl.glBindTexture(GL2.GL_TEXTURE_3D, textureId);
            // Unpack alignment 1 lets rows of odd byte width be read without padding.
            gl.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
            gl.glTexSubImage3D(GL2.GL_TEXTURE_3D, 0, 0, 0, 0, w, h, d, GL2.GL_RED, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(voxels));
            // glFinish makes the upload complete before a later render reads the texture.
            gl.glFinish();
        });
    }
}
