#version 120
#extension GL_EXT_gpu_shader4 : enable
// Slice views and volume rendering of the series' 3D texture. Every uniform below is set by
// TextureImageCanvas.render; the integer codes follow its switch statements.

uniform sampler3D tex;            // unit 0: the volume (or its replacement, or the current frame)
uniform sampler3D texMix;         // unit 1: the next 4D frame
uniform sampler2D colorMaskTex;   // unit 2: the colour mask strip
uniform sampler3D computingTex;   // unit 3: 8-bit marks written by the OpenCL tasks

uniform int textureFormat;        // 0 Byte, 1 SignedShort, 2 UnsignedShort, 3 RGB8
uniform float texMixBlend;
uniform vec3 scaling;

uniform float windowingMinInValue;
uniform float windowingMaxInValue;
uniform float windowingMinOutValue;
uniform float windowingMaxOutValue;
uniform float windowingWindow;
uniform float windowingLevel;
uniform int inverse;

uniform int colorMaskEnabled;
uniform int colorMaskMode;        // 0 OriginalMultiplicative, 1 WindowedMultiplicative, 2 WindowedReplacement

uniform int mipOption;            // 0 None, 1 Minimum, 2 Maximum, 3 Average
uniform vec3 mipStep;
uniform int mipSteps;

uniform int renderRawValue;

uniform int volumetricRendering;
uniform vec3 volumetricLookAt;
uniform float volumetricMinimum;
uniform float volumetricMaximum;
uniform int volumetricIterations;
uniform int volumetricDithering;
uniform int volumetricLighting;
uniform int volumetricShadowing;
uniform vec3 volumetricLightDir;
uniform vec3 volumetricBackgroundColor;
uniform int volumetricCenterSlicing;
uniform vec3 volumetricCenter;
uniform mat3 volumetricCenterSlicingRotationMatrix;
uniform int volumetricSingleSliceEnabled;
uniform float volumetricSingleSliceCutOffLow;
uniform float volumetricSingleSliceCutOffHigh;

const vec3 markColor = vec3(1.0, 0.0, 0.0);
const vec3 luminance = vec3(0.299, 0.587, 0.114);

vec3 toVolume(vec3 q)
{
    return (q - 0.5) / scaling + 0.5;
}

bool inside(vec3 p)
{
    return all(greaterThanEqual(p, vec3(0.0))) && all(lessThanEqual(p, vec3(1.0)));
}

vec4 fetch(vec3 p)
{
    vec4 s = texture3D(tex, p);
    if (texMixBlend > 0.0 && texMixBlend <= 1.0) {
        s = mix(s, texture3D(texMix, p), texMixBlend);
    }
    return s;
}

// The stored sample s in [0,1] as the series' value; signed shorts are stored offset by 0x8000.
float toRaw(vec4 s)
{
    if (textureFormat == 0) return s.r * 255.0;
    if (textureFormat == 1) return s.r * 65535.0 - 32768.0;
    if (textureFormat == 2) return s.r * 65535.0;
    return dot(s.rgb, luminance) * 255.0;
}

float fromRaw(float raw)
{
    if (textureFormat == 0) return raw / 255.0;
    if (textureFormat == 1) return (raw + 32768.0) / 65535.0;
    return raw / 65535.0;
}

float windowed(float raw)
{
    raw = clamp(raw, windowingMinInValue, windowingMaxInValue);
    return clamp((raw - (windowingLevel - windowingWindow / 2.0)) / windowingWindow, 0.0, 1.0);
}

// Colour of a windowed value w (raw is the value it came from, rgb the voxel's own colour).
vec3 colorize(float w, float raw, vec3 rgb)
{
    if (textureFormat == 3) return rgb;
    float gray = (windowingMinOutValue + w * (windowingMaxOutValue - windowingMinOutValue)) / 255.0;
    if (inverse == 1) gray = 1.0 - gray;
    if (colorMaskEnabled != 1) return vec3(gray);
    float x = gray;
    if (colorMaskMode == 0) {
        x = clamp((raw - windowingMinInValue) / (windowingMaxInValue - windowingMinInValue), 0.0, 1.0);
    }
    vec3 c = texture2D(colorMaskTex, vec2(x, 0.5)).rgb;
    return colorMaskMode == 2 ? c : c * gray;
}

vec3 marked(vec3 color, vec3 p)
{
    return texture3D(computingTex, p).r > 0.0 ? mix(color, markColor, 0.5) : color;
}

vec3 voxelSize()
{
#ifdef GL_EXT_gpu_shader4
    return 1.0 / vec3(textureSize3D(tex, 0));
#else
    return vec3(1.0 / 256.0);
#endif
}

// The windowed value is the opacity of one voxel's length; other step lengths are corrected to it.
float opacity(float w, float stepLength)
{
    vec3 voxel = voxelSize() * scaling;
    return 1.0 - pow(1.0 - w, stepLength / min(voxel.x, min(voxel.y, voxel.z)));
}

// Ambient plus diffuse light at q, dimmed by what lies toward the light when shadowing.
float shade(vec3 q, vec3 p, float stepLength)
{
    vec3 d = voxelSize();
    vec3 gradient = vec3(
        toRaw(fetch(p + vec3(d.x, 0.0, 0.0))) - toRaw(fetch(p - vec3(d.x, 0.0, 0.0))),
        toRaw(fetch(p + vec3(0.0, d.y, 0.0))) - toRaw(fetch(p - vec3(0.0, d.y, 0.0))),
        toRaw(fetch(p + vec3(0.0, 0.0, d.z))) - toRaw(fetch(p - vec3(0.0, 0.0, d.z)))) / scaling;
    float diffuse = 1.0;
    if (length(gradient) > 0.0) {
        diffuse = max(dot(-normalize(gradient), volumetricLightDir), 0.0);
    }
    float light = 1.0;
    if (volumetricShadowing == 1) {
        float occlusion = 0.0;
        for (int j = 1; j <= 16 && occlusion < 0.98; j++) {
            vec3 ps = toVolume(q + volumetricLightDir * (float(j) * 2.0 * stepLength));
            if (!inside(ps)) break;
            occlusion += (1.0 - occlusion) * opacity(windowed(toRaw(fetch(ps))), 2.0 * stepLength);
        }
        light = 1.0 - occlusion;
    }
    return 0.3 + 0.7 * diffuse * light;
}

// The octant in front of the axes' centre, in the axes' own frame, as the viewer sees it.
bool cutAway(vec3 q)
{
    vec3 local = volumetricCenterSlicingRotationMatrix * (q - volumetricCenter);
    vec3 view = volumetricCenterSlicingRotationMatrix * volumetricLookAt;
    return all(lessThan(local * view, vec3(0.0)));
}

float random(vec2 seed)
{
    return fract(sin(dot(seed, vec2(12.9898, 78.233))) * 43758.5453);
}

// Minimum, maximum or sum (averaged by the caller) of the values met along a MIP ray.
float mipStart()
{
    return mipOption == 1 ? 1.0e30 : (mipOption == 2 ? -1.0e30 : 0.0);
}

float mipFold(float result, float value)
{
    return mipOption == 1 ? min(result, value) : (mipOption == 2 ? max(result, value) : result + value);
}

void renderSlice(vec3 tc)
{
    vec3 p = toVolume(tc);
    if (!inside(p)) {
        gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }
    vec4 s = fetch(p);
    float raw = toRaw(s);
    if (mipOption != 0) {
        float result = mipStart();
        int count = 0;
        for (int k = 0; k <= mipSteps; k++) {
            vec3 pk = toVolume(tc + float(k) * mipStep);
            if (!inside(pk)) continue;
            result = mipFold(result, toRaw(fetch(pk)));
            count++;
        }
        if (count > 0) raw = mipOption == 3 ? result / float(count) : result;
    }
    if (renderRawValue == 1) {
        gl_FragColor = textureFormat == 3 ? vec4(s.rgb, 1.0) : vec4(fromRaw(raw), 0.0, 0.0, 1.0);
        return;
    }
    gl_FragColor = vec4(marked(colorize(windowed(raw), raw, s.rgb), p), 1.0);
}

void renderVolume(vec3 tc)
{
    float stepLength = (volumetricMaximum - volumetricMinimum) / float(volumetricIterations);
    float t = volumetricMinimum;
    if (volumetricDithering == 1) t += stepLength * random(gl_FragCoord.xy);

    vec3 color = vec3(0.0);
    float alpha = 0.0;
    float mipW = mipStart();
    float mipRaw = mipW;
    int count = 0;

    for (int i = 0; i < volumetricIterations; i++) {
        vec3 q = tc + t * volumetricLookAt;
        t += stepLength;
        vec3 p = toVolume(q);
        if (!inside(p)) continue;
        if (volumetricSingleSliceEnabled == 1 && (q.z < volumetricSingleSliceCutOffLow || q.z > volumetricSingleSliceCutOffHigh)) continue;
        if (volumetricCenterSlicing == 1 && cutAway(q)) continue;

        vec4 s = fetch(p);
        float raw = toRaw(s);
        float w = windowed(raw);
        if (mipOption != 0) {
            mipW = mipFold(mipW, w);
            mipRaw = mipFold(mipRaw, raw);
            count++;
            continue;
        }
        float a = opacity(w, stepLength);
        if (a <= 0.0) continue;
        vec3 c = marked(colorize(w, raw, s.rgb), p);
        if (volumetricLighting == 1) c *= shade(q, p, stepLength);
        color += (1.0 - alpha) * a * c;
        alpha += (1.0 - alpha) * a;
        if (alpha > 0.98) break;
    }

    if (mipOption != 0) {
        if (count == 0) {
            gl_FragColor = vec4(volumetricBackgroundColor, 1.0);
        } else {
            if (mipOption == 3) {
                mipW /= float(count);
                mipRaw /= float(count);
            }
            gl_FragColor = vec4(colorize(mipW, mipRaw, vec3(mipW)), 1.0);
        }
        return;
    }
    gl_FragColor = vec4(color + (1.0 - alpha) * volumetricBackgroundColor, 1.0);
}

void main()
{
    vec3 tc = gl_TexCoord[0].xyz;
    if (volumetricRendering == 1) {
        renderVolume(tc);
    } else {
        renderSlice(tc);
    }
}
