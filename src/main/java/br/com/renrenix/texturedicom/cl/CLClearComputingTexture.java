/*
 * Zeroes the computing texture through OpenCL. It makes sure the computing texture exists and
 * wraps it as a write-only CL image. A clear kernel then runs over a device buffer sized to the
 * texture's voxel count, and that buffer is copied into the image between acquiring and releasing
 * the GL object. The method waits for the queue to drain before returning.
 */
package br.com.renrenix.texturedicom.cl;

import br.com.renrenix.texturedicom.ImageSeries;
import br.com.renrenix.texturedicom.TextureImageCanvas;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLMemory.Mem;
import com.jogamp.opencl.CLProgram;
import com.jogamp.opencl.gl.CLGLContext;
import com.jogamp.opencl.gl.CLGLTexture3d;
import com.jogamp.opengl.GL2;

/**
 * Fill up the computing texture with zeroes.
 */
public class CLClearComputingTexture extends CLTask {

	public CLClearComputingTexture(TextureImageCanvas canvas) {
		super(canvas);
	}

	@Override
	protected void clWork(final CLGLContext context, final CLDevice device, final CLProgram program, ImageSeries series) {

		// clear buffer

		series.getTextureData().initializeComputingTexture();
		// initializeComputingTexture runs before the id is read, because computingTextureId stays
		// 0 until a computing texture has been generated.
		CLGLTexture3d texture = context.createFromGLTexture3d(GL2.GL_TEXTURE_3D, series.getTextureData().getComputingTextureId(), 0, Mem.WRITE_ONLY.CONFIG);

		int bufferSize = texture.getWidth() * texture.getHeight() * texture.getDepth();
		CLBuffer<?> zeroBuffer = context.createBuffer(bufferSize, Mem.READ_WRITE.CONFIG);

		CLCommandQueue commandQueue = device.createCommandQueue();

		int maxWorkGroupSize = device.getMaxWorkGroupSize();
		// The work-group size is capped at 256 even when the device allows more; a device
		// reporting 1024 uses 256.
		maxWorkGroupSize = Math.min(maxWorkGroupSize, 256);

		CLKernel kernel = program.createCLKernel("ClearUShortBuffer");
		kernel.putArg(zeroBuffer).putArg(bufferSize);
		commandQueue.put1DRangeKernel(kernel, 0, roundUp(maxWorkGroupSize, bufferSize), maxWorkGroupSize);

		// CL may write the texture only while holding it, so the copy sits between acquire and
		// release.
		commandQueue.putAcquireGLObject(texture);

		commandQueue.putCopyBufferToImage(zeroBuffer, texture);

		commandQueue.putReleaseGLObject(texture);

		context.getCL().clFinish(commandQueue.getID());

	}

}
