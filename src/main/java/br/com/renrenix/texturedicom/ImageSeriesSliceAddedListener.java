package br.com.renrenix.texturedicom;

public interface ImageSeriesSliceAddedListener
{
    /**
     * Receives the series, slice number, total slice count and slice id.
     */
    public void onSliceAdded (ImageSeries series, int sliceNumber, int totalSlices, String sliceId);
}
