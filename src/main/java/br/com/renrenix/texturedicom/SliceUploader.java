package br.com.renrenix.texturedicom;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.GLPixelStorageModes;

import java.nio.ByteBuffer;

/**
 * Handles uploading slice data to opengl texture data.
 */
final class SliceUploader implements Runnable {

	/**
	 * The index of the slice that will be loaded.
	 */
	private int sliceIndex;

	/**
	 * A buffer containing the actual slice data.
	 */
	private ByteBuffer buffer;

	/**
	 * An object to be notified when the texture data has been set.
	 */
	private ImageSeriesSliceAddedListener listener;

	/**
	 * ImageSeries that holds the texture to be updated.
	 */
	private ImageSeries series;

	/**
	 * TextureData that holds the texture to be updated.
	 */
	private TextureData data;

	/**
	 * Creates an object to upload slice data.
	 * 
	 * @param data
	 *            the TextureData class to be updated
	 * @param sliceIndex
	 *            the index of the slice that will be loaded
	 * @param buffer
	 *            a buffer containing the actual slice data
	 * @param listener
	 *            an object to be notified when the texture data has been set
	 * @param series
	 *            reference to the ImageSeries
	 */
	SliceUploader(TextureData data, int sliceIndex, ByteBuffer buffer, ImageSeriesSliceAddedListener listener, ImageSeries series) {
		this.data = data;
		this.sliceIndex = sliceIndex;
		this.buffer = buffer;
		this.listener = listener;
		this.series = series;
	}

	/**
	 * Expects sliceIndex within the texture depth, and a buffer holding width x height x
	 * bytes-per-pixel bytes for one slice in the texture's colour format and type.
	 */
	@Override
	public void run() {

		GLContext context;

		try {
			context = ImageSeries.getOrCreateSharedGlContext();
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		context.makeCurrent();

		GL2 gl = context.getGL().getGL2();

		gl.glBindTexture(GL2.GL_TEXTURE_3D, data.textureId);

		final GLPixelStorageModes glPixelStorageModes = new GLPixelStorageModes();
		glPixelStorageModes.setUnpackAlignment(gl, 1);

		gl.glTexSubImage3D(GL2.GL_TEXTURE_3D, 0, 0, 0, // x y
				sliceIndex, data.width, data.height, 1, // d
				data.glColorFormat, data.glType, buffer);

		// A GL error is printed and passed to the listener, never thrown.
		int error = gl.glGetError();

		if (error != GL2.GL_NO_ERROR) {
			System.err.println("Error adding slice data for slice " + sliceIndex + ": " + new GLU().gluErrorString(error));
		}

		glPixelStorageModes.restore(gl);
		// Blocks until the upload completes, so the listener only hears about a slice that is
		// already in the texture.
		gl.glFinish();
		context.release();

		// signals everybody that upload is finished

		if (listener != null)
			listener.onSliceAdded(series, sliceIndex, error, new GLU().gluErrorString(error));

	}
}
