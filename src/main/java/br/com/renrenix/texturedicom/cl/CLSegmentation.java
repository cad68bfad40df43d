/*
 * Region-grows a segmentation on the GPU from a seed voxel. It reads the seed's texel value,
 * clears the result buffer and a counter, and puts the seed's linear index into a point list. It
 * then runs the Segmentation kernel pass after pass, reading back after each pass how many points
 * the next pass must test. When that count reaches zero, the result buffer is copied into the
 * computing texture. The source texture stays acquired for the whole loop and is released before
 * the computing texture is acquired for that copy.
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
import java.nio.IntBuffer;

/**
 * Segment the texture using seed
 */
public class CLSegmentation extends CLTask{

    /**
     * Seed voxel coordinates, kept inside the series bounds by the constructor; they feed
     * GetTextureValue directly and form the seed's linear index.
     */
    private int seedX;
    private int seedY;
    private int seedZ;
    /**
     * Passed unchanged as argument 7 of the Segmentation kernel.
     */
    private float threshold;
    
    /**
     * Create a task to segment the texture with OpenCL, starting at a seed point
     * @param canvas the canvas to get the image series from
     * @param x the x position
     * @param y the y position
     * @param z the z position
     * @param threshold the threshold passed to the segmentation kernel
     */
    public CLSegmentation(TextureImageCanvas canvas, int x, int y, int z, float threshold) {
        super(canvas);
        // The seed is clamped to 0 .. slice width - 1 here, and likewise to the last row and the
        // last slice below.
        seedX = Math.min(canvas.getParentImageSeries().getSliceWidth() - 1, Math.max(0, x));
        seedY = Math.min(canvas.getParentImageSeries().getSliceHeight() - 1, Math.max(0, y));
        seedZ = Math.min(canvas.getParentImageSeries().getSliceCount() - 1, Math.max(0, z));
        this.threshold = threshold;
    }
    
    @Override
    protected void clWork(CLGLContext context, CLDevice clDevice, CLProgram clProgram, ImageSeries imageSeries) {
        // Counts passes; its parity decides which point buffer is read and which is written.
        int pass = 0;
        // Runs before the computing texture id is read on the next lines.
        imageSeries.getTextureData().initializeComputingTexture();
        CLGLTexture3d texture = context.createFromGLTexture3d(GL2.GL_TEXTURE_3D, imageSeries.getTextureData().getTextureId(), 0, CLMemory.Mem.READ_ONLY);
        CLGLTexture3d computingTexture = context.createFromGLTexture3d(GL2.GL_TEXTURE_3D, imageSeries.getTextureData().getComputingTextureId(), 0, CLMemory.Mem.WRITE_ONLY);
        
        // Voxel count, used as the byte size of the result buffer and as the element count given
        // to the clear kernel.
        int computingTextureSize = texture.getWidth() * texture.getHeight() * texture.getDepth();
        CLBuffer<ByteBuffer> computingTextureBuffer1 = (CLBuffer<ByteBuffer>) context.createBuffer(computingTextureSize, CLMemory.Mem.READ_WRITE);
        // Both point buffers get the same byte size so either can be input or output; a
        // 512x512x100 volume gives (512+512+100)*4*200 = 899,200 bytes.
        CLBuffer<ByteBuffer> changedPointBuffer0 = (CLBuffer<ByteBuffer>) context.createBuffer((texture.getWidth()+texture.getHeight()+texture.getDepth()) * 4 * 200, CLMemory.Mem.READ_WRITE);
        CLBuffer<ByteBuffer> changedPointBuffer1 = (CLBuffer<ByteBuffer>) context.createBuffer((texture.getWidth()+texture.getHeight()+texture.getDepth()) * 4 * 200, CLMemory.Mem.READ_WRITE);
        CLBuffer<IntBuffer> changedCountBuffer = context.createIntBuffer(1, CLMemory.Mem.READ_WRITE);
        // Four bytes that GetTextureValue fills from the seed texel; later passed to Segmentation
        // as argument 6.
        CLBuffer<ByteBuffer> textureValueBuffer = (CLBuffer<ByteBuffer>) context.createBuffer(4, CLMemory.Mem.READ_WRITE);
        
        CLCommandQueue commandQueue = clDevice.createCommandQueue();
        // Work groups are capped at 256 items and at the device maximum, and every global size
        // below is rounded up to a multiple of this.
        int localWorkSize = Math.min(clDevice.getMaxWorkGroupSize(), 256);
        
        commandQueue.putAcquireGLObject(texture);
        
        CLKernel getTextureValue = clProgram.createCLKernel("GetTextureValue");
        getTextureValue.putArg(texture).putArg(textureValueBuffer).putArg(seedX).putArg(seedY).putArg(seedZ);
        commandQueue.put1DRangeKernel(getTextureValue, 0, 1, 1);
        
        CLKernel clearBufferKernel = clProgram.createCLKernel("ClearUShortBuffer");
        clearBufferKernel.putArg(computingTextureBuffer1).putArg(computingTextureSize);
        // Global size is rounded up, so with 256 local items and 1000 voxels it is 1024 work
        // items.
        commandQueue.put1DRangeKernel(clearBufferKernel, 0, CLTask.roundUp(localWorkSize, computingTextureSize), localWorkSize);
        
        CLKernel clearChangedCountBufferKernel = clProgram.createCLKernel("ClearIntBuffer");
        clearChangedCountBufferKernel.putArg(changedCountBuffer).putArg(1);
        commandQueue.put1DRangeKernel(clearChangedCountBufferKernel, 0, 1, 1);        
        
        CLKernel segmentationInit = clProgram.createCLKernel("SegmentationInit");
        // Linear index x + y*w + z*w*h; seed (10, 20, 3) in a 512x512 volume gives 10 + 10240 +
        // 786432 = 796682.
        segmentationInit.putArg(changedPointBuffer0).putArg(seedX + seedY * texture.getWidth() + seedZ * texture.getWidth() * texture.getHeight());
        commandQueue.put1DRangeKernel(segmentationInit, 0, 1, 1);
        
        CLKernel segmentation = clProgram.createCLKernel("Segmentation");
        // Arguments 2, 3 and 5 change each pass, so they are set inside the loop.
        segmentation.setArg(0, texture).setArg(1, computingTextureBuffer1).setArg(4, changedCountBuffer)
                .setArg(6, textureValueBuffer).setArg(7, threshold);
        
        // the point buffers are swapped on every pass until no point changes
        int pointsToTest = 1;
        while (pointsToTest > 0) {
            // get() below moves the position to 1; without this rewind the next get() on the
            // one-int buffer would underflow.
            changedCountBuffer.getBuffer().rewind();
            // The counter is zeroed before every pass so it holds only that pass's count.
            commandQueue.put1DRangeKernel(clearChangedCountBufferKernel, 0, 1, 1);        

            // Even passes read buffer 0 and write buffer 1, odd passes swap them; pass 0 therefore
            // reads the list that SegmentationInit filled.
            segmentation.setArg(2, pass%2 == 0 ? changedPointBuffer0 : changedPointBuffer1);
            segmentation.setArg(3, pass%2 == 0 ? changedPointBuffer1 : changedPointBuffer0);
            segmentation.setArg(5, pointsToTest);
            commandQueue.put1DRangeKernel(segmentation, 0, CLTask.roundUp(localWorkSize, pointsToTest), localWorkSize);

            // Blocking read, so the count is on the host before the loop condition tests it.
            commandQueue.putReadBuffer(changedCountBuffer, true);
            pointsToTest = changedCountBuffer.getBuffer().get();

            pass++;
        }
        
        // The source texture is handed back to GL before the computing texture is taken for the
        // copy.
        commandQueue.putReleaseGLObject(texture);
        commandQueue.putAcquireGLObject(computingTexture);
        
        commandQueue.putCopyBufferToImage(computingTextureBuffer1, computingTexture);
        
        commandQueue.putReleaseGLObject(computingTexture);
        
        // Blocks until every queued command has finished, so the computing texture is complete
        // when clWork returns.
        context.getCL().clFinish(commandQueue.getID());
    }
    
}
