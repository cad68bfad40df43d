package br.com.renrenix.texturedicom;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.Threading;
import com.jogamp.opengl.glu.GLU;

import java.nio.ByteBuffer;

/**
 * Owns one 3D GL texture for a volume plus two optional helper textures. Every GL call runs on the
 * GL thread through Threading.invoke with wait set, so each call returns only after its GL work
 * has run.
 */
public class TextureData {

	public static enum Format {

		/**
		 * 8b (unsigned) per voxel.
		 */
		Byte,

		/**
		 * 16b (unsigned) per voxel.
		 */
		UnsignedShort,

		/**
		 * 16b (signed) per voxel.
		 */
		SignedShort,

		/**
		 * 3x 8b (unsigned) per voxel.
		 */
		RGB8
	};

	/**
	 * GL texture id for this object.
	 */
	int textureId;

	/**
	 * GL texture auxiliary id for filter-specific computations.
	 */
	private int computingTextureId;

	/**
	 * GL texture id of the replacement texture, written by filters.
	 */
	private int replacementTextureId;

	/**
	 * Texture width.
	 */
	int width;

	/**
	 * Texture height.
	 */
	int height;

	/**
	 * Texture depth.
	 */
	private int depth;

	/**
	 * Depth used for the real texture allocation.
	 */
	private int paddedDepth;

	/**
	 * Is the texture created?
	 */
	private boolean textureAllocated;

	/**
	 * Is the computing texture created?
	 */
	private boolean holdingComputingTexture;

	/**
	 * Is the replacement texture created?
	 */
	private boolean holdingReplacementTexture;

	/**
	 * Texture format.
	 */
	private Format format;

	/**
	 * GL internal format value.
	 */
	private int glInternalFormat;

	/**
	 * GL data type value.
	 */
	int glType;

	/**
	 * GL color format value.
	 */
	int glColorFormat;

	/**
	 * Get how this texture is formatted.
	 */
	public Format getFormat() {
		return format;
	}

	/**
	 * Return normalized max depth: the center of the last slice, i.e.
	 * (depth - 0.5) / paddedDepth.
	 */
	public double getMaxDepth() {
		// Since paddedDepth equals depth, a 100-slice volume gives 99.5 / 100 = 0.995. A depth of
		// 0 gives negative infinity.
		return (depth - 0.5) / paddedDepth;
	}

	/**
	 * Return the OpenGL ID for this texture.
	 */
	public int getTextureId() {
		return textureId;
	}

	/**
	 * Return the OpenGL ID for the computing texture.
	 */
	public int getComputingTextureId() {
		return computingTextureId;
	}

	/**
	 * Return the OpenGL ID for the replacement texture.
	 */
	public int getReplacementTextureId() {
		return replacementTextureId;
	}

	/**
	 * Return the size, in bytes, of a single slice of the texture.
	 */
	public int getTotalSize() {
		// This covers one slice, not the whole volume: 512 x 512 UnsignedShort is 524288 bytes.
		// The same size is used for the buffer that blanks each slice.
		return width * height * getBytesPerPixel();
	}

	/**
	 * Return internal format.
	 */
	public int getGLTextureInternalFormat() {
		return glInternalFormat;
	}

	/**
	 * Return texture type.
	 */
	public int getGLTextureType() {
		return glType;
	}

	/**
	 * Return texture color format.
	 */
	public int getGLColorFormat() {
		return glColorFormat;
	}

	/**
	 * Get bytes per voxel pixel.
	 */
	public int getBytesPerPixel() {
		switch (format) {
		case Byte:
			return 1;
		case RGB8:
			return 3;
		// Both 16-bit formats land here.
		default:
			return 2;
		}
	}

	/**
	 * Create texture object. You will also need to upload the data into it. The
	 * GL texture is created before the constructor returns.
	 */
	TextureData(final int width, final int height, final int depth, Format format) {

		this.width = width;
		this.height = height;
		this.depth = depth;
		this.format = format;

		// set up OpenGL stuff based on the image format

		switch (format) {
		case Byte:
			glInternalFormat = GL2.GL_R8;
			glType = GL2.GL_UNSIGNED_BYTE;
			glColorFormat = GL2.GL_RED;
			break;
		// Signed data shares the unsigned 16-bit layout, so GL reads the stored bits as unsigned.
		case SignedShort:
		case UnsignedShort:
			glInternalFormat = GL2.GL_R16;
			glType = GL2.GL_UNSIGNED_SHORT;
			glColorFormat = GL2.GL_RED;
			break;

		case RGB8:
			glInternalFormat = GL2.GL_RGB8;
			glType = GL2.GL_UNSIGNED_BYTE;
			glColorFormat = GL2.GL_RGB;
			break;
		}

		// power of two-padded depth; the allocation then uses the plain depth

		paddedDepth = 1;
		while (paddedDepth < depth)
			paddedDepth <<= 1;

		// paddedDepth ends equal to depth, so the allocation, the blanking loop and getMaxDepth
		// all use the real slice count.
		paddedDepth = depth;

		// This is set before any GL work; without the shared context the constructor throws.
		textureAllocated = true;

		holdingComputingTexture = false;
		holdingReplacementTexture = false;
		computingTextureId = 0;

		Threading.invoke(true, new Runnable() {
			@Override
			public void run() {
				GLContext context = null;

				try {
					context = ImageSeries.getOrCreateSharedGlContext();
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new RuntimeException("Unable to generate texture data", ex);
				}

				// The context must be current before the GL calls below, and it is released on
				// both exits, including the error throw.
				context.makeCurrent();
				GL2 gl = context.getGL().getGL2();

				final int textures[] = new int[1];

				gl.glGenTextures(1, textures, 0);

				// ///
				// Create texture object ID
				// ///

				textureId = textures[0];

				gl.glEnable(GL2.GL_TEXTURE_3D);
				gl.glBindTexture(GL2.GL_TEXTURE_3D, textureId);

				// Samples outside the volume return the border colour instead of repeating edge
				// voxels.
				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_BORDER);
				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_BORDER);
				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_WRAP_R, GL2.GL_CLAMP_TO_BORDER);

				// A single mip level makes the texture complete without mipmaps, whatever the
				// minification filter.
				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_BASE_LEVEL, 0);
				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_MAX_LEVEL, 0);

				// A null pointer allocates storage with undefined contents; the loop below zeroes
				// it slice by slice.
				gl.glTexImage3D(GL2.GL_TEXTURE_3D, 0, // level
						glInternalFormat, // internal format
						width, height, paddedDepth, // d
						0, // border
						glColorFormat, // input format
						glType, // input type
						null);

				final int error = gl.glGetError();

				if (error != GL2.GL_NO_ERROR) {
					System.err.println("Unable to generate texture data; generating exception...");

					final int maxGLTextureSize[] = new int[1];
					// This is queried only to put the device limit in the exception message.
					gl.glGetIntegerv(GL2.GL_MAX_3D_TEXTURE_SIZE, maxGLTextureSize, 0);

					context.release();

					throw new RuntimeException("Unable to generate texture data; OpenGL error: " + new GLU().gluErrorString(error) + "\nRequested dimensions: " + width + "x" + height + "x" + paddedDepth + "; GL_MAX_3D_TEXTURE_SIZE: " + maxGLTextureSize[0]);
				}

				// A direct buffer starts zeroed, so one slice-sized buffer is reused to clear
				// every layer.
				ByteBuffer blankSlice = ByteBuffer.allocateDirect(getTotalSize());

				// fill up the texture so we have a blank slate

				for (int i = 0; i < paddedDepth; i++) {
					gl.glTexSubImage3D(GL2.GL_TEXTURE_3D, 0, 0, 0, i, width, height, 1, glColorFormat, glType, blankSlice);
				}

				context.release();
			}

		}, null);

	}

	/**
	 * Is the helper computing texture initialized?
	 * 
	 * @return whether the computing texture is initialized
	 */
	public boolean isHoldingComputingTexture() {
		return this.holdingComputingTexture;
	}

	/**
	 * Is the helper replacement texture initialized?
	 * 
	 * @return whether the replacement texture is initialized
	 */
	public boolean isHoldingReplacementTexture() {
		return this.holdingReplacementTexture;
	}

	/**
	 * Create an empty auxiliary 3D texture for internal computations. The
	 * computing texture exists with a single 8 bit channel.
	 */
	public void initializeComputingTexture() {
		// Calling again is a no-op. The flag is set only after the allocation succeeds.
		if (holdingComputingTexture)
			return;

		Threading.invoke(true, new Runnable() {
			@Override
			public void run() {
				GLContext context = null;

				try {
					context = ImageSeries.getOrCreateSharedGlContext();
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}

				GL2 gl = context.getGL().getGL2();
				context.makeCurrent();

				final int textures[] = new int[1];

				gl.glGenTextures(1, textures, 0);

				computingTextureId = textures[0];

				gl.glBindTexture(GL2.GL_TEXTURE_3D, computingTextureId);

				// This texture uses nearest filtering and edge clamping. It is always
				// single-channel 8-bit, whatever the main format, and it is not zero-filled here.
				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);

				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_WRAP_R, GL2.GL_CLAMP_TO_EDGE);

				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_BASE_LEVEL, 0);
				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_MAX_LEVEL, 0);

				gl.glTexImage3D(GL2.GL_TEXTURE_3D, 0, GL2.GL_R8, width, height, paddedDepth, // d
						0, GL2.GL_RED, GL2.GL_UNSIGNED_BYTE, null);

				final int error = gl.glGetError();

				if (error != GL2.GL_NO_ERROR) {
					context.release();
					throw new RuntimeException("Unable to generate texture data; OpenGL error: " + error);
				}

				context.release();

				holdingComputingTexture = true;
			}

		}, null);

	}

	/**
	 * Create an empty replacement texture for internal computations and apply
	 * that texture to the image data.
	 */
	public void initializeReplacementTexture() {
		if (holdingReplacementTexture)
			return;

		Threading.invoke(true, new Runnable() {
			@Override
			public void run() {
				GLContext context = null;

				try {
					context = ImageSeries.getOrCreateSharedGlContext();
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}

				GL2 gl = context.getGL().getGL2();
				context.makeCurrent();

				final int textures[] = new int[1];

				gl.glGenTextures(1, textures, 0);

				replacementTextureId = textures[0];

				gl.glBindTexture(GL2.GL_TEXTURE_3D, replacementTextureId);

				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_BORDER);
				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_BORDER);
				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_WRAP_R, GL2.GL_CLAMP_TO_BORDER);

				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_BASE_LEVEL, 0);
				gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_MAX_LEVEL, 0);

				// It has the same format and size as the main texture, so filter output can stand
				// in for it. Its contents stay undefined until a filter writes them.
				gl.glTexImage3D(GL2.GL_TEXTURE_3D, 0, // level
						glInternalFormat, // internal format
						width, height, paddedDepth, // d
						0, // border
						glColorFormat, // input format
						glType, // input type
						null);

				final int error = gl.glGetError();

				if (error != GL2.GL_NO_ERROR) {
					context.release();
					throw new RuntimeException("Unable to generate texture data; OpenGL error: " + error);
				}

				context.release();

				holdingReplacementTexture = true;
			}

		}, null);
	}

	/**
	 * Deletes only the replacement texture. Clearing the flag lets initializeReplacementTexture
	 * build a fresh one.
	 */
	public void destroyReplacementTexture() {
		if (!holdingReplacementTexture)
			return;

		Threading.invoke(true, new Runnable() {
			@Override
			public void run() {
				GLContext context = null;

				try {
					context = ImageSeries.getOrCreateSharedGlContext();
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}

				GL2 gl = context.getGL().getGL2();
				context.makeCurrent();

				gl.glDeleteTextures(1, new int[] { replacementTextureId }, 0);

				holdingReplacementTexture = false;

				context.release();
			}

		}, null);

	}

	/**
	 * Each flag guards its deletion and is then cleared, so a second call deletes nothing.
	 */
	final void releaseTextures() {

		Threading.invoke(true, new Runnable() {
			@Override
			public void run() {
				GLContext context = null;
				try {
					context = ImageSeries.getOrCreateSharedGlContext();
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}

				GL2 gl = context.getGL().getGL2();
				context.makeCurrent();

				if (textureAllocated) {
					final int textureIds[] = new int[] { textureId };
					gl.glDeleteTextures(1, textureIds, 0);
					textureAllocated = false;

				}

				if (holdingComputingTexture) {
					final int textureIds[] = new int[] { computingTextureId };
					gl.glDeleteTextures(1, textureIds, 0);
					holdingComputingTexture = false;
				}

				if (holdingReplacementTexture) {
					final int textureIds[] = new int[] { replacementTextureId };
					gl.glDeleteTextures(1, textureIds, 0);
					holdingReplacementTexture = false;
				}

				context.release();
			}

		}, null);
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs on the finalizer thread but waits for the deletions to finish on the GL thread.
		releaseTextures();
		super.finalize();
	}

}
