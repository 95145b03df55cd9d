/* Stand-in for the vendor's native libHWFacePoseSDK: plain computations on the frame's grey (Y) plane. */
#include <jni.h>
#include <stdlib.h>

typedef struct { int t, b, l, r; } Box;

/* box of the last frontal face: poses and eye state are read from the change against it */
static Box ref;
static int hasRef;

static int stands_out(int v, int bg) { return abs(v - bg) > 40; }

/* Boxes of the pixels that differ clearly from the background (the mean of the border pixels),
   one per run of such columns, left to right. */
static int detect(const unsigned char *p, int w, int h, Box *f, int max)
{
    long sum = 0;
    int x, y, n = 0, need = h / 40 > 2 ? h / 40 : 2, min = (w < h ? w : h) / 20;
    int *col = calloc(w, sizeof(int));
    if (min < 8) min = 8;
    for (x = 0; x < w; x++) sum += p[x] + p[(h - 1) * w + x];
    for (y = 0; y < h; y++) sum += p[y * w] + p[y * w + w - 1];
    int bg = (int) (sum / (2 * (w + h)));
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++)
            if (stands_out(p[y * w + x], bg)) col[x]++;
    for (x = 0; x < w && n < max; x++) {
        if (col[x] < need) continue;
        int l = x, t = -1, b = -1;
        while (x < w && col[x] >= need) x++;
        int r = x - 1, rowNeed = (r - l + 1) / 10 > 2 ? (r - l + 1) / 10 : 2;
        for (y = 0; y < h; y++) {
            int i, c = 0;
            for (i = l; i <= r; i++) c += stands_out(p[y * w + i], bg);
            if (c >= rowNeed) {
                if (t < 0) t = y;
                b = y;
            }
        }
        if (r - l + 1 >= min && t >= 0 && b - t + 1 >= min) {
            f[n].t = t; f[n].b = b; f[n].l = l; f[n].r = r;
            n++;
        }
    }
    free(col);
    return n;
}

static int find(JNIEnv *env, jbyteArray img, int w, int h, Box *f, int max)
{
    jbyte *p = (*env)->GetByteArrayElements(env, img, NULL);
    int n = detect((const unsigned char *) p, w, h, f, max);
    (*env)->ReleaseByteArrayElements(env, img, p, JNI_ABORT);
    return n;
}

/* 12 ints per face: id, centre x, centre y, width, height, left eye x/y, right eye x/y, then 0 */
static void put(JNIEnv *env, jintArray pos, int index, Box f)
{
    int bw = f.r - f.l, bh = f.b - f.t;
    jint v[12] = {index, (f.l + f.r) / 2, (f.t + f.b) / 2, bw, bh,
                  f.l + bw * 3 / 10, f.t + bh * 2 / 5, f.l + bw * 7 / 10, f.t + bh * 2 / 5, 0, 0, 0};
    (*env)->SetIntArrayRegion(env, pos, index * 12, 12, v);
}

JNIEXPORT jint JNICALL Java_com_gardanex_facepose_FacePoseCoreHelper_InitFaceEngine(JNIEnv *env, jclass cls)
{
    hasRef = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_gardanex_facepose_FacePoseCoreHelper_ReleaseFaceEngine(JNIEnv *env, jclass cls)
{
    hasRef = 0;
    return 1;
}

/* 1 when a face is found (its 12 ints written), else 0 */
JNIEXPORT jint JNICALL Java_com_gardanex_facepose_FacePoseCoreHelper_FaceDetection(JNIEnv *env, jclass cls,
        jbyteArray img, jint w, jint h, jintArray pos)
{
    Box f;
    if (find(env, img, w, h, &f, 1) != 1) return 0;
    put(env, pos, 0, f);
    return 1;
}

/* as many faces as pos holds; pnFaceRet[0] = faces found; 1 when any */
JNIEXPORT jint JNICALL Java_com_gardanex_facepose_FacePoseCoreHelper_FaceMultiDetection(JNIEnv *env, jclass cls,
        jbyteArray img, jint w, jint h, jintArray pos, jintArray faceRet)
{
    int max = (*env)->GetArrayLength(env, pos) / 12, i;
    Box *f = malloc((max > 0 ? max : 1) * sizeof(Box));
    jint n = find(env, img, w, h, f, max);
    for (i = 0; i < n; i++) put(env, pos, i, f[i]);
    (*env)->SetIntArrayRegion(env, faceRet, 0, 1, &n);
    free(f);
    return n > 0;
}

/* eye state from the upper part of the box: its top moved down by over a tenth of the frontal box's height
   (bottom kept) = closed (1), else open (0); 2 when no face. The eye points are not needed. */
JNIEXPORT jint JNICALL Java_com_gardanex_facepose_FacePoseCoreHelper_JudgeEyeStatus(JNIEnv *env, jclass cls,
        jbyteArray img, jint w, jint h, jint lx, jint ly, jint rx, jint ry, jintArray eyeState)
{
    Box f;
    jint state = 2;
    int ok = find(env, img, w, h, &f, 1) == 1;
    if (ok) {
        if (!hasRef) { ref = f; hasRef = 1; }
        int dh = (ref.b - ref.t) / 10;
        state = f.t - ref.t > dh && abs(f.b - ref.b) <= dh;
    }
    (*env)->SetIntArrayRegion(env, eyeState, 0, 1, &state);
    return ok;
}

/* pose from the box's move against the last frontal box (a tenth of its size counts, a fifth when not strict):
   0 front, every edge in place (becomes the new reference), 1 left / 2 right / 3 up / 4 down, the whole box
   moved that way; 5 otherwise or when no face */
JNIEXPORT jint JNICALL Java_com_gardanex_facepose_FacePoseCoreHelper_JudgeFacePose(JNIEnv *env, jclass cls,
        jbyteArray img, jint w, jint h, jint lx, jint ly, jint rx, jint ry, jint strict, jintArray poseRet)
{
    Box f;
    jint pose = 5;
    int ok = find(env, img, w, h, &f, 1) == 1;
    if (ok) {
        if (!hasRef) { ref = f; hasRef = 1; }
        int div = strict ? 10 : 5, dw = (ref.r - ref.l) / div, dh = (ref.b - ref.t) / div;
        int dl = f.l - ref.l, dr = f.r - ref.r, dt = f.t - ref.t, db = f.b - ref.b;
        if (abs(dl) <= dw && abs(dr) <= dw && abs(dt) <= dh && abs(db) <= dh) pose = 0;
        else if (dl < -dw && dr < -dw) pose = 1;
        else if (dl > dw && dr > dw) pose = 2;
        else if (dt < -dh && db < -dh) pose = 3;
        else if (dt > dh && db > dh) pose = 4;
        if (pose == 0) ref = f;
    }
    (*env)->SetIntArrayRegion(env, poseRet, 0, 1, &pose);
    return ok;
}
