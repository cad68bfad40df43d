/*
 * Maps 1-based frame numbers to ImageSeries objects and finds the GL texture id to use for each
 * frame. A replacement texture is preferred when the series holds one. A frame counts as empty
 * when it has no series or the series has no texture data.
 */
package br.com.renrenix.texturedicom;

public class FrameControl
{
    private int totalFrames;
    private ImageSeries[] seriesByFrame;

    public FrameControl (int totalFrames)
    {
        this.totalFrames = totalFrames;
        this.seriesByFrame = new ImageSeries[totalFrames];
    }

    public FrameControl (FrameControl original)
    {
        this (original.totalFrames);
        // Copies references, so both controls share the same series objects.
        System.arraycopy (original.seriesByFrame, 0, this.seriesByFrame, 0, original.totalFrames);
    }

    public int getTotalFrames()
    {
        return totalFrames;
    }

    public void setFrame (int frame, ImageSeries series)
    {
        // Frames are 1-based; frame 0 or above totalFrames throws ArrayIndexOutOfBoundsException.
        seriesByFrame[frame-1] = series;
    }

    public ImageSeries getImageSeriesForFrame (int frame)
    {
        if (frame<=0 || frame>totalFrames) return null;
        if (seriesByFrame[frame-1]==null || seriesByFrame[frame-1].getTextureData()==null) return null;
        return seriesByFrame[frame-1];
    }

    public int getTextureIdForFrame (int frame)
    {
        ImageSeries series = getImageSeriesForFrame (frame);
        // The frame must hold a series with texture data; for an empty frame the lookup above
        // returns null and this call throws.
        if (series.getTextureData().isHoldingReplacementTexture())
        {
            return series.getTextureData().getReplacementTextureId();
        }
        return series.getTextureData().getTextureId();
    }

    public boolean isHoldingComputingTexture (int frame)
    {
        ImageSeries series = getImageSeriesForFrame(frame);
        if (series!=null && series.getTextureData().isHoldingComputingTexture()) return true;
        return false;
    }

    public int getComputingTextureId (int frame)
    {
        ImageSeries series = getImageSeriesForFrame(frame);
        if (series==null) return 0;
        return series.getTextureData().getComputingTextureId();
    }

    public int getTextureIdForNextFrame (int frame)
    {
        // Wraps to the first frame: with 10 frames, frame 10 gives 10%10+1 = 1, and frame 3 gives
        // 4.
        return getTextureIdForFrame (frame%totalFrames+1);
    }

    public int getFrameForImageSeries (ImageSeries series)
    {
        for (int i = 0; i < totalFrames; i++)
        {
            // Matches by identity and returns the 1-based frame, or 0 when the series is not
            // found.
            if (seriesByFrame[i]==series) return i+1;
        }
        return 0;
    }
}
