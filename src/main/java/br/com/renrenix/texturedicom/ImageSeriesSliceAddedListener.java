package br.com.renrenix.texturedicom;

public interface ImageSeriesSliceAddedListener
{
    /**
     * Receives the series, slice number, and the upload's GL error code (0 on success) and its message.
     */
    public void onSliceAdded (ImageSeries series, int sliceNumber, int error, String errorMessage);
}
