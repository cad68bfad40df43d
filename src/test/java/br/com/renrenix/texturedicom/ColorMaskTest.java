/*
 * Checks that a ColorMask loads a texture from every kind of source it accepts: an image, a URL, a
 * stream, a file, a copy of another mask, and text given as lines of red, green and blue. It also
 * checks that malformed text keeps the mask loaded before it and that unsetting invalidates the
 * mask. A mask counts as loaded when it is valid and its texture id is positive.
 */
package br.com.renrenix.texturedicom;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ColorMaskTest {

    private static void assertLoaded(ColorMask mask) {
        assertTrue(mask.isValid());
        assertTrue(mask.getTextureId() > 0);
    }

    @Test
    public void masksFromEachSourceLoadTheirOwnTexture() throws Exception {
        // A two-pixel strip, red then blue, is written to a temporary PNG so the same image can be
        // read through a URL, a stream and a file.
        BufferedImage strip = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        strip.setRGB(0, 0, 0xff0000);
        strip.setRGB(1, 0, 0x0000ff);
        File file = File.createTempFile("mask", ".png");
        file.deleteOnExit();
        ImageIO.write(strip, "png", file);

        assertLoaded(new ColorMask(strip));
        assertLoaded(new ColorMask(file.toURI().toURL()));
        try (InputStream stream = new FileInputStream(file)) {
            ColorMask fromStream = new ColorMask(stream);
            assertLoaded(fromStream);
            // the copy reads the same image again
            assertLoaded(new ColorMask(fromStream));
        }
        ColorMask fromFile = new ColorMask(file);
        assertLoaded(fromFile);
        ColorMask copy = new ColorMask(fromFile);
        assertLoaded(copy);
        // The copy loads a texture of its own rather than sharing the original's id.
        assertNotEquals(fromFile.getTextureId(), copy.getTextureId());

        ColorMask fromText = new ColorMask();
        fromText.setImageFromTxt("255 0 0\n0 255 0\n0 0 255");
        assertLoaded(fromText);
    }

    @Test
    public void malformedTextKeepsTheEarlierMaskAndUnsetInvalidates() {
        ColorMask mask = new ColorMask();
        mask.setImageFromTxt("10 20 30\n40 50 60");
        int loaded = mask.getTextureId();
        // This text has a two-value line and a non-numeric line, yet the earlier texture stays and
        // the mask remains valid.
        mask.setImageFromTxt("10 20\nnot a colour");
        assertTrue(mask.isValid());
        assertEquals(loaded, mask.getTextureId());

        // Unsetting drops the image, and -1 is the id reported afterwards.
        mask.unsetImage();
        assertFalse(mask.isValid());
        assertEquals(-1, mask.getTextureId());
    }
}
