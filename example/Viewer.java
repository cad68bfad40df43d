/*
 * Builds a 64-voxel cube of bytes, a bright sphere set in a ramp along x, and hands it to an
 * ImageSeries slice by slice, with each slice's listener asking the ControlAxes to repaint every
 * canvas. On the Swing event thread it then lays four canvases of that series in a 2x2 grid. The
 * first three become the axes' controlled canvases 0 to 2, and the fourth only watches them. Every
 * canvas gets the same window settings and one adapter that passes presses, drags, moves, clicks
 * and wheel turns to the canvas's own handlers.
 */
import br.com.renrenix.texturedicom.ControlAxes;
import br.com.renrenix.texturedicom.ImageSeries;
import br.com.renrenix.texturedicom.TextureData;
import br.com.renrenix.texturedicom.TextureImageCanvas;

import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Does a host program's part: builds a small synthetic volume (a sphere in a ramp), loads it slice
 * by slice, and shows three linked slice views and a volume rendering of it in one window. The
 * canvases take no mouse listeners of their own, so the host forwards the events.
 */
public class Viewer {

    public static void main(String[] args) {
        final int size = 64;
        final ImageSeries series = new ImageSeries(size, size, size, TextureData.Format.Byte);
        // The axes are made on the series before any slice is added, since each slice's listener
        // calls into them.
        final ControlAxes axes = new ControlAxes(series);
        // The acquisition's orientation, as a host reads it from its images: here the identity.
        axes.setBaseOrientation(1, 0, 0, 0, 1, 0);

        for (int z = 0; z < size; z++) {
            byte[] slice = new byte[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    double dx = x - size / 2.0, dy = y - size / 2.0, dz = z - size / 2.0;
                    // The radius squared is size²/9, so the sphere's radius is a third of the
                    // side, about 21.3 voxels around the centre at 32.
                    boolean inSphere = dx * dx + dy * dy + dz * dz < size * size / 9.0;
                    // Outside the sphere, integer arithmetic gives a ramp along x: x = 0 gives 0
                    // and x = 63 gives 63 * 120 / 64 = 118. Inside the sphere the value is 230.
                    slice[x + y * size] = (byte) (inSphere ? 230 : x * 120 / size);
                }
            }
            // Each slice goes in at depth z, and each time the listener is called it refreshes all
            // canvases, so the views can fill in as slices are answered.
            series.AddSliceData(z, slice, (s, sliceNumber, error, message) -> axes.refreshAllCanvases());
        }

        // The window is built on the Swing event thread, after every slice has been handed to the
        // series.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("texturedicom example");
            frame.setLayout(new GridLayout(2, 2));
            for (int i = 0; i < 4; i++) {
                TextureImageCanvas canvas = series.getNewCanvas();
                canvas.setPreferredSize(new java.awt.Dimension(256, 256));
                // Level 128 and window 256 span values 0 to 256, the same pair the shader tests
                // use to show stored bytes near their own gray.
                canvas.windowingLevel = 128;
                canvas.windowingWindow = 256;
                // Indices 0, 1 and 2 fill the three controlled slots, and the last canvas is added
                // as a watcher instead.
                if (i < 3) {
                    axes.setControlledCanvas(i, canvas);
                } else {
                    axes.addWatchingCanvas(canvas);
                }
                forwardMouse(canvas);
                frame.add(canvas);
            }
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.pack();
            frame.setVisible(true);
        });
    }

    private static void forwardMouse(final TextureImageCanvas canvas) {
        MouseAdapter adapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A press hands its point to mouseDragReset before any drag follows, so the drag
                // handling starts from that point.
                canvas.mouseDragReset(e.getPoint());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                canvas.onMouseDragged(e.getPoint());
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                canvas.onMouseMoved(e.getPoint());
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                canvas.onMouseClicked(e.getPoint());
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // The wheel's signed notch count becomes a slice step, and changeSlice keeps the
                // result within the volume.
                canvas.changeSlice(e.getWheelRotation());
            }
        };
        // MouseAdapter implements the mouse, motion and wheel listener interfaces, so the one
        // adapter is registered for all three event kinds.
        canvas.addMouseListener(adapter);
        canvas.addMouseMotionListener(adapter);
        canvas.addMouseWheelListener(adapter);
    }
}
