/*
 * Checks TextureImageCanvas on four points. The first is conversion between canvas points and
 * texture coordinates, with flipping, slice depth and a rotated axis. The others are zoom steps
 * from the fitted zoom, slice moves clamped to the volume or refused under ControlAxes, and
 * selection of clicked points. The canvases are 40x40, so a point divided by 40 gives its texture
 * fraction.
 */
package br.com.renrenix.texturedicom;

import org.junit.Test;

import java.awt.Point;

import javax.vecmath.Point2i;
import javax.vecmath.Vector3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TextureImageCanvasTest {

    @Test
    public void canvasPositionsAndTextureCoordinatesConvertBothWays() {
        // half as deep as wide
        TextureImageCanvas canvas = Volumes.canvas(new ImageSeries(8, 8, 4, TextureData.Format.Byte));
        canvas.fixedDepth = 0.25;
        // On a 40x40 canvas, (10, 30) gives 10/40 = 0.25 and 30/40 = 0.75, and the depth is the
        // fixed depth 0.25.
        Vector3d coordinates = canvas.getTextureCoordinatesForPosition(new Point2i(10, 30));
        Volumes.assertVector(new Vector3d(0.25, 0.75, 0.25), coordinates);
        assertEquals(new Point2i(10, 30), canvas.getPositionForTextureCoordinates(coordinates));

        canvas.flippedHorizontally = true;
        // Flipping mirrors x, so 1 - 0.25 = 0.75.
        Volumes.assertVector(new Vector3d(0.75, 0.75, 0.25), canvas.getTextureCoordinatesForPosition(new Point2i(10, 30)));
        // the depth is that of the slice drawn
        canvas.setSlice(1);
        // Slices count from 1 but pixel depth counts from 0, so slice 1 is z 0 and slice 4 of 4 is
        // z 3.
        assertEquals(0, canvas.getPixelCoordinatesForPosition(new Point2i(20, 20)).z);
        canvas.setSlice(4);
        assertEquals(3, canvas.getPixelCoordinatesForPosition(new Point2i(20, 20)).z);

        // With the horizontal axis fixed and a rotation offset applied, the round trip is checked
        // only within one pixel, to allow for rounding.
        canvas.fixedAxis = TextureImageCanvas.FixedAxis.HorizontalAxis;
        canvas.setRotationOffset(0.4);
        Point2i back = canvas.getPositionForTextureCoordinates(canvas.getTextureCoordinatesForPosition(new Point2i(13, 27)));
        assertEquals(13, back.x, 1);
        assertEquals(27, back.y, 1);
    }

    @Test
    public void zoomingInFromFitToWindowStartsAtTheFittedZoom() {
        // a 20-voxel volume fits a 40x40 canvas at zoom 2
        TextureImageCanvas canvas = Volumes.canvas(new ImageSeries(20, 20, 20, TextureData.Format.Byte));
        canvas.changeZoom(0.5);
        // The step adds to the fitted zoom: 2 + 0.5 = 2.5.
        assertEquals(2.5, canvas.getZoom(), 1e-9);
    }

    @Test
    public void slicesMoveWithinTheVolumeOnly() {
        ImageSeries series = new ImageSeries(8, 8, 5, TextureData.Format.Byte);
        TextureImageCanvas canvas = Volumes.canvas(series);
        canvas.setSlice(3);
        assertEquals(3, canvas.getCurrentSlice());
        // Without control axes, steps clamp to slices 1 to 5.
        canvas.changeSlice(10);
        assertEquals(5, canvas.getCurrentSlice());
        canvas.changeSlice(-10);
        assertEquals(1, canvas.getCurrentSlice());
        assertEquals(5, canvas.getTotalSlices());

        // with control axes a move past the volume is refused
        ControlAxes axes = new ControlAxes(series);
        axes.setControlledCanvas(0, canvas);
        // Under control axes the canvas sits at the middle slice. A step of 100 leaves it there,
        // while a step of 1 is taken.
        int middle = canvas.getCurrentSlice();
        canvas.changeSlice(100);
        assertEquals(middle, canvas.getCurrentSlice());
        canvas.changeSlice(1);
        assertEquals(middle + 1, canvas.getCurrentSlice());
    }

    @Test
    public void selectionCollectsClickedPointsUntilCompletedOrStopped() {
        TextureImageCanvas canvas = Volumes.canvas(new ImageSeries(8, 8, 8, TextureData.Format.Byte));
        canvas.startSelecting();
        canvas.onMouseClicked(new Point(10, 10));
        canvas.onMouseClicked(new Point(30, 10));
        canvas.onMouseClicked(new Point(30, 30));
        // Each click while selecting adds that point's texture coordinates, in click order.
        assertEquals(3, canvas.getSelectedPoints().size());
        Volumes.assertVector(canvas.getTextureCoordinatesForPosition(new Point2i(30, 10)), (Vector3d) canvas.getSelectedPoints().get(1));

        // marking stops at GL sharing on these machines; the selection ends all the same
        canvas.completeSelection();
        assertFalse(canvas.isSelecting());
        assertTrue(canvas.getSelectedPoints().isEmpty());

        canvas.startSelecting();
        canvas.onMouseClicked(new Point(5, 5));
        canvas.stopSelection();
        assertFalse(canvas.isSelecting());
        // Stopping also ends the selection and drops the points already collected.
        assertTrue(canvas.getSelectedPoints().isEmpty());
    }
}
