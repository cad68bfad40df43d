/*
 * Checks CurvedAxis on its geometry and on canvases. For geometry: lengths along its points under
 * a per-axis scale, its middle point, and the perpendicular and look-at vectors. On canvases: the
 * overlay of draggable handles it places on a controlling canvas, and the surface it draws on a
 * representing canvas. Points are added in order, so each segment joins neighbouring points.
 */
package br.com.renrenix.texturedicom;

import org.junit.Test;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.vecmath.Point2i;
import javax.vecmath.Vector3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CurvedAxisTest {

    private static CurvedAxis axis(Vector3d... points) {
        CurvedAxis axis = new CurvedAxis();
        for (Vector3d point : points) {
            axis.addPoint(point);
        }
        return axis;
    }

    @Test
    public void distancesAreScaledPerAxisAndThePerpendicularIsHalfTheLengthAcross() {
        CurvedAxis bent = axis(new Vector3d(0, 0, 0), new Vector3d(2, 0, 0), new Vector3d(2, 2, 0));
        // With scale (0.5, 1, 1), the x segment of length 2 counts as 1 and the y segment of
        // length 2 counts as 2, for 3 in all.
        assertEquals(3, bent.getTotalDistance(new Vector3d(0.5, 1, 1)), 1e-9);
        // The expected point equals the mean of the three points: (0+2+2)/3 = 4/3 in x and
        // (0+0+2)/3 = 2/3 in y.
        assertTrue(new Vector3d(4 / 3.0, 2 / 3.0, 0).epsilonEquals(bent.getMiddlePoint(), 1e-9));

        CurvedAxis straight = axis(new Vector3d(0, 0, 0), new Vector3d(1, 0, 0));
        Vector3d unit = new Vector3d(1, 1, 1);
        Vector3d across = straight.getPerpendicularVector(unit, 0);
        Vector3d turned = straight.getPerpendicularVector(unit, Math.PI / 2);
        // With unit scale, the perpendicular is half the axis length of 1. Angles 0 and pi/2 give
        // two vectors that are perpendicular to the axis and to each other.
        assertEquals(0.5, across.length(), 1e-9);
        assertEquals(0, across.dot(straight.getTotalVector()), 1e-9);
        assertEquals(0, turned.dot(straight.getTotalVector()), 1e-9);
        assertEquals(0, turned.dot(across), 1e-9);
        assertEquals(0, straight.getLookAt(unit, 0).dot(across), 1e-9);
    }

    @Test
    public void controllingCanvasGetsAHandlePerPointThatDragsAndRightClickRemoves() {
        TextureImageCanvas canvas = Volumes.canvas(new ImageSeries(8, 8, 8, TextureData.Format.Byte));
        CurvedAxis axis = axis(new Vector3d(0.2, 0.5, 0.5), new Vector3d(0.5, 0.5, 0.5), new Vector3d(0.8, 0.5, 0.5));
        axis.setVisible(true);
        axis.addControllingCanvas(canvas);
        // The controlling canvas gets the overlay as its first child, and painting the overlay
        // creates one handle per point.
        CurvedAxis.Overlay overlay = (CurvedAxis.Overlay) canvas.getComponent(0);
        overlay.paint(new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB).getGraphics());
        assertEquals(3, overlay.getComponentCount());

        CurvedAxis.Handle first = (CurvedAxis.Handle) overlay.getComponent(0);
        // The handle's top left is placed so that its centre falls on canvas point (30, 10), and
        // point 0 must then equal that position's texture coordinates.
        overlay.moveHandle(first, new Point(30 - first.getWidth() / 2, 10 - first.getHeight() / 2));
        Vector3d moved = axis.getPosition(0);
        assertTrue(moved.toString(), canvas.getTextureCoordinatesForPosition(new Point2i(30, 10)).epsilonEquals(moved, 1e-9));

        // A right click on a handle removes its point, so the former middle point becomes the
        // first of two.
        first.dispatchEvent(new MouseEvent(first, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON3_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON3));
        assertEquals(2, axis.getPositions().length);
        assertEquals(new Vector3d(0.5, 0.5, 0.5), axis.getPosition(0));
    }

    @Test
    public void representingCanvasDrawsTheSurfaceAlongThePoints() throws Exception {
        // 20^3, bright only where z > 0.75: the axial slice through the middle is dark
        byte[] voxels = new byte[20 * 20 * 20];
        // Each 20x20 slice is 400 bytes, so starting at 16 * 400 lights slices z = 16 to 19.
        for (int i = 16 * 400; i < voxels.length; i++) {
            voxels[i] = (byte) 255;
        }
        ImageSeries series = Volumes.load(20, 20, 20, TextureData.Format.Byte, voxels);
        // fit to window on a canvas twice the volume's size
        TextureImageCanvas canvas = Volumes.canvas(series);
        canvas.windowingLevel = 128;
        canvas.windowingWindow = 256;
        // Pixel (20, 36) of the plain axial view falls on the dark middle slice.
        assertEquals(0, Volumes.rgb(Volumes.image(canvas), 20, 36)[0]);

        // along x through the middle: the surface spans z from 0.1 (top) to 0.9 (bottom)
        axis(new Vector3d(0.1, 0.5, 0.5), new Vector3d(0.9, 0.5, 0.5)).addRepresentingCanvas(canvas);
        BufferedImage surface = Volumes.image(canvas);
        // Row 36 of 40 lies at 0.9 of the surface's height, inside the bright layer. There 255
        // under level 128 and window 256 gives 255 / 256 * 255 ≈ 254, while row 4, at 0.1, stays
        // dark.
        assertEquals(254, Volumes.rgb(surface, 20, 36)[0], 1);
        assertEquals(0, Volumes.rgb(surface, 20, 4)[0]);
    }
}
