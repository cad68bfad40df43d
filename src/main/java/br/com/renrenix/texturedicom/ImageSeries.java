/*
 * Holds the size, windowing range and GPU texture data of a volume built from equally sized
 * slices, and offers static probes of the graphics hardware. Every GL call runs inside
 * Threading.invoke on the JOGL GL thread, against one lazily created offscreen context that is
 * made current before use and released afterwards. checkFor3dSupport first checks a license by
 * comparing a stored, machine-bound server reply with digests of the serial and recent dates, then
 * checks the GL and GLSL versions and test-compiles the shaders. Slices arrive through
 * AddSliceData, are copied, converted when signed 16-bit, and queued to a SliceUploader on the GL
 * thread.
 */
package br.com.renrenix.texturedicom;

import br.com.renrenix.texturedicom.cl.CLManager;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawable;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.Threading;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;
import com.jogamp.opengl.util.texture.TextureIO;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;

import javax.vecmath.Vector3d;

import jogamp.opengl.ThreadingImpl;

public class ImageSeries {
    /**
     * The original shader paths are read as plain text. checkFor3dSupport tries the switched paths
     * first and, when a resource is found there, decodes it with transform seeded by the matching
     * original path.
     */
    public static final String ORIGINAL_VERTEX_SHADER_PATH = "shader/vertex.vp";
    public static final String ORIGINAL_FRAGMENT_SHADER_PATH = "shader/fragment.fp";
    public static final String ORIGINAL_CL_KERNELS_PATH = "";
    public static final String SWITCHED_VERTEX_SHADER_PATH = "";
    public static final String SWITCHED_FRAGMENT_SHADER_PATH = "";
    public static final String SWITCHED_CL_KERNELS_PATH = "";
    
    /**
     * Volume extent in texels per axis, fixed at construction; getMaxSize and
     * getDimensionMultiplier normalise against the largest of the three.
     */
    private int sliceWidth, sliceHeight, sliceCount;
    private Vector3d imageSize, dimensionMultiplier;
    private TextureData textureData;
    /**
     * Windowing bounds are public and mutable, so callers change them directly instead of through
     * setters.
     */
    public int windowingMinInValue, windowingMaxInValue;
    public int windowingMinOutValue, windowingMaxOutValue;
        
    /**
     * A single context shared by every instance and every static probe; it is created once by
     * getOrCreateSharedGlContext and must only be made current on the GL thread.
     */
    private static GLContext sharedGlContext;
    
    static {
        // Initialises the JOGL profile registry once per class load, before any GLProfile.get call
        // in this class.
        GLProfile.initSingleton();
        System.out.println("Current OpenGL threading mode: " + ThreadingImpl.getMode());
    }
    
    /**
     * Immutable snapshot of the strings and the 3D texture limit that getGPUDefinition reads from
     * the shared context.
     */
    public static class GPUDefinition {
        private String version;
        private String versionVerbose;
        private String vendor;
        private String renderer;
        public int max3dTextureSize;
        
        public String getVersion() {
            return version;
        }
        
        public String getVersionVerbose() {
            return versionVerbose;
        }
        
        public String getVendor() {
            return vendor;
        }
        
        public String getRenderer() {
            return renderer;
        }
        
        public int getMax3dTextureSize() {
            return max3dTextureSize;
        }
        
        @Override
        public String toString() {
            // Joins vendor, renderer, the context's verbose version and the 3D texture limit into
            // one line, for example for logging.
            return vendor + " " + renderer + ", " + versionVerbose + "; GL_MAX_3D_TEXTURE_SIZE: " + max3dTextureSize;
        }
        
        public GPUDefinition(String version, String versionVerbose, String vendor, String renderer, int max3dTextureSize) {
            this.version = version;
            this.versionVerbose = versionVerbose;
            this.vendor = vendor;
            this.renderer = renderer;
            this.max3dTextureSize = max3dTextureSize;
        }
    }
        
    /**
     * Checks the license and whether the client's GPU supports OpenGL 2.1, GLSL 1.20 and the library's shaders.
     * Throws an Exception otherwise.
     */
    public static void checkFor3dSupport() {
        // The runnable cannot throw checked exceptions, so it records the failure in this
        // one-element array; the caller reads it after Threading.invoke, which waits because its
        // first argument is true.
        final Exception[] exception = new Exception[1];
        Threading.invoke(true, new Runnable() {
            public void run() {
                GLContext currentContext = null;
                try {
                    try {
                        // Each setting is decoded through transform with method -1 before use, so
                        // none of them appears in readable form here.
                        String serialPrefix = transform("", "", -1);
                        String charsetName = transform("", "", -1);
                        String timeZoneId = transform("", "", -1);
                        String datePattern = transform("", "", -1);
                        String digestAlgorithm = transform("", "", -1);
                        String licenseUrl = transform("", "", -1);
                        String licenseErrorMessage = transform("", "", -1);
                        String requestMethod = transform("", "", -1);
                        String postParameterPrefix = transform("", "", -1);
                        String contentLengthHeader = transform("", "", -1);
                        String contentTypeHeader = transform("", "", -1);
                        String contentTypeValue = transform("", "", -1);
                        String licenseKey = transform("", "", -1);

                        // The formatter and the calendar share one time zone, so each date string
                        // and its day boundaries come from the same zone whatever the machine's
                        // default zone is.
                        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
                        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
                        Set<String> validHashes = new HashSet<String>();
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                        // accepted hashes cover every day from 15 days ago up to tomorrow
                        for (int i = -15; i <= 1; i++) {
                            // The calendar is reset to now on every pass, so each offset is
                            // applied to today and offsets do not build up across iterations.
                            calendar.setTime(new Date());
                            calendar.add(Calendar.DATE, i);
                            String date = dateFormat.format(calendar.getTime());

                            // The digest input is the prefix, then the serial, then the formatted
                            // date, turned into bytes with the configured charset.
                            byte[] hashBytes = (serialPrefix + ImageSeries.drmSerial + date).getBytes(charsetName);
                            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
                            hashBytes = digest.digest(hashBytes);
                            String hash = "";
                            for (byte b : hashBytes) {
                                // Adding 0x100 and dropping the first digit yields two lowercase
                                // hex digits per byte with a leading zero kept: 0x0a becomes
                                // 0x10a, "10a", then "0a"; byte -1 becomes 255 + 256 = 511, "1ff",
                                // then "ff".
                                hash += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
                            }
                            validHashes.add(hash);
                        }

                        File licenseFile = new File(System.getProperty("user.home") + File.separator + "");
                        Properties licenseProperties = new Properties();
                        // Seeding a default means getProperty at the final comparison returns a
                        // string even when the file is missing or lacks the key, so transform
                        // never receives null.
                        licenseProperties.setProperty(licenseKey, "");
                        // The machine seed joins the license key, home directory, OS architecture,
                        // OS name and, when found, the hardware address. A reply stored on one
                        // machine therefore decodes differently elsewhere.
                        String machineSeed = licenseKey;
                        machineSeed += System.getProperty("user.home");

                        machineSeed += System.getProperty("os.arch");
                        machineSeed += System.getProperty("os.name");

                        InetAddress localAddress = InetAddress.getLocalHost();
                        NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localAddress);
                        // When the local host address maps to no interface, the hardware address
                        // is left out of the seed.
                        if (networkInterface != null) {
                            byte[] mac = networkInterface.getHardwareAddress();
                            StringBuilder macBuilder = new StringBuilder();
                            for (int i = 0; i < mac.length; i++) {
                                macBuilder.append(String.format("", mac[i], (i < mac.length - 1) ? "-" : ""));
                            }
                            machineSeed += macBuilder.toString();
                        }

                        // A missing or unreadable file is ignored, so the default from above stays
                        // in place.
                        try {
                            licenseProperties.load(new FileInputStream(licenseFile));
                        } catch (Exception exc) {
                        }

                        // Any network or server failure is swallowed here, so the value already
                        // loaded from the file is the one checked below; this allows runs without
                        // a connection while that value still matches.
                        try {
                            URL url = new URL(licenseUrl);
                            // The request body is the parameter prefix followed by the URL-encoded
                            // serial.
                            String par = postParameterPrefix + URLEncoder.encode(ImageSeries.drmSerial, charsetName);

                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setConnectTimeout(10 * 1000);

                            conn.setRequestMethod(requestMethod);
                            conn.setRequestProperty(contentLengthHeader, String.valueOf(par.length()));
                            conn.setRequestProperty(contentTypeHeader, contentTypeValue);
                            conn.setDoOutput(true);
                            conn.setDoInput(true);
                            // Redirects are not followed, so a redirect status reaches the
                            // response-code check and takes the failure path.
                            conn.setInstanceFollowRedirects(false);
                            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                            wr.writeBytes(par);
                            wr.close();
                            BufferedReader rx = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String datax = rx.readLine();
                            rx.close();
                            // An empty body is treated as an empty reply rather than null, so
                            // transform can encode it.
                            datax = (datax == null) ? "" : datax;
                            // Any status other than 200 throws into the catch below, which leaves
                            // the loaded value unchanged and writes nothing to the file.
                            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                throw new Exception();
                            }
                            // The reply is stored encoded with method 1 and the machine seed; the
                            // check below undoes this with method -1 and the same seed.
                            licenseProperties.setProperty(licenseKey, transform(machineSeed, datax, 1));
                            licenseProperties.store(new FileOutputStream(licenseFile), "");
                            rx.close();
                        } catch (Exception exc) {
                        }

                        // The stored value is decoded with the machine seed and must equal one of
                        // the daily digests; otherwise the license message is logged and recorded,
                        // and the GL checks are skipped.
                        if (!validHashes.contains(transform(machineSeed, licenseProperties.getProperty(licenseKey), -1))) {
                            System.err.println(licenseErrorMessage);
                            exception[0] = new Exception(licenseErrorMessage);
                            return;
                        }

                    } catch (Exception exc) {
                        // Any other failure while building or checking the license data is
                        // reported with a generic message, and the cause is not kept.
                        exception[0] = new Exception("Unspecified error");
                        return;
                    }
                    GL gl;
                    try {
                        // GL calls need a context current on this thread; currentContext is
                        // assigned first so the finally block can release it.
                        currentContext = getOrCreateSharedGlContext();
                        currentContext.makeCurrent();
                        gl = currentContext.getGL();
                    } catch (Exception e) {
                        System.err.println("Unable to create/access a GLContext: " + e);
                        exception[0] = new Exception("Unable to create/access a GLContext", e);
                        return;
                    }
                    String glVersion = gl.glGetString(GL.GL_VERSION);
                    String[] glVersionParts = gl.glGetString(GL.GL_VERSION).split("");
                    int majorVersion = Integer.parseInt(glVersionParts[0]);
                    int minorVersion = Integer.parseInt(glVersionParts[1]);
                    // Accepts GL 2.1 and above: major 3 passes, major 2 with minor 1 passes, major
                    // 2 with minor 0 is rejected, and major 1 fails the first test.
                    if (majorVersion >= 2 && !(majorVersion == 2 && minorVersion <= 0)) {
                        //GLSLs >=1.20 tem o requerimento de que a versão do GL seja >=2.1

                        GL2 gl2 = gl.getGL2();
                        String glslVersion = gl2.glGetString(GL2ES2.GL_SHADING_LANGUAGE_VERSION);
                        String[] glslVersionParts = gl2.glGetString(GL2ES2.GL_SHADING_LANGUAGE_VERSION).split("");
                        majorVersion = Integer.parseInt(glslVersionParts[0]);
                        minorVersion = Integer.parseInt(glslVersionParts[1]);
                        // Accepts GLSL 1.20 and above: 1.10 is rejected because its minor number
                        // is under 20, 1.20 passes, any major of 2 or more passes, and major 0
                        // fails.
                        if (majorVersion > 0 && !(majorVersion == 1 && minorVersion < 20)) {

                            try {
                                // the switched shader, when present, is stored encoded
                                InputStream vertexShaderStream = ImageSeries.class.getResourceAsStream(SWITCHED_VERTEX_SHADER_PATH);
                                // Marks whether the plain original shader was loaded, in which
                                // case no decoding is applied.
                                boolean vertexIsDefault = false;

                                String vertexShaderPath = ORIGINAL_VERTEX_SHADER_PATH;

                                if (vertexShaderStream == null) {
                                    vertexShaderStream = ImageSeries.class.getResourceAsStream(vertexShaderPath);
                                    vertexIsDefault = true;
                                }

                                // A resource that cannot be found on either path leaves an empty
                                // source, so the failure shows up when the shader is compiled
                                // rather than here.
                                String VERTEX = (vertexShaderStream == null) ? "" : new Scanner(vertexShaderStream, "UTF-8").useDelimiter("").next();
                                if (!vertexIsDefault) {
                                    // Decoding is seeded with the original path, so a switched
                                    // shader only decodes when it was encoded with that same path.
                                    VERTEX = transform(vertexShaderPath, VERTEX, -1);
                                }

                                InputStream fragmentShaderStream = ImageSeries.class.getResourceAsStream(SWITCHED_FRAGMENT_SHADER_PATH);
                                boolean fragmentIsDefault = false;

                                String fragmentShaderPath = ORIGINAL_FRAGMENT_SHADER_PATH;

                                if (fragmentShaderStream == null) {
                                    fragmentShaderStream = ImageSeries.class.getResourceAsStream(fragmentShaderPath);
                                    fragmentIsDefault = true;
                                }

                                String FRAGMENT = (fragmentShaderStream == null) ? "" : new Scanner(fragmentShaderStream, "UTF-8").useDelimiter("").next();
                                if (!fragmentIsDefault) {
                                    FRAGMENT = transform(fragmentShaderPath, FRAGMENT, -1);
                                }

                                // Each ShaderCode holds one source string for one shader stage.
                                ShaderCode vs = new ShaderCode(GL2ES2.GL_VERTEX_SHADER, 1, new String[][]{new String[]{VERTEX}});
                                ShaderCode fs = new ShaderCode(GL2ES2.GL_FRAGMENT_SHADER, 1, new String[][]{new String[]{FRAGMENT}});
                                ShaderProgram sp = new ShaderProgram();
                                // Compile messages for each stage are printed to standard error.
                                sp.add(gl2, vs, System.err);
                                sp.add(gl2, fs, System.err);
                                ShaderState st = new ShaderState();
                                // Attaching with enable true activates the program, so an unusable
                                // program raises an exception caught below.
                                st.attachShaderProgram(gl2, sp, true);
                                // The program, its shader objects and bound attributes are
                                // destroyed right away, so compiling here only serves as a check
                                // and leaves nothing allocated on the GPU.
                                st.release(gl2, true, true, true);
                            } catch (Exception e) {
                                System.err.println("Unable to compile shaders: " + e.getMessage());
                                exception[0] = new Exception("Unable to compile shaders", e);
                                return;
                            }

                        } else {
                            System.err.println("GLSL version needs to be equal or higher to 1.20; reported version was " + glslVersion);
                            exception[0] = new Exception("GLSL version needs to be equal or higher to 1.20; reported version was " + glslVersion);
                            return;
                        }
                    } else {
                        System.err.println("OpenGL version needs to be equal or higher to 2.1; reported version was " + glVersion);
                        exception[0] = new Exception("OpenGL version needs to be equal or higher to 2.1; reported version was " + glVersion);
                        return;
                    }
                } catch (Exception e) {
                    System.err.println("General error while checking for 3D support: " + e);
                    exception[0] = new Exception("General error while checking for 3D support", e);
                } finally {
                    // The context is released only when it is still current, so this runs safely
                    // on every return path, including failures before makeCurrent.
                    if (currentContext != null && currentContext.isCurrent()) {
                        currentContext.release();
                    }
                }
            }
        }, null);
        //check if exception == null, throw exception otherwise
        if (exception[0] != null) {
            // sneakyThrow lets the checked Exception leave a method that declares no throws
            // clause; the caller sees the original exception object.
            throw sneakyThrow(exception[0]);
        }
    }
    
    /**
     * Returns free video memory as reported by vendor extensions, or 0 when neither query succeeds
     * or any exception occurs.
     */
    public static int getAvailableVideoMemory() {
        final int[] availableMemory = new int[1];
        availableMemory[0] = 0;
        
        Threading.invoke(true, new Runnable() {
            public void run() {
                try {
                    ImageSeries.sharedGlContext = getOrCreateSharedGlContext();
                    ImageSeries.sharedGlContext.makeCurrent();
                    GL gl = ImageSeries.sharedGlContext.getGL();
                    int[] parameter = new int[4];
                    // Both vendor queries write into the same array. A query the driver does not
                    // support raises GL_INVALID_ENUM and leaves the array untouched, so element 0
                    // ends up holding the value from whichever extension is present.
                    gl.glGetIntegerv(GL2.GL_GPU_MEMORY_INFO_CURRENT_AVAILABLE_VIDMEM_NVX, parameter, 0);
                    // The ATI query writes four integers, which is why the array has four slots;
                    // only the first is returned.
                    gl.glGetIntegerv(GL2.GL_TEXTURE_FREE_MEMORY_ATI, parameter, 0);
                    // Clears the error left by the unsupported query, so later GL error checks do
                    // not pick it up.
                    gl.glGetError();
                    availableMemory[0] = parameter[0];
                    sharedGlContext.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);
        
        return availableMemory[0];
    }
    
    /**
     * Starts from true and ANDs in the GL_TEXTURE_RESIDENT flag of the main texture and of the
     * computing and replacement textures when present; any single non-resident texture makes the
     * result false.
     */
    public boolean isResident() {
        final boolean[] resident = new boolean[1];
        resident[0] = true;
        
        Threading.invoke(true, new Runnable() {
            public void run() {
                try {
                    ImageSeries.sharedGlContext = getOrCreateSharedGlContext();
                    ImageSeries.sharedGlContext.makeCurrent();
                    GL2 gl2 = ImageSeries.sharedGlContext.getGL().getGL2();
                    int[] parameter = new int[1];
                    // Binding happens on unit 0, so this query changes the 3D binding of that unit
                    // in the shared context.
                    gl2.glActiveTexture(GL2ES2.GL_TEXTURE0);
                    if (getTextureData().isHoldingComputingTexture()) {
                        gl2.glBindTexture(GL2.GL_TEXTURE_3D, getTextureData().getComputingTextureId());
                    	gl2.glGetTexParameteriv(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_RESIDENT, parameter, 0);
                        resident[0] = resident[0] && parameter[0] == GL.GL_TRUE;
                    }
                    if (getTextureData().isHoldingReplacementTexture()) {
                        gl2.glBindTexture(GL2.GL_TEXTURE_3D, getTextureData().getReplacementTextureId());
                        gl2.glGetTexParameteriv(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_RESIDENT, parameter, 0);
                        resident[0] = resident[0] && parameter[0] == GL.GL_TRUE;
                    }
                    gl2.glBindTexture(GL2.GL_TEXTURE_3D, getTextureData().getTextureId());
                    gl2.glGetTexParameteriv(GL2.GL_TEXTURE_3D, GL2.GL_TEXTURE_RESIDENT, parameter, 0);
                    gl2.glGetError();
                    resident[0] = resident[0] && parameter[0] == GL.GL_TRUE;
                    sharedGlContext.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);
        
        return resident[0];
    }
    
    /**
     * Returns null if the context cannot be created or made current, since the array slot is only
     * filled on success.
     */
    public static GPUDefinition getGPUDefinition() {
        final GPUDefinition[] gpuDefinition = new GPUDefinition[1];
        
        Threading.invoke(true, new Runnable() {
            public void run() {
                try {
                    GLContext currentContext = getOrCreateSharedGlContext();
                    currentContext.makeCurrent();
                    GL gl = currentContext.getGL();

                    int[] max3dTextureSize = new int[1];
                    gl.glGetIntegerv(GL2ES2.GL_MAX_3D_TEXTURE_SIZE, max3dTextureSize, 0);

                    // GL_VERSION gives the driver's raw string, while getGLVersion gives the
                    // context's own verbose description.
                    gpuDefinition[0] = new GPUDefinition(
                            gl.glGetString(GL.GL_VERSION),
                            currentContext.getGLVersion(),
                            gl.glGetString(GL.GL_VENDOR),
                            gl.glGetString(GL.GL_RENDERER),
                            max3dTextureSize[0]
                    );
                    
                    currentContext.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);
        
        return gpuDefinition[0];
    }
    
    public void setDimensionMultiplier(Vector3d multiplier) {
        dimensionMultiplier = multiplier;
    }
    
    /**
     * Largest of width, height and slice count; getDimensionMultiplier divides by it.
     */
    public int getMaxSize() {
        return Math.max(getSliceWidth(), Math.max(getSliceHeight(), getSliceCount()));
    }
    
    /**
     * Scales each axis by its extent over the largest extent, times the stored multiplier. For
     * 512x512x100 with multiplier (1, 1, 2.5), max is 512, giving (1, 1, 100 / 512 * 2.5 ≈ 0.488).
     * If all three extents are zero, every component is 0 / 0.0, which is NaN.
     */
    public Vector3d getDimensionMultiplier() {
        int max = getMaxSize();
        Vector3d result = new Vector3d(
            getSliceWidth() / (double)max * dimensionMultiplier.x,
            getSliceHeight() / (double)max * dimensionMultiplier.y,
            getSliceCount() / (double)max * dimensionMultiplier.z
        );
        return result;
    }
    
    public int getSliceWidth() {
        return sliceWidth;
    }

    public int getSliceHeight() {
        return sliceHeight;
    }

    public int getSliceCount() {
        return sliceCount;
    }
    
    public TextureData getTextureData() {
        return textureData;
    }
    
    /**
     * Returns a copy, so callers cannot change the stored size through the result.
     */
    public Vector3d getImageSize() {
        return new Vector3d(imageSize.x, imageSize.y, imageSize.z);
    }
    
    public ImageSeries(int sliceWidth, int sliceHeight, int sliceCount, TextureData.Format format) {
        this.sliceWidth = sliceWidth;
        this.sliceHeight = sliceHeight;
        this.sliceCount = sliceCount;
        // The default input window spans -1024 to 3071, which is 4096 values, and the output
        // window spans 0 to 255, which is 256 values.
        windowingMinInValue = -1024;
        windowingMaxInValue = 3071;
        windowingMinOutValue = 0;
        windowingMaxOutValue = 255;
        imageSize = new Vector3d(sliceWidth, sliceHeight, sliceCount);
        dimensionMultiplier = new Vector3d(1.0, 1.0, 1.0);
        
        // Creates the shared context before the texture data is built, so a failure here aborts
        // construction early.
        getOrCreateSharedGlContext();
        
        this.textureData = new TextureData(sliceWidth, sliceHeight, sliceCount, format);
    }
    
    /**
     * Creates the context only on the first call and returns the same one afterwards. Creation
     * runs on the GL thread and waits, and any Throwable is wrapped and rethrown unchecked.
     */
    public static GLContext getOrCreateSharedGlContext() {
        if (sharedGlContext == null) {
            final GLProfile profile = GLProfile.get(GLProfile.GL2);
            final GLCapabilities capabilities = new GLCapabilities(profile);
            
            try {
                Threading.invoke(true, new Runnable() {
                    public void run() {
                        GLDrawableFactory factory = GLDrawableFactory.getFactory(profile);
                        // A 1x1 offscreen drawable gives the context a surface without any window.
                        GLDrawable offscreenDrawable = factory.createOffscreenDrawable(null, capabilities,  null, 1, 1);
                        offscreenDrawable.setRealized(true);
                        sharedGlContext = offscreenDrawable.createContext(null);
                        
                        // Querying CLManager here initialises it and logs OpenCL support once,
                        // when the context is created.
                        System.out.println("OpenCL is" + ((CLManager.getInstance().isOpenCLSupported()) ? " " : " NOT ") + "supported.");
                                                        
                        sharedGlContext.makeCurrent();
                        
                        // The canvas class receives the context while it is current, before it is
                        // released below.
                        TextureImageCanvas.initialize(sharedGlContext);
                        
                        // Unpack alignment 1 makes uploads read rows tightly packed. With the
                        // default of 4, a row 3 bytes wide would be read as if padded to 4.
                        sharedGlContext.getGL().glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
                        
                        sharedGlContext.release();
                        
                        // Stops TextureIO from choosing rectangle textures for images it loads.
                        TextureIO.setTexRectEnabled(false);
                    }
                }, null);
            }
            catch (Throwable e) {
                throw sneakyThrow(new Exception("Unable to initialize an OpenGL context", e));
            }
        }
        
        return sharedGlContext;
    }
    
    /**
     * Synchronized, and the null check lets it be called more than once; after it runs,
     * getTextureData returns null.
     */
    public synchronized void discardTexture() {
        if (textureData != null) {
            textureData.releaseTextures();
        }
        textureData = null;
    }

    public TextureImageCanvas getNewCanvas() {
        TextureImageCanvas result = new TextureImageCanvas(this);
        result.setPreferredSize(new Dimension(sliceWidth, sliceHeight));
                
        return result;
    }

    /**
     * Copies the array into a heap buffer, so the caller may reuse the array at once; addSlice
     * rewinds the copy before reading it.
     */
    public void AddSliceData(int sliceIndex, byte[] pixelValue, ImageSeriesSliceAddedListener listener) {
        ByteBuffer source = ByteBuffer.allocate(pixelValue.length);
        source.put(pixelValue);
        addSlice(sliceIndex, source, listener);
    }
    /**
     * Rewinding first copies the whole buffer up to its limit whatever its current position, and
     * leaves the caller's buffer positioned at its limit afterwards.
     */
    public void AddSliceData(int sliceIndex, ByteBuffer pixelValue, ImageSeriesSliceAddedListener listener) {
        pixelValue.rewind();
        
        ByteBuffer source = ByteBuffer.allocate(pixelValue.remaining());
        source.put(pixelValue);
        addSlice(sliceIndex, source, listener);
    }
    /**
     * Runs conversion on a new thread, then hands the upload to the GL thread without waiting, so
     * AddSliceData returns before the slice reaches the GPU.
     */
    private void addSlice(final int sliceIndex, final ByteBuffer sourceBuffer, final ImageSeriesSliceAddedListener listener) {
        new Thread() {
            @Override
            public void run() {
                final ByteBuffer buffer;
                
                sourceBuffer.rewind();
                
                // Signed 16-bit data is read little-endian and shifted into unsigned range: -32768
                // becomes 0, 0 becomes 0x8000 and 32767 becomes 65535. Other formats are passed on
                // as copied.
                if (textureData.getFormat() == TextureData.Format.SignedShort) {
                    ByteBuffer deepCopy = ByteBuffer.allocateDirect(sourceBuffer.capacity());
                    sourceBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    deepCopy.order(ByteOrder.LITTLE_ENDIAN);
                    while (sourceBuffer.hasRemaining()) {
                        //de 0x8000 até 0x0000, isso da 0x0000 até 0x8000, com relação aos benditos dos signed shorts que não tinham sido salvos como unsigned
                        deepCopy.putChar((char)(sourceBuffer.getShort() + 0x8000));
                    }
                    
                    // Rewinds the converted buffer so the uploader reads it from the start.
                    deepCopy.rewind();
                    buffer = deepCopy;
                }
                else {
                    buffer = sourceBuffer;
                }

                // The false argument queues the upload on the GL thread and returns without
                // waiting for it.
                Threading.invoke(false, new SliceUploader(getTextureData(), sliceIndex, buffer, listener, ImageSeries.this), null);
                
            }
        }.start();
    }

    
    /**
     * The DRM serial used by the license check.
     */
    private static String drmSerial;
    
    /**
     * The serial feeds both the daily digests and the request body in checkFor3dSupport, so set it
     * before that call.
     */
    public static void setDRMSerial(String serial) {
        drmSerial = serial;
    }
    
    /**
     * Shifts each character by a pseudo-random amount in the range -8191 to 8191, drawn from a
     * Random seeded by the seed's hash code; method 1 adds the amounts and -1 subtracts them. With
     * the same seed both produce the same sequence, and the char cast wraps modulo 65536, so
     * encoding and then decoding returns the original text.
     */
    private static String transform(String seed, String source, int method) {
        Random fakeRand = new Random(seed.hashCode());
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < source.length(); i++) {
            builder.append((char)(source.charAt(i) + method * ((i * fakeRand.nextLong() + fakeRand.nextLong()) % (1 << 13))));
        }
        return builder.toString();
    }
    
    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)" so the
        // compiler treats the call as a throw.
        throw (T) thrown;
    }
    
    static {
        drmSerial = "";
    }
}
