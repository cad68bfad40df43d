/*
 * Tests the OpenCL kernels by running them through CLManager with images and buffers built from
 * host data. withCL asserts that the program builds and runs each test body synchronously through
 * JOGL Threading. Inside that body it initializes the manager, makes a command queue and passes in
 * a local work size; in a finally block it releases the manager. Each test then binds kernel
 * arguments by index and enqueues 1D ranges rounded up to a multiple of the local size. It reads
 * the results back with blocking calls and checks them on the host.
 */
package br.com.renrenix.texturedicom.cl;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLImage3d;
import com.jogamp.opencl.CLImageFormat;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLMemory.Mem;
import com.jogamp.opengl.Threading;

import org.junit.Test;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import static com.jogamp.opencl.CLImageFormat.ChannelOrder.R;
import static com.jogamp.opencl.CLImageFormat.ChannelType.UNORM_INT16;
import static com.jogamp.opencl.CLImageFormat.ChannelType.UNORM_INT8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The kernels of cl/CLKernels.cl, run through CLManager as CLTask runs them, with images and buffers
 * made from host data in place of the shared GL textures (pocl has no GL sharing), each called with
 * the arguments its task class gives.
 */
public class CLKernelsTest {

    /**
     * A test body; local is the work-group size every enqueue in the body uses.
     */
    interface Work {
        void run(CLContext context, CLCommandQueue queue, int local);
    }

    private static void withCL(final Work work) {
        assertTrue("OpenCL program builds", CLManager.getInstance().isOpenCLSupported());
        // The runnable catches every throwable into this one-element array, because a lambda
        // cannot assign a local. It is rethrown as an AssertionError on the calling thread, so a
        // failure inside the kernel code fails the test.
        final Throwable[] failure = new Throwable[1];
        Threading.invoke(true, () -> {
            CLManager manager = CLManager.getInstance();
            try {
                manager.initialize();
                CLCommandQueue queue = manager.getDevice().createCommandQueue();
                // The local size is capped at 256. A device that reports 1024 gives 256, and one
                // that reports 64 gives 64.
                work.run(manager.getCLContext(), queue, Math.min(manager.getDevice().getMaxWorkGroupSize(), 256));
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                // Releasing in finally means the next test's initialize starts from a released
                // manager even if this body threw.
                manager.release();
            }
        }, null);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    private static CLKernel kernel(String name) {
        // Each call creates a new kernel object, so arguments bound on one kernel never carry over
        // to another.
        return CLManager.getInstance().getProgram().createCLKernel(name);
    }

    /** An n x n x n single-channel 8-bit image of value base with the voxels listed in bright set to 255. */
    private static CLImage3d<ByteBuffer> volume(CLContext context, CLCommandQueue queue, int n, int base, int... bright) {
        // The voxel at (x, y, z) sits at index x + y*n + z*n*n, which is how the callers compute
        // the bright indices.
        ByteBuffer voxels = ByteBuffer.allocateDirect(n * n * n);
        for (int i = 0; i < n * n * n; i++) {
            voxels.put(i, (byte) base);
        }
        for (int i : bright) {
            voxels.put(i, (byte) 255);
        }
        CLImage3d<ByteBuffer> image = context.createImage3d(voxels, n, n, n, new CLImageFormat(R, UNORM_INT8), Mem.READ_ONLY);
        // The write blocks, so the image holds the host data before any kernel is queued.
        queue.putWriteImage(image, true);
        return image;
    }

    private static int marked(ByteBuffer marks) {
        int count = 0;
        // The loop runs to capacity rather than limit, so the whole buffer is counted whatever its
        // position.
        for (int i = 0; i < marks.capacity(); i++) {
            count += marks.get(i) == (byte) 255 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void medianFilterRemovesALoneBrightVoxelAndKeepsFlatRegions() {
        withCL((context, queue, local) -> {
            int size = 5 * 5 * 5;
            // The one bright voxel is index 2 + 10 + 50 = 62, the centre (2, 2, 2) of the 5x5x5
            // volume.
            CLImage3d<ByteBuffer> image = volume(context, queue, 5, 100, 2 + 2 * 5 + 2 * 25);
            CLBuffer<ByteBuffer> out = context.createByteBuffer(size, Mem.READ_WRITE);
            CLKernel median = kernel("MedianFilter3");
            // The arguments are the image, the output buffer, the voxel count 125 and the maximum
            // value 255.
            median.putArg(image).putArg(out).putArg(size).putArg(255);
            for (int i = 0; i < 16; i++) {
                // There are 16 slices with integer offsets i*125/16 (0, 7, 15 … 117). Each slice
                // count of 7 is rounded up to a multiple of local, and finish() completes a slice
                // before the next one is queued.
                queue.put1DRangeKernel(median, (long) i * size / 16, CLTask.roundUp(local, size / 16), local);
                queue.finish();
            }
            queue.putReadBuffer(out, true);
            for (int i = 0; i < size; i++) {
                // The mask undoes Java's signed bytes. A median over 100s with a single 255 is
                // 100, so the centre voxel 62 must drop back to 100 like all the rest.
                assertEquals("voxel " + i, 100, out.getBuffer().get(i) & 0xff);
            }

            // 16-bit volumes give 16-bit values
            ByteBuffer shorts = ByteBuffer.allocateDirect(size * 2).order(java.nio.ByteOrder.nativeOrder());
            for (int i = 0; i < size; i++) {
                shorts.putShort(i * 2, (short) 40000);
            }
            CLImage3d<ByteBuffer> image16 = context.createImage3d(shorts, 5, 5, 5, new CLImageFormat(R, UNORM_INT16), Mem.READ_ONLY);
            queue.putWriteImage(image16, true);
            CLBuffer<ByteBuffer> out16 = context.createByteBuffer(size * 2, Mem.READ_WRITE);
            // The same kernel is reused with only arguments 0, 1 and 3 replaced. Argument 2 stays
            // 125, and 65535 becomes the maximum value.
            median.setArg(0, image16).setArg(1, out16).setArg(3, 65535);
            queue.put1DRangeKernel(median, 0, CLTask.roundUp(local, size), local);
            queue.putReadBuffer(out16, true);
            out16.getBuffer().order(java.nio.ByteOrder.nativeOrder());
            // getChar reads an unsigned 16-bit value, so 40000 compares without sign trouble; byte
            // offset 62*2 is the centre voxel.
            assertEquals(40000, out16.getBuffer().getChar(62 * 2));
        });
    }

    /** Runs CLSegmentation's kernels and pass loop from seed (3,3,3) of an 8x8x8 volume; returns the marks. */
    private static ByteBuffer segment(CLContext context, CLCommandQueue queue, int local, CLImage3d<ByteBuffer> texture, float threshold) {
        int size = 8 * 8 * 8;
        CLBuffer<ByteBuffer> marks = context.createByteBuffer(size, Mem.READ_WRITE);
        CLBuffer<ByteBuffer> points0 = context.createByteBuffer(24 * 4 * 200, Mem.READ_WRITE);
        CLBuffer<ByteBuffer> points1 = context.createByteBuffer(24 * 4 * 200, Mem.READ_WRITE);
        CLBuffer<IntBuffer> changed = context.createIntBuffer(1, Mem.READ_WRITE);
        // This buffer receives the seed voxel's value from GetTextureValue, and Segmentation reads
        // it as argument 6.
        CLBuffer<ByteBuffer> value = context.createByteBuffer(4, Mem.READ_WRITE);

        queue.put1DRangeKernel(kernel("GetTextureValue").putArg(texture).putArg(value).putArg(3).putArg(3).putArg(3), 0, 1, 1);
        queue.put1DRangeKernel(kernel("ClearUShortBuffer").putArg(marks).putArg(size), 0, CLTask.roundUp(local, size), local);
        CLKernel clearCount = kernel("ClearIntBuffer").putArg(changed).putArg(1);
        // The search starts from a single point at index 3 + 3*8 + 3*64 = 219, the seed (3, 3, 3).
        queue.put1DRangeKernel(kernel("SegmentationInit").putArg(points0).putArg(3 + 3 * 8 + 3 * 64), 0, 1, 1);
        CLKernel segmentation = kernel("Segmentation");
        // These arguments stay fixed across passes. Arguments 2, 3 and 5 are set on every pass
        // below.
        segmentation.setArg(0, texture).setArg(1, marks).setArg(4, changed).setArg(6, value).setArg(7, threshold);
        int pointsToTest = 1;
        // The point lists alternate between passes: even passes read points0 and write points1,
        // and odd passes do the reverse. The loop stops when a pass reports zero new points in
        // changed; it starts at 1 for the seed.
        for (int pass = 0; pointsToTest > 0; pass++) {
            // changed holds a single int, so a second relative get() without this rewind would
            // underflow.
            changed.getBuffer().rewind();
            // changed is zeroed before every pass, so the value read back counts only that pass's
            // new points.
            queue.put1DRangeKernel(clearCount, 0, 1, 1);
            segmentation.setArg(2, pass % 2 == 0 ? points0 : points1);
            segmentation.setArg(3, pass % 2 == 0 ? points1 : points0);
            segmentation.setArg(5, pointsToTest);
            queue.put1DRangeKernel(segmentation, 0, CLTask.roundUp(local, pointsToTest), local);
            queue.putReadBuffer(changed, true);
            pointsToTest = changed.getBuffer().get();
        }
        queue.putReadBuffer(marks, true);
        return marks.getBuffer();
    }

    @Test
    public void segmentationGrowsFromTheSeedOverLikeValuesOnly() {
        withCL((context, queue, local) -> {
            // a bright 3x3x3 cube at 2..4 in a volume of 100s
            int[] cube = new int[27];
            int n = 0;
            for (int z = 2; z <= 4; z++)
                for (int y = 2; y <= 4; y++)
                    for (int x = 2; x <= 4; x++)
                        cube[n++] = x + y * 8 + z * 64;
            CLImage3d<ByteBuffer> texture = volume(context, queue, 8, 100, cube);

            // With threshold 0.05 the growth stays inside the 255 cube. With 1, all 512 voxels are
            // reached, the 100s included.
            ByteBuffer marks = segment(context, queue, local, texture, 0.05f);
            assertEquals(27, marked(marks));
            for (int i : cube) {
                assertEquals(255, marks.get(i) & 0xff);
            }
            assertEquals(512, marked(segment(context, queue, local, texture, 1f)));
        });
    }

    @Test
    public void selectionMarksVoxelsInsideThePolygonAndKeepsEarlierMarks() {
        withCL((context, queue, local) -> {
            int size = 4 * 4 * 4;
            CLImage3d<ByteBuffer> texture = volume(context, queue, 4, 0);
            CLBuffer<ByteBuffer> marks = context.createByteBuffer(size, Mem.READ_WRITE);
            // Voxel (3, 3, 1), index 3 + 12 + 16 = 31, is marked beforehand so the test can check
            // that the kernel keeps existing marks.
            marks.getBuffer().put(3 + 3 * 4 + 16, (byte) 255);
            CLBuffer<IntBuffer> points = context.createIntBuffer(8, Mem.READ_ONLY);
            // The polygon is four (x, y) int pairs forming the square (1,1), (3,1), (3,3), (1,3);
            // argument 8 is the number of ints.
            points.getBuffer().put(new int[]{1, 1, 3, 1, 3, 3, 1, 3}).rewind();
            // voxel index (x, y, z) to canvas units: twice x and twice y
            CLBuffer<FloatBuffer> mat = context.createFloatBuffer(8, Mem.READ_ONLY);
            mat.getBuffer().put(new float[]{2, 0, 0, 0, 0, 2, 0, 0}).rewind();
            queue.putWriteBuffer(marks, true).putWriteBuffer(points, true).putWriteBuffer(mat, true);

            CLKernel mark = kernel("SelectionMark2D");
            mark.putArg(texture).putArg(marks).putArg(size).putArg(points).putArg(8).putArg(mat);
            queue.put1DRangeKernel(mark, 0, CLTask.roundUp(local, size), local);
            queue.putReadBuffer(marks, true);

            // only x = y = 1 projects to (2, 2), inside the square from (1, 1) to (3, 3), on each z
            for (int z = 0; z < 4; z++) {
                // Index 1 + 4 + 16z is voxel (1, 1, z).
                assertEquals(255, marks.getBuffer().get(1 + 4 + z * 16) & 0xff);
            }
            assertEquals(255, marks.getBuffer().get(3 + 3 * 4 + 16) & 0xff);
            // Four voxels come from the square column and one is the earlier mark.
            assertEquals(5, marked(marks.getBuffer()));
        });
    }

    @Test
    public void clearKernelsZeroTheirBuffersAndNothingPastTheSize() {
        withCL((context, queue, local) -> {
            // Both buffers are exactly local long and run as one group. The check below reads
            // indices up to 11, so it assumes a local size of at least 12.
            CLBuffer<ByteBuffer> bytes = context.createByteBuffer(local, Mem.READ_WRITE);
            CLBuffer<IntBuffer> ints = context.createIntBuffer(local, Mem.READ_WRITE);
            for (int i = 0; i < local; i++) {
                bytes.getBuffer().put(i, (byte) 7);
                ints.getBuffer().put(i, 7);
            }
            queue.putWriteBuffer(bytes, true).putWriteBuffer(ints, true);
            queue.put1DRangeKernel(kernel("ClearUShortBuffer").putArg(bytes).putArg(10), 0, local, local);
            queue.put1DRangeKernel(kernel("ClearIntBuffer").putArg(ints).putArg(10), 0, local, local);
            queue.putReadBuffer(bytes, true).putReadBuffer(ints, true);
            for (int i = 0; i < 12; i++) {
                // Only the first 10 entries are cleared; entries 10 and 11 keep their 7.
                assertEquals(i < 10 ? 0 : 7, bytes.getBuffer().get(i));
                assertEquals(i < 10 ? 0 : 7, ints.getBuffer().get(i));
            }
        });
    }
}
