package br.com.renrenix.texturedicom;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.Threading;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Represents a color mask image to be applied to ImageSeries slice rendering
 * 
 */
public class ColorMask {
	
	private Texture texture;
	private int textureId;

	private boolean valid = false;
	
	private Object source;
	private String sourceText;
	
	public boolean isValid() {
		return valid;
	}

	public int getTextureId() {
		// Reports -1 whenever no texture is loaded.
		if (!valid) return -1;
		return textureId;
	}
	
	
	public void unsetImage() {
		// Runs on the OpenGL thread and waits for it to finish, so the texture is gone when this
		// returns. When already on that thread, as from loadImage, it runs at once.
		Threading.invoke(true, new Runnable() {
			public final void run() {
				try {
					// Texture objects live in the shared context, so that context must be current
					// before one is destroyed.
					GLContext sharedContext = ImageSeries.getOrCreateSharedGlContext();
					sharedContext.makeCurrent();
					GL2 gl = sharedContext.getGL().getGL2();

					valid = false;
					source = null;
					sourceText = null;
					if (texture != null) {
						texture.destroy(gl);
						texture = null;
					}
					
					sharedContext.release();
			
				} catch (Exception e) {
					System.err.println("Unable to unset image for color mask: " + e);
					e.printStackTrace();
				}
				
			}
		}, null);
		
		
	}
	
	/**
	 * Mode for how the color mask is to be applied to images.
	 * @see #mode
	 */
	public static enum Mode {
		OriginalMultiplicative,
		WindowedMultiplicative,
		WindowedReplacement
	}
	
	/**
	 * Visualization mode for color mask. See the Mode enum.
	 */
	public Mode mode = Mode.OriginalMultiplicative;
	
	/**
	 * Constructs a new empty color mask.
	 */
	public ColorMask() {
	}
	
	/**
	 * Constructs a new color mask from an existing one. This effectively copies the color mask.
	 * @param other
	 */
	public ColorMask(ColorMask other) {
		mode = other.mode;
		// The copy loads again from the same source and so gets its own texture; an object source
		// takes precedence over text.
		if (other.source != null)
			loadImage(other.source);
		else if (other.sourceText != null)
			setImageFromTxt(other.sourceText);
	}
	
	/**
	 * Constructs a new color mask based on the provided image.
	 * @param image
	 */
	public ColorMask(URL image) {
		setImage(image);
	}
	/**
	 * Constructs a new color mask based on the provided image.
	 * @param image
	 */
	public ColorMask(BufferedImage image) {
		loadImage(image);
	}
	/**
	 * Constructs a new color mask based on the provided image.
	 * @param image
	 */
	public ColorMask(File image) {
		loadImage(image);
	}
	
	/**
	 * Constructs a new color mask based on the provided image.
	 * @param image
	 */
	public ColorMask(InputStream image) {
		loadImage(image);
	}


	/**
	 * Sets a new color mask image for this color mask, synchronized with the rendering GL container. The image may be any valid object supported by the texture loading functions.
	 * @param source
	 */
	public void setImage(URL source) {
		loadImage(source);
	}
	/**
	 * Sets a new color mask image for this color mask, synchronized with the rendering GL container. The image may be any valid object supported by the texture loading functions.
	 * @param source
	 */
	public void setImage(BufferedImage source) {
		loadImage(source);
	}
	/**
	 * Sets a new color mask image for this color mask, synchronized with the rendering GL container. The image may be any valid object supported by the texture loading functions.
	 * @param source
	 */
	public void setImage(File source) {
		loadImage(source);
	}
	
	/**
	 * Sets a new color mask image for this color mask, synchronized with the rendering GL container. The image may be any valid object supported by the texture loading functions.
	 * @param source
	 */
	public void setImage(InputStream source) {
		loadImage(source);
	}
	
	public void setImageFromTxt(File source) {
		try {
			FileInputStream in = new FileInputStream(source);
			setImageFromTxt(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setImageFromTxt(URL source) {
		try {
			InputStream in = source.openStream();
			setImageFromTxt(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setImageFromTxt(InputStream source) {
		//scanner hack to read all data from input stream
		Scanner scanner = new Scanner(source).useDelimiter("\\A");
		setImageFromTxt(scanner.hasNext() ? scanner.next() : "");
	}
	
	public void setImageFromTxt(String text) {
		// Stored before parsing, so the copy constructor can rebuild from the text even if this
		// load fails.
		sourceText = text;
		Threading.invoke(true, new Runnable() {
			public final void run() {
				try {
					// Each line holds one color as three whitespace-separated integers, and extra
					// fields are ignored. The mask is a strip one pixel high with one texel per
					// line, so "255 0 0\n0 0 255" gives a 2x1 texture, red then blue. Parsing runs
					// before the old texture is unloaded, so a malformed line or empty text throws
					// here and leaves the previous mask in place.
					String[] lines = text.split("\n");
					BufferedImage image = new BufferedImage(lines.length, 1, BufferedImage.TYPE_INT_RGB);
					int i = 0;
					for (String line : lines) {
						String[] components = line.split("\\s+");
						int r = Integer.parseInt(components[0]);
						int g = Integer.parseInt(components[1]);
						int b = Integer.parseInt(components[2]);
						// Components are expected in 0..255 so each fits its own byte; r=255,
						// g=128, b=0 packs to 0xFF8000.
						int rgb = (r << 16) | (g << 8) | b;
						image.setRGB(i++, 0, rgb);
					}
					
					GLContext sharedContext = ImageSeries.getOrCreateSharedGlContext();
					sharedContext.makeCurrent();
					GL2 gl = sharedContext.getGL().getGL2();

					unsetImage(); //force texture unload if present
					// unsetImage forgets the text, so it is stored again for copies.
					sourceText = text;
					
					texture = AWTTextureIO.newTexture(gl.getGLProfile(), image, false);
					textureId = texture.getTextureObject(gl);
					
					texture.bind(gl);
					setColorMaskParameters(gl);
					
					valid = true;
					// A text mask has no object source, so reloadImage skips it and copies rebuild
					// from sourceText.
					source = null;
					
					// Waits for the upload to complete before the context is released, so other
					// contexts sharing it see a finished texture.
					gl.glFinish();
					
					sharedContext.release();
			
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}, null);
	}

	/**
	 * Loads an image file in the synchronized shared OpenGL context. Shouldn't be used directly.
	 * @param source
	 */
	private void loadImage(final Object source) {
		Threading.invoke(true, new Runnable() {
			public final void run() {
				try {
					Object loaded = source;
					GLContext sharedContext = ImageSeries.getOrCreateSharedGlContext();
					sharedContext.makeCurrent();
					GL2 gl = sharedContext.getGL().getGL2();

					unsetImage(); //force texture unload if present
					
					if (source instanceof BufferedImage) {
						BufferedImage buffer = (BufferedImage) source;
						texture = AWTTextureIO.newTexture(gl.getGLProfile(), buffer, false);
					}
					else if (source instanceof URL) {
						URL url = (URL) source;
						texture = TextureIO.newTexture(url, false, null);
					}
					else if (source instanceof File) {
						File file = (File) source;
						texture = TextureIO.newTexture(file, false);
					}
					else if (source instanceof InputStream) {
						// Read once into memory and then from its start each time, so a copy or a
						// reload gets the same image.
						if (!(source instanceof ByteArrayInputStream)) loaded = new ByteArrayInputStream(((InputStream) source).readAllBytes());
						InputStream stream = (InputStream) loaded;
						stream.reset();
						texture = TextureIO.newTexture(stream, false, null);
					}
					else {
						// Any other type ends here. The error is logged and the mask stays unset,
						// because the previous texture was already unloaded.
						throw new Exception("Invalid texture provision for ColorMask");
					}
					
					textureId = texture.getTextureObject(gl);
					
					texture.bind(gl);
					setColorMaskParameters(gl);
					
					valid = true;
					// Kept so reloadImage can recreate the texture after the context is lost.
					ColorMask.this.source = loaded;
					
					gl.glFinish();
					
					sharedContext.release();
				} catch (Exception e) {
					System.err.println("Unable to set image for color mask: " + e);
					e.printStackTrace();
				}
				
			}
		}, null);
	}
	/**
	 * Loads the existing image again, typically if the GL context was disposed.
	 */
	public void reloadImage() {
		// Reloads only a mask that was loaded from an object; text masks and failed loads are
		// skipped.
		if (valid && source != null) loadImage(source);
	};
	
	/**
	 * Applies to the currently bound texture. Linear filtering blends neighbouring mask entries,
	 * and clamping keeps lookups at the edges from wrapping to the other end.
	 */
	public void setColorMaskParameters(GL2 gl) {
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_R, GL2.GL_CLAMP_TO_EDGE);
	}
}
