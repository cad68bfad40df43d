package br.com.renrenix.texturedicom.rendering;

import br.com.renrenix.texturedicom.ImageSeries;
import br.com.renrenix.texturedicom.TextureImageCanvas;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.Threading;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureData;

import java.awt.Dimension;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple2i;
import javax.vecmath.Tuple4i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * A RenderHelper object can render frames outside of the event dispatch thread.
 * It copies an input TextureImageCanvas to find out what the current
 * rendering settings and textures are, then renders frames into a texture
 * attached to a framebuffer object.
 */
public class RenderHelper
{
    private TextureImageCanvas imageCanvas; /* the actual canvas used to render */
    private RenderResultListener listener;
    private boolean renderAsRaw;
    /** A multiplier to the current size settings used on the parent imageCanvas */
    public double sizeMultiplier = 1.00;
    
    /**
     * Holds the quaternion object the canvas had at load time. renderFrames assigns a fresh
     * quaternion every frame, so this one is never mutated.
     */
    private Quat4d baseRotation; /* rotation preset when loadParameters was called */
    private int baseLevel; /* windowing parameters set on loadParameters */
    private int baseWindow;
    
    private int currentFrame; /* the current frame which renderTexture() is working on, being n of totalFrames */
    private int totalFrames;
    private double progress; /* This is the current progress, going between 0 and 1 */
    private volatile boolean cancelRequested = false; /* this is set to true from outside to request the render to be canceled */
    private volatile boolean busy = false; /* a flag to indicate if the helper is busy rendering 3D content. */
    private boolean frameDelivered; /* set, under the waiter's lock, once the waiter's frame reached the listener or failed */
    
    public double getProgress()
    {
        return progress;
    }
    
    public void requestCancel()
    {
        cancelRequested = true;
    }
    
    public boolean isBusyRendering()
    {
        return busy;
    }
    
    public RenderHelper(TextureImageCanvas origin, RenderResultListener l)
    {
        this(origin, l, false);
    }
    
    /**
     * Builds a helper to be used with a given texture image canvas;
     * It can also build a helper that renders in the raw format of the parent image series.
     * @param origin the canvas whose settings are copied
     * @param l the listener receiving results and exceptions
     * @param asRaw whether to render in the raw format of the image series
     */    
    public RenderHelper(TextureImageCanvas origin, RenderResultListener l, final boolean asRaw)
    {
        listener = l;
        renderAsRaw = asRaw;
        try
        {
            imageCanvas = new TextureImageCanvas(origin);
            // Blocks until shader setup has run on the OpenGL thread against the shared context.
            // Failures there are only printed and are never sent to the listener.
            Threading.invoke(true, new Runnable()
            {
               public void run() 
               {
                   try
                   {
                        GLContext con = ImageSeries.getOrCreateSharedGlContext();
                        con.makeCurrent();
                        imageCanvas.initShaders(con.getGL().getGL2());
                        con.release();
                   } 
                   catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
               }
            }, null);
            
        }
        catch (Exception ex)
        {
            l.onRenderException(ex);
            ex.printStackTrace();
        }
        
        // This runs after the copy, so the base rotation and windowing are read from the copy,
        // which starts from the origin's values.
        loadParameters(origin);
        
    }
    
    /**
     * Gets the TextureImageCanvas that can be used to change the 
     * parameters for the helper to render.
     * @return the canvas used for rendering
     */
    public TextureImageCanvas getParametersCanvas()
    {
        return imageCanvas;
    }
    
    /**
     * Sets up the "shadow" canvas for rendering, disabling graphical elements,
     * and stores its current rotation and windowing as the base parameters.
     * @param origin the parent canvas
     */
    public void loadParameters(TextureImageCanvas origin)
    {
        
        imageCanvas.hideGraphicalElements = true;
        imageCanvas.volumetricShadowing = true;
        
        imageCanvas.volumetricBackgroundColor = new Vector3f(0, 0, 0);
        imageCanvas.renderAsRaw = renderAsRaw;
        
        // Later frames offset rotation and windowing from these values instead of building on the
        // previous frame.
        baseRotation = imageCanvas.volumetricRotation;
        baseLevel = imageCanvas.windowingLevel;
        baseWindow = imageCanvas.windowingWindow;
        
    }
    
    /**
     * Renders a set of frames by using the parameters defined by start and final arguments.
     * NOTICE: While this function renders multiple frames, it does so sequentially 
     * rather than in parallel. IF YOU WISH TO USE ONLY ONE FRAME,
     * YOU MAY USE RENDERFRAME INSTEAD. 
     */
    public void renderFrames(final int frames, final int frameCycles, final Vector3d rotAxis, final int rotations, final Tuple4i windowing, final int windowCycles, final Tuple2i quality, final int qualityCycles)
    {
        // Unlike renderFrame, a rejected request here is also reported to the listener.
        if(busy)
        {
            listener.onRenderException( new Exception("RenderHelper is still busy rendering; ignoring request"));
            System.err.println("RenderHelper is still busy rendering; ignoring request");
            return;
        }
            
        
        busy = true;
        cancelRequested = false; /* just in case */
        progress = 0;
        
        // A separate thread drives the frames, so this method returns at once. Each frame's GL
        // work still runs on the OpenGL thread.
        new Thread ()
        {
            @Override
            public void run()
            {
                super.run();
                for(int current = 0; current < frames; current++)
                {
                    // fraction is the share of the sequence done, in [0, 1). Every animated
                    // parameter depends on it, so the last frame stops one step short of a full
                    // cycle.
                    double fraction = (double)current / frames;
                    if(frameCycles > 0 && imageCanvas.frameControl != null)
                    {
                        // The frame index is 1-based and the fractional part blends neighbouring
                        // frames. With 10 frames, frameCycles 1 and 5 series frames, current 3
                        // gives fraction 0.3, prop 2.5, frame 2 and blend 0.5.
                        double prop = fraction * frameCycles * imageCanvas.frameControl.getTotalFrames()+1.0;
                        imageCanvas.currentFrame = (int)Math.floor(prop);
                        imageCanvas.texMixBlend = prop - imageCanvas.currentFrame;
                        // Wraps the index back into 1..total after several cycles. The blend was
                        // taken before wrapping, so wrapping does not change it.
                        while(imageCanvas.currentFrame > imageCanvas.frameControl.getTotalFrames())
                        {
                            imageCanvas.currentFrame -= imageCanvas.frameControl.getTotalFrames();
                           
                        }
                    }
                    if(rotAxis != null)
                    {
                        // The angle runs from 0 up to just below rotations full turns.
                        AxisAngle4d rot = new AxisAngle4d(rotAxis, fraction * Math.PI * 2 * rotations);
                        Quat4d rq = new Quat4d();
                        rq.set(rot);
                        // A new quaternion is built and then multiplied by the base. The rotation
                        // is therefore relative to the load-time orientation, and baseRotation
                        // stays unchanged.
                        imageCanvas.volumetricRotation = new Quat4d(rq);
                        imageCanvas.volumetricRotation.mul(baseRotation);
                    }
                    if(windowing != null)
                    {
                        // The sine term maps to [0, 1], so the level offset swings between
                        // windowing.x and windowing.y, and the window offset between z and w. With
                        // x -100, y 100 and one cycle, fraction 0 gives base+0 and fraction 0.25
                        // gives base+100.
                        imageCanvas.windowingLevel = (int)(baseLevel + windowing.x+ (((Math.sin(fraction * Math.PI * 2 * windowCycles))+1)/2) * (windowing.y - windowing.x));
                        imageCanvas.windowingWindow = (int)(baseWindow + windowing.z + (((Math.sin(fraction * Math.PI * 2 * windowCycles))+1)/2) * (windowing.w - windowing.z));
                    }
                    if(quality != null)
                    {
                        // Unlike windowing, quality swings between quality.x and quality.y as
                        // absolute values, not as offsets.
                        imageCanvas.volumetricQuality = (int)(quality.x + (((Math.sin(fraction * Math.PI * 2 * qualityCycles))+1)/2) * (quality.y - quality.x));
                    }
                    
                    System.out.println("Rendering frame " + (current+1) + " of " + frames + "...");
                    
                    // This thread is passed as the waiter. The OpenGL task notifies it once the
                    // listener has received the result or the frame has failed.
                    frameDelivered = false;
                    renderAndNotify(current+1, frames, this);
                
                    // Blocks until that notify, so frames are rendered one at a time. The frame may
                    // already be delivered, when the OpenGL task ran on this thread (MT threading).
                    synchronized(this)
                    {
                        try {
                            while(!frameDelivered) this.wait();
                        }
                        catch (InterruptedException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    
                    // Cancel is only checked between frames here. renderTexture also checks it
                    // between tiles.
                    if(cancelRequested)
                    {
                        listener.onRenderException(new Exception("Rendering of multiple frames canceled"));
                        System.out.println("Rendering of multiple frames canceled");
                        break;
                    }
                    
                    
                }
                // Cleared only once the loop has finished or been canceled.
                busy = false;
            }
                
            
        } .start();
        
    }
    
    /**
     * Requests the current frame to be rendered.
     */
    public void renderFrame()
    {
        if(busy)
        {
            System.err.println("RenderHelper is still busy rendering; ignoring request");
            return;
        }
            
        
        busy = true;
        progress = 0;
        cancelRequested = false; /* just in case */
        // There is no waiter, so the OpenGL task clears busy itself.
        renderAndNotify(1, 1, null);
    }
    
    private void renderAndNotify(final int frame, final int total, final Thread waiter)
    {
        // Stored for the progress calculation inside renderTexture.
        currentFrame = frame;
        totalFrames = total;
        // Queued without waiting, so the caller returns before the frame is rendered.
        Threading.invoke(false, new Runnable()
        {
           public void run()
           {
            try {
                    GLContext con = ImageSeries.getOrCreateSharedGlContext();
                    RenderResult result = renderTexture(con);
                    // null when the framebuffer was incomplete, which renderTexture has reported
                    if(result == null) return;
                    result.frame = frame;
                    result.totalFrames = total;
                    // The listener runs with the shared context current so it can read the
                    // texture. The texture is destroyed as soon as the listener returns, so any
                    // data must be copied inside the callback.
                    con.makeCurrent();
                    listener.onRenderResultReceived(result);
                    result.discard(con.getGL().getGL2());
                    con.release();
                } 
                catch (Exception ex)
                {
                    listener.onRenderException(ex);
                    ex.printStackTrace();
                }
                finally
                {
                    // A failed frame also ends, so the sequence goes on and the helper is freed.
                    if(waiter != null)
                    {
                        synchronized(waiter)
                        {
                            frameDelivered = true;
                            waiter.notify();
                        }
                    }
                    else
                    {
                        if(total == 1) busy = false;
                        /* waiter is null when renderAndNotify is called from within renderFrame;
                         * this means the operation is also over. */
                    }
                }
           }
        }, null);
    }
    
    /**
     * Renders one frame into a new texture through a framebuffer object. Runs on the OpenGL thread
     * and returns null if the framebuffer is incomplete.
     */
    private RenderResult renderTexture(GLContext con)
    {
        long timer = System.nanoTime();
        
        Dimension origSize = new Dimension(imageCanvas.getSize());
        // Zoom is scaled with the size so the image fills the same share of the larger target. For
        // example, 512x400 at multiplier 2 renders at 1024x800 with double zoom. Both are restored
        // at the end.
        imageCanvas.setSize( (int)(origSize.width*sizeMultiplier),  (int)(origSize.height*sizeMultiplier));
        double origZoom = imageCanvas.getZoom();
        imageCanvas.setZoom(origZoom*sizeMultiplier);        
        
        con.makeCurrent();
        GL2 gl = con.getGL().getGL2();
        
        int outIntFormat = GL.GL_RGBA;
        // Raw output uses the series' own texture formats instead of 8-bit RGBA.
        if(renderAsRaw) outIntFormat = imageCanvas.getParentImageSeries().getTextureData().getGLTextureInternalFormat();
        
        int outPixFormat = GL.GL_RGBA;
        if(renderAsRaw) outPixFormat = imageCanvas.getParentImageSeries().getTextureData().getGLColorFormat();
        
        int outPixType = GL.GL_UNSIGNED_BYTE;
        if(renderAsRaw) outPixType = imageCanvas.getParentImageSeries().getTextureData().getGLTextureType();
        
        
        
        // No initial buffer is given, so the texture storage is allocated and left for the render
        // to fill.
        TextureData data = new TextureData(gl.getGLProfile(),
                    outIntFormat/*internalFormat*/, imageCanvas.getWidth(), imageCanvas.getHeight(),
                    0/*border*/, outPixFormat, outPixType, false, false, false, null, null);

       Texture outTex = new Texture(gl, data);
       outTex.bind(gl);
       
       gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
       gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
       
       
       /* frame buffer object with single texture as output for now */
       int[] fbos = new int[1];
       gl.glGenFramebuffers(1, fbos, 0);
       gl.glBindFramebuffer(GL2.GL_DRAW_FRAMEBUFFER, fbos[0]);

       gl.glFramebufferTexture2D(GL2.GL_DRAW_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0,
                                        GL.GL_TEXTURE_2D, outTex.getTextureObject(gl), 0);      
       
       gl.glDrawBuffers(1, new int[] {GL2.GL_COLOR_ATTACHMENT0}, 0);
       
       // An incomplete framebuffer aborts the frame, undoing what was set up above, and its status
       // is reported to the listener in hex.
       if(gl.glCheckFramebufferStatus(GL2.GL_FRAMEBUFFER) != GL2.GL_FRAMEBUFFER_COMPLETE)
       {
           String err = "Framebuffer error: " + String.format("%05X", gl.glCheckFramebufferStatus(GL2.GL_FRAMEBUFFER));
           listener.onRenderException(new Exception(err));
           System.err.println(err);
           gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
           gl.glDeleteFramebuffers(1, fbos, 0);
           outTex.destroy(gl);
           con.release();
           imageCanvas.setSize(origSize);
           imageCanvas.setZoom(origZoom);
           return null;
       }
            
       gl.glMatrixMode(GL2.GL_PROJECTION);
       gl.glLoadIdentity();
       
       // For RGBA output the y axis is flipped so that row 0 is at the top, as in AWT. Raw output
       // keeps OpenGL's bottom-up order.
       gl.glOrtho(0, imageCanvas.getWidth(), renderAsRaw ? 0 : imageCanvas.getHeight(), 
               renderAsRaw ? imageCanvas.getHeight() : 0,
               -Math.max(imageCanvas.getWidth(), imageCanvas.getHeight()),  Math.max(imageCanvas.getWidth(), imageCanvas.getHeight()));
       
       gl.glMatrixMode(GL2.GL_MODELVIEW);
       gl.glLoadIdentity();
       
       gl.glViewport(0, 0, imageCanvas.getWidth(), imageCanvas.getHeight());
       
       /* perform rendering in scissored tiles, updating the progress after each one */
       int base = 10;
       // Tile size is truncated, so the loops run base+1 tiles per axis to cover the remainder. A
       // width of 1005 gives 100-pixel tiles, and the eleventh tile starts at 1000.
       int tileWidth = imageCanvas.getWidth()/base;
       int tileHeight = imageCanvas.getHeight()/base;
       
       
       gl.glEnable(GL.GL_SCISSOR_TEST);
       for(int x = 0; x < base+1; x++)
       {
           for(int y = 0; y < base+1; y++)
           {
               int left = x*tileWidth, bottom = y*tileHeight, width = tileWidth, height = tileHeight;
               gl.glScissor(left, bottom, width, height);
               // The whole scene is drawn each time; the scissor limits the writes to the current
               // tile.
               imageCanvas.render(gl, imageCanvas.getWidth(), imageCanvas.getHeight());
               // Waits for the GPU so that progress reflects finished work.
               gl.glFinish();
               // Progress spans the whole sequence. Frame 2 of 4 after tile 61 of 121 gives 0.25 +
               // 61/121 × 0.25 ≈ 0.376.
               progress = (double)(currentFrame-1)/totalFrames + (double)(x*(base+1) + y+1)/((base+1)*(base+1)) * (1.0/totalFrames);
               if(cancelRequested) 
               {
                   listener.onRenderException(new Exception("Frame render canceled"));
                   System.out.println("Frame render canceled");
                   // Leaves both loops. The partly drawn texture is still returned and delivered.
                   x = y = base+1; /* break out */
               }
           }           
        }
       
       gl.glDisable(GL.GL_SCISSOR_TEST);
       
       // Unbinds so that later rendering on the shared context goes to the default framebuffer.
       gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
       // The texture outlives the framebuffer, which is only needed for this frame.
       gl.glDeleteFramebuffers(1, fbos, 0);
       
       gl.glFinish();
       
       con.release();
       
       imageCanvas.setSize(origSize);
       imageCanvas.setZoom(origZoom);
       
       // Converts nanoseconds to milliseconds.
       timer = (System.nanoTime() - timer)/1000000;
       System.out.println ("Frame render time: " + timer + "ms");
      
       return new RenderResult(outTex, outPixType, imageCanvas.getParentImageSeries().getTextureData().getFormat(), imageCanvas.getParentImageSeries().getTextureData().getGLColorFormat(), 
               imageCanvas.getParentImageSeries().getTextureData().getBytesPerPixel());
    }
    
}
