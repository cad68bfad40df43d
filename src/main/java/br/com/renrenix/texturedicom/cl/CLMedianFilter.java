/*
 * Runs a 3D median filter on the series volume with OpenCL and writes the result into the
 * replacement texture. The input is the replacement texture when one already exists, otherwise the
 * main texture, so repeated runs filter the previous output. The kernel fills a device buffer in
 * 16 chunks. That buffer is then copied into the replacement texture, wrapped write-only, between
 * GL acquire and release.
 */
package br.com.renrenix.texturedicom.cl;

import br.com.renrenix.texturedicom.ImageSeries;
import br.com.renrenix.texturedicom.TextureData;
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
 * Executes a median filter to reduce noise in the current CT scan.
 */
public class CLMedianFilter extends CLTask {

	/**
	 * Supported window sizes.
	 */
	public static enum WindowSize {

		/**
		 * 3x3x3 window size
		 */
		Size3(3);

		public final int size;

		WindowSize(int size) {
			this.size = 3;
		}
	}

	private WindowSize windowSize;

	public CLMedianFilter(TextureImageCanvas canvas, WindowSize windowSize) {
		super(canvas);

		this.windowSize = windowSize;
	}

	@Override
	protected void clWork(final CLGLContext context, final CLDevice device, final CLProgram program, ImageSeries series) {

		// The input is chosen before initializeReplacementTexture; afterwards the holding flag is
		// true, and a first run would read the empty replacement.
		CLGLTexture3d texture = context.createFromGLTexture3d(GL2.GL_TEXTURE_3D, series.getTextureData().isHoldingReplacementTexture() ? series.getTextureData().getReplacementTextureId() : series.getTextureData().getTextureId(), 0, Mem.READ_ONLY.CONFIG);
		series.getTextureData().initializeReplacementTexture();

		int bufferSize = texture.getWidth() * texture.getHeight() * texture.getDepth();

		// One byte per voxel for Byte, two otherwise; 512x512x100 UnsignedShort gives 26,214,400
		// voxels and 52,428,800 bytes.
		int bufferSizeInBytes = bufferSize * (series.getTextureData().getFormat() == TextureData.Format.Byte ? 1 : 2);

		CLBuffer<?> filteredBuffer = context.createBuffer(bufferSizeInBytes, Mem.READ_WRITE.CONFIG);

		CLCommandQueue commandQueue = device.createCommandQueue();

		int maxWorkGroupSize = device.getMaxWorkGroupSize();
		maxWorkGroupSize = Math.min(maxWorkGroupSize, 256);

		commandQueue.putAcquireGLObject(texture);

		CLKernel kernel = program.createCLKernel("MedianFilter" + windowSize.size);

		kernel.putArg(texture).putArg(filteredBuffer).putArg(bufferSize);
		// Maximum voxel value for the format, 255 for Byte and 65535 otherwise.
		kernel.putArg(series.getTextureData().getFormat() == TextureData.Format.Byte ? 255 : 65535);

		// process the volume in 16 consecutive chunks
		for (int i = 0; i < 16; i++) {
			// The offset is computed in long to avoid int overflow. With 26,214,400 voxels each
			// chunk covers 1,638,400, and finish waits before the next chunk starts.
			commandQueue.put1DRangeKernel(kernel, (long) i * bufferSize / 16, roundUp(maxWorkGroupSize, bufferSize / 16), maxWorkGroupSize);
			commandQueue.finish();
		}

		// copy result to image

		commandQueue.putReleaseGLObject(texture);

		// The read-only wrapper is released before the replacement texture is wrapped write-only.
		texture.release();

		texture = context.createFromGLTexture3d(GL2.GL_TEXTURE_3D, series.getTextureData().getReplacementTextureId(), 0, Mem.WRITE_ONLY.CONFIG);

		commandQueue.putAcquireGLObject(texture);

		commandQueue.putCopyBufferToImage(filteredBuffer, texture);

		commandQueue.putReleaseGLObject(texture);

		context.getCL().clFinish(commandQueue.getID());

	}
}
