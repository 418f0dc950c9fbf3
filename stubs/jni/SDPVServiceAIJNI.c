/*
 * Stand-in for the vendor's native palm-vein library libSDPVServiceAIJNI, loaded by
 * com.solderex.palmvein.service.ai.SDPVServiceAIAgent. The licence check always refuses (-2021);
 * the image functions work from the frame: the palm is the bright region, the ROI a square crop
 * of it resized to 128x128, and the antispoof score the ROI's local contrast.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define FN(name) Java_com_solderex_palmvein_service_ai_SDPVServiceAIAgent_##name
#define BRIGHT 64      /* grey level above which a pixel belongs to the palm */
#define MIN_SIDE 80    /* smallest palm bounding box side, in pixels */
#define ROI 128

/* The licence is never valid: the handle stays 0. */
JNIEXPORT jint JNICALL FN(sdpv_1service_1initialize)(JNIEnv *env, jobject self, jlongArray handle, jstring license) {
    return -2021;
}

JNIEXPORT jint JNICALL FN(sdpv_1service_1terminate)(JNIEnv *env, jobject self, jlong handle) {
    return 0;
}

JNIEXPORT jint JNICALL FN(sdpv_1service_1get_1version)(JNIEnv *env, jobject self, jbyteArray version, jint max) {
    static const char v[] = "1.0.0-stub";
    if (version == NULL || max < 1 || (*env)->GetArrayLength(env, version) < max) return -2010;
    jsize n = (jsize)strlen(v) < max - 1 ? (jsize)strlen(v) : max - 1;
    (*env)->SetByteArrayRegion(env, version, 0, n, (const jbyte *)v);
    return 0;
}

/* The frame's pixels, or NULL when the array is smaller than w x h. */
static unsigned char *frame(JNIEnv *env, jbyteArray src, jint w, jint h) {
    if (src == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, src) < w * h) return NULL;
    return (unsigned char *)(*env)->GetByteArrayElements(env, src, NULL);
}

static void release(JNIEnv *env, jbyteArray src, unsigned char *px) {
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *)px, JNI_ABORT);
}

/* rect = x, y, side, side of a square inside the frame. */
static int rect_ok(const jint *r, jint w, jint h) {
    return r[2] > 0 && r[2] == r[3] && r[0] >= 0 && r[1] >= 0 && r[0] + r[2] <= w && r[1] + r[3] <= h;
}

/* Square around the centroid of the bright pixels, 0.6 of the bounding box's shorter side. */
JNIEXPORT jint JNICALL FN(sdpv_1service_1detect_1roi)(JNIEnv *env, jobject self, jlong handle, jbyteArray src,
                                                      jint w, jint h, jintArray rect) {
    if (rect == NULL || (*env)->GetArrayLength(env, rect) < 4) return -2010;
    unsigned char *px = frame(env, src, w, h);
    if (px == NULL) return -2010;
    long n = 0, sx = 0, sy = 0;
    int x0 = w, y0 = h, x1 = -1, y1 = -1;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            if (px[y * w + x] > BRIGHT) {
                n++; sx += x; sy += y;
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
                if (y < y0) y0 = y;
                if (y > y1) y1 = y;
            }
    release(env, src, px);
    int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
    if (n < MIN_SIDE * MIN_SIDE || bw < MIN_SIDE || bh < MIN_SIDE) return -2030;
    int side = (int)(0.6 * (bw < bh ? bw : bh));
    int x = (int)lround((double)sx / n - side / 2.0), y = (int)lround((double)sy / n - side / 2.0);
    x = x < 0 ? 0 : (x + side > w ? w - side : x);
    y = y < 0 ? 0 : (y + side > h ? h - side : y);
    jint r[4] = {x, y, side, side};
    (*env)->SetIntArrayRegion(env, rect, 0, 4, r);
    return 0;
}

/* Bilinear crop of the square to 128x128; points are its corners clockwise from top-left, matrix the
 * ROI-to-frame affine transform (2x3) followed by its inverse (2x3). */
JNIEXPORT jint JNICALL FN(sdpv_1service_1hand_1roi)(JNIEnv *env, jobject self, jlong handle, jbyteArray src,
                                                    jint w, jint h, jbyteArray dst, jintArray rect, jintArray points,
                                                    jfloatArray matrix, jintArray roi_w, jintArray roi_h) {
    jint r[4];
    if (dst == NULL || rect == NULL || points == NULL || matrix == NULL || roi_w == NULL || roi_h == NULL
        || (*env)->GetArrayLength(env, dst) < ROI * ROI || (*env)->GetArrayLength(env, rect) < 4
        || (*env)->GetArrayLength(env, points) < 8 || (*env)->GetArrayLength(env, matrix) < 12
        || (*env)->GetArrayLength(env, roi_w) < 1 || (*env)->GetArrayLength(env, roi_h) < 1) return -2010;
    (*env)->GetIntArrayRegion(env, rect, 0, 4, r);
    if (!rect_ok(r, w, h)) return -2010;
    unsigned char *px = frame(env, src, w, h);
    if (px == NULL) return -2010;
    float s = (float)r[2] / ROI;
    jbyte out[ROI * ROI];
    for (int j = 0; j < ROI; j++)
        for (int i = 0; i < ROI; i++) {
            float fx = r[0] + (i + 0.5f) * s - 0.5f, fy = r[1] + (j + 0.5f) * s - 0.5f;
            fx = fx < 0 ? 0 : (fx > w - 1 ? w - 1 : fx);
            fy = fy < 0 ? 0 : (fy > h - 1 ? h - 1 : fy);
            int ix = (int)fx, iy = (int)fy;
            int ix1 = ix + 1 < w ? ix + 1 : ix, iy1 = iy + 1 < h ? iy + 1 : iy;
            float ax = fx - ix, ay = fy - iy;
            float top = px[iy * w + ix] * (1 - ax) + px[iy * w + ix1] * ax;
            float bot = px[iy1 * w + ix] * (1 - ax) + px[iy1 * w + ix1] * ax;
            out[j * ROI + i] = (jbyte)(int)lroundf(top * (1 - ay) + bot * ay);
        }
    release(env, src, px);
    jint x1 = r[0] + r[2] - 1, y1 = r[1] + r[3] - 1;
    jint pts[8] = {r[0], r[1], x1, r[1], x1, y1, r[0], y1};
    jfloat m[12] = {s, 0, (float)r[0], 0, s, (float)r[1],
                    1 / s, 0, -r[0] / s, 0, 1 / s, -r[1] / s};
    jint size = ROI;
    (*env)->SetByteArrayRegion(env, dst, 0, ROI * ROI, out);
    (*env)->SetIntArrayRegion(env, points, 0, 8, pts);
    (*env)->SetFloatArrayRegion(env, matrix, 0, 12, m);
    (*env)->SetIntArrayRegion(env, roi_w, 0, 1, &size);
    (*env)->SetIntArrayRegion(env, roi_h, 0, 1, &size);
    return 0;
}

/* Score = c / (c + 0.03), c the mean standard deviation of the square's 16x16 blocks over its mean
 * grey: 0 for a flat region, above 0.58 once c exceeds about 0.042. */
JNIEXPORT jint JNICALL FN(sdpv_1service_1antispoof)(JNIEnv *env, jobject self, jlong handle, jbyteArray src,
                                                     jint w, jint h, jintArray rect, jfloatArray matrix,
                                                     jfloatArray score) {
    jint r[4];
    if (rect == NULL || score == NULL || (*env)->GetArrayLength(env, rect) < 4
        || (*env)->GetArrayLength(env, score) < 1) return -2010;
    (*env)->GetIntArrayRegion(env, rect, 0, 4, r);
    if (!rect_ok(r, w, h) || r[2] < 16) return -2010;
    unsigned char *px = frame(env, src, w, h);
    if (px == NULL) return -2010;
    double stdSum = 0, total = 0;
    int blocks = 0;
    for (int by = r[1]; by + 16 <= r[1] + r[3]; by += 16)
        for (int bx = r[0]; bx + 16 <= r[0] + r[2]; bx += 16) {
            double s = 0, s2 = 0;
            for (int y = by; y < by + 16; y++)
                for (int x = bx; x < bx + 16; x++) {
                    double v = px[y * w + x];
                    s += v; s2 += v * v;
                }
            double mean = s / 256, var = s2 / 256 - mean * mean;
            stdSum += sqrt(var > 0 ? var : 0);
            total += s;
            blocks++;
        }
    release(env, src, px);
    double mean = total / (blocks * 256.0);
    double c = mean > 0 ? stdSum / blocks / mean : 0;
    jfloat liu = (jfloat)(c / (c + 0.03));
    (*env)->SetFloatArrayRegion(env, score, 0, 1, &liu);
    return 0;
}
