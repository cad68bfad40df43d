package br.com.renrenix.texturedicom.rendering;

import br.com.renrenix.texturedicom.ImageSeries;
import br.com.renrenix.texturedicom.TextureData;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.util.GLPixelStorageModes;
import com.jogamp.opengl.util.awt.ImageUtil;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Defines a single result produced by the render helper.
 * It can be written to disk using saveToFile, or read back as a byte buffer
 * or as a buffered image.
 */
public class RenderResult
{
    private Texture texture;
    public int frame, totalFrames; /* what frame this is (1-based) and the total number of them */
    private int pixelType;
    private TextureData.Format format;
    private int glFormat;
    private int bytesPerPixel;

    public RenderResult(Texture texture, int pixelType, TextureData.Format format, int glFormat, int bytesPerPixel)
    {
        this.texture = texture;
        this.pixelType = pixelType;
        this.format = format;
        this.glFormat = glFormat;
        this.bytesPerPixel = bytesPerPixel;
    }
    
    /**
     * Must run with the owning context current. Later reads throw, and a second call does nothing.
     */
    public void discard(GL2 gl)
    {
        if(texture == null) return;
        texture.destroy(gl);
        texture = null;
    }

    public void saveToFile(File file)
    {
        try
        {
            if(texture == null) throw new Exception("RenderResult is no longer valid!");
            TextureIO.write(texture, file);
        }
        catch (Exception ex)
        {
            // Rethrows the original exception unwrapped, whether it is checked or not.
            throw RenderResult.<RuntimeException>sneakyThrow(ex);
        }
    }
    
    /**
     * Gets this render result as a byte buffer in the pixel format of the texture.
     * @return the pixel data, or null if reading it back failed
     */
    public ByteBuffer asByteBuffer()
    {
         // Relies on the shared context already being current, as it is inside
         // onRenderResultReceived. This method does not make it current.
         try
        {
            if(texture == null) throw new Exception("RenderResult is no longer valid!");
            try
            {
                GLContext con = ImageSeries.getOrCreateSharedGlContext();
                GL2 gl2 = con.getGL().getGL2();
                // Pack alignment 1 below keeps rows unpadded, so the size is exactly bytesPerPixel
                // × width × height.
                ByteBuffer buffer = ByteBuffer.allocate(bytesPerPixel * texture.getWidth() * texture.getHeight());
                GLPixelStorageModes psm = new GLPixelStorageModes();
                psm.setPackAlignment(gl2, 1);
                gl2.glBindTexture(GL.GL_TEXTURE_2D, texture.getTextureObject(gl2));
                gl2.glGetTexImage(GL2.GL_TEXTURE_2D, 0, glFormat, pixelType, buffer);
                gl2.glBindTexture(GL.GL_TEXTURE_2D, 0);
                psm.restore(gl2);
                // This only affects how multi-byte values are read afterwards; the bytes
                // themselves are unchanged.
                buffer.order(ByteOrder.LITTLE_ENDIAN); /* in any case it should be okay to *ask* for little endian */
                if(format == TextureData.Format.SignedShort) /* shorts are converted to char (unsigned short) by offsetting them */
                {
                    buffer.rewind();
                    ByteBuffer cbuf = ByteBuffer.allocateDirect(buffer.capacity());
                    cbuf.order(ByteOrder.LITTLE_ENDIAN);
                    while(buffer.hasRemaining()) cbuf.putChar((char)(buffer.getShort()+0x8000));
                    cbuf.rewind();
                    buffer = cbuf;
                }
                
                return buffer;
            } catch (Exception ex) {
               ex.printStackTrace();
               // Read-back failures return null. Only an already discarded result throws.
               return null;
            }
        }
        catch (Exception ex)
        {
            throw RenderResult.<RuntimeException>sneakyThrow(ex);
        }
    }
    
    /**
     * Gets this render result as a buffered image, with alpha if the
     * EXT_abgr extension is available.
     * @return the image, or null if reading it back failed
     */
    public BufferedImage asBufferedImage()
    {
        try
        {
            if(texture == null) throw new Exception("RenderResult is no longer valid!");
            try
            {
                GLContext con = ImageSeries.getOrCreateSharedGlContext();
                GL2 gl2 = con.getGL().getGL2();
                
                boolean supportsAlpha = true;
                // GL_ABGR_EXT matches the byte order of TYPE_4BYTE_ABGR. Without it, BGR bytes
                // fill a TYPE_3BYTE_BGR image.
                if(!gl2.isExtensionAvailable("GL_EXT_abgr"))
                {
                    supportsAlpha = false;
                    System.err.println("The current configuration does not support alpha-enabled buffered images due to the lack of the EXT_abgr extension");
                }
                
                int imageType = supportsAlpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR;
                int glType = supportsAlpha ? GL2.GL_ABGR_EXT : GL2.GL_BGR;
                
                BufferedImage image = new BufferedImage(texture.getWidth(), texture.getHeight(), imageType); /* even if no alpha exists, this is a byte anyway */
                GLPixelStorageModes psm = new GLPixelStorageModes();
                psm.setPackAlignment(gl2, 1);
                gl2.glBindTexture(GL.GL_TEXTURE_2D, texture.getTextureObject(gl2));
                // Writes straight into the image's backing array. Pack alignment 1 matches its
                // unpadded rows.
                gl2.glGetTexImage(GL2.GL_TEXTURE_2D, 0, glType, GL.GL_UNSIGNED_BYTE,
                    ByteBuffer.wrap(((DataBufferByte) (image.getRaster().getDataBuffer())).getData()));
                gl2.glBindTexture(GL.GL_TEXTURE_2D, 0);
                psm.restore(gl2);
                // The image is flipped when the drawable reports OpenGL's bottom-up row order.
                if(con.getGLDrawable().isGLOriented()) ImageUtil.flipImageVertically(image);
                return image;
            } catch (Exception ex) {
               ex.printStackTrace();
               return null;
            }
        }
        catch (Exception ex)
        {
            throw RenderResult.<RuntimeException>sneakyThrow(ex);
        }
    }
    
    /* rethrows a checked exception without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
    
}
