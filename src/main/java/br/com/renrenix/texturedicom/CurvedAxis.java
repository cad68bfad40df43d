/*
 * Keeps an ordered list of 3D texture-space points that form a polyline, and derives geometry from
 * it: first, last and total direction vectors, the centroid, the physical length, and a
 * perpendicular offset rotated about the total direction. Each controlling canvas gets one Overlay
 * child component. The overlay draws the points as draggable Handles joined by gradient lines.
 * Representing canvases are only repainted. Handle drags and right-clicks write straight into the
 * shared positions list and then call update, which repaints every overlay and representing
 * canvas. Each overlay paint matches its handle count to the list.
 */
package br.com.renrenix.texturedicom;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2i;
import javax.vecmath.Vector3d;

/**
 * A class describing a connected series of points in 3D space.
 */
public class CurvedAxis
{
    /**
     * Applied to each new overlay when it is created, and pushed to existing overlays by
     * setVisible.
     */
    private boolean visible;
    /**
     * Keyed by canvas so that addControllingCanvas can skip a canvas that already has an overlay.
     */
    private Map canvasOverlays = new HashMap(); // Canvas --> Overlay
    private Set representedCanvases = new HashSet();
    /**
     * Ordered points in texture coordinates; overlays index this list directly, so handle i always
     * stands for element i.
     */
    private ArrayList positions = new ArrayList ();


    public CurvedAxis ()
    {
    }


    /**
     * Gives the copy its own Vector3d per point, so moving a point in one axis leaves the other
     * unchanged; canvas registrations are not copied, so the copy starts with no overlays or
     * representing canvases.
     */
    public CurvedAxis (CurvedAxis original)
    {
        this.visible = original.visible;
        this.positions = new ArrayList (original.positions.size());
        for (Iterator i = original.positions.iterator(); i.hasNext();)
            positions.add (new Vector3d ((Vector3d)i.next()));
    }


    public void setVisible (boolean visible)
    {
        this.visible = visible;
        for (Iterator i = canvasOverlays.values().iterator(); i.hasNext();)
            ((Overlay)i.next()).setVisible (visible);
    }


    /**
     * Adds a transparent overlay sized to the canvas and registers it as a component listener so
     * it tracks resizes; calling again with the same canvas returns at once.
     */
    public void addControllingCanvas (TextureImageCanvas canvas)
    {
        if (canvasOverlays.keySet().contains (canvas))
            return;

        Overlay overlay = new Overlay (this, canvas);
        canvas.addComponentListener (overlay);
        canvas.add (overlay);
        overlay.setVisible (visible);
        canvasOverlays.put (canvas, overlay);
        canvas.curvedAxisUnderControl = this;
    }


    public void addRepresentingCanvas (TextureImageCanvas canvas)
    {
        representedCanvases.add (canvas);
        canvas.curvedAxisToRepresent = this;
    }


    /**
     * The vector is stored as given, so later changes the caller makes to it move this point too.
     */
    public void addPoint (Vector3d position)
    {
        positions.add (position);
        update();
    }


    public Vector3d getPosition (int index)
    {
        return (Vector3d)positions.get(index);
    }


    public Vector3d[] getPositions ()
    {
        return (Vector3d[])positions.toArray (new Vector3d[positions.size()]);
    }


    /**
     * Overlays repaint first; their paint also rebuilds handles to match any added or removed
     * points.
     */
    public void update ()
    {
        for (Iterator i = canvasOverlays.values().iterator(); i.hasNext();)
            ((Overlay)i.next()).repaint();

        for (Iterator i = representedCanvases.iterator(); i.hasNext();)
            ((TextureImageCanvas)i.next()).repaint();
    }


    /**
     * Zero vector when there are fewer than two points; otherwise point 1 minus point 0, e.g.
     * (0,0,0),(2,1,0) gives (2,1,0).
     */
    public Vector3d getFirstVector ()
    {
        if (positions.size()<2)
        {
            return new Vector3d();
        }
        else
        {
            Vector3d result = new Vector3d ((Vector3d)positions.get(1));
            result.sub ((Vector3d)positions.get(0));
            return result;
        }
    }


    /**
     * Direction of the final segment: last point minus second-to-last, or zero with fewer than two
     * points.
     */
    public Vector3d getLastVector ()
    {
        if (positions.size()<2)
        {
            return new Vector3d();
        }
        else
        {
            Vector3d result = new Vector3d ((Vector3d)positions.get(positions.size()-1));
            result.sub ((Vector3d)positions.get(positions.size()-2));
            return result;
        }
    }


    /**
     * Chord from the first to the last point, ignoring every point in between.
     */
    public Vector3d getTotalVector ()
    {
        if (positions.size()<2)
        {
            return new Vector3d();
        }
        else
        {
            Vector3d result = new Vector3d ((Vector3d)positions.get(positions.size()-1));
            result.sub ((Vector3d)positions.get(0));
            return result;
        }
    }


    /**
     * Averages all points; with an empty list each component becomes 0/0, which is NaN.
     */
    public Vector3d getMiddlePoint ()
    {
        Vector3d result = new Vector3d (0,0,0);
        for (Iterator i = positions.iterator(); i.hasNext();)
        {
            Vector3d position = (Vector3d)i.next();
            result.add (position);
        }
        result.x /= positions.size();
        result.y /= positions.size();
        result.z /= positions.size();

        return result;
    }


    /**
     * Sums segment lengths after scaling each component by pixelSize, giving a length in physical
     * units; (0,0,0),(3,4,0) gives 5 with pixelSize (1,1,1) and sqrt(36+16)≈7.21 with (2,1,1).
     * Fewer than two points give 0.
     */
    public double getTotalDistance (Vector3d pixelSize)
    {
        double result = 0;
        Vector3d previousPosition = null;
        for (Iterator i = positions.iterator(); i.hasNext();)
        {
            Vector3d position = (Vector3d)i.next();

            if (previousPosition!=null)
            {
                Vector3d currentVector = new Vector3d (position);
                currentVector.sub (previousPosition);
                currentVector.x *= pixelSize.x;
                currentVector.y *= pixelSize.y;
                currentVector.z *= pixelSize.z;
                result += currentVector.length();
            }

            previousPosition = position;
        }

        return result;
    }


    /**
     * Rotation by angle radians about the normalized total vector, as AxisAngle4d defines it.
     */
    public Matrix3d getRotationMatrix (double angle)
    {
        Vector3d lookingAt = new Vector3d (getTotalVector());
        lookingAt.normalize();
        Matrix3d result = new Matrix3d();
        result.set (new AxisAngle4d (lookingAt, angle));
        return result;
    }


    /**
     * The cross product of the perpendicular and the total vector is orthogonal to both; it is
     * normalized to unit length.
     */
    public Vector3d getLookAt (Vector3d pixelSize, double angle)
    {
        Vector3d lookAt = new Vector3d();
        lookAt.cross (getPerpendicularVector (pixelSize, angle), getTotalVector());
        lookAt.normalize();

        return lookAt;
    }


    /**
     * Builds a vector perpendicular to the total direction, trying candidates in turn until one
     * has nonzero length.
     */
    public Vector3d getPerpendicularVector (Vector3d pixelSize, double angle)
    {
        if (positions.size()<2)
            return new Vector3d (0,0,0);

        Vector3d result = new Vector3d();

        // With more than three points, (first × last) × total lies in the plane of the end
        // segments and is perpendicular to the chord, so it follows the curve's bend.
        if (positions.size()>3)
        {
            result.cross (getFirstVector(), getLastVector());
            result.cross (result, getTotalVector());
        }

        // Fallbacks in order are first×total, last×total, then the X axis and the Y axis; the Y
        // axis covers a chord parallel to X.
        if (result.length()<=0)
            result.cross (getFirstVector(), getTotalVector());

        if (result.length()<=0)
            result.cross (getLastVector(), getTotalVector());

        if (result.length()<=0)
            result.cross (new Vector3d (1,0,0), getTotalVector());

        if (result.length()<=0)
            result.cross (new Vector3d (0,1,0), getTotalVector());

        // Length is set to half the physical total distance, then each component is divided by
        // pixelSize to return to texture units; e.g. unit (0,1,0), distance 10, pixelSize (2,2,2)
        // gives (0,5,0), then (0,2.5,0).
        result.normalize();
        result.scale (0.5*getTotalDistance (pixelSize));
        result.x /= pixelSize.x;
        result.y /= pixelSize.y;
        result.z /= pixelSize.z;

        // The final rotation about the chord lets callers sweep the offset around the axis by
        // angle.
        Matrix3d rotator = getRotationMatrix (angle);
        rotator.transform (result);

        return result;
    }


    /**
     * Transparent layer over one canvas that shows and edits the shared point list through child
     * Handles.
     */
    final class Overlay extends JComponent implements ComponentListener
    {
        private CurvedAxis axis;
        private TextureImageCanvas canvas;

        private ArrayList handles = new ArrayList();


        public Overlay (CurvedAxis axis, TextureImageCanvas canvas)
        {
            super();

            this.axis = axis;
            this.canvas = canvas;

            // Covers the whole canvas; the null layout lets handles be placed only by their own
            // setLocation calls.
            setBounds (0, 0, canvas.getWidth(), canvas.getHeight());
            setOpaque (false);
            setLayout (null);
        }


        @Override
        protected final void paintComponent (Graphics g)
        {
            super.paintComponent(g);

            ArrayList positions = axis.positions;

            // Check to make sure the right number of handles are being drawn...

            while (positions.size()>handles.size())
            {
                Handle newHandle = new Handle (this);
                handles.add (newHandle);
                add (newHandle);
            }

            while (positions.size()<handles.size())
            {
                // Surplus handles are removed from the end, so the remaining handles keep their
                // indexes.
                Handle oldHandle = (Handle)handles.get (handles.size()-1);
                handles.remove (oldHandle);
                remove (oldHandle);
            }

            // Now show the handels...

            for (int i = 0; i < positions.size(); i++)
            {
                Handle handle = (Handle)handles.get (i);

                // Figure out the depth of the handle for scaling and alpha
                Vector3d texturePoint = new Vector3d ((Vector3d)positions.get(i));
                // Shifts the point to centre on 0.5, applies the canvas matrix and shifts back, so
                // the rotation is about the volume centre.
                texturePoint.sub (new Vector3d (0.5,0.5,0.5));
                canvas.getTexturePointToDisplayPointMatrix (true).transform (texturePoint);
                texturePoint.add (new Vector3d (0.5,0.5,0.5));
                // Depth is the point's rotated z relative to the control-axes centre for this
                // canvas, or to fixedDepth when there are no control axes; 0 means on the current
                // plane.
                handle.depth = texturePoint.z - (canvas.controlAxes!=null?canvas.controlAxes.getCenterForCanvas(canvas).z:canvas.fixedDepth);

                // Position the handle
                Point2i position = canvas.getPositionForTextureCoordinates ((Vector3d)positions.get(i));
                // Side length is 11 + truncated depth×15, e.g. depth 0.2 gives 14 and depth -0.4
                // gives 5.
                int size = 11;
                int sizeVariance = 15;
                // Centring uses the handle's size from before the setSize below, i.e. the size
                // from the previous paint.
                handle.setLocation (position.x-handle.getWidth()/2, position.y-handle.getHeight()/2);
                handle.setSize (size+(int)(handle.depth*sizeVariance), size+(int)(handle.depth*sizeVariance));

                // getAlpha is an int from 0 to 255, so only fully transparent handles lose their
                // mouse listeners.
                handle.setActive (handle.getAlpha()>0.1);
            }

            // Finally, redraw everything in order of depth
            ArrayList orderedHandles = new ArrayList (handles);
            // Sorts by descending depth.
            Collections.sort (orderedHandles, new Comparator()
            {
                public final int compare (Object o1, Object o2)
                {
                    Handle h1 = (Handle)o1;
                    Handle h2 = (Handle)o2;
                    // Descending depth puts the deepest handle at index 0, and in Swing's z-order
                    // index 0 is drawn on top.
                    return Double.compare(h2.depth, h1.depth);
                }
            });

            for (int i = 0; i < orderedHandles.size(); i++)
            {
                Handle orderedHandle = (Handle)orderedHandles.get(i);
                setComponentZOrder (orderedHandle, i);
            }


            // Lines join consecutive handles in list order, not depth order: a 4-pixel light
            // stroke under a 2-pixel dark one, each fading between its endpoints' alphas.
            Handle previousHandle = null;
            for (Iterator i = handles.iterator(); i.hasNext();)
            {
                Handle currentHandle = (Handle)i.next();

                if (previousHandle!=null)
                {
                    Graphics2D gg = (Graphics2D)g;
                    GradientPaint lightGradient = new GradientPaint (
                        previousHandle.getX(), previousHandle.getY(), new Color (255, 255, 128, previousHandle.getAlpha()),
                        currentHandle.getX(), currentHandle.getY(), new Color (255, 255, 128, currentHandle.getAlpha()));
                    GradientPaint darkGradient = new GradientPaint (
                        previousHandle.getX(), previousHandle.getY(), new Color (0, 0, 128, previousHandle.getAlpha()),
                        currentHandle.getX(), currentHandle.getY(), new Color (0, 0, 128, currentHandle.getAlpha()));

                    gg.setPaint (lightGradient);
                    gg.setStroke (new BasicStroke (4));
                    g.drawLine (previousHandle.getX()+previousHandle.getWidth()/2+1, previousHandle.getY()+previousHandle.getHeight()/2+1,
                                 currentHandle.getX()+currentHandle.getWidth()/2+1,  currentHandle.getY()+currentHandle.getHeight()/2+1);
                    gg.setPaint (darkGradient);
                    gg.setStroke (new BasicStroke (2));
                    g.drawLine (previousHandle.getX()+previousHandle.getWidth()/2+1, previousHandle.getY()+previousHandle.getHeight()/2+1,
                                 currentHandle.getX()+currentHandle.getWidth()/2+1,  currentHandle.getY()+currentHandle.getHeight()/2+1);
                }

                previousHandle = currentHandle;
            }
        }


        /**
         * p is the handle's proposed top-left corner in overlay coordinates. Half the size is
         * added to get the centre, which is converted to texture coordinates with the current
         * point passed in. The result replaces that list entry.
         */
        public final void moveHandle (Handle handle, Point p)
        {
            int handleIndex = handles.indexOf (handle);
            Vector3d newPosition = canvas.getTextureCoordinatesForPosition (new Point2i (p.x+handle.getWidth()/2, p.y+handle.getHeight()/2), axis.getPosition(handleIndex));
            axis.positions.set (handleIndex, newPosition);

            axis.update();
        }


        /**
         * Removes the point only; the surplus handle is dropped from the end on the next paint, so
         * later handles then stand for the shifted points.
         */
        public final void removeHandle (Handle handle)
        {
            int handleIndex = handles.indexOf (handle);
            axis.positions.remove (handleIndex);

            axis.update();
        }


        public final void componentHidden (ComponentEvent e){}
        public final void componentMoved  (ComponentEvent e){}
        public final void componentShown  (ComponentEvent e){}

        /**
         * Keeps the overlay the same size as the canvas and redraws it.
         */
        public final void componentResized(ComponentEvent e)
        {
            setBounds (0, 0, canvas.getWidth(), canvas.getHeight());
            repaint();
        }
    }


    /**
     * Small square marker for one point; its listeners report drags and right-clicks to the owning
     * overlay.
     */
    final class Handle extends JComponent
    {
        Overlay overlay;

        /**
         * Tracks whether listeners are attached; starts true because the constructor attaches
         * them.
         */
        private boolean enabled = true;
        
        /**
         * The early return stops a second set of listeners being added. Disabling removes every
         * mouse and motion listener and resets the cursor.
         */
        public final void setActive (boolean state)
        {
            if (enabled==state) return;
            enabled = state;

            if (enabled)
            {
                addListeners();
            }
            else
            {
                for (MouseMotionListener motionListener : getMouseMotionListeners())
                    removeMouseMotionListener (motionListener);
                for (MouseListener listener : getMouseListeners())
                    removeMouseListener (listener);

                setCursor(Cursor.getDefaultCursor());
            }
        }


        private void addListeners()
        {
            addMouseListener (new MouseListener()
            {
                public final void mouseClicked(MouseEvent e)
                {
                    if (SwingUtilities.isRightMouseButton(e))
                    {
                        overlay.removeHandle(Handle.this);
                    }
                }
                public final void mousePressed (MouseEvent e){}
                public final void mouseReleased(MouseEvent e){}
                public final void mouseEntered (MouseEvent e){}
                public final void mouseExited  (MouseEvent e){}
            });

            addMouseMotionListener (new MouseAdapter()
            {
                public final void mouseMoved (MouseEvent e)
                {
                    // Remembers where inside the handle the pointer is, so a drag keeps that grab
                    // offset.
                    hoverPoint = e.getPoint();
                    setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
                }


                public final void mouseDragged (MouseEvent e)
                {
                    // A drag with no prior mouseMoved has no grab offset and is ignored.
                    if (hoverPoint==null) return;

                    int x = hoverPoint.x;
                    int y = hoverPoint.y;

                    Point parentPosition = getParent().getLocationOnScreen();
                    Point currentPosition = e.getLocationOnScreen();

                    // New top-left equals the pointer's screen position minus the overlay's screen
                    // position minus the grab offset. E.g. overlay at (100,50), pointer at
                    // (160,90) and grab at (5,5) give (55,35).
                    Point newPosition = new Point (currentPosition.x-parentPosition.x-x, currentPosition.y-parentPosition.y-y);

                    overlay.moveHandle (Handle.this, newPosition);
                }
            });
        }


        protected Point hoverPoint;


        public Handle (Overlay overlay)
        {
            this.overlay = overlay;
            setSize (11, 11);

            addListeners();
        }


        protected boolean dragging = false;


        public double depth;


        /**
         * Returns 255 under volumetric rendering. Otherwise it returns 255 − 500·|depth| clamped
         * to 0–255, e.g. depth 0.1 gives 205, and |depth| of 0.51 or more gives 0.
         */
        public final int getAlpha ()
        {
            if (overlay.canvas.volumetricRendering) return 255;
            int alpha = 255-(int)(500*Math.abs(depth));
            return Math.max (0, Math.min (255, alpha));
        }


        @Override
        protected final void paintComponent (Graphics g)
        {
            super.paintComponent(g);

            // A light one-pixel border around a dark fill, both using the same depth-based alpha.
            g.setColor (new Color (255, 255, 128, getAlpha()));
            g.fillRect (0, 0, getWidth(), getHeight());
            g.setColor (new Color (0, 0, 128, getAlpha()));
            g.fillRect (1, 1, getWidth()-2, getHeight()-2);
        }
    }
}
