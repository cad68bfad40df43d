/*
 * Updates the computing texture from a selection of at least three canvas points. It copies the
 * current computing texture into a buffer and uploads the points converted to canvas pixels. It
 * also uploads the first two rows of a texel-to-canvas matrix, then runs SelectionMark2D once per
 * voxel. The buffer is then written back into the computing texture. The constructor makes sure a
 * computing texture exists by running CLClearComputingTexture first when none is held.
 */
package br.com.renrenix.texturedicom.cl;

import br.com.renrenix.texturedicom.ImageSeries;
import br.com.renrenix.texturedicom.TextureImageCanvas;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;
import com.jogamp.opencl.gl.CLGLContext;
import com.jogamp.opencl.gl.CLGLTexture3d;
import com.jogamp.opengl.GL2;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Marking the selected region using OpenCL
 */
public class CLSelectionMark2D extends CLTask{

    /**
     * Create a task to mark (in the computing texture) the selected region.
     * @param canvas the canvas to get the image series from
     */
    public CLSelectionMark2D(TextureImageCanvas canvas) {
        super(canvas);
        
        // With fewer than three points no preparation is done; clWork checks the same count again
        // and only prints a message.
        if (canvas.getSelectedPoints().size() < 3) {
            return;
        }
        
        // A full CLClearComputingTexture task runs now; if it throws, the exception is dropped and
        // construction simply ends.
        if (!canvas.getParentImageSeries().getTextureData().isHoldingComputingTexture()) {
            try {
                new CLClearComputingTexture(canvas).work();
            } catch(Exception ex) {
                return;
            }
        }
    }

    @Override
    protected void clWork(CLGLContext context, CLDevice clDevice, CLProgram clProgram, ImageSeries imageSeries) {
        if (canvas.getSelectedPoints().size() < 3) {
            System.err.println("CLSelectionMark2D is unable to run with less than 3 selected points");
            return;
        }
        
        imageSeries.getTextureData().initializeComputingTexture();
        CLGLTexture3d texture = context.createFromGLTexture3d(GL2.GL_TEXTURE_3D, imageSeries.getTextureData().getTextureId(), 0, CLMemory.Mem.READ_ONLY);
        CLGLTexture3d computingTexture = context.createFromGLTexture3d(GL2.GL_TEXTURE_3D, imageSeries.getTextureData().getComputingTextureId(), 0, CLMemory.Mem.WRITE_ONLY);
        
        int computingTextureSize = texture.getWidth() * texture.getHeight() * texture.getDepth();
        CLBuffer<ByteBuffer> computingTextureBuffer1 = (CLBuffer<ByteBuffer>) context.createBuffer(computingTextureSize, CLMemory.Mem.READ_WRITE);
        
        CLCommandQueue commandQueue = clDevice.createCommandQueue();
        int localWorkSize = Math.min(clDevice.getMaxWorkGroupSize(), 256);
        
        commandQueue.putAcquireGLObject(texture);
        commandQueue.putAcquireGLObject(computingTexture);
        
        // The buffer starts from the texture's current content, so the kernel works on top of
        // earlier results rather than a blank volume.
        commandQueue.putCopyImageToBuffer(computingTexture, computingTextureBuffer1);
        commandQueue.putReleaseGLObject(computingTexture);
        
        CLKernel selectionMark = clProgram.createCLKernel("SelectionMark2D");
        selectionMark.putArg(texture).putArg(computingTextureBuffer1).putArg(computingTextureSize);
        
        // Two ints per point, so four points need 8 ints; the count passed next is this int count,
        // not the point count.
        CLBuffer<IntBuffer> pointsBuffer = context.createIntBuffer(canvas.getSelectedPoints().size() * 2, CLMemory.Mem.READ_ONLY);
        selectionMark.putArg(pointsBuffer);
        selectionMark.putArg(canvas.getSelectedPoints().size() * 2);
        Matrix4d textureToDisplay = canvas.getTexturePointToDisplayPointMatrix();
        Point3d canvasSizes = canvas.getCanvasSizes();
        for (Vector3d v : (List<Vector3d>) canvas.getSelectedPoints()) {
            Point3d p = new Point3d(v);
            textureToDisplay.transform(p);
            // Coordinates are truncated to int; a display point (0.5, 0.25) on an 800x600 canvas
            // becomes (400, 150).
            pointsBuffer.getBuffer().put((int)(p.x * canvasSizes.x)).put((int)(p.y * canvasSizes.y));
        }
        
        // Rewound so putWriteBuffer uploads from the first element.
        pointsBuffer.getBuffer().rewind();
        
        // Builds texelToCanvas = S(canvas) * textureToDisplay * S(1/texture size). A texel index is
        // normalised first, then transformed, then scaled to canvas pixels.
        Matrix4d texelToCanvas = new Matrix4d();
        texelToCanvas.setIdentity();
        Matrix4d scaleMat = new Matrix4d();
        scaleMat.setIdentity();
        scaleMat.m00 = canvasSizes.x;
        scaleMat.m11 = canvasSizes.y;
        scaleMat.m22 = canvasSizes.z;
        // A texel x of 256 in a 512-wide texture becomes 0.5 before textureToDisplay is applied.
        texelToCanvas.mul(scaleMat);
        texelToCanvas.mul(textureToDisplay);
        scaleMat.m00 = 1.0 / texture.width;
        scaleMat.m11 = 1.0 / texture.height;
        scaleMat.m22 = 1.0 / texture.depth;
        texelToCanvas.mul(scaleMat);
        
        // Only rows 0 and 1 are sent, row-major, eight floats giving canvas x and y; the z and w
        // rows are not uploaded.
        CLBuffer<FloatBuffer> matBuffer = context.createFloatBuffer(8, CLMemory.Mem.READ_ONLY);
        selectionMark.putArg(matBuffer);
        for (int i = 0; i < 2; i++) 
            for (int j = 0; j < 4; j++) 
                matBuffer.getBuffer().put((float) texelToCanvas.getElement(i, j));
        matBuffer.getBuffer().rewind();
        
        // Blocking writes, so both buffers hold their data before the kernel is enqueued.
        commandQueue.putWriteBuffer(pointsBuffer, true);
        commandQueue.putWriteBuffer(matBuffer, true);
        
        // One work item per voxel, rounded up to whole work groups.
        commandQueue.put1DRangeKernel(selectionMark, 0, CLTask.roundUp(localWorkSize, computingTextureSize), localWorkSize);
        
        commandQueue.putReleaseGLObject(texture);
        commandQueue.putAcquireGLObject(computingTexture);
        
        commandQueue.putCopyBufferToImage(computingTextureBuffer1, computingTexture);
        
        commandQueue.putReleaseGLObject(computingTexture);
        
        context.getCL().clFinish(commandQueue.getID());
    }
    
}
