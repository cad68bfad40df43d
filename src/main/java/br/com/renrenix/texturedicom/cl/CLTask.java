/*
 * Base for OpenCL jobs on a canvas's volume. work() collects the parent series, or one series per
 * frame when frameControl is set. For each one it runs clWork on the OpenGL thread, surrounded by
 * CLManager initialize and release and by timing output. The first exception stops the loop and is
 * rethrown unchecked to the caller.
 */
package br.com.renrenix.texturedicom.cl;

import br.com.renrenix.texturedicom.ImageSeries;
import br.com.renrenix.texturedicom.TextureImageCanvas;

import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLProgram;
import com.jogamp.opencl.gl.CLGLContext;
import com.jogamp.opengl.Threading;

import java.util.LinkedList;
import java.util.List;

/**
 * A task to be executed using CL.
 *
 */
public abstract class CLTask {
    
    /**
     * Shared with subclasses, which read it both in their constructors and in clWork.
     */
    protected final TextureImageCanvas canvas;
    
    public CLTask(TextureImageCanvas canvas) {
        this.canvas = canvas;
    }
    
    /**
     * Do a <code>round up</code> operation of size 
     * @param local the local work size
     * @param global the global size to round up
     * @return the rounded up result
     */
    protected static final int roundUp(int local, int global) {
        // With local 256 and global 1000, r is 232 and the result is 1000 + 256 - 232 = 1024; a
        // global of 512 stays 512. local must not be zero.
        int r = global % local;
        if(r == 0) {
            return global;
        } else {
            return global + local - r;
        }
    }
    
    /**
     * Do the work
     */
    public final void work() {
        // The request is dropped with only a message; no exception reaches the caller.
        if (!CLManager.getInstance().isOpenCLSupported()) {
            System.err.println("Unable to use OpenCL - ignoring request");
            return;
        }
        final String taskName = this.getClass().getSimpleName();
        
        List<ImageSeries> imageSeriesList = new LinkedList<ImageSeries>();
        if(canvas.frameControl == null) {
            imageSeriesList.add(canvas.getParentImageSeries());
        } else {
            // Frames are numbered from 1 through getTotalFrames inclusive.
            for (int currentFrame = 1; currentFrame <= canvas.frameControl.getTotalFrames(); currentFrame++) {
                imageSeriesList.add(canvas.frameControl.getImageSeriesForFrame(currentFrame));
            }
            
        }
        // A one-element array lets the anonymous Runnable hand an exception back to this loop,
        // since captured locals cannot be reassigned.
        final Exception[] ex = new Exception[] { null };
        
        for (final ImageSeries imageSeries : imageSeriesList) {
            // The true argument makes the call wait for the runnable, so ex[0] is already set when
            // it is checked below.
            Threading.invoke(true, new Runnable() {
                @Override
                public void run() {
                try {
                    long t = System.nanoTime();
                    String frameInfo = (canvas.frameControl == null ? "" : " (frame "+canvas.frameControl.getFrameForImageSeries(imageSeries)+" of "+canvas.frameControl.getTotalFrames()+") ");
                    System.out.println(taskName+" starting execution"+frameInfo+"...");

                    // Called before clWork. release() in the finally block runs even when clWork
                    // throws.
                    CLManager.getInstance().initialize();
                    
                    CLTask.this.clWork(CLManager.getInstance().getCLContext(), CLManager.getInstance().getDevice(), CLManager.getInstance().getProgram(), imageSeries);

                    t = System.nanoTime() - t;
                    // Nanoseconds divided by 1,000,000 give milliseconds.
                    System.out.println(taskName+" execution time"+frameInfo+": "+t / 1000000l+"ms");
                } catch (Exception e) {
                    System.err.println("Unable to execute OpenCL task: "+e);
                    ex[0] = e;
                    e.printStackTrace();
                } finally {
                    // Release runs after each series, so every frame gets its own initialize and
                    // release pair.
                    CLManager.getInstance().release();
                }
                }
            }, null);
            
            // Processing stops at the first failing series; later frames are not run.
            if (ex[0] != null) {
                throw rethrow(ex[0]);
            }
        }
    }
    
    /**
     * Do work with OpenCL
     */
    protected abstract void clWork(CLGLContext context, CLDevice clDevice, CLProgram clProgram, ImageSeries imageSeries);
    
    /**
     * Rethrows the given throwable unchanged, without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception escapes undeclared; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
    
}
