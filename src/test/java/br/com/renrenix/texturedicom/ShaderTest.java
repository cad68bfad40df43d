/*
 * Renders small volumes made in the test and checks the pixels for each canvas setting. The
 * settings covered are window and level, inversion, signed shorts, the maximum slab, colour mask
 * modes, blending of 4D frames, voxels marked in the computing texture, raw output, and volume
 * rendering with its single-slice mode. Pixels are read at voxel centres through Volumes.at, and
 * each expected value comes from the windowing arithmetic traced at its assertion.
 */
package br.com.renrenix.texturedicom;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.vecmath.Quat4d;
import javax.vecmath.Vector3f;

import static br.com.renrenix.texturedicom.Volumes.at;
import static br.com.renrenix.texturedicom.Volumes.rgb;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the shaders draw for each setting of TextureImageCanvas, read back through RenderHelper.
 */
public class ShaderTest {

    /**
     * Narrows each int to a byte, so values 128 to 255 keep their low 8 bits.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * Packs 16-bit values little-endian: 40000 and 65535 keep their low 16 bits, and -1000 keeps
     * its two's complement.
     */
    private static byte[] shorts(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putShort((short) value);
        }
        return buffer.array();
    }


    /** A cube volume of side n whose voxels are bright where inside says so. */
    private static ImageSeries cube(int n, java.util.function.IntPredicate insideXYZ) throws InterruptedException {
        // Index i runs x fastest, so x = i % n, y = i / n % n and z = i / (n * n), as the callers'
        // predicates assume.
        byte[] voxels = new byte[n * n * n];
        for (int i = 0; i < voxels.length; i++) {
            voxels[i] = (byte) (insideXYZ.test(i) ? 255 : 0);
        }
        return Volumes.load(n, n, n, TextureData.Format.Byte, voxels);
    }

    private static TextureImageCanvas volumeCanvas(ImageSeries series) {
        TextureImageCanvas canvas = Volumes.canvas(series);
        // An identity rotation with no dithering and no lighting keeps the rendered pixels
        // repeatable.
        canvas.volumetricRendering = true;
        canvas.volumetricRotation = new Quat4d(0, 0, 0, 1);
        canvas.volumetricDithering = false;
        canvas.volumetricLighting = false;
        // 255 is fully opaque white
        canvas.windowingLevel = 128;
        // Level 128 with window 254 spans 1 to 255.
        canvas.windowingWindow = 254;
        return canvas;
    }

    @Test
    public void windowLevelMapsValuesToGrayAndInverseFlipsThem() throws Exception {
        ImageSeries series = Volumes.load(4, 1, 1, TextureData.Format.Byte, bytes(0, 100, 150, 250));
        TextureImageCanvas canvas = Volumes.canvas(series);
        // Level 100 and window 100 span 50 to 150.
        canvas.windowingLevel = 100;
        canvas.windowingWindow = 100;

        BufferedImage image = Volumes.image(canvas);
        // 0 lies below the range, 100 is its middle at 128, 150 is its top, and 250 clamps to 255.
        assertEquals(0, at(image, canvas, 0, 0)[0]);
        assertEquals(128, at(image, canvas, 1, 0)[0], 1);
        assertEquals(255, at(image, canvas, 2, 0)[0]);
        assertEquals(255, at(image, canvas, 3, 0)[0]);

        // Inversion swaps the ends, so 0 now gives 255 and 150 gives 0.
        canvas.inverse = true;
        image = Volumes.image(canvas);
        assertEquals(255, at(image, canvas, 0, 0)[0]);
        assertEquals(0, at(image, canvas, 2, 0)[0]);
    }

    @Test
    public void signedShortsAreDecodedFromTheirOffset() throws Exception {
        ImageSeries series = Volumes.load(3, 1, 1, TextureData.Format.SignedShort, shorts(-1000, 0, 1000));
        TextureImageCanvas canvas = Volumes.canvas(series);
        // Level 0 and window 2000 span -1000 to 1000, so -1000, 0 and 1000 give 0, 128 and 255.
        canvas.windowingLevel = 0;
        canvas.windowingWindow = 2000;

        BufferedImage image = Volumes.image(canvas);
        assertEquals(0, at(image, canvas, 0, 0)[0]);
        assertEquals(128, at(image, canvas, 1, 0)[0], 1);
        assertEquals(255, at(image, canvas, 2, 0)[0]);
    }

    @Test
    public void maximumSlabShowsTheBrightestVoxelOfTheInterval() throws Exception {
        // 1x1x5: only slice 4 is bright
        ImageSeries series = Volumes.load(1, 1, 5, TextureData.Format.Byte, bytes(10, 10, 10, 200, 10));
        TextureImageCanvas canvas = Volumes.canvas(series);
        canvas.windowingLevel = 128;
        canvas.windowingWindow = 256;
        // Slices are numbered from 1, so slice 2 is the second 10 and the 200 sits in slice 4.
        canvas.setSlice(2);
        assertEquals(10, at(Volumes.image(canvas), canvas, 0, 0)[0], 1);

        canvas.mipOption = TextureImageCanvas.MipOption.Maximum;
        // The maximum over slices 1 to 5 takes the 200, drawn as 200 / 256 * 255 ≈ 199.
        canvas.setMipInterval(1, 5);
        assertEquals(199, at(Volumes.image(canvas), canvas, 0, 0)[0], 1);
    }

    @Test
    public void colourMaskModesLookUpAndApplyTheStrip() throws Exception {
        ImageSeries series = Volumes.load(1, 1, 1, TextureData.Format.Byte, bytes(255));
        series.windowingMinInValue = 0;
        series.windowingMaxInValue = 255;
        TextureImageCanvas canvas = Volumes.canvas(series);
        // gray 0.5 for the voxel's 255
        canvas.windowingLevel = 255;
        // Level 255 and window 2 span 254 to 256, which puts 255 exactly in the middle.
        canvas.windowingWindow = 2;
        ColorMask mask = new ColorMask();
        // Two lines make a two-colour strip, red at one end and blue at the other.
        mask.setImageFromTxt("255 0 0\n0 0 255");
        canvas.setColorMask(mask);

        // original value 255 picks the blue end, times gray
        assertArrayEquals(new int[]{0, 0, 128}, at(Volumes.image(canvas), canvas, 0, 0));
        // gray picks the middle of the strip, times gray
        mask.mode = ColorMask.Mode.WindowedMultiplicative;
        int[] multiplied = at(Volumes.image(canvas), canvas, 0, 0);
        // The strip's middle is about (128, 0, 128), and gray 0.5 halves it to about 64 in red and
        // blue.
        assertEquals(64, multiplied[0], 2);
        assertEquals(0, multiplied[1]);
        assertEquals(64, multiplied[2], 2);
        // gray picks the middle of the strip, as it is
        mask.mode = ColorMask.Mode.WindowedReplacement;
        int[] replaced = at(Volumes.image(canvas), canvas, 0, 0);
        // Without the multiplication, the middle colour stays near 128 in red and blue.
        assertEquals(128, replaced[0], 2);
        assertEquals(128, replaced[2], 2);
    }

    @Test
    public void fourDFramesAreBlendedWithTheNextFrame() throws Exception {
        FrameControl frames = new FrameControl(2);
        frames.setFrame(1, Volumes.load(1, 1, 1, TextureData.Format.Byte, bytes(0)));
        frames.setFrame(2, Volumes.load(1, 1, 1, TextureData.Format.Byte, bytes(200)));
        TextureImageCanvas canvas = Volumes.canvas(frames.getImageSeriesForFrame(1));
        canvas.windowingLevel = 128;
        canvas.windowingWindow = 256;
        canvas.frameControl = frames;
        // Blending 0.5 between frame 1's 0 and frame 2's 200 gives 100, drawn as 100 / 256 * 255 ≈
        // 100.
        canvas.texMixBlend = 0.5;

        assertEquals(100, at(Volumes.image(canvas), canvas, 0, 0)[0], 1);
    }

    @Test
    public void markedVoxelsAreTinted() throws Exception {
        ImageSeries series = Volumes.load(2, 1, 1, TextureData.Format.Byte, bytes(128, 128));
        series.getTextureData().initializeComputingTexture();
        // The computing texture leaves voxel 0 at 0 and sets voxel 1 to 255, while both volume
        // voxels are 128.
        Volumes.write8(series.getTextureData().getComputingTextureId(), 2, 1, 1, bytes(0, 255));
        TextureImageCanvas canvas = Volumes.canvas(series);
        canvas.windowingLevel = 128;
        canvas.windowingWindow = 256;

        BufferedImage image = Volumes.image(canvas);
        int[] plain = at(image, canvas, 0, 0);
        int[] marked = at(image, canvas, 1, 0);
        // The unmarked voxel stays gray, with red equal to green. The marked one moves more than
        // 50 up in red and more than 50 down in green.
        assertEquals(plain[0], plain[1]);
        assertTrue(marked[0] > plain[0] + 50);
        assertTrue(marked[1] < plain[1] - 50);
    }

    @Test
    public void rawModeGivesBackTheStoredValues() throws Exception {
        ImageSeries series = Volumes.load(4, 1, 1, TextureData.Format.UnsignedShort, shorts(0, 1000, 40000, 65535));
        TextureImageCanvas canvas = Volumes.canvas(series);
        // Inversion is on, yet the raw output must still hold the stored values.
        canvas.inverse = true;

        ByteBuffer raw = Volumes.raw(canvas).order(ByteOrder.LITTLE_ENDIAN);
        for (int x = 0; x < 4; x++) {
            // The raw result is read as rows of 2-byte values, 40 pixels wide. Row 20, column 5 +
            // 10x is the centre of voxel x when four voxels span 40 pixels, and getChar reads the
            // value unsigned.
            assertEquals(new int[]{0, 1000, 40000, 65535}[x], raw.getChar((20 * 40 + 5 + x * 10) * 2));
        }
    }

    @Test
    public void volumeRenderingShowsABrightBlockOverTheBackground() throws Exception {
        // 8x8x8 with a bright 4x4x4 block in the middle
        ImageSeries series = cube(8, i -> i % 8 >= 2 && i % 8 < 6 && i / 8 % 8 >= 2 && i / 8 % 8 < 6 && i / 64 >= 2 && i / 64 < 6);
        TextureImageCanvas canvas = volumeCanvas(series);

        // The background is set on the helper's own canvas through the settings callback, before
        // the frame is rendered.
        BufferedImage image = Volumes.render(canvas, false, c -> c.volumetricBackgroundColor = new Vector3f(0, 0, 1), r -> r.asBufferedImage());
        int[] centre = at(image, canvas, 4, 4);
        assertTrue(centre[0] > 180);
        // Equal red and blue at the centre show that the opaque block hides the blue background.
        // The corners (1, 1) and (38, 38) see only background.
        assertEquals(centre[0], centre[2]);
        assertArrayEquals(new int[]{0, 0, 255}, rgb(image, 1, 1));
        assertArrayEquals(new int[]{0, 0, 255}, rgb(image, 38, 38));
    }

    @Test
    public void singleSliceKeepsOnlyItsOwnSamples() throws Exception {
        // bright in slices 1 to 4 (z < 4), dark beyond
        ImageSeries series = cube(8, i -> i / 64 < 4);
        TextureImageCanvas canvas = volumeCanvas(series);
        canvas.volumetricSingleSliceEnabled = true;

        // Slice 2 lies in the bright range z 0 to 3, and slice 7 lies in the dark half.
        canvas.volumetricSingleSlice = 2;
        assertEquals(255, at(Volumes.image(canvas), canvas, 4, 4)[0]);
        canvas.volumetricSingleSlice = 7;
        assertEquals(0, at(Volumes.image(canvas), canvas, 4, 4)[0]);
    }
}
