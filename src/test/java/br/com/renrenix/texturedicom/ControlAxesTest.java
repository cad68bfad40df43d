/*
 * Checks ControlAxes in four areas: the quaternion that turns one direction onto another, how the
 * shared centre is scaled for a canvas and mapped back to global coordinates, the slice-change
 * events fired when the centre moves, and how per-canvas rotations accumulate about each canvas's
 * axis.
 */
package br.com.renrenix.texturedicom;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import static org.junit.Assert.assertEquals;

public class ControlAxesTest {

    /**
     * Applies the quaternion through a rotation matrix to a copy of the vector, leaving the
     * argument unchanged.
     */
    private static Vector3d turn(Quat4d rotation, Vector3d vector) {
        Matrix3d matrix = new Matrix3d();
        matrix.set(rotation);
        Vector3d result = new Vector3d(vector);
        matrix.transform(result);
        return result;
    }

    @Test
    public void rotationFromToTurnsOneDirectionOntoTheOther() {
        Vector3d x = new Vector3d(1, 0, 0), y = new Vector3d(0, 1, 0), z = new Vector3d(0, 0, 1);
        // The lengths 2 and 3 differ, so only direction counts, and the result turns x onto y.
        Volumes.assertVector(y, turn(ControlAxes.getRotationFromTo(new Vector3d(2, 0, 0), new Vector3d(0, 3, 0)), x));
        // opposite directions turn half way about the exception axis, or any perpendicular one
        Quat4d aboutZ = ControlAxes.getRotationFromTo(x, new Vector3d(-1, 0, 0), z);
        Volumes.assertVector(new Vector3d(-1, 0, 0), turn(aboutZ, x));
        Volumes.assertVector(new Vector3d(0, -1, 0), turn(aboutZ, y));
        Volumes.assertVector(new Vector3d(0, -1, 0), turn(ControlAxes.getRotationFromTo(y, new Vector3d(0, -1, 0)), y));
        // Equal directions must give the identity quaternion exactly, since assertEquals compares
        // without a tolerance.
        assertEquals(new Quat4d(0, 0, 0, 1), ControlAxes.getRotationFromTo(z, z));
    }

    @Test
    public void centreForACanvasIsScaledAndTurnedAndComesBackToGlobal() {
        // depth 4 of 8: the z multiplier is 0.5
        ImageSeries series = new ImageSeries(8, 8, 4, TextureData.Format.Byte);
        ControlAxes axes = new ControlAxes(series);
        TextureImageCanvas axial = series.getNewCanvas();
        TextureImageCanvas other = series.getNewCanvas();
        axes.setControlledCanvas(0, axial);
        axes.setControlledCanvas(1, other);
        axes.setCenter(new Vector3d(0.3, 0.6, 0.2));
        // Only z is scaled, about the middle: 0.5 + (0.2 - 0.5) * 0.5 = 0.35, while x and y keep
        // their values.
        Volumes.assertVector(new Vector3d(0.3, 0.6, 0.35), axes.getCenterForCanvas(axial));

        Quat4d rotation = new Quat4d();
        rotation.set(new AxisAngle4d(1, 1, 0, 0.5));
        axes.setRotation(rotation);
        axes.rotate(1, 0.3f);
        other.setRotationOffset(0.2);
        // With a global rotation, a canvas rotation of 0.3 and an offset of 0.2 all in place,
        // mapping the canvas's local centre back must give the global centre unchanged.
        Volumes.assertVector(new Vector3d(0.3, 0.6, 0.2), axes.getGlobalPositionForLocalPosition(other, axes.getCenterForCanvas(other)));
    }

    @Test
    public void movingTheCentreFiresTheSliceChangeOfEachCanvasThatChanged() {
        ImageSeries series = new ImageSeries(9, 9, 9, TextureData.Format.Byte);
        ControlAxes axes = new ControlAxes(series);
        axes.setControlledCanvas(0, series.getNewCanvas());
        axes.setControlledCanvas(1, series.getNewCanvas());
        final List<String> events = new ArrayList<String>();
        // Each event is recorded as its property name followed by its old and new values.
        axes.addPropertyChangeListener(e -> events.add(e.getPropertyName() + " " + e.getOldValue() + "->" + e.getNewValue()));

        axes.setCenter(new Vector3d(0.5, 0.5, 1));
        // Moving z to 1 takes canvas 0 from the middle slice 5 to the last slice 9 of 9. Canvas
        // 1's slice does not change, so it fires nothing.
        assertEquals(List.of("slice.0 5->9"), events);
    }

    @Test
    public void rotateAccumulatesTheCanvasOffsetAndTurnsAboutTheCanvasAxis() {
        ControlAxes axes = new ControlAxes(new ImageSeries(2, 2, 2, TextureData.Format.Byte));
        axes.rotate(0, (float) (Math.PI / 4));
        axes.rotate(0, (float) (Math.PI / 4));
        // Two quarter-pi turns add up to pi/2 in canvas 0's offset.
        assertEquals(Math.PI / 2, axes.canvasRotationOffset[0], 1e-6);
        // After the half-pi turn about canvas 0's axis, canvas 1's axis lies along -x, while
        // canvas 0's own axis, being the turning axis, stays +z.
        Volumes.assertVector(new Vector3d(-1, 0, 0), axes.getRotatedCanvasAxis(1));
        Volumes.assertVector(new Vector3d(0, 0, 1), axes.getRotatedCanvasAxis(0));
    }
}
