/*
 * Kernels of the OpenCL tasks (cl/CLClearComputingTexture, CLMedianFilter, CLSegmentation,
 * CLSelectionMark2D). Each takes the arguments, in the order, that its task puts. Callers round
 * the global size up, so a work item past the real size does nothing. Voxel index i is
 * x + y*w + z*w*h.
 */

__constant sampler_t volumeSampler = CLK_NORMALIZED_COORDS_FALSE | CLK_ADDRESS_CLAMP_TO_EDGE | CLK_FILTER_NEAREST;

int4 voxelOf(image3d_t texture, int i)
{
    int w = get_image_width(texture);
    int h = get_image_height(texture);
    return (int4)(i % w, (i / w) % h, i / (w * h), 0);
}

float voxelValue(image3d_t texture, int x, int y, int z)
{
    return read_imagef(texture, volumeSampler, (int4)(x, y, z, 0)).x;
}

/* Zeroes size bytes (the 8-bit computing texture's buffer). */
__kernel void ClearUShortBuffer(__global uchar* buffer, int size)
{
    int i = get_global_id(0);
    if (i >= size) return;
    buffer[i] = 0;
}

__kernel void ClearIntBuffer(__global int* buffer, int size)
{
    int i = get_global_id(0);
    if (i >= size) return;
    buffer[i] = 0;
}

/* out[i] is the median of the 3x3x3 neighbourhood of voxel i, as uchar for maxValue 255 and as
 * ushort otherwise. */
__kernel void MedianFilter3(image3d_t texture, __global uchar* out, int size, int maxValue)
{
    int i = get_global_id(0);
    if (i >= size) return;
    int4 v = voxelOf(texture, i);

    float values[27];
    int n = 0;
    for (int dz = -1; dz <= 1; dz++)
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
                values[n++] = voxelValue(texture, v.x + dx, v.y + dy, v.z + dz);

    /* partial selection sort up to the middle element */
    for (int a = 0; a <= 13; a++) {
        int smallest = a;
        for (int b = a + 1; b < 27; b++)
            if (values[b] < values[smallest]) smallest = b;
        float t = values[a];
        values[a] = values[smallest];
        values[smallest] = t;
    }

    float median = values[13] * maxValue + 0.5f;
    if (maxValue == 255) {
        out[i] = (uchar) median;
    } else {
        ((__global ushort*) out)[i] = (ushort) median;
    }
}

/* The seed voxel's normalised value. */
__kernel void GetTextureValue(image3d_t texture, __global float* value, int x, int y, int z)
{
    value[0] = voxelValue(texture, x, y, z);
}

__kernel void SegmentationInit(__global int* points, int seedIndex)
{
    points[0] = seedIndex;
}

/* One pass of the region growing: point k is marked, and each unmarked 6-neighbour whose value is
 * within threshold of the seed value is marked and appended to outPoints. */
__kernel void Segmentation(image3d_t texture, __global uchar* marks, __global int* inPoints, __global int* outPoints,
                           __global int* changedCount, int pointsToTest, __global float* value, float threshold)
{
    int w = get_image_width(texture);
    int h = get_image_height(texture);
    int d = get_image_depth(texture);
    /* the point buffers hold (w+h+d)*200 ints */
    int capacity = (w + h + d) * 200;
    int k = get_global_id(0);
    if (k >= pointsToTest || k >= capacity) return;

    int index = inPoints[k];
    marks[index] = 255;
    int4 v = voxelOf(texture, index);
    const int4 offsets[6] = { (int4)(-1, 0, 0, 0), (int4)(1, 0, 0, 0), (int4)(0, -1, 0, 0),
                              (int4)(0, 1, 0, 0), (int4)(0, 0, -1, 0), (int4)(0, 0, 1, 0) };
    for (int j = 0; j < 6; j++) {
        int4 n = v + offsets[j];
        if (n.x < 0 || n.y < 0 || n.z < 0 || n.x >= w || n.y >= h || n.z >= d) continue;
        int neighbour = n.x + n.y * w + n.z * w * h;
        if (marks[neighbour] != 0) continue;
        if (fabs(voxelValue(texture, n.x, n.y, n.z) - value[0]) > threshold) continue;
        int slot = atomic_inc(changedCount);
        if (slot < capacity) {
            marks[neighbour] = 255;
            outPoints[slot] = neighbour;
        }
    }
}

/* Marks voxel i when its projection through rows 0 and 1 of mat lies inside the polygon (even-odd
 * rule); points holds pointsCount ints, x,y pairs. Other marks are kept. */
__kernel void SelectionMark2D(image3d_t texture, __global uchar* marks, int size, __global int* points, int pointsCount,
                              __global float* mat)
{
    int i = get_global_id(0);
    if (i >= size) return;
    int4 v = voxelOf(texture, i);
    float px = mat[0] * v.x + mat[1] * v.y + mat[2] * v.z + mat[3];
    float py = mat[4] * v.x + mat[5] * v.y + mat[6] * v.z + mat[7];

    bool inside = false;
    int count = pointsCount / 2;
    for (int a = 0, b = count - 1; a < count; b = a++) {
        float ax = points[2 * a], ay = points[2 * a + 1];
        float bx = points[2 * b], by = points[2 * b + 1];
        if ((ay > py) != (by > py) && px < (bx - ax) * (py - ay) / (by - ay) + ax) inside = !inside;
    }
    if (inside) marks[i] = 255;
}
