/*
 * Tests RenderHelper by rendering small synthetic volumes and checking what reaches its listener.
 * Listener callbacks count down latches so the test thread waits for results or exceptions
 * arriving from rendering. Collector records each result as "frame/total gray" and each exception
 * message, and counts both kinds of event toward one latch. The tests cover a single frame saved
 * to a file, raw export of signed values, a multi-frame sequence over a FrameControl, the refusal
 * and cancel paths, and failed frames that leave the helper reusable.
 */
package br.com.renrenix.texturedicom.rendering;

import br.com.renrenix.texturedicom.FrameControl;
import br.com.renrenix.texturedicom.ImageSeries;
import br.com.renrenix.texturedicom.TextureData;
import br.com.renrenix.texturedicom.TextureImageCanvas;
import br.com.renrenix.texturedicom.Volumes;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RenderHelperTest {

    /** Collects what a helper hands its listener. */
    static class Collector implements RenderResultListener {
        final List<String> results = new ArrayList<String>();
        final List<String> exceptions = new ArrayList<String>();
        /**
         * Results and exceptions both count down this latch, so await returns once the expected
         * number of events of either kind has arrived.
         */
        final CountDownLatch finished;
        /**
         * Set only by tests whose callback has to reach the helper.
         */
        RenderHelper helper;

        Collector(int events) {
            finished = new CountDownLatch(events);
        }

        public void onRenderResultReceived(RenderResult result) {
            int gray = result.asBufferedImage().getRGB(10, 10) & 0xff;
            results.add(result.frame + "/" + result.totalFrames + " " + gray);
            finished.countDown();
        }

        public void onRenderException(Exception ex) {
            exceptions.add(ex.getMessage());
            finished.countDown();
        }

        void await() throws InterruptedException {
            assertTrue(finished.await(60, TimeUnit.SECONDS));
        }
    }

    private static byte[] uniform(int value, int count) {
        byte[] voxels = new byte[count];
        java.util.Arrays.fill(voxels, (byte) value);
        return voxels;
    }

    private static TextureImageCanvas canvas(ImageSeries series) {
        TextureImageCanvas canvas = Volumes.canvas(series);
        // The tests expect a byte voxel of 100 to render as gray 100, within 1, under this level
        // and window.
        canvas.windowingLevel = 128;
        canvas.windowingWindow = 256;
        return canvas;
    }

    @Test
    public void oneFrameIsRenderedAtTheSizeMultiplierAndSavedToAFile() throws Exception {
        TextureImageCanvas canvas = canvas(Volumes.load(2, 2, 1, TextureData.Format.Byte, uniform(100, 4)));
        final File file = File.createTempFile("render", ".png");
        file.deleteOnExit();
        final BufferedImage[] image = new BufferedImage[1];
        final CountDownLatch done = new CountDownLatch(1);
        RenderHelper helper = new RenderHelper(canvas, new RenderResultListener() {
            public void onRenderResultReceived(RenderResult result) {
                assertEquals(1, result.frame);
                assertEquals(1, result.totalFrames);
                image[0] = result.asBufferedImage();
                result.saveToFile(file);
                done.countDown();
            }

            public void onRenderException(Exception ex) {
            }
        });
        helper.sizeMultiplier = 2;
        helper.renderFrame();
        assertTrue(done.await(60, TimeUnit.SECONDS));

        // The raw export of the same kind of canvas is 40x40, and a multiplier of 2 gives 80x80.
        assertEquals(80, image[0].getWidth());
        assertEquals(80, image[0].getHeight());
        assertEquals(100, image[0].getRGB(40, 40) & 0xff, 1);
        BufferedImage saved = ImageIO.read(file);
        assertEquals(80, saved.getWidth());
        // Only RGB is compared, ignoring alpha, between the delivered image and the PNG read back
        // from disk.
        assertEquals(image[0].getRGB(40, 40) & 0xffffff, saved.getRGB(40, 40) & 0xffffff);
        assertEquals(1.0, helper.getProgress(), 1e-9);
    }

    @Test
    public void rawExportGivesTheSeriesOwnSignedValues() throws Exception {
        ByteBuffer voxels = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        // The shorts alternate -1000 and 2000, so in the 2x2 volume the left column is -1000 and
        // the right column is 2000.
        voxels.putShort((short) -1000).putShort((short) 2000).putShort((short) -1000).putShort((short) 2000);
        ImageSeries series = Volumes.load(2, 2, 1, TextureData.Format.SignedShort, voxels.array());

        ByteBuffer raw = Volumes.raw(Volumes.canvas(series)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(40 * 40 * 2, raw.capacity());
        // The raw buffer holds 40x40 shorts at byte offset (row*40 + col)*2. Pixel (10, 20) lies
        // in the left half and (30, 20) in the right half.
        assertEquals(-1000, raw.getShort((20 * 40 + 10) * 2));
        assertEquals(2000, raw.getShort((20 * 40 + 30) * 2));
    }

    @Test
    public void aSequenceDeliversEachFrameWithItsOwn4dFrame() throws Exception {
        FrameControl frames = new FrameControl(2);
        frames.setFrame(1, Volumes.load(1, 1, 1, TextureData.Format.Byte, uniform(0, 1)));
        frames.setFrame(2, Volumes.load(1, 1, 1, TextureData.Format.Byte, uniform(200, 1)));
        TextureImageCanvas canvas = canvas(frames.getImageSeriesForFrame(1));
        canvas.frameControl = frames;

        Collector collector = new Collector(4);
        RenderHelper helper = new RenderHelper(canvas, collector);
        // half a frame a step: frame 1, 1.5, 2, then 2.5 blends back into frame 1
        helper.renderFrames(4, 1, null, 0, null, 0, null, 0);
        collector.await();
        // Half-step frames blend the 0 and 200 volumes, giving 100 at positions 1.5 and 2.5.
        assertEquals(List.of("1/4 0", "2/4 100", "3/4 199", "4/4 100"), collector.results);
        assertEquals(1.0, helper.getProgress(), 1e-9);
    }

    @Test
    public void aBusyHelperRefusesRequestsAndCancelStopsTheSequence() throws Exception {
        TextureImageCanvas canvas = canvas(Volumes.load(1, 1, 1, TextureData.Format.Byte, uniform(50, 1)));
        // Three events are expected: the single result and two exceptions. Cancelling on the first
        // result stops the ten-frame sequence there.
        final Collector collector = new Collector(3) {
            @Override
            public void onRenderResultReceived(RenderResult result) {
                helper.requestCancel();
                super.onRenderResultReceived(result);
            }
        };
        collector.helper = new RenderHelper(canvas, collector);
        collector.helper.renderFrames(10, 0, null, 0, null, 0, null, 0);
        // This second request arrives while the first sequence is running, which produces the busy
        // message.
        collector.helper.renderFrames(10, 0, null, 0, null, 0, null, 0);
        collector.await();

        assertEquals(1, collector.results.size());
        assertEquals(List.of("RenderHelper is still busy rendering; ignoring request", "Rendering of multiple frames canceled"), collector.exceptions);
    }

    private static void awaitIdle(RenderHelper helper) throws InterruptedException {
        // Polls for at most 600 × 50 ms, which is 30 seconds.
        for (int i = 0; i < 600 && helper.isBusyRendering(); i++) {
            Thread.sleep(50);
        }
        assertFalse(helper.isBusyRendering());
    }

    @Test
    public void aFailedFrameIsReportedAndLeavesTheHelperFree() throws Exception {
        // a canvas the host has not laid out yet is 0x0, so the framebuffer is incomplete
        TextureImageCanvas canvas = Volumes.load(1, 1, 1, TextureData.Format.Byte, uniform(50, 1)).getNewCanvas();
        Collector collector = new Collector(3);
        RenderHelper helper = new RenderHelper(canvas, collector);
        // Both frames fail and each reports an exception. Waiting for idle shows that a failure
        // frees the helper, so the following renderFrame is not refused as busy and gives the
        // third error.
        helper.renderFrames(2, 0, null, 0, null, 0, null, 0);
        awaitIdle(helper);
        helper.renderFrame();
        collector.await();

        awaitIdle(helper);
        assertEquals(List.of("Framebuffer error: 08CD6", "Framebuffer error: 08CD6", "Framebuffer error: 08CD6"), collector.exceptions);
    }
}
