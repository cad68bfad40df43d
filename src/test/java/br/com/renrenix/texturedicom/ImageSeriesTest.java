/*
 * Checks three things about ImageSeries: loading slices from arrays and buffers into its 3D
 * texture, discarding that texture, and the GPU description. It also checks a replacement texture
 * that the canvas draws in place of the loaded volume until the replacement is destroyed. Texture
 * contents are read back on the shared GL context through Volumes.withGL.
 */
package br.com.renrenix.texturedicom;

import com.jogamp.opengl.GL2;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ImageSeriesTest {

    /**
     * Pack alignment 1 keeps odd-width rows from being padded when level 0's red channel is read
     * back as unsigned bytes. The buffer must hold the whole volume.
     */
    private static byte[] readTexture(int textureId, int bytes) {
        ByteBuffer pixels = ByteBuffer.allocate(bytes);
        Volumes.withGL(gl -> {
            gl.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);
            gl.glBindTexture(GL2.GL_TEXTURE_3D, textureId);
            gl.glGetTexImage(GL2.GL_TEXTURE_3D, 0, GL2.GL_RED, GL2.GL_UNSIGNED_BYTE, pixels);
        });
        return pixels.array();
    }

    @Test
    public void slicesFromArraysAndBuffersReachTheTextureAndTheListenerHearsOfEach() throws Exception {
        ImageSeries series = new ImageSeries(3, 2, 2, TextureData.Format.Byte);
        // Listeners may run off the test thread, so the list is synchronized and a latch of 2
        // waits for both slices.
        final List<Integer> heard = Collections.synchronizedList(new ArrayList<Integer>());
        final CountDownLatch loaded = new CountDownLatch(2);
        ImageSeriesSliceAddedListener listener = (s, slice, error, message) -> {
            assertEquals(series, s);
            heard.add(slice);
            loaded.countDown();
        };
        // Slice 1 arrives as a buffer before slice 0 arrives as an array, yet the texture still
        // holds them in depth order.
        series.AddSliceData(1, ByteBuffer.wrap(new byte[]{7, 8, 9, 10, 11, 12}), listener);
        series.AddSliceData(0, new byte[]{1, 2, 3, 4, 5, 6}, listener);
        assertTrue(loaded.await(30, TimeUnit.SECONDS));

        // Callback order is not fixed, so the heard slices are sorted before comparing.
        Collections.sort(heard);
        assertEquals(List.of(0, 1), heard);
        // Each 3x2 slice holds six bytes, so slice 0 gives 1 to 6 and slice 1 gives 7 to 12.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, readTexture(series.getTextureData().getTextureId(), 12));
    }

    @Test
    public void discardedSeriesHasNoTextureData() {
        ImageSeries series = new ImageSeries(2, 2, 2, TextureData.Format.UnsignedShort);
        series.discardTexture();
        assertNull(series.getTextureData());
    }

    @Test
    public void gpuDefinitionReportsTheGLVersionAndThe3dTextureLimit() {
        ImageSeries.GPUDefinition gpu = ImageSeries.getGPUDefinition();
        // The version must start with digits, a dot and more digits, and the version string
        // doubles as the failure message.
        assertTrue(gpu.getVersion(), gpu.getVersion().matches("\\d+\\.\\d+.*"));
        assertTrue(gpu.getMax3dTextureSize() > 0);
    }

    @Test
    public void licenceCheckRefuses() {
        // checkFor3dSupport is expected to throw here.
        assertThrows(Exception.class, ImageSeries::checkFor3dSupport);
    }

    @Test
    public void replacementTextureIsDrawnInsteadOfTheVolumeUntilDestroyed() throws Exception {
        ImageSeries series = Volumes.load(1, 1, 1, TextureData.Format.Byte, new byte[]{10});
        TextureData data = series.getTextureData();
        // The computing texture must get a non-zero id. The replacement texture is then filled
        // with 200 for the single voxel.
        data.initializeComputingTexture();
        assertTrue(data.isHoldingComputingTexture());
        assertNotEquals(0, data.getComputingTextureId());
        data.initializeReplacementTexture();
        Volumes.write8(data.getReplacementTextureId(), 1, 1, 1, new byte[]{(byte) 200});
        assertTrue(series.isResident());
        TextureImageCanvas canvas = Volumes.canvas(series);
        canvas.windowingLevel = 128;
        canvas.windowingWindow = 256;

        // Under level 128 and window 256, the replacement's 200 shows as 200 / 256 * 255 ≈ 199.
        // Once the replacement is destroyed, the volume's 10 shows as about 10.
        assertEquals(199, Volumes.at(Volumes.image(canvas), canvas, 0, 0)[0], 1);
        data.destroyReplacementTexture();
        assertEquals(10, Volumes.at(Volumes.image(canvas), canvas, 0, 0)[0], 1);
    }
}
