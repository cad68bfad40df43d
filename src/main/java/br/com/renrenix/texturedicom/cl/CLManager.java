/*
 * Holds a single lazily created OpenCL setup: a CL context sharing the GL context, the chosen
 * device and the built kernel program used by the CL tasks. The constructor runs initialize on the
 * GL thread and records the outcome in openCLSupported; release then runs in a finally block.
 * Program binaries from the first source build are kept in binaries, so a later initialize builds
 * from them instead of reading the resource again.
 */
package br.com.renrenix.texturedicom.cl;

import br.com.renrenix.texturedicom.ImageSeries;

import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLErrorHandler;
import com.jogamp.opencl.CLProgram;
import com.jogamp.opencl.gl.CLGLContext;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.Threading;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

public class CLManager {

	public static boolean OPENCL_ENABLED = true;

	private static CLManager instance;

	/**
	 * The first call constructs the manager and so performs the whole OpenCL setup attempt.
	 */
	public static CLManager getInstance() {
		if (instance == null) {
			instance = new CLManager();
		}
		return instance;
	}

	private boolean openCLSupported;

	public boolean isOpenCLSupported() {
		return openCLSupported;
	}

	private GLContext glContext;
	private CLGLContext clContext;
	private CLDevice device;
	private CLProgram program;

	private Map binaries;

	final CLGLContext getCLContext() {
		return clContext;
	}

	final CLDevice getDevice() {
		return device;
	}

	final CLProgram getProgram() {
		return program;
	}

	private CLManager() {
		Threading.invoke(true, new Runnable() {

			@Override
			public void run() {
				// Reset first so it stays false on the disabled path and after any failure.
				openCLSupported = false;

				if (!OPENCL_ENABLED) {
					System.out.println("OpenCL support is disabled in this build");
					return;
				}

				try {
					initialize();
					openCLSupported = true;
				} catch (Exception ex) {
					System.out.println("Unable to use OpenCL: " + ex);
					openCLSupported = false;
				} finally {
					// Runs on success too, leaving glContext, program and clContext null; device
					// and binaries stay set.
					release();
				}
			}

		}, null);

	}

	final void initialize() {
		glContext = ImageSeries.getOrCreateSharedGlContext();
		glContext.makeCurrent();
		// Pending GL commands finish before CL starts sharing the context.
		glContext.getGL().getGL2().glFinish();

		clContext = CLGLContext.create(glContext);
		clContext.addCLErrorHandler(new CLErrorHandler() {

			@Override
			public void onError(String error, ByteBuffer info, long cb) {
				System.err.println("\t*CLError: " + error);
			}

		});

		// Picks the GPU device with the highest flops estimate, or any device where there is no GPU.
		device = clContext.getMaxFlopsDevice(CLDevice.Type.GPU);
		if (device == null) {
			device = clContext.getMaxFlopsDevice();
		}

		if (binaries == null) {

			// the encoded kernels are preferred; the plain source is the fallback
			boolean encoded = true;
			String encodedFileName = "r.3";
			String sourceFileName = "cl/CLKernels.cl";
			// The encoded resource is tried first; only when it is absent is the plain source read
			// and encoded set to false. When neither is found, no scanner is made and an empty
			// program text is built.
			InputStream clSource = ImageSeries.class.getResourceAsStream(encodedFileName);
			if (clSource == null) {
				clSource = ImageSeries.class.getResourceAsStream(sourceFileName);
				encoded = false;
			}
			// The \A delimiter makes next() return the whole stream as one token.
			Scanner clScanner = clSource == null ? null : new Scanner(clSource, "UTF-8").useDelimiter("\\A");
			String clRaw = clScanner == null ? "" : clScanner.next();
			// Closing the scanner also closes the resource stream.
			if (clScanner != null) clScanner.close();

			if (encoded) {
				// Encoded text is shifted back with direction -1, seeded by the source file name.
				clRaw = offsetChars(sourceFileName, clRaw, -1);
			}

			program = clContext.createProgram(clRaw).build();
			binaries = program.getBinaries();
		} else {
			program = clContext.createProgram(binaries).build();
		}
	}

	final void release() {
		if (glContext != null) {
			glContext.release();
		}

		if (program != null) {
			program.release();
		}

		if (clContext != null) {
			clContext.release();
		}

		glContext = null;
		program = null;
		clContext = null;

	}

	/**
	 * Shifts each character by a pseudo-random offset seeded from the given
	 * string, multiplied by direction.
	 */
	private static String offsetChars(String seed, String input, int direction) {
		// The same seed always gives the same offset sequence, so shifting by +1 and then by -1
		// with one seed restores the input. The char cast wraps modulo 65536.
		Random random = new Random(seed.hashCode());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {

			// Java's remainder keeps each offset within -8191 to 8191, and its sign follows the
			// long value.
			sb.append((char) (input.charAt(i) + direction * ((i * random.nextLong() + random.nextLong()) % (1 << 13))));
		}
		return sb.toString();
	}
}
