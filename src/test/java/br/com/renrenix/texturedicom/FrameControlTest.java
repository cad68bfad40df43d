/*
 * Checks FrameControl in several cases: frames numbered from 1 to the count, the wrap from the
 * last frame to the first, lookups that give 0 or null outside that range or for unknown series,
 * and a series whose texture was discarded counting as absent.
 */
package br.com.renrenix.texturedicom;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class FrameControlTest {

    @Test
    public void framesAreNumberedFromOneAndTheNextFrameWrapsAround() {
        ImageSeries first = new ImageSeries(1, 1, 1, TextureData.Format.Byte);
        ImageSeries second = new ImageSeries(1, 1, 1, TextureData.Format.Byte);
        ImageSeries third = new ImageSeries(1, 1, 1, TextureData.Format.Byte);
        FrameControl frames = new FrameControl(3);
        frames.setFrame(1, first);
        frames.setFrame(2, second);
        frames.setFrame(3, third);

        assertEquals(second.getTextureData().getTextureId(), frames.getTextureIdForNextFrame(1));
        // The frame after frame 3 of 3 wraps back to frame 1.
        assertEquals(first.getTextureData().getTextureId(), frames.getTextureIdForNextFrame(3));
        assertEquals(2, frames.getFrameForImageSeries(second));
        // A series never set as a frame maps to frame 0.
        assertEquals(0, frames.getFrameForImageSeries(new ImageSeries(1, 1, 1, TextureData.Format.Byte)));
        assertNull(frames.getImageSeriesForFrame(0));
        assertNull(frames.getImageSeriesForFrame(4));

        // a series without texture counts as absent
        third.discardTexture();
        assertNull(frames.getImageSeriesForFrame(3));
        assertFalse(frames.isHoldingComputingTexture(3));
        assertEquals(0, frames.getComputingTextureId(3));
    }
}
