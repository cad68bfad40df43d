package br.com.renrenix.texturedicom;

import br.com.renrenix.texturedicom.cl.CLSelectionMark2D;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Ellipse2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import javax.swing.JComponent;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2i;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Quat4d;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Represents a canvas rendered with a particular image series with additional
 * information to allow for a user to manipulate the amount of depth visibility,
 * as well as the slice viewing axis, etc.
 *
 */
public class TextureImageCanvas extends GLJPanel implements GLEventListener {

    private ImageSeries imageSeries;
    private ShaderState shaderState;

    /**
     * Recomputed and flipped on every render; mouse handling reads its last z value.
     */
    private Vector3d textureCenter;
    /**
     * Sent to the shader as floats together with windowingLevel.
     */
    public int windowingWindow;
    public int windowingLevel;
    public boolean inverse;
    public boolean volumetricRendering;
    // Number of iterations used for the volumetric rendering.
    public int volumetricQuality;
    public boolean volumetricCenterSlicing;
    public boolean volumetricDithering;
    // If enabled, only one slice of the volume will be rendered.
    public boolean volumetricSingleSliceEnabled;

    public boolean volumetricLighting;
    // Shadowing, only applied when lighting is enabled.
    public boolean volumetricShadowing;

    // The volumetric background color.
    public Vector3f volumetricBackgroundColor;
    // The volumetric light position, ranging from (0, 0) to (1, 1).
    public Vector2f volumetricLightPosition;
    // True when the mouse hovers the center of the control axes, allowing it
    // to be moved.
    private boolean moveEnabled = false;
    // True when the mouse hovers an axis line, allowing it to be rotated.
    private boolean rotateEnabled = false;

    // If true, interpolation is enabled alowing for a "nicer" image in zoom.
    public boolean interpolate;

    // The control axes currently under control/attention.
    protected ControlAxes controlAxes;
    // If watching a set of control axes (e.g. in a volume rendering), here it
    // is.
    protected ControlAxes controlAxesToWatch;
    // The curved axis currently being controlled by the user.
    protected CurvedAxis curvedAxisUnderControl;
    // The curved axis currently represented on this canvas.
    protected CurvedAxis curvedAxisToRepresent;
    // The angle used for the curved axis display (3D representation).
    public double curvedAxisAngle;
    // If true, the curved axis is shown as straight, while compensating the
    // angle.
    public boolean curvedAxisStraighten;
    // If true, the curved axis is extended beyond both of its ends.
    public boolean curvedAxisExtendAxis;
    // If true, the curved axis lateral sides (perpendicular to the middle) is
    // extended.
    public boolean curvedAxisExtendLateral;

    // If true, no graphical element is drawn to screen, disregarding the stored
    // status.
    public boolean hideGraphicalElements;

    /**
     * If there is no controlAxes to manipulate, this variable stores the fixed
     * axis the image should be shown.
     */
    public FixedAxis fixedAxis;
    /**
     * The depth in which the image is shown in whichever axis is fixed. Goes
     * from 0 to 1.
     */
    public double fixedDepth;

    /**
     * This is the offset for the small reference cube canvas. Negative values
     * are measured from the right/bottom edge, positive values from the
     * left/top edge.
     */
    public Vector2d cubeHelperOffset;

    /**
     * The size of the cube helper. Zero means no cube helper is displayed.
     */
    public float cubeHelperScale;

    /**
     * The image offset for panning.
     */
    private Vector2d imageOffset;
    /**
     * The zoom factor; negative means "fit to window".
     */
    private double zoom;
    /**
     * The fixed-axis rotation offset, in radians.
     */
    private double rotationOffset;
    /**
     * The image horizontal flip toggle.
     */
    public boolean flippedHorizontally;
    /**
     * The image vertical flip toggle.
     */
    public boolean flippedVertically;

    /**
     * The starting location for a dragging action, typically initiated by a
     * mouse press.
     */
    private Point dragStartPoint;
    /**
     * The volumetric rotation, as a quaternion.
     */
    public Quat4d volumetricRotation;

    /**
     * The map to store the TextureIDs for each MappableTexture.
     */
    private static HashMap textureIds;
    /**
     * Map storing each side and the texture index assigned to each, used with
     * the keys of the "textureIds".
     */
    private HashMap sideTextures;

    /**
     * The MIP option, used for the especial display rendering mode.
     */
    public MipOption mipOption;
    /**
     * The MIP step vector.
     */
    private Vector3d mipStep;
    /**
     * The total number of steps.
     */
    private int mipSteps;
    /**
     * Toggle for the mask.
     */
    public boolean colorMaskEnabled;
    /**
     * The active mask for this display.
     */
    private ColorMask colorMask;
    /**
     * The frame control for this display, used when 4D support is available.
     */
    public FrameControl frameControl;
    /**
     * Current frame for the display.
     */
    public int currentFrame;
    /**
     * Texture mixing factor, for the 4D fade effect between the current frame
     * and the next one.
     */
    public double texMixBlend;

    /**
     * The overlay used for the selection.
     */
    private JComponent selectionOverlay;
    /**
     * If true, the selection is in progess.
     */
    private boolean selecting;
    /**
     * A list of all the selected points.
     */
    private List selectedPoints;

    /**
     * The single slice to be rendered.
     */
    public int volumetricSingleSlice;

    /**
     * Sent to the shader as renderRawValue.
     */
    public boolean renderAsRaw;

    /**
     * True when the surface scale was (1, 1) at init.
     */
    private boolean defaultScale;

    public boolean isMoveEnabled() {
        return moveEnabled;
    }

    public boolean isRotateEnabled() {
        return rotateEnabled;
    }

    public ImageSeries getParentImageSeries() {
        return imageSeries;
    }

    public boolean isDefaultScale() {
        return defaultScale;
    }

    /**
     * Creates the texture image canvas and initializes all variables.
     */
    public TextureImageCanvas(ImageSeries imageSeries) {
        // Texture ids in the static textureIds map are valid only because all canvases share this
        // one GL context.
        setSharedContext(ImageSeries.getOrCreateSharedGlContext());
        // With a null layout the selection overlay is sized by hand in startSelecting and reshape.
        setLayout(null);

        this.selecting = false;
        this.selectedPoints = new LinkedList();
        this.moveEnabled = false;
        this.rotateEnabled = false;
        this.imageSeries = imageSeries;
        addGLEventListener(this);

        textureCenter = new Vector3d(0.5, 0.5, 0.5);
        windowingWindow = 200;
        windowingLevel = 40;
        inverse = false;
        interpolate = false;

        volumetricRendering = false;
        volumetricQuality = 250;
        volumetricRotation = new Quat4d(-0.25, 0.54, -0.73, 0.33);
        volumetricCenterSlicing = true;
        volumetricDithering = true;
        volumetricLighting = true;
        volumetricShadowing = false;
        volumetricBackgroundColor = new Vector3f(0.3f, 0.35f, 0.45f);
        volumetricLightPosition = new Vector2f(0.5f, 0.5f);
        curvedAxisAngle = 0;
        curvedAxisExtendAxis = true;
        curvedAxisExtendLateral = true;
        fixedAxis = FixedAxis.AcquisitionAxis;
        fixedDepth = 0.5;
        imageOffset = new Vector2d();
        rotationOffset = 0;
        zoom = -1;
        this.flippedHorizontally = false;
        this.flippedVertically = false;
        mipOption = MipOption.None;
        mipStep = new Vector3d(0, 0, 0.01);
        mipSteps = 1;
        currentFrame = 1;

        cubeHelperOffset = new Vector2d(-50, 50);
        cubeHelperScale = 45;

        // Each canvas keeps its own side-to-texture mapping; the texture ids are shared across all
        // canvases.
        this.sideTextures = new HashMap();
        for (MappableSide side : MappableSide.values()) {
            // Each side needs a MappableTexture constant named "Default" plus the side name;
            // otherwise valueOf throws IllegalArgumentException.
            this.mapTextureToSide(MappableTexture.valueOf("Default" + side.name()), side);
        }
    }

    public TextureImageCanvas(final TextureImageCanvas other) {
        this(other.imageSeries);
        addGLEventListener(this);

        if (other.textureCenter != null) {
            this.textureCenter = new Vector3d(other.textureCenter);
        }
        this.windowingWindow = other.windowingWindow;
        this.windowingLevel = other.windowingLevel;
        this.inverse = other.inverse;
        this.volumetricRendering = other.volumetricRendering;
        this.volumetricQuality = other.volumetricQuality;
        this.volumetricCenterSlicing = other.volumetricCenterSlicing;
        this.volumetricDithering = other.volumetricDithering;
        this.volumetricLighting = other.volumetricLighting;
        this.volumetricShadowing = other.volumetricShadowing;
        if (other.volumetricBackgroundColor != null) {
            this.volumetricBackgroundColor = new Vector3f(other.volumetricBackgroundColor);
        }
        if (other.volumetricLightPosition != null) {
            this.volumetricLightPosition = new Vector2f(other.volumetricLightPosition);
        }
        this.moveEnabled = false;
        this.rotateEnabled = false;
        this.interpolate = other.interpolate;
        this.rotationOffset = other.rotationOffset;

        if (other.controlAxes != null) {
            this.controlAxes = new ControlAxes(other.controlAxes);
            this.controlAxes.setControlledCanvas(other.controlAxes.getIndex(other), this);
            this.controlAxes.setHidden(true);
            // The rebuilt copy keeps this canvas's index from the source canvas and stays hidden.
            // The listener remains registered on the source axes for as long as they live.
            other.controlAxes.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public final void propertyChange(PropertyChangeEvent pce) {
                    // Rebuild the hidden copy whenever the source axes change.
                    TextureImageCanvas.this.controlAxes = new ControlAxes(other.controlAxes);
                    TextureImageCanvas.this.controlAxes.setControlledCanvas(other.controlAxes.getIndex(other), TextureImageCanvas.this);
                    TextureImageCanvas.this.controlAxes.setHidden(true);
                    TextureImageCanvas.this.repaint();
                }
            });
        }
        this.controlAxesForcedVisible = other.controlAxesForcedVisible;
        this.controlAxesExtendToCenter = other.controlAxesExtendToCenter;

        if (other.controlAxesToWatch != null) {
            this.controlAxesToWatch = new ControlAxes(other.controlAxesToWatch);
        }

        if (other.curvedAxisToRepresent != null) {
            this.curvedAxisToRepresent = new CurvedAxis(other.curvedAxisToRepresent);
        }
        this.curvedAxisAngle = other.curvedAxisAngle;
        this.curvedAxisStraighten = other.curvedAxisStraighten;
        this.curvedAxisExtendAxis = other.curvedAxisExtendAxis;
        this.curvedAxisExtendLateral = other.curvedAxisExtendLateral;

        this.hideGraphicalElements = other.hideGraphicalElements;

        this.fixedAxis = other.fixedAxis;
        this.fixedDepth = other.fixedDepth;
        if (other.cubeHelperOffset != null) {
            this.cubeHelperOffset = new Vector2d(other.cubeHelperOffset);
        }
        this.cubeHelperScale = other.cubeHelperScale;
        if (other.imageOffset != null) {
            this.imageOffset = new Vector2d(other.imageOffset);
        }
        this.zoom = other.zoom;
        this.rotationOffset = other.rotationOffset;
        this.flippedHorizontally = other.flippedHorizontally;
        this.flippedVertically = other.flippedVertically;
        if (other.volumetricRotation != null) {
            this.volumetricRotation = new Quat4d(other.volumetricRotation);
        }
        if (other.sideTextures != null) {
            this.sideTextures = new HashMap(other.sideTextures);
        }

        this.mipOption = other.mipOption;
        // mipStep is never null here, since both the constructor and setMipInterval assign it.
        this.mipStep = new Vector3d(other.mipStep);
        this.mipSteps = other.mipSteps;
        this.colorMaskEnabled = other.colorMaskEnabled;
        if (other.colorMask != null) {
            this.colorMask = new ColorMask(other.colorMask);
        }
        if (other.frameControl != null) {
            this.frameControl = new FrameControl(other.frameControl);
        }
        this.currentFrame = other.currentFrame;
        this.texMixBlend = other.texMixBlend;

        this.volumetricSingleSliceEnabled = other.volumetricSingleSliceEnabled;
        this.volumetricSingleSlice = other.volumetricSingleSlice;

        this.setSize(other.getSize());
    }

    private static Cursor moveCursor;
    private static Cursor rotationCursor;

    public static Cursor getMoveCursor() {
        return moveCursor;
    }

    public static Cursor getRotationCursor() {
        return rotationCursor;
    }

    /**
     * Set once the shared components have been loaded.
     */
    private static boolean initialized = false;

    /**
     * Loads the shared cursors and cube helper textures. Runs only once.
     *
     * @param context the current GL context.
     */
    static void initialize(GLContext context) {
        // The flag is set before loading, so an IOException leaves any remaining textures unloaded
        // and the load is not tried again.
        if (initialized) {
            return;
        }
        initialized = true;

        // Load moveCursor:
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Image image = toolkit.getImage(TextureImageCanvas.class.getResource("/icons/control_icon_move.png"));
        // Both cursors use (16, 16) as their hotspot.
        moveCursor = toolkit.createCustomCursor(image, new Point(16, 16), "move");
        rotationCursor = toolkit.createCustomCursor(toolkit.getImage(TextureImageCanvas.class.getResource("/icons/control_icon_rotate.png")), new Point(16, 16), "rotation");

        textureIds = new HashMap();
        try {
            for (MappableTexture mappableTexture : MappableTexture.values()) {
                // Texture files are found by constant name, so renaming a MappableTexture constant
                // requires renaming its png.
                Texture texture = TextureIO.newTexture(TextureImageCanvas.class.getResource("/textures/" + mappableTexture.name() + ".png"), true, null);
                textureIds.put(mappableTexture, texture.getTextureObject(context.getGL().getGL2()));
            }

            // Waits until all texture uploads have finished before initialization returns.
            context.getGL().getGL2().glFinish();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    ///
    /// Get/setters
    ///
    /**
     * Gets the current image offset.
     */
    public Vector2d getImageOffset() {
        return imageOffset;
    }

    /**
     * Sets the image offset.
     */
    public void setImageOffset(Vector2d imageOffset) {
        this.imageOffset = imageOffset;
    }

    /**
     * Adds (or subtracts) the given coordinates to/from the current imageOffset
     */
    public void moveImageOffset(int relX, int relY) {
        // Pixel deltas are divided by the zoom so the offset is kept in image units. A 10 pixel
        // drag at zoom 2 moves the offset by 5.
        final double actualZoom = getActualDisplayZoom();
        this.imageOffset.x += relX / actualZoom;
        this.imageOffset.y += relY / actualZoom;
        this.repaint();
    }

    /**
     * Gets the current rotation offset, which is intended to be the rotation on
     * the fixed axis instead of applying to the control axis.
     */
    public double getRotationOffset() {
        return rotationOffset;
    }

    /**
     * Sets the fixed-axis' rotation offset, in radians.
     */
    public void setRotationOffset(double rotationOffset) {
        this.rotationOffset = rotationOffset;
    }

    /**
     * Gets the zoom factor for the view. A negative zoom means "fit to window"
     */
    public double getZoom() {
        return zoom;
    }

    /**
     * Gets the actual zoom. If zoom is negative (Fit to window) this function
     * will return the appropriate zoom.
     */
    public double getActualDisplayZoom() {
        if (zoom < 0) {
            // Fit-to-window zoom is the smaller canvas side over the largest image size. An 800 x
            // 600 canvas and a size of 512 give 600 / 512, about 1.17.
            return ((double) Math.min(getWidth(), getHeight())) / getParentImageSeries().getMaxSize();
        } else {
            return zoom;
        }
    }

    /**
     * Sets the zoom factor for the view. A negative zoom means "fit to window"
     */
    public void setZoom(double zoom) {
        setZoom(zoom, true);
    }

    /**
     * Sets the zoom factor for the view. A negative zoom means "fit to window"
     */
    public void setZoom(double zoom, boolean andRepaint) {
        this.zoom = zoom;
        if (andRepaint) {
            this.repaint();
        }
    }

    /**
     * Changes a the zoom by a given amount.
     */
    public void changeZoom(double amount) {
        // In fit-to-window the change starts from the fitted zoom, so 0.1 more than a fitted 1.5
        // is 1.6.
        this.zoom = getActualDisplayZoom() + amount;
        this.repaint();
    }

    /**
     * Gets the rectangle of the original canvas. Takes in consideration the
     * zoom and the image offset.
     */
    public Rectangle getImageRect() {
        return getImageRect(false);
    }

    /**
     * Gets the rectangle of the original canvas. Takes in consideration the
     * zoom and the image offset.
     *
     * @param hasRotationInfo uses the full 3d information to return the complete
     * rectangle.
     */
    public Rectangle getImageRect(boolean hasRotationInfo) {
        if (imageSeries == null) {
            return new Rectangle();
        }
        final double actualZoom = getActualDisplayZoom();
        if (hasRotationInfo) {
            final int displayWidth = (int) (getCanvasSizes(true).x * actualZoom);
            final int displayHeight = (int) (getCanvasSizes(true).y * actualZoom);

            // The image rectangle is centred in the canvas and then shifted by the offset
            // converted back to pixels.
            final int x = (int) ((getWidth() - displayWidth) / 2.0 + imageOffset.x * actualZoom);
            final int y = (int) ((getHeight() - displayHeight) / 2.0 + imageOffset.y * actualZoom);

            return new Rectangle(x, y, displayWidth, displayHeight);
        } else {
            // Each slice dimension is divided by its dimension multiplier before zoom is applied.
            final int displayWidth = (int) (getParentImageSeries().getSliceWidth() * actualZoom / getParentImageSeries().getDimensionMultiplier().x);
            final int displayHeight = (int) (getParentImageSeries().getSliceHeight() * actualZoom / getParentImageSeries().getDimensionMultiplier().y);

            final int x = (int) ((getWidth() - displayWidth) / 2.0 + imageOffset.x * actualZoom);
            final int y = (int) ((getHeight() - displayHeight) / 2.0 + imageOffset.y * actualZoom);

            return new Rectangle(x, y, displayWidth, displayHeight);
        }
    }

    /**
     * Maps a texture to a side of the rubik-cube helper.
     */
    public void mapTextureToSide(MappableTexture texture, MappableSide side) {
        this.sideTextures.put(side, texture);
    }

    /**
     * Gets the OpenGL TextureID for a given {@link MappableSide}.
     */
    private int getTextureIdForSide(MappableSide side) {
        // A side with no loaded texture gives a null from the map, and unboxing it throws
        // NullPointerException.
        return (Integer) textureIds.get(sideTextures.get(side));
    }

    /**
     * Gets the currently assigned mask for the canvas.
     */
    public ColorMask getColorMask() {
        return colorMask;
    }

    /**
     * Sets a color mask for this canvas.
     */
    public void setColorMask(ColorMask colorMask) {
        this.colorMask = colorMask;
        // Setting a mask also turns it on.
        this.colorMaskEnabled = true;
    }

    /**
     * Returns true if the user is currently performing a selection operation.
     */
    public boolean isSelecting() {
        return selecting;
    }

    /**
     * Gets the list of points previously marked by the user as 3d coordinates
     * in texture space.
     */
    public List getSelectedPoints() {
        return selectedPoints;
    }

    /**
     * Method to be called when the user indicates the starting of a selection
     * operation. This method will generate a very simple overlay and add it on
     * top of the TextureCanvas component.
     */
    public void startSelecting() {
        // Calling this while a selection is already active does nothing, so the current points are
        // kept.
        if (selecting) {
            return;
        }

        selectionOverlay = new JComponent() {

            @Override
            protected final void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                if (selecting) {
                    Graphics2D g2 = (Graphics2D) graphics;

                    Polygon poly = new Polygon();
                    for (Vector3d vector : (List<Vector3d>) selectedPoints) {
                        Point2i point = getPositionForTextureCoordinates(vector);
                        poly.addPoint(point.getX(), point.getY());
                    }

                    graphics.setColor(new Color(209, 201, 30, 110));
                    g2.fill(poly);
                    graphics.setColor(new Color(116, 8, 0, 171));
                    g2.draw(poly);
                    
                    // Trying to find the "virtual" mouse position.
                    Point mousePosition = null;
                    // Ancestors are tried in turn until one reports the pointer position.
                    for (Container until = this; mousePosition == null && until != null; until = until.getParent()) {
                        mousePosition = until.getMousePosition(true);
                    }

                    if (mousePosition != null) {
                        // The pointer is added as a temporary last vertex to preview the polygon
                        // that the next click would make.
                        poly.addPoint(mousePosition.x, mousePosition.y);
                        graphics.setColor(new Color(3, 117, 115, 90));
                        g2.fill(poly);
                        graphics.setColor(new Color(28, 117, 234, 151));
                        g2.draw(poly);

                        graphics.setColor(new Color(28, 104, 151, 155));
                        g2.fill(new Ellipse2D.Double(mousePosition.x - 25, mousePosition.y - 25, 50, 50));
                        graphics.setColor(new Color(17, 17, 63, 200));
                        g2.fill(new Ellipse2D.Double(mousePosition.x - 5, mousePosition.y - 5, 10, 10));
                    }
                }
            }
        };

        selectionOverlay.setOpaque(false);
        add(selectionOverlay);
        selectionOverlay.setBounds(0, 0, getWidth(), getHeight());

        selectedPoints.clear();
        selecting = true;
    }

    /**
     * Method to be called when the user wants to complete the selection
     * operation. Runs the selection marking over the selected points and ends
     * the selection.
     */
    public void completeSelection() {
        try {
            // Any exception from the marking pass is discarded, so the selection still ends and
            // the canvases are refreshed.
            new CLSelectionMark2D(this).work();
        } catch (Exception e) {
        }
        stopSelection(false);

        if (this.controlAxes != null) {
            this.controlAxes.refreshAllCanvases();
        }
        if (this.controlAxesToWatch != null) {
            this.controlAxesToWatch.refreshAllCanvases();
        }
    }

    /**
     * This method is called when the user indicates the end of the current
     * selection operation started with {@link #startSelecting()}. It removes
     * the selection overlay and discards all selected points.
     */
    public void stopSelection() {
        stopSelection(true);
    }

    public void stopSelection(boolean andRepaint) {
        // Does nothing when no selection is active.
        if (!selecting) {
            return;
        }
        remove(selectionOverlay);
        selectionOverlay = null;
        selecting = false;
        selectedPoints.clear();
        if (andRepaint) {
            repaint();
        }
    }

    @Override
    public void reshape(int x, int y, int width, int height) {
        super.reshape(x, y, width, height);

        if (selectionOverlay != null) {
            this.selectionOverlay.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Sets the ImageSeries to be displayed.
     */
    public void setImageSeries(ImageSeries imageSeries) {
        this.imageSeries = imageSeries;
    }

    final void setControlAxes(ControlAxes axes) {
        this.controlAxes = axes;
    }

    /**
     * Whether or not controlAxes are drawn even when they are hidden.
     */
    public boolean isControlAxesForcedVisible() {
        return controlAxesForcedVisible;
    }
    
    public void setControlAxesForcedVisible(boolean controlAxesForcedVisible) {
        this.controlAxesForcedVisible = controlAxesForcedVisible;
    }
    
    private boolean controlAxesForcedVisible;
    
    /**
     * If true, the control axes lines reach the center instead of leaving a
     * gap around it.
     */
    public boolean controlAxesExtendToCenter;
    
    final void setControlAxesToWatch(ControlAxes axes) {
        this.controlAxesToWatch = axes;
        // Watching a set of axes always switches this canvas to volumetric rendering.
        this.volumetricRendering = true;
    }

    public void setMipInterval(int min, int max) {
        if (min > max) {
            int temp = min;
            min = max;
            max = temp;
        }
        // Moves the slice to each end of the interval to read its texture centre, so after this
        // call the current slice is left at min.
        setSlice(max, true);
        updateTextureCenter();
        Vector3d start = new Vector3d(textureCenter);
        setSlice(min, true);
        updateTextureCenter();
        Vector3d finish = new Vector3d(textureCenter);

        // The step is the distance between the two centres divided by the slice count, rotated
        // into canvas space. An interval of 10 to 20 gives 10 steps of a tenth of that distance
        // each; 10 to 10 gives no step.
        mipSteps = max - min;
        mipStep = new Vector3d(start);
        mipStep.sub(finish);
        mipStep.scale(mipSteps == 0 ? 0 : 1.0 / mipSteps);
        getCanvasRotationMatrix().transform(mipStep);
    }

    /**
     * Renders the texture image canvas.
     */
    public synchronized void render(GL2 gl, int width, int height) {
        // Returns before clearing, so no GL drawing happens while a selection overlay is active.
        if (selecting) {
            return;
        }

        gl.glClear(GL2.GL_COLOR_BUFFER_BIT);

        if (imageSeries == null || imageSeries.getTextureData() == null) {
            return;
        }

        Rectangle imageRect = getImageRect();
        Vector3d dimensionMultiplier = new Vector3d(imageSeries.getDimensionMultiplier());

        // Axes under control take precedence over watched axes.
        ControlAxes activeAxes = controlAxes != null ? controlAxes : controlAxesToWatch;

        // textureCenter is recomputed every frame and then flipped below. The axis lines later
        // translate to this flipped centre, so it must stay in step with the flips in the texture
        // matrix.
        updateTextureCenter();

        /// Unfortunately, texture orientation is different/inversed on the volumetric matrices
        /// hence some X and/or Y flipping is in order.
        if (volumetricRendering) {
            // The volumetric flip and the horizontal flip each mirror x, so when both are set they
            // cancel out.
            textureCenter.x = 1 - textureCenter.x;
        }
        if (flippedHorizontally) {
            textureCenter.x = 1 - textureCenter.x;
        }
        if (flippedVertically) {
            textureCenter.y = 1 - textureCenter.y;
        }
        // Single slices use nearest filtering unless interpolation is on. Volumetric rendering
        // always filters linearly.
        final int filtering = !volumetricRendering && !interpolate ? GL2.GL_NEAREST : GL2.GL_LINEAR;

        // Loads the computing texture, if any.
        if ((frameControl == null && imageSeries.getTextureData().isHoldingComputingTexture()) || (frameControl != null && frameControl.isHoldingComputingTexture(currentFrame))) {
            gl.glActiveTexture(GL2.GL_TEXTURE3);
            gl.glBindTexture(GL2.GL_TEXTURE_3D, frameControl == null ? imageSeries.getTextureData().getComputingTextureId() : frameControl.getComputingTextureId(currentFrame));
        } else {
            // Another series' marks must not stay bound in a shared context (RenderHelper's).
            gl.glActiveTexture(GL2.GL_TEXTURE3);
            gl.glBindTexture(GL2.GL_TEXTURE_3D, 0);
        }

        // Loads a color mask if available.
        if (colorMaskEnabled && colorMask != null && colorMask.isValid()) {
            gl.glActiveTexture(GL2.GL_TEXTURE2);
            gl.glBindTexture(GL2.GL_TEXTURE_2D, colorMask.getTextureId());
        }

        // Loads the second frame texture, if available.
        if (frameControl != null && texMixBlend > 0 && texMixBlend <= 1) {
            gl.glActiveTexture(GL2.GL_TEXTURE1);
            gl.glBindTexture(GL2.GL_TEXTURE_3D, frameControl.getTextureIdForNextFrame(this.currentFrame));
            gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_MIN_FILTER, filtering);
            gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_MAG_FILTER, filtering);
        }

        // Loads the main texture.
        gl.glActiveTexture(GL2.GL_TEXTURE0);
        // Priority for the main volume is frame control, then the replacement texture, then the
        // base texture.
        gl.glBindTexture(GL2.GL_TEXTURE_3D, frameControl != null ? frameControl.getTextureIdForFrame(this.currentFrame) : imageSeries.getTextureData().isHoldingReplacementTexture() ? imageSeries.getTextureData().getReplacementTextureId() : imageSeries.getTextureData().getTextureId());
        gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_MIN_FILTER, filtering);
        gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_MAG_FILTER, filtering);

        shaderState.useProgram(gl, true);

        // The enable flag uses the same test as the binding above, so the shader never samples
        // unit 2 when nothing was bound there.
        shaderState.uniform(gl, new GLUniformData("colorMaskEnabled", colorMaskEnabled && colorMask != null && colorMask.isValid() ? 1 : 0));
        if (colorMask != null) {
            int mode = 0;
            // The integer codes are read by the fragment shader, so they must stay in step with
            // it; the same applies to textureFormat and mipOption below.
            switch (colorMask.mode) {
                case OriginalMultiplicative:
                    mode = 0;
                    break;
                case WindowedMultiplicative:
                    mode = 1;
                    break;
                case WindowedReplacement:
                    mode = 2;
                    break;
            }
            shaderState.uniform(gl, new GLUniformData("colorMaskMode", mode));
        }
        shaderState.uniform(gl, new GLUniformData("computingTex", 3));
        shaderState.uniform(gl, new GLUniformData("colorMaskTex", 2));
        shaderState.uniform(gl, new GLUniformData("texMix", 1));
        shaderState.uniform(gl, new GLUniformData("tex", 0));
        shaderState.uniform(gl, new GLUniformData("texMixBlend", (float) texMixBlend));

        shaderState.uniform(gl, new GLUniformData("windowingMinInValue", (float) imageSeries.windowingMinInValue));
        shaderState.uniform(gl, new GLUniformData("windowingMaxInValue", (float) imageSeries.windowingMaxInValue));
        shaderState.uniform(gl, new GLUniformData("windowingMinOutValue", (float) imageSeries.windowingMinOutValue));
        shaderState.uniform(gl, new GLUniformData("windowingMaxOutValue", (float) imageSeries.windowingMaxOutValue));
        shaderState.uniform(gl, new GLUniformData("windowingWindow", (float) windowingWindow));
        shaderState.uniform(gl, new GLUniformData("windowingLevel", (float) windowingLevel));

        if (curvedAxisToRepresent != null) {
            // The curved path sends unit scaling because it applies the dimension multiplier
            // itself when building its vertices.
            shaderState.uniform(gl, new GLUniformData("scaling", 3, FloatBuffer.wrap(new float[]{1, 1, 1})));
        } else {
            shaderState.uniform(gl, new GLUniformData("scaling", 3, FloatBuffer.wrap(new float[]{(float) dimensionMultiplier.x, (float) dimensionMultiplier.y, (float) dimensionMultiplier.z})));
        }

        shaderState.uniform(gl, new GLUniformData("inverse", inverse ? 1 : 0));
        shaderState.uniform(gl, new GLUniformData("volumetricRendering", volumetricRendering ? 1 : 0));

        int textureFormat;
        switch (imageSeries.getTextureData().getFormat()) {
            case Byte:
                textureFormat = 0;
                break;
            case SignedShort:
                textureFormat = 1;
                break;
            case UnsignedShort:
                textureFormat = 2;
                break;
            case RGB8:
                textureFormat = 3;
                break;
            default:
                // Any format not listed is treated as an unsigned short.
                textureFormat = 2;
        }
        shaderState.uniform(gl, new GLUniformData("textureFormat", textureFormat));

        int mipOption;
        switch (this.mipOption) {
            case None:
                mipOption = 0;
                break;
            case Minimum:
                mipOption = 1;
                break;
            case Maximum:
                mipOption = 2;
                break;
            case Average:
                mipOption = 3;
                break;
            default:
                mipOption = 0;
        }

        shaderState.uniform(gl, new GLUniformData("mipOption", mipOption));
        shaderState.uniform(gl, new GLUniformData("mipStep", 3, FloatBuffer.wrap(new float[]{(float) mipStep.x, (float) mipStep.y, (float) mipStep.z})));
        shaderState.uniform(gl, new GLUniformData("mipSteps", mipSteps));

        shaderState.uniform(gl, new GLUniformData("renderRawValue", renderAsRaw ? 1 : 0));

        if (volumetricRendering) {
            Matrix3d rotationMatrix = new Matrix3d();
            rotationMatrix.set(volumetricRotation);

            Vector3d dimensions = imageSeries.getDimensionMultiplier();
            Vector3d xAxis = new Vector3d(1 / dimensions.x, 0, 0);
            Vector3d yAxis = new Vector3d(0, 1 / dimensions.y, 0);
            Vector3d zAxis = new Vector3d(0, 0, 1 / dimensions.z);
            rotationMatrix.transform(xAxis);
            rotationMatrix.transform(yAxis);
            rotationMatrix.transform(zAxis);

            // Sums how much each scaled, rotated axis points along view z, which is the depth of
            // the volume as seen along the view ray.
            double intenseAxes = (Math.abs(xAxis.z) + Math.abs(yAxis.z) + Math.abs(zAxis.z));
            // Together with the next two lines this reduces to a range of width intenseAxes *
            // sqrt(2) centred on 0. With no rotation and unit multipliers, intenseAxes is 1 and
            // the range is about [-0.707, 0.707].
            double maximum = intenseAxes * Math.sqrt(2) - 1;
            double minimum = -(maximum / 2) - 1 + 0.5;
            maximum = minimum + (intenseAxes * Math.sqrt(2));
            // At least one iteration is sent, even when volumetricQuality is zero or negative.
            int iterations = Math.max(1, volumetricQuality);

            Vector3d lookAt = new Vector3d(0, 0, -1);
            rotationMatrix.transform(lookAt);
            if (curvedAxisToRepresent != null) {
                // When a curved axis is shown, its own look-at replaces the one taken from the
                // volume rotation.
                lookAt = curvedAxisToRepresent.getLookAt(dimensionMultiplier, curvedAxisAngle);
            }
            shaderState.uniform(gl, new GLUniformData("volumetricLookAt", 3, FloatBuffer.wrap(new float[]{(float) lookAt.x, (float) lookAt.y, (float) lookAt.z})));
            shaderState.uniform(gl, new GLUniformData("volumetricMinimum", (float) minimum));
            shaderState.uniform(gl, new GLUniformData("volumetricMaximum", (float) maximum));
            shaderState.uniform(gl, new GLUniformData("volumetricIterations", iterations));
            // The axes centre is scaled around 0.5 by the dimension multiplier, the same way the
            // fixed depth is scaled.
            if (activeAxes != null) {
                Vector3d center = activeAxes.getCenter();
                center.sub(new Vector3d(0.5, 0.5, 0.5));
                center.x *= dimensionMultiplier.x;
                center.y *= dimensionMultiplier.y;
                center.z *= dimensionMultiplier.z;
                center.add(new Vector3d(0.5, 0.5, 0.5));
                shaderState.uniform(gl, new GLUniformData("volumetricCenter", 3, FloatBuffer.wrap(new float[]{(float) center.x, (float) center.y, (float) center.z})));

                Matrix3f rotationCenterSlicing = new Matrix3f();
                rotationCenterSlicing.set(activeAxes.getRotation());

                shaderState.uniform(gl, new GLUniformData("volumetricCenterSlicingRotationMatrix", 3, 3, FloatBuffer.wrap(new float[]{
                    rotationCenterSlicing.m00, rotationCenterSlicing.m01, rotationCenterSlicing.m02,
                    rotationCenterSlicing.m10, rotationCenterSlicing.m11, rotationCenterSlicing.m12,
                    rotationCenterSlicing.m20, rotationCenterSlicing.m21, rotationCenterSlicing.m22
                })));
            }

            if (volumetricLighting) {
                Vector3d lightDirection = new Vector3d(0, 0, 1);
                // 0.50000001 is subtracted instead of 0.5 so a light at the exact centre (0.5,
                // 0.5) still gives a nonzero vector. normalize() on a zero vector would produce
                // NaN components.
                Vector3d lightPositionVector = new Vector3d(volumetricLightPosition.x - 0.50000001, volumetricLightPosition.y - 0.50000001, 0);
                lightPositionVector.x = -lightPositionVector.x;
                double lightPositionMagnitude = lightPositionVector.length();
                lightPositionVector.normalize();
                Vector3d lightPositionNormal = new Vector3d();
                lightPositionNormal.cross(lightPositionVector, new Vector3d(0, 0, 1));
                lightPositionNormal.normalize();

                // The tilt angle is three times the distance from the centre. A light at the
                // corner (1, 1) is about 0.707 away and tilts by about -2.12 rad; the centre tilts
                // by about -4e-8 rad.
                AxisAngle4d lightPositionAngle = new AxisAngle4d(lightPositionNormal, -lightPositionMagnitude * 3);
                Quat4f lightPositionQuat = new Quat4f();
                lightPositionQuat.set(lightPositionAngle);
                Matrix3d lightTilt = new Matrix3d();
                lightTilt.set(lightPositionQuat);
                lightTilt.transform(lightDirection);
                // The light tilt is applied first and the volume rotation second, so the light
                // position is relative to the view and not to the volume.
                rotationMatrix.transform(lightDirection);

                shaderState.uniform(gl, new GLUniformData("volumetricLightDir", 3, FloatBuffer.wrap(new float[]{(float) lightDirection.x, (float) lightDirection.y, (float) lightDirection.z})));
            }

            shaderState.uniform(gl, new GLUniformData("volumetricCenterSlicing", volumetricCenterSlicing ? 1 : 0));
            shaderState.uniform(gl, new GLUniformData("volumetricDithering", volumetricDithering ? 1 : 0));
            shaderState.uniform(gl, new GLUniformData("volumetricLighting", volumetricLighting ? 1 : 0));
            // Shadowing is sent as off whenever lighting is off, whatever volumetricShadowing
            // holds.
            shaderState.uniform(gl, new GLUniformData("volumetricShadowing", volumetricLighting && volumetricShadowing ? 1 : 0));
            shaderState.uniform(gl, new GLUniformData("volumetricBackgroundColor", 3, FloatBuffer.wrap(new float[]{volumetricBackgroundColor.x, volumetricBackgroundColor.y, volumetricBackgroundColor.z})));

            shaderState.uniform(gl, new GLUniformData("volumetricSingleSliceEnabled", volumetricSingleSliceEnabled ? 1 : 0));
            if (volumetricSingleSliceEnabled) {
                // Converts a 1-based slice index to a thickness-scaled, texel-centred depth band
                // one slice thick. With 10 slices, slice 5 and a z multiplier of 1: slice = 0.5,
                // centredSlice = 0.9 * 0.5 + 0.05 = 0.5, and the cut-offs are 0.45 and 0.55.
                double slice = volumetricSingleSlice / (double) imageSeries.getSliceCount();
                double scaledSlice = ((slice - 0.5) * dimensionMultiplier.z) + 0.5;
                double centredSlice = (1 - 1 / (double) imageSeries.getSliceCount()) * scaledSlice + (1 / ((double) (2 * imageSeries.getSliceCount())));

                double sliceLower = centredSlice - 1 / (double) (2 * imageSeries.getSliceCount());
                double sliceHigher = centredSlice + 1 / (double) (2 * imageSeries.getSliceCount());

                shaderState.uniform(gl, new GLUniformData("volumetricSingleSliceCutOffLow", (float) sliceLower));
                shaderState.uniform(gl, new GLUniformData("volumetricSingleSliceCutOffHigh", (float) sliceHigher));
            }
        }

        if (curvedAxisToRepresent == null) {
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glLoadIdentity();
            // The unit quad is scaled to pixel size because the projection from reshape maps one
            // unit to one pixel.
            gl.glScaled(width, height, 1);

            // The texture matrix drives the orientation of the displayed slice.
            gl.glMatrixMode(GL2.GL_TEXTURE);
            gl.glLoadIdentity();

            // Rotate around the texture center.
            gl.glTranslated(0.5, 0.5, 0.5);

            // getCanvasRotation() returns the inverted rotation, because this rotates texture
            // coordinates and not geometry.
            applyRotation(gl, getCanvasRotation());

            // Flip X for volumetric.
            if (volumetricRendering) {
                gl.glScaled(-1, 1, 1);
            }
            if (flippedHorizontally) {
                gl.glScaled(-1, 1, 1);
            }
            if (flippedVertically) {
                gl.glScaled(1, -1, 1);
            }
            // Translate matrix to zoom offset
            gl.glTranslated(-getActualDisplayZoom() * imageOffset.x / imageRect.getWidth(), -getActualDisplayZoom() * imageOffset.y / imageRect.getHeight(), 0);
            // Scale by the ratio between the display and the image rectangle
            gl.glScaled(width / imageRect.getWidth(), height / imageRect.getHeight(), 1);

            // Translate by -0.5 to allow latter scaling and rotation to work.
            gl.glTranslated(-0.5, -0.5, volumetricRendering ? 0 : textureCenter.z - 0.5);

            gl.glBegin(GL2.GL_TRIANGLE_STRIP);
            // The four corners in strip order form the two triangles of the unit quad, each corner
            // using its own position as its texture coordinate.
            gl.glTexCoord3d(1, 0, 0);
            gl.glVertex2d(1, 0);

            gl.glTexCoord3d(1, 1, 0);
            gl.glVertex2d(1, 1);

            gl.glTexCoord3d(0, 0, 0);
            gl.glVertex2d(0, 0);

            gl.glTexCoord3d(0, 1, 0);
            gl.glVertex2d(0, 1);
            gl.glEnd();
        } else {
            Vector3d[] positions = curvedAxisToRepresent.getPositions();
            // At least two positions are needed to draw a curved surface; otherwise only the
            // background is drawn.
            if (positions.length > 1) {
                // The surface's texture coordinates are used as they are, whatever an earlier
                // slice left in the texture matrix of a shared context (RenderHelper's).
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glMatrixMode(GL2.GL_MODELVIEW);
                gl.glLoadIdentity();
                double maxSize;
                // Fit-to-window sizes the surface to the smaller side of the canvas, dividing out
                // the display zoom applied below. Any other zoom sizes the curve from its total
                // scaled length.
                if (zoom < 0) {
                    maxSize = Math.min(height, width) / getActualDisplayZoom();
                } else {
                    maxSize = curvedAxisToRepresent.getTotalDistance(dimensionMultiplier) * getParentImageSeries().getMaxSize();
                }

                gl.glTranslated(width / 2.0, height / 2.0, 0);
                gl.glScaled(getActualDisplayZoom(), getActualDisplayZoom(), 1);
                gl.glTranslated(imageOffset.x, imageOffset.y, 0);
                // A z scale of 0 flattens the curved surface onto the screen plane.
                gl.glScaled(maxSize, maxSize, 0);
                gl.glRotated(180d * rotationOffset / Math.PI, 0f, 0f, 1f);
                gl.glTranslated(-0.5, -0.5, 0);

                Vector2d[] textureCoordinates = new Vector2d[3 * positions.length];
                Vector3d[] vertices = new Vector3d[3 * positions.length];

                Vector3d perpendicularVector = curvedAxisToRepresent.getPerpendicularVector(dimensionMultiplier, curvedAxisAngle);

                // Each position yields three vertices: shifted by the
                // perpendicular vector, on the axis, and shifted by its opposite.
                double distance = 0;
                for (int i = 0; i < positions.length; i++) {
                    double previousDistance = distance;
                    if (i > 0) {
                        Vector3d deltaDistance = new Vector3d(positions[i]);
                        deltaDistance.sub(positions[i - 1]);
                        deltaDistance.x *= dimensionMultiplier.x;
                        deltaDistance.y *= dimensionMultiplier.y;
                        deltaDistance.z *= dimensionMultiplier.z;
                        // Distance is divided by the total length, so it runs from 0 at the first
                        // position to 1 at the last. Three equally spaced points give 0, 0.5 and
                        // 1.
                        distance += deltaDistance.length() / curvedAxisToRepresent.getTotalDistance(dimensionMultiplier);
                    }
                    vertices[i * 3] = new Vector3d(positions[i]);
                    vertices[i * 3 + 1] = new Vector3d(positions[i]);
                    vertices[i * 3 + 2] = new Vector3d(positions[i]);

                    vertices[i * 3].add(perpendicularVector);
                    vertices[i * 3 + 2].sub(perpendicularVector);

                    textureCoordinates[i * 3] = new Vector2d(distance, 0);
                    textureCoordinates[i * 3 + 1] = new Vector2d(distance, 0.5);
                    textureCoordinates[i * 3 + 2] = new Vector2d(distance, 1);
                    // In non-straighten mode the outer vertices are shifted so
                    // the surface follows the real curve, and the middle display
                    // position is displaced accordingly.
                    if (!curvedAxisStraighten) {
                        Vector3d angleDeviation = new Vector3d(curvedAxisToRepresent.getTotalVector());
                        angleDeviation.normalize();
                        Vector3d correction = new Vector3d(positions[i]);
                        correction.sub(curvedAxisToRepresent.getMiddlePoint());
                        double projectionLength = correction.dot(angleDeviation);
                        // correction now shares angleDeviation's object. This is fine because
                        // angleDeviation is created again on every pass. The result is the offset
                        // from the point to its projection on the straight line through the middle
                        // point.
                        correction = angleDeviation;
                        correction.scale(projectionLength);
                        correction.add(curvedAxisToRepresent.getMiddlePoint());
                        correction.sub(positions[i]);

                        correction.x *= dimensionMultiplier.x;
                        correction.y *= dimensionMultiplier.y;
                        correction.z *= dimensionMultiplier.z;
                        vertices[i * 3].add(correction);
                        vertices[i * 3 + 2].add(correction);

                        Matrix3d rollMatrix = curvedAxisToRepresent.getRotationMatrix(curvedAxisAngle);
                        rollMatrix.transform(correction);
                        // The shift of the middle texture row is scaled by (distance + 1) -
                        // previousDistance before it is applied.
                        correction.scale((distance + 1) - previousDistance);
                        textureCoordinates[i * 3 + 1].y -= correction.y;
                    }
                }

                // Three mirrored vertices are added at each end, at 2 * first - last and 2 * last
                // - first. Their display x is -1 and 2, so the surface spans [-1, 2] and the
                // middle row keeps the y of the first and last rows.
                if (curvedAxisExtendAxis) {
                    Vector3d[] extendedVertices = new Vector3d[vertices.length + 6];
                    for (int i = 0; i < vertices.length; i++) {
                        extendedVertices[i + 3] = new Vector3d(vertices[i]);
                    }
                    Vector2d[] extendedTextureCoordinates = new Vector2d[textureCoordinates.length + 6];
                    for (int i = 0; i < textureCoordinates.length; i++) {
                        extendedTextureCoordinates[i + 3] = new Vector2d(textureCoordinates[i]);
                    }
                    extendedTextureCoordinates[0] = new Vector2d(-1, 0);
                    extendedTextureCoordinates[1] = new Vector2d(-1, textureCoordinates[1].y);
                    extendedTextureCoordinates[2] = new Vector2d(-1, 1);

                    extendedVertices[0] = new Vector3d(vertices[0]);
                    extendedVertices[0].sub(vertices[vertices.length - 3]);
                    extendedVertices[0].add(vertices[0]);

                    extendedVertices[1] = new Vector3d(vertices[1]);
                    extendedVertices[1].sub(vertices[vertices.length - 2]);
                    extendedVertices[1].add(vertices[1]);

                    extendedVertices[2] = new Vector3d(vertices[2]);
                    extendedVertices[2].sub(vertices[vertices.length - 1]);
                    extendedVertices[2].add(vertices[2]);

                    extendedTextureCoordinates[extendedTextureCoordinates.length - 3] = new Vector2d(2, 0);
                    extendedTextureCoordinates[extendedTextureCoordinates.length - 2] = new Vector2d(2, textureCoordinates[textureCoordinates.length - 2].y);
                    extendedTextureCoordinates[extendedTextureCoordinates.length - 1] = new Vector2d(2, 1);

                    extendedVertices[extendedVertices.length - 3] = new Vector3d(vertices[vertices.length - 3]);
                    extendedVertices[extendedVertices.length - 3].sub(vertices[0]);
                    extendedVertices[extendedVertices.length - 3].add(vertices[vertices.length - 3]);

                    extendedVertices[extendedVertices.length - 2] = new Vector3d(vertices[vertices.length - 2]);
                    extendedVertices[extendedVertices.length - 2].sub(vertices[1]);
                    extendedVertices[extendedVertices.length - 2].add(vertices[vertices.length - 2]);

                    extendedVertices[extendedVertices.length - 1] = new Vector3d(vertices[vertices.length - 1]);
                    extendedVertices[extendedVertices.length - 1].sub(vertices[2]);
                    extendedVertices[extendedVertices.length - 1].add(vertices[vertices.length - 1]);

                    vertices = extendedVertices;
                    textureCoordinates = extendedTextureCoordinates;
                }

                // Each lateral strip adds a mirrored outer vertex (2 * outer - opposite) one
                // display unit above or below the edge, doubling the visible width of the surface.
                if (curvedAxisExtendLateral) {
                    gl.glBegin(GL2.GL_TRIANGLE_STRIP);
                    for (int i = 0; i < vertices.length / 3; i++) {
                        Vector2d mirroredCoordinate = new Vector2d(textureCoordinates[i * 3]);
                        mirroredCoordinate.y -= 1;
                        Vector3d mirroredVertex = new Vector3d(vertices[i * 3]);
                        mirroredVertex.sub(vertices[i * 3 + 2]);
                        mirroredVertex.add(vertices[i * 3]);
                        gl.glTexCoord3d(mirroredVertex.x, mirroredVertex.y, mirroredVertex.z);
                        gl.glVertex2d(mirroredCoordinate.x, mirroredCoordinate.y);
                        gl.glTexCoord3d(vertices[i * 3].x, vertices[i * 3].y, vertices[i * 3].z);
                        gl.glVertex2d(textureCoordinates[i * 3].x, textureCoordinates[i * 3].y);
                    }
                    gl.glEnd();

                    gl.glBegin(GL2.GL_TRIANGLE_STRIP);
                    for (int i = 0; i < vertices.length / 3; i++) {
                        Vector2d mirroredCoordinate = new Vector2d(textureCoordinates[i * 3 + 2]);
                        mirroredCoordinate.y += 1;
                        Vector3d mirroredVertex = new Vector3d(vertices[i * 3 + 2]);
                        mirroredVertex.sub(vertices[i * 3]);
                        mirroredVertex.add(vertices[i * 3 + 2]);
                        gl.glTexCoord3d(vertices[i * 3 + 2].x, vertices[i * 3 + 2].y, vertices[i * 3 + 2].z);
                        gl.glVertex2d(textureCoordinates[i * 3 + 2].x, textureCoordinates[i * 3 + 2].y);
                        gl.glTexCoord3d(mirroredVertex.x, mirroredVertex.y, mirroredVertex.z);
                        gl.glVertex2d(mirroredCoordinate.x, mirroredCoordinate.y);
                    }
                    gl.glEnd();
                }

                // The surface is drawn as two strips: the first covers the outer-plus and middle
                // rows, the second the middle and outer-minus rows.
                gl.glBegin(GL2.GL_TRIANGLE_STRIP);
                for (int i = 0; i < vertices.length / 3; i++) {
                    gl.glTexCoord3d(vertices[i * 3].x, vertices[i * 3].y, vertices[i * 3].z);
                    gl.glVertex2d(textureCoordinates[i * 3].x, textureCoordinates[i * 3].y);
                    gl.glTexCoord3d(vertices[i * 3 + 1].x, vertices[i * 3 + 1].y, vertices[i * 3 + 1].z);
                    gl.glVertex2d(textureCoordinates[i * 3 + 1].x, textureCoordinates[i * 3 + 1].y);
                }
                gl.glEnd();
                gl.glBegin(GL2.GL_TRIANGLE_STRIP);
                for (int i = 0; i < vertices.length / 3; i++) {
                    gl.glTexCoord3d(vertices[i * 3 + 1].x, vertices[i * 3 + 1].y, vertices[i * 3 + 1].z);
                    gl.glVertex2d(textureCoordinates[i * 3 + 1].x, textureCoordinates[i * 3 + 1].y);
                    gl.glTexCoord3d(vertices[i * 3 + 2].x, vertices[i * 3 + 2].y, vertices[i * 3 + 2].z);
                    gl.glVertex2d(textureCoordinates[i * 3 + 2].x, textureCoordinates[i * 3 + 2].y);
                }
                gl.glEnd();
            }
        }

        shaderState.useProgram(gl, false);

        if (hideGraphicalElements) {
            return;
        }

        if (activeAxes != null && (this.controlAxesForcedVisible || !activeAxes.isHidden())) {
            // Unit 0 is the active unit here, since it was selected last above, so this unbinds
            // the main volume before the axis lines are drawn.
            gl.glBindTexture(GL2.GL_TEXTURE_3D, 0);

            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glLoadIdentity();

            gl.glTranslated(imageRect.x, imageRect.y, 0);
            gl.glScaled(imageRect.width, imageRect.height, 1);
            gl.glTranslated(textureCenter.x, textureCenter.y, textureCenter.z);
            if (volumetricRendering) {
                gl.glScaled(-1, 1, 1);
            }
            if (flippedHorizontally) {
                gl.glScaled(-1, 1, 1);
            }
            if (flippedVertically) {
                gl.glScaled(1, -1, 1);
            }

            if (controlAxes != null) {
                // The flips are applied before the per-canvas rotation offset, the same order the
                // texture matrix uses, so the lines stay aligned with the image.
                gl.glRotated(180d * (controlAxes.canvasRotationOffset[controlAxes.getIndex(this)] + rotationOffset) / Math.PI, 0, 0, 1);
            }
            AxisAngle4d aa;
            if (controlAxes == null) {
                aa = new AxisAngle4d();
                aa.set(volumetricRotation);
                // Negating the angle gives the inverse of the volumetric rotation.
                aa.angle = -aa.angle;
            } else {
                aa = controlAxes.getAxisRotationForCanvas(this);
            }
            gl.glRotated(180d * aa.angle / Math.PI, aa.x, aa.y, aa.z);
            aa = activeAxes.getRotationAsAxisAngle();
            gl.glRotated(180d * aa.angle / Math.PI, aa.x, aa.y, aa.z);

            // The gap of 0.1 matches the move-handle radius used in onMouseMoved.
            double step = controlAxesExtendToCenter ? 0 : 0.1;

            gl.glBegin(GL2.GL_LINES);
            gl.glColor3f(0.25f, 1f, 0.25f);
            gl.glVertex3d(-0.5, 0, 0);
            gl.glVertex3d(-step, 0, 0);
            gl.glVertex3d(step, 0, 0);
            gl.glVertex3d(0.5, 0, 0);
            gl.glColor3f(1f, 0.25f, 0.25f);
            gl.glVertex3d(0, -0.5, 0);
            gl.glVertex3d(0, -step, 0);
            gl.glVertex3d(0, step, 0);
            gl.glVertex3d(0, 0.5, 0);
            gl.glColor3f(0.25f, 0.25f, 1f);
            gl.glVertex3d(0, 0, -0.5);
            gl.glVertex3d(0, 0, -step);
            gl.glVertex3d(0, 0, step);
            gl.glVertex3d(0, 0, 0.5);
            // The color is reset to white so later fixed-function drawing, such as the cube faces,
            // is not tinted by the last axis color.
            gl.glColor3f(1f, 1f, 1f);
            gl.glEnd();
        }

        if (controlAxes != null && cubeHelperScale > 0) {
            // The texture matrix still holds the slice transform from above and would distort the
            // cube face coordinates if not reset.
            gl.glMatrixMode(GL2.GL_TEXTURE);
            gl.glLoadIdentity();
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glLoadIdentity();

            // A negative offset is measured from the right or bottom edge. A width of 800 with an
            // x offset of -50 places the cube at x = 750.
            gl.glTranslated((cubeHelperOffset.x < 0 ? width : 0) + cubeHelperOffset.x, (cubeHelperOffset.y < 0 ? height : 0) + cubeHelperOffset.y, 0);

            Quat4d cubeHelperRotation = getCanvasRotation(false);
            // The uninverted canvas rotation is combined with the axes' base orientation, so the
            // cube shows how the volume faces this canvas.
            cubeHelperRotation.mul(controlAxes.getBaseOrientationRotation());
            applyRotation(gl, cubeHelperRotation);
            gl.glScaled(cubeHelperScale, cubeHelperScale, cubeHelperScale);

            gl.glEnable(GL2.GL_TEXTURE_2D);
            gl.glEnable(GL2.GL_DEPTH_TEST);
            // Clearing depth here lets the cube faces hide each other without being hidden by
            // anything drawn earlier.
            gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);

            gl.glBindTexture(GL2.GL_TEXTURE_2D, getTextureIdForSide(MappableSide.PositiveZ));
            gl.glBegin(GL2.GL_TRIANGLE_STRIP);
            gl.glTexCoord2d(0, 0);
            gl.glVertex3d(-0.5, 0.5, 0.5);
            gl.glTexCoord2d(0, 1);
            gl.glVertex3d(-0.5, -0.5, 0.5);
            gl.glTexCoord2d(1, 0);
            gl.glVertex3d(0.5, 0.5, 0.5);
            gl.glTexCoord2d(1, 1);
            gl.glVertex3d(0.5, -0.5, 0.5);
            gl.glEnd();

            gl.glBindTexture(GL2.GL_TEXTURE_2D, getTextureIdForSide(MappableSide.NegativeZ));
            gl.glBegin(GL2.GL_TRIANGLE_STRIP);
            gl.glTexCoord2d(1, 0);
            gl.glVertex3d(-0.5, 0.5, -0.5);
            gl.glTexCoord2d(1, 1);
            gl.glVertex3d(-0.5, -0.5, -0.5);
            gl.glTexCoord2d(0, 0);
            gl.glVertex3d(0.5, 0.5, -0.5);
            gl.glTexCoord2d(0, 1);
            gl.glVertex3d(0.5, -0.5, -0.5);
            gl.glEnd();

            gl.glBindTexture(GL2.GL_TEXTURE_2D, getTextureIdForSide(MappableSide.PositiveX));
            gl.glBegin(GL2.GL_TRIANGLE_STRIP);
            gl.glTexCoord2d(1, 1);
            gl.glVertex3d(-0.5, 0.5, 0.5);
            gl.glTexCoord2d(0, 1);
            gl.glVertex3d(-0.5, -0.5, 0.5);
            gl.glTexCoord2d(1, 0);
            gl.glVertex3d(-0.5, 0.5, -0.5);
            gl.glTexCoord2d(0, 0);
            gl.glVertex3d(-0.5, -0.5, -0.5);
            gl.glEnd();

            gl.glBindTexture(GL2.GL_TEXTURE_2D, getTextureIdForSide(MappableSide.NegativeX));
            gl.glBegin(GL2.GL_TRIANGLE_STRIP);
            gl.glTexCoord2d(0, 1);
            gl.glVertex3d(0.5, 0.5, 0.5);
            gl.glTexCoord2d(1, 1);
            gl.glVertex3d(0.5, -0.5, 0.5);
            gl.glTexCoord2d(0, 0);
            gl.glVertex3d(0.5, 0.5, -0.5);
            gl.glTexCoord2d(1, 0);
            gl.glVertex3d(0.5, -0.5, -0.5);
            gl.glEnd();

            gl.glBindTexture(GL2.GL_TEXTURE_2D, getTextureIdForSide(MappableSide.NegativeY));
            gl.glBegin(GL2.GL_TRIANGLE_STRIP);
            gl.glTexCoord2d(0, 1);
            gl.glVertex3d(0.5, -0.5, 0.5);
            gl.glTexCoord2d(1, 1);
            gl.glVertex3d(-0.5, -0.5, 0.5);
            gl.glTexCoord2d(0, 0);
            gl.glVertex3d(0.5, -0.5, -0.5);
            gl.glTexCoord2d(1, 0);
            gl.glVertex3d(-0.5, -0.5, -0.5);
            gl.glEnd();

            gl.glBindTexture(GL2.GL_TEXTURE_2D, getTextureIdForSide(MappableSide.PositiveY));
            gl.glBegin(GL2.GL_TRIANGLE_STRIP);
            gl.glTexCoord2d(1, 1);
            gl.glVertex3d(0.5, 0.5, 0.5);
            gl.glTexCoord2d(0, 1);
            gl.glVertex3d(-0.5, 0.5, 0.5);
            gl.glTexCoord2d(1, 0);
            gl.glVertex3d(0.5, 0.5, -0.5);
            gl.glTexCoord2d(0, 0);
            gl.glVertex3d(-0.5, 0.5, -0.5);
            gl.glEnd();

            gl.glDisable(GL2.GL_TEXTURE_2D);
            gl.glDisable(GL2.GL_DEPTH_TEST);
        }
    }

    /**
     * This method is called by the render method to update the texture center
     * variable, based on the control axes or the fixed axis and depth.
     */
    private void updateTextureCenter() {
        Vector3d dimensionMultiplier = new Vector3d(imageSeries.getDimensionMultiplier());

        if (controlAxes != null) {
            textureCenter = controlAxes.getCenterForCanvas(this);
        } else if (controlAxesToWatch != null) {
            textureCenter = controlAxesToWatch.getCenterForCustomRotation(volumetricRotation);
        } else {
            // With no axes, x and y stay at 0.5 and only the depth is scaled around the volume
            // centre by the multiplier of the fixed axis. For fixedDepth 0.75 and a multiplier of
            // 0.5, the depth becomes (0.75 - 0.5) * 0.5 + 0.5 = 0.625.
            textureCenter = new Vector3d(0.5, 0.5, fixedDepth);
            textureCenter.sub(new Vector3d(0.5, 0.5, 0.5));
            switch (fixedAxis) {
                case AcquisitionAxis:
                    textureCenter.z *= dimensionMultiplier.z;
                    break;
                case HorizontalAxis:
                    textureCenter.z *= dimensionMultiplier.x;
                    break;
                case VerticalAxis:
                    textureCenter.z *= dimensionMultiplier.y;
                    break;
            }
            textureCenter.add(new Vector3d(0.5, 0.5, 0.5));
        }

        // Maps [0,1] onto the centres of the first and last texels, so the ends sample texel
        // centres instead of texel borders. For sliceWidth 4, x = 0 becomes 0.125 and x = 1
        // becomes 0.75 + 0.125 = 0.875.
        textureCenter.x = (1 - 1 / (double) imageSeries.getSliceWidth()) * textureCenter.x + 1 / ((double) (2 * imageSeries.getSliceWidth()));
        textureCenter.y = (1 - 1 / (double) imageSeries.getSliceHeight()) * textureCenter.y + 1 / ((double) (2 * imageSeries.getSliceHeight()));
        textureCenter.z = (1 - 1 / (double) imageSeries.getSliceCount()) * textureCenter.z + 1 / ((double) (2 * imageSeries.getSliceCount()));
    }

    private void applyRotation(GL2 gl, Quat4d rotation) {
        AxisAngle4d aa = new AxisAngle4d();
        aa.set(rotation);
        gl.glRotated(180d * aa.angle / Math.PI, aa.x, aa.y, aa.z);
    }

    /**
     * Returns a rotation matrix with the complete (full 3d) rotation for this
     * canvas. This is a utility method for code which places 2d-geometries on
     * the 3d-space, typically volume-like (cubic) and primitive-like (boxes).
     *
     * @return the full 3d rotation for this canvas.
     */
    public Matrix3d getCanvasRotationMatrix() {
        return getCanvasRotationMatrix(true);
    }

    /**
     * Returns a rotation matrix with the complete (full 3d) rotation for this
     * canvas. This is a utility method for code which places 2d-geometries on
     * the 3d-space, typically volume-like (cubic) and primitive-like (boxes).
     *
     * @return the full 3d rotation for this canvas.
     */
    public Matrix3d getCanvasRotationMatrix(boolean invert) {
        Matrix3d canvasRotation = new Matrix3d();
        canvasRotation.set(getCanvasRotation(invert));
        return canvasRotation;
    }

    /**
     * @return the full 3d rotation quaternion for this canvas.
     */
    public Quat4d getCanvasRotation() {
        return getCanvasRotation(true);
    }

    /**
     * @return the full 3d rotation quaternion for this canvas.
     */
    public Quat4d getCanvasRotation(boolean invert) {
        // Volumetric mode returns a copy of volumetricRotation and ignores the invert flag.
        if (volumetricRendering) {
            return new Quat4d(volumetricRotation);
        }

        // The fixed-axis rotation offset is applied first, then the per-canvas offset, then the
        // axes rotation. The horizontal and vertical fixed axes use a quarter turn about y and
        // about x.
        Quat4d rotation = new Quat4d(0, 0, 0, 1);

        Quat4d tempRotation = new Quat4d();
        tempRotation.set(new AxisAngle4d(0, 0, 1, rotationOffset));
        rotation.mul(tempRotation);
        if (curvedAxisToRepresent == null) {
            if (controlAxes != null) {
                tempRotation.set(new AxisAngle4d(0, 0, 1, controlAxes.canvasRotationOffset[controlAxes.getIndex(this)]));
                rotation.mul(tempRotation);
                rotation.mul(controlAxes.getQuatRotationForCanvas(this));
            } else {
                switch (fixedAxis) {
                    case HorizontalAxis: {
                        tempRotation.set(new AxisAngle4d(0, 1, 0, Math.PI / 2d));
                        break;
                    }
                    case VerticalAxis: {
                        tempRotation.set(new AxisAngle4d(1, 0, 0, Math.PI / 2d));
                        break;
                    }
                    case AcquisitionAxis:
                    default: {
                        tempRotation = new Quat4d(0, 0, 0, 1);
                        break;
                    }
                }
                rotation.mul(tempRotation);
            }
        }

        if (invert) {
            // Quat4d.inverse() changes the quaternion in place.
            rotation.inverse();
        }
        return rotation;
    }

    ///
    /// GLEventListener implementation
    ///
    public void init(GLAutoDrawable drawable) {
        initShaders(drawable.getGL().getGL2());

        final float[] scale = new float[2];

        // A scale of (1, 1) is recorded as the default. Any other scale is forced back to 1, and
        // display then calls reshape on every frame.
        getCurrentSurfaceScale(scale);
        // A scale of (1, 1) means no pixel scaling is applied to the surface.
        defaultScale = scale[0] == 1f && scale[1] == 1f;
        if (!isDefaultScale()) {
            setSurfaceScale(new float[]{1f, 1f});
        }
    }

    public void initShaders(GL2 gl) {
        // Compile and link vertex program code
        ShaderCode vs = new ShaderCode(GL2.GL_VERTEX_SHADER, 1,
                new String[][]{
                    {loadShaderSource("shader/vertex.vp", "r.1", -1)}
                });
        ShaderCode fs = new ShaderCode(GL2.GL_FRAGMENT_SHADER, 1,
                new String[][]{
                    {loadShaderSource("shader/fragment.fp", "r.2", -1)}
                });

        // Create a program with both sets of shader source code
        ShaderProgram program = new ShaderProgram();
        // Compile and link messages for both shaders are written to System.err.
        program.add(gl, vs, System.err);
        program.add(gl, fs, System.err);

        // Create a ShaderState which can be used to emit the
        // glUseProgram()/glUseProgramObjectARB() call as appropriate
        shaderState = new ShaderState();
        shaderState.attachShaderProgram(gl, program, true);
    }

    public void display(GLAutoDrawable drawable) {
        if (!isDefaultScale()) {
            // Without the default scale the projection is rebuilt on every frame from the current
            // surface size.
            reshape(drawable, 0, 0, drawable.getSurfaceWidth(), drawable.getSurfaceHeight());
        }
        render(drawable.getGL().getGL2(), drawable.getSurfaceWidth(), drawable.getSurfaceHeight());
    }

    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        GL2 gl = drawable.getGL().getGL2();

        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // The y axis points down, as in AWT, with the origin at the top left. The depth range of
        // plus or minus the larger side keeps the scaled cube helper from being clipped.
        gl.glOrtho(0, width, height, 0, -Math.max(width, height), Math.max(width, height));

        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glViewport(0, 0, width, height);
    }

    public void dispose(GLAutoDrawable arg0) {
    }

    ///
    /// Mouse interaction methods
    ///
    /**
     * Mouse events aren't like key pressed/release: they're transient and thus
     * can't be easily stored and checked on dragging, without a dragStart
     * element.
     */
    public void mouseDragReset(Point dragStart) {
        this.dragStartPoint = dragStart;
    }

    /**
     * Handles a mouse drag action by modifying the alignment axes in a manner
     * that mimics the movement.
     */
    public void onMouseDragged(Point currentPoint) {
        Rectangle imageRect = getImageRect();

        // The first drag event only records the start point. An unchanged point returns early,
        // which also keeps the rotation vector below from having zero length before it is
        // normalized.
        if (dragStartPoint == null) {
            dragStartPoint = currentPoint;
            return;
        } else if (dragStartPoint.equals(currentPoint)) {
            return;
        }

        if (volumetricRendering) {
            Vector3d rotationVector = new Vector3d(currentPoint.x - dragStartPoint.x, currentPoint.y - dragStartPoint.y, 0);
            // A horizontal flip undoes the x negation made on the next line.
            rotationVector.x = -rotationVector.x;
            if (flippedHorizontally) {
                rotationVector.x = -rotationVector.x;
            }
            if (flippedVertically) {
                rotationVector.y = -rotationVector.y;
            }
            double rotationMagnitude = rotationVector.length();
            rotationVector.normalize();
            Vector3d rotationNormal = new Vector3d();
            rotationNormal.cross(rotationVector, new Vector3d(0, 0, 1));

            // The rotation axis lies in the screen plane, perpendicular to the drag, and the angle
            // is 1 radian per 100 pixels dragged.
            AxisAngle4d aa = new AxisAngle4d(rotationNormal, rotationMagnitude / 100d);
            Quat4d dragRotation = new Quat4d();
            dragRotation.set(aa);
            volumetricRotation.mul(dragRotation);
            this.repaint();
        } else if (controlAxes != null) {
            if (moveEnabled) {
                controlAxes.setCenter(getTextureCoordinatesForPosition(new Point2i(currentPoint.x, currentPoint.y)));
                controlAxes.refreshAllCanvases();
            }
            if (rotateEnabled) {
                Vector3d center = controlAxes.getCenterForCanvas(this);
                // Both ends of the drag are converted to normalized image coordinates at the depth
                // of the last rendered textureCenter, then made relative to the axes centre.
                Vector3d vectorA = new Vector3d((double) (dragStartPoint.x - imageRect.x) / imageRect.width, (double) (dragStartPoint.y - imageRect.y) / imageRect.height, textureCenter.z);
                Vector3d vectorB = new Vector3d((double) (currentPoint.x - imageRect.x) / imageRect.width, (double) (currentPoint.y - imageRect.y) / imageRect.height, textureCenter.z);
                if (flippedHorizontally) {
                    vectorA.x = 1 - vectorA.x;
                    vectorB.x = 1 - vectorB.x;
                }
                if (flippedVertically) {
                    vectorA.y = 1 - vectorA.y;
                    vectorB.y = 1 - vectorB.y;
                }
                vectorA.sub(center);
                vectorB.sub(center);
                final double angle = vectorB.angle(vectorA);
                Vector3d crossProduct = new Vector3d();
                crossProduct.cross(new Vector3d(0, 0, 1), vectorA);
                // vectorB.angle returns a value in [0, pi]. The sign of the z cross product
                // decides whether the turn is clockwise or counter-clockwise.
                final double result = angle * Math.signum(crossProduct.dot(vectorB));
                controlAxes.rotate(controlAxes.getIndex(this), (float) result);
                controlAxes.refreshAllCanvases();
            }
        }

        // The start point advances on every event, so each drag step applies only the change since
        // the previous event.
        dragStartPoint = currentPoint;
    }

    /**
     * Handles a mouse move action, triggering important locks such as move and
     * rotation lock to enable. This method invokes {@link #onMouseMoved(java.awt.Point, boolean)
     * } with updateCursor set to true.
     */
    public void onMouseMoved(Point mouse) {
        onMouseMoved(mouse, true);
    }

    /**
     * The full-featured mouse move action, which also sets the move/rotate
     * toggles for controlAxes.
     *
     * @param currentPoint must be mouse coordinates.
     * @param updateCursor if true, the mouse cursor is changed.
     */
    public void onMouseMoved(final Point currentPoint, boolean updateCursor) {
        Rectangle imageRect = getImageRect();

        // Reset rotation and move "locks"
        rotateEnabled = false;
        moveEnabled = false;

        if (selecting) {
            selectionOverlay.repaint();
            return;
        }

        if (volumetricRendering) {
            if (updateCursor) {
                this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        } else if (controlAxes != null && (this.controlAxesForcedVisible || !controlAxes.isHidden())) {
            Vector3d center = controlAxes.getCenterForCanvas(this);
            Vector3d vectorA = new Vector3d((double) (currentPoint.x - imageRect.x) / imageRect.width, (double) (currentPoint.y - imageRect.y) / imageRect.height, textureCenter.z);
            if (flippedHorizontally) {
                vectorA.x = 1 - vectorA.x;
            }
            if (flippedVertically) {
                vectorA.y = 1 - vectorA.y;
            }
            // Both z values are zeroed so the distance and the angle below are measured in the
            // display plane only.
            vectorA.z = 0;
            center.z = 0;
            vectorA.sub(center);
            // The move handle is a radius of 0.1 in normalized image units around the centre and
            // is checked before the rotate band, so it wins near the centre. This radius matches
            // the 0.1 gap left in the drawn axis lines.
            if (vectorA.length() < 0.1) {
                if (updateCursor) {
                    this.setCursor(moveCursor);
                }
                moveEnabled = true;
                return;
            }

            Vector3d referenceDirection = new Vector3d(1, 0, 0);
            // The reference direction is the canvas x axis turned by the axes' per-canvas offset
            // plus this canvas's own offset, the same angle the axis lines are drawn with.
            final double rotationOffset = controlAxes.canvasRotationOffset[controlAxes.getIndex(this)] + this.rotationOffset;
            Matrix3d offsetRotation = new Matrix3d();
            offsetRotation.set(new AxisAngle4d(new Vector3d(0, 0, 1), rotationOffset));
            offsetRotation.transform(referenceDirection);
            final double angle = vectorA.angle(referenceDirection);
            // angle lies in [0, pi], so factor ends up as the fractional part of angle / (pi/2) +
            // 0.1. Values below 0.15 select a band from 0.1 quarter-turn before to 0.05
            // quarter-turn after 0, pi/2 and pi. For example angle 0 gives 0.1 (rotate) and angle
            // pi/4 gives 0.6 (no rotate).
            double factor = angle / (Math.PI / 2);
            factor += 0.1;
            factor -= (int) (factor);
            if (factor < 0.15) {
                if (updateCursor) {
                    this.setCursor(rotationCursor);
                }
                rotateEnabled = true;
            } else {
                if (updateCursor) {
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        }
    }

    /**
     * Handles the mouse click event for the canvas. While a selection is in
     * progress, the clicked position is added to the selected points.
     */
    public void onMouseClicked(Point currentPoint) {
        if (selecting) {
            selectedPoints.add(this.getTextureCoordinatesForPosition(new Point2i(currentPoint.x, currentPoint.y)));
            selectionOverlay.repaint();
        }
    }

    /**
     * Changes the slice by a certain amount. This method will truncate to the
     * maximum and minimum, and will take into consideration the alignment axes.
     * This method invokes {@link #changeSlice(int, boolean)} with
     * allowOutofBounds set to false.
     */
    public void changeSlice(final int difference) {
        changeSlice(difference, false);
    }

    /**
     * Changes the slice by a certain amount. The slice depth is measured from
     * 0 (begin of volume) to 1 (end of volume), so this function will truncate
     * to the maximum and minimum. This method will take in consideration the
     * alignment axes, if set.
     *
     * Slice 1 is the first slice.
     *
     * @param difference the difference of slices from the current slice to move
     * to (can be negative).
     * @param allowOutofBounds if true, the slice is allowed to be set outside
     * of the current display minimum and maximum.
     */
    public void changeSlice(final int difference, final boolean allowOutofBounds) {
        if (difference == 0) {
            return;
        }
        if (controlAxes != null) {
            Matrix3d canvasRotation = new Matrix3d();
            canvasRotation.set(controlAxes.getQuatRotationForCanvas(this));
            Matrix3d inverse = new Matrix3d(canvasRotation);
            inverse.invert();
            Vector3d extent = new Vector3d(imageSeries.getImageSize());
            Vector3d axisX = new Vector3d(extent.x, 0, 0);
            Vector3d axisY = new Vector3d(0, extent.y, 0);
            Vector3d axisZ = new Vector3d(0, 0, extent.z);
            canvasRotation.transform(axisX);
            canvasRotation.transform(axisY);
            canvasRotation.transform(axisZ);

            double axisLength = (Math.abs(axisZ.z) + Math.abs(axisX.z) + Math.abs(axisY.z));
            Vector3d currentCenter = controlAxes.getCenter();
            canvasRotation.transform(currentCenter);
            double currentSlice = currentCenter.z;

            Vector3d clampedPoint = new Vector3d(currentCenter);
            // Pushing z to plus or minus MAX_VALUE, rotating back, clamping to the unit cube and
            // rotating forward again gives the view-space depth of the clamped far point. That
            // depth is used as the deepest and shallowest slice reachable through the current
            // centre.
            clampedPoint.z = Double.MAX_VALUE;
            inverse.transform(clampedPoint);
            clampedPoint.clamp(0, 1);
            canvasRotation.transform(clampedPoint);
            double currentMaxSlice = clampedPoint.z;

            clampedPoint.z = -Double.MAX_VALUE;
            inverse.transform(clampedPoint);
            clampedPoint.clamp(0, 1);
            canvasRotation.transform(clampedPoint);
            double currentMinSlice = clampedPoint.z;

            // Slice numbers run from 0 to axisLength - 1. For a depth of 100 with no rotation and
            // currentSlice 0.5, Math.round(49.5) gives 50; a difference of +1 then gives 51, and
            // newSlice becomes 51 / 99, about 0.515.
            int currentSliceNumber = (int) Math.round(currentSlice * (axisLength - 1));
            int newSliceNumber = currentSliceNumber + difference;
            if (currentSliceNumber == newSliceNumber) {
                return;
            }

            double newSlice = newSliceNumber / (axisLength - 1);
            if (!allowOutofBounds && (newSlice < currentMinSlice || newSlice > currentMaxSlice)) {
                return;
            }
            currentCenter.z = newSlice;
            // canvasRotation is inverted in place here, so any code added after this point sees
            // the inverse.
            canvasRotation.invert();
            canvasRotation.transform(currentCenter);
            currentCenter.clamp(0, 1);
            controlAxes.setCenter(currentCenter);
            controlAxes.refreshAllCanvases();
        } else {
            // Converts the 1-based slice back to a depth clamped to [0,1]. With 10 slices, current
            // slice 5 and a difference of +2, the depth is 6 / 9, about 0.667.
            this.fixedDepth = Math.max(0, Math.min(1, (double) (this.getCurrentSlice() - 1 + difference) / (this.getTotalSlices() - 1)));
            this.repaint();
        }
    }

    /**
     * Gets the canvas' (full-rotation) sizes. Useful when the canvas is rotated
     * around and the sizes returned by {@link ImageSeries#getImageSize()}
     * aren't relevant.
     */
    public Point3d getCanvasSizes() {
        return getCanvasSizes(false);

    }

    /**
     * Gets the canvas' (full-rotation) sizes. Useful when the canvas is rotated
     * around and the sizes returned by {@link ImageSeries#getImageSize()}
     * aren't relevant.
     */
    public Point3d getCanvasSizes(boolean withThickness) {
        Matrix3d canvasRotation = getCanvasRotationMatrix();

        Vector3d extent = withThickness ? new Vector3d(imageSeries.getDimensionMultiplier()) : new Vector3d(imageSeries.getImageSize());
        Vector3d axisX = new Vector3d(extent.x, 0, 0);
        Vector3d axisY = new Vector3d(0, extent.y, 0);
        Vector3d axisZ = new Vector3d(0, 0, extent.z);
        canvasRotation.transform(axisX);
        canvasRotation.transform(axisY);
        canvasRotation.transform(axisZ);

        // Each size is the extent of the rotated box's bounding box along that screen axis. A
        // quarter turn about y of a 512 x 512 x 100 volume gives sizeX 100 and sizeZ 512.
        double sizeX = Math.abs(axisZ.x) + Math.abs(axisX.x) + Math.abs(axisY.x);
        double sizeY = Math.abs(axisZ.y) + Math.abs(axisX.y) + Math.abs(axisY.y);
        double sizeZ = Math.abs(axisZ.z) + Math.abs(axisX.z) + Math.abs(axisY.z);

        // With thickness the multipliers are normalized, so multiplying by the largest size turns
        // them back into pixels.
        if (withThickness) {
            sizeX *= imageSeries.getMaxSize();
            sizeY *= imageSeries.getMaxSize();
            sizeZ *= imageSeries.getMaxSize();
        }

        // Each size is truncated to a whole number before it is returned.
        return new Point3d((int) sizeX, (int) sizeY, (int) sizeZ);
    }

    /**
     * Returns a point with the current slice (ranging from 1 to totalSlices)
     * in x and the total number of slices in y.
     *
     * @return information about the current and total slices.
     */
    private Point getSliceInfo() {
        if (controlAxes == null) {
            boolean renderColumns = fixedAxis == FixedAxis.HorizontalAxis;
            boolean renderRows = fixedAxis == FixedAxis.VerticalAxis;
            int totalSlices = renderRows ? imageSeries.getSliceHeight() : renderColumns ? imageSeries.getSliceWidth() : imageSeries.getSliceCount();
            // Converts the depth back to a 1-based slice. A depth of 0.5 with 10 slices gives
            // Math.round(4.5) + 1 = 6.
            return new Point((int) Math.round(fixedDepth * (totalSlices - 1)) + 1, totalSlices);
        } else {
            final Point3d sizes = getCanvasSizes();
            // Rotation of the control axes will be used.
            Vector3d center = controlAxes.getCenterForCanvas(this, false);
            int zSlice = (int) Math.round(center.z * (sizes.z - 1));
            return new Point(zSlice + 1, (int) sizes.z);
        }
    }

    /**
     * Gets the total number of slices for the current alignment.
     */
    public int getTotalSlices() {
        return getSliceInfo().y;
    }

    /**
     * Gets the current slice (starting at 1) for the current alignment.
     */
    public int getCurrentSlice() {
        return getSliceInfo().x;
    }

    /**
     * Sets the slice to an exact value.
     */
    public void setSlice(int slice) {
        setSlice(slice, false);
    }

    /**
     * Sets the slice to an exact value.
     */
    public void setSlice(int slice, boolean outOfBounds) {
        this.changeSlice(slice - getCurrentSlice(), outOfBounds);
    }

    ///
    /// Private coordinate conversion magic
    ///
    /**
     * This method will convert a coordinates with x, y in screen coordinates
     * into a three-dimensional texture coordinate, which can then be converted
     * to a pixel-block-based representation.
     */
    public Vector3d getTextureCoordinatesForPosition(Point2i position) {
        return getTextureCoordinatesForPosition(position, null);
    }

    /**
     * Like {@link #getTextureCoordinatesForPosition(javax.vecmath.Point2i)}
     * but takes in considerations the texture coordinate z. If previousAxisData
     * is not null, it is used to fill the third coordinate.
     */
    public Vector3d getTextureCoordinatesForPosition(Point2i position, Vector3d previousAxisData) {
        Rectangle imageRect = getImageRect();

        // Generate a 3D point with z = fixedDepth/control axes center. The fixed depth is placed
        // in display space as updateTextureCenter places it: scaled around 0.5 by the fixed
        // axis's multiplier, which the matrix below divides out again.
        Vector3d multiplier = imageSeries.getDimensionMultiplier();
        double depthMultiplier = fixedAxis == FixedAxis.HorizontalAxis ? multiplier.x : fixedAxis == FixedAxis.VerticalAxis ? multiplier.y : multiplier.z;
        Point3d point = new Point3d(
                (double) (position.x - imageRect.x) / imageRect.width,
                (double) (position.y - imageRect.y) / imageRect.height,
                controlAxes == null ? (fixedDepth - 0.5) * depthMultiplier + 0.5 : controlAxes.getCenterForCanvas(this).z);
        if (previousAxisData != null) {
            Point3d previousPoint = new Point3d(previousAxisData);
            // The z of the earlier point is scaled by the slice thickness around 0.5 before it is
            // moved to display space. The final z is unscaled in the same way, so both conversions
            // use the matrix that ignores resolution.
            previousPoint.z = (previousPoint.z - 0.5) * imageSeries.getDimensionMultiplier().z + 0.5;
            getTexturePointToDisplayPointMatrix(true).transform(previousPoint);
            point.z = previousPoint.z;

            getDisplayPointToTexturePointMatrix(true).transform(point);
            point.z = (point.z - 0.5d) / imageSeries.getDimensionMultiplier().z + 0.5d;
        } else {
            getDisplayPointToTexturePointMatrix().transform(point);
        }
        return new Vector3d(point);
    }

    /**
     * Transforms texture coordinates into display coordinates as a Point2i.
     * This method is the opposite of
     * {@link #getTextureCoordinatesForPosition(javax.vecmath.Point2i)}.
     */
    public Point2i getPositionForTextureCoordinates(Vector3d textureCoords) {
        Rectangle imageRect = getImageRect();
        Point3d position = new Point3d(textureCoords);
        getTexturePointToDisplayPointMatrix().transform(position);
        // Pixel positions are truncated toward zero, not rounded.
        return new Point2i((int) (position.x * imageRect.width + imageRect.x), (int) (position.y * imageRect.height + imageRect.y));
    }

    /**
     * Returns the matrix which changes a point coordinates in the control
     * display into a point coordinate on the texture-space, that is: in the
     * range [0,1]. This matrix takes in consideration numerous parameters, such
     * as rotation offset, canvas flipping, etc.
     */
    public Matrix4d getDisplayPointToTexturePointMatrix() {
        return getDisplayPointToTexturePointMatrix(false);
    }

    /**
     * Returns the matrix which changes a point coordinates in the control
     * display into a point coordinate on the texture-space, that is: in the
     * range [0,1]. This matrix takes in consideration numerous parameters, such
     * as rotation offset, canvas flipping, etc.
     *
     * @param ignoreResolution if true, the dimension multiplier scaling is
     * left out.
     */
    public Matrix4d getDisplayPointToTexturePointMatrix(boolean ignoreResolution) {
        /**
         * The idea is to start with a matrix which translates 0.5 on all sides,
         * rotate it using the inverse rotation, and translate it 0.5 on all
         * sides.
         */
        Matrix4d firstTranslation = new Matrix4d();
        firstTranslation.setIdentity();
        firstTranslation.setTranslation(new Vector3d(-0.5, -0.5, -0.5));

        Matrix4d displayRotation = new Matrix4d();
        displayRotation.setIdentity();
        displayRotation.set(new AxisAngle4d(0, 0, 1, -this.rotationOffset));
        if (flippedHorizontally) {
            displayRotation.mul(new Matrix4d(-1, 0, 0, 0,
                    0, 1, 0, 0,
                    0, 0, 1, 0,
                    0, 0, 0, 1));
        }
        if (flippedVertically) {
            displayRotation.mul(new Matrix4d(1, 0, 0, 0,
                    0, -1, 0, 0,
                    0, 0, 1, 0,
                    0, 0, 0, 1));
        }

        Matrix4d axesRotation = new Matrix4d();
        axesRotation.setIdentity();

        if (controlAxes != null) {
            axesRotation.set(controlAxes.getAxisRotationForCanvas(this));
            axesRotation.invert();

            Matrix4d fixupRotation = new Matrix4d();
            fixupRotation.setIdentity();
            fixupRotation.set(new AxisAngle4d(0, 0, 1, -controlAxes.canvasRotationOffset[controlAxes.getIndex(this)]));
            axesRotation.mul(fixupRotation);
        } else if (volumetricRendering) {
            axesRotation.set(volumetricRotation);
            Matrix4d fixupRotation = new Matrix4d();
            fixupRotation.setIdentity();
            // The volumetric path mirrors x to match the x flips applied when rendering in
            // volumetric mode.
            fixupRotation.m00 = -1;
            axesRotation.mul(fixupRotation);
        } else {
            switch (fixedAxis) {
                case HorizontalAxis: {
                    axesRotation.set(new AxisAngle4d(0, 1, 0, -Math.PI / 2d));
                    break;
                }
                case VerticalAxis: {
                    axesRotation.set(new AxisAngle4d(1, 0, 0, -Math.PI / 2d));
                    break;
                }
                // The acquisition axis needs no rotation, so the identity set above is kept.
                case AcquisitionAxis:
            }
        }

        Matrix4d resolutionScaling = new Matrix4d();
        resolutionScaling.setIdentity();

        Vector3d multiplier = imageSeries.getDimensionMultiplier();
        resolutionScaling.m00 = 1 / multiplier.x;
        resolutionScaling.m11 = 1 / multiplier.y;
        resolutionScaling.m22 = 1 / multiplier.z;

        Matrix4d lastTranslation = new Matrix4d();
        lastTranslation.setIdentity();
        lastTranslation.setTranslation(new Vector3d(0.5, 0.5, 0.5));

        // The factors are multiplied on the right, so a point is first centred on the origin, then
        // rotated and flipped for the display, then rotated for the axes or fixed axis, then
        // rescaled by 1/multiplier, and finally moved back to 0.5.
        Matrix4d combinedTransformation = new Matrix4d();
        combinedTransformation.setIdentity();
        combinedTransformation.mul(lastTranslation);

        if (!ignoreResolution) {
            combinedTransformation.mul(resolutionScaling);
        }

        combinedTransformation.mul(axesRotation);
        combinedTransformation.mul(displayRotation);
        combinedTransformation.mul(firstTranslation);
        return combinedTransformation;
    }

    /**
     * Similar to
     * {@link #getDisplayPointToTexturePointMatrix(boolean)
     * } but inverts the
     * result to provide a matrix which converts texture point coordinates into
     * displayCanvas point coordinates.
     */
    public Matrix4d getTexturePointToDisplayPointMatrix() {
        return getTexturePointToDisplayPointMatrix(false);
    }

    /**
     * Similar to
     * {@link #getDisplayPointToTexturePointMatrix(boolean)
     * } but inverts the
     * result to provide a matrix which converts texture point coordinates into
     * displayCanvas point coordinates.
     */
    public Matrix4d getTexturePointToDisplayPointMatrix(boolean ignoreResolution) {
        Matrix4d matrix = getDisplayPointToTexturePointMatrix(ignoreResolution);
        matrix.invert();
        return matrix;
    }

    /**
     * Returns how close this canvas is to the one which generates the control
     * axes. Returns -1 if the vector is perfectly alinged against the
     * "original" vector, 1 it the vector is equal, or any value in-between
     * (e.g. 0.5 if the vector rotates with the control axes with an angle of 60
     * degrees, mathematically speaking).
     */
    public double getProximityToOriginalAxis() {
        if (controlAxes == null) {
            // Proximity to self is always 100%
            return 1;
        }

        Vector3d axis = controlAxes.getCanvasAxis(controlAxes.getIndex(this));
        Vector3d currentRotation = new Vector3d(axis);
        Matrix3d rotationMatrix = new Matrix3d();
        rotationMatrix.set(controlAxes.getRotation());
        rotationMatrix.transform(currentRotation);
        // This is the dot product of the canvas axis before and after the axes rotation. For a
        // unit axis it is the cosine of the angle between them; for example a 60 degree turn gives
        // 0.5.
        return axis.x * currentRotation.x + axis.y * currentRotation.y + axis.z * currentRotation.z;
    }

    /**
     * Gets the pixel coordinates for a given (screen) position in the canvas.
     */
    public Point3i getPixelCoordinatesForPosition(Point2i pos) {
        return normalizedCoordinatesToPixelCoordinates(getTextureCoordinatesForPosition(pos));
    }

    /**
     * Converts normalized coordinates to pixel coordinates.
     */
    public Point3i normalizedCoordinatesToPixelCoordinates(Vector3d vector3d) {
        Point3i output = new Point3i();
        output.x = imageSeries.getSliceWidth() - 1;
        output.y = imageSeries.getSliceHeight() - 1;
        output.z = imageSeries.getSliceCount() - 1;
        // Compound assignment casts the product back to int, which truncates. A width of 512 and x
        // = 0.5 gives 511 * 0.5 = 255.5, stored as 255.
        output.x *= vector3d.x;
        output.y *= vector3d.y;
        output.z *= vector3d.z;
        return output;
    }

    /**
     * These values are mapped by name in switch statements, so their declaration order does not
     * matter.
     */
    public static enum FixedAxis {

        AcquisitionAxis, HorizontalAxis, VerticalAxis
    }

    /**
     * Each name here must have a matching "Default" constant in MappableTexture.
     */
    public static enum MappableSide {

        PositiveX, NegativeX,
        PositiveY, NegativeY,
        PositiveZ, NegativeZ
    };

    public static enum MappableTexture {

        DefaultPositiveX, DefaultNegativeX,
        DefaultPositiveY, DefaultNegativeY,
        DefaultPositiveZ, DefaultNegativeZ
    };

    public static enum MipOption {

        None, Minimum, Maximum, Average
    };

    /**
     * Each character is shifted by direction times ((i * r1 + r2) % 8192), with r1 and r2 the next
     * two longs of a Random seeded from secret.hashCode(). A negative long makes the remainder
     * negative, so each shift lies strictly between -8192 and 8192. The same seed gives the same
     * sequence, so applying direction -1 after direction +1 restores the input: both casts to char
     * wrap modulo 65536 and the wraps cancel.
     */
    private static String transform(String secret, String input, int direction) {
        Random random = new Random(secret.hashCode());
        final int multiplier = 8192;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            builder.append((char) (input.charAt(i) + (direction * ((i * random.nextLong() + random.nextLong()) % multiplier))));
        }
        return builder.toString();
    }

    /**
     * The resource named by the second argument is tried first, and its text is passed through
     * transform with the first argument as the seed string. If that resource is absent, the plain
     * resource is read and direction is forced to 0, so its text is returned unchanged.
     */
    private static String loadShaderSource(String name, String secret, int direction) {
        InputStream stream = ImageSeries.class.getResourceAsStream(secret);
        if (stream == null) {
            stream = ImageSeries.class.getResourceAsStream(name);
            direction = 0;
        }
        // The "\\A" delimiter makes Scanner return the whole stream as one token. If neither
        // resource exists, the result is an empty string. An existing but empty resource makes
        // next() throw NoSuchElementException.
        String outputValue = stream == null ? ""
                : new Scanner(stream, "UTF-8").useDelimiter("\\A").next();
        if (direction != 0) {
            // The seed here is the plain resource name and the direction is always -1, whatever
            // value the caller passed.
            outputValue = transform(name, outputValue, -1);
        }
        return outputValue;
    }
}
