/*
 * bdconvert: turns the S3TC textures of a Godot 4 .ctex into ETC2, which every OpenGL ES 3 phone
 * decodes in hardware. DXT1 becomes ETC2_RGB8, DXT3 and DXT5 become ETC2_RGBA8. Blocks keep
 * their size (8 or 16 bytes for 4x4 pixels), so the file keeps its length and every mip level
 * its place; only the Image::Format field of the header changes.
 */
#include <jni.h>
#include <limits.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { FMT_DXT1 = 17, FMT_DXT3 = 18, FMT_DXT5 = 19, FMT_ETC2_RGB8 = 30, FMT_ETC2_RGBA8 = 31 };
enum { HEADER = 36, IMAGE = HEADER + 16 };  /* the texture header, then the image header */

/* ETC1 modifier tables: the small and the large step of each */
static const int ETC_MOD[8][2] = {
    {2, 8}, {5, 17}, {9, 29}, {13, 42}, {18, 60}, {24, 80}, {33, 106}, {47, 183}};

/* EAC modifier tables, for the alpha block of ETC2_RGBA8 */
static const int EAC_MOD[16][8] = {
    {-3, -6, -9, -15, 2, 5, 8, 14}, {-3, -7, -10, -13, 2, 6, 9, 12},
    {-2, -5, -8, -13, 1, 4, 7, 12}, {-2, -4, -6, -13, 1, 3, 5, 12},
    {-3, -6, -8, -12, 2, 5, 7, 11}, {-3, -7, -9, -11, 2, 6, 8, 10},
    {-4, -7, -8, -11, 3, 6, 7, 10}, {-3, -5, -8, -11, 2, 4, 7, 10},
    {-2, -6, -8, -10, 1, 5, 7, 9},  {-2, -5, -8, -10, 1, 4, 7, 9},
    {-2, -4, -8, -10, 1, 3, 7, 9},  {-2, -5, -7, -10, 1, 4, 6, 9},
    {-3, -4, -7, -10, 2, 3, 6, 9},  {-1, -2, -3, -10, 0, 1, 2, 9},
    {-4, -6, -8, -9, 3, 5, 7, 8},   {-3, -5, -7, -9, 2, 4, 6, 8}};

static uint32_t le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }
static int clamp255(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

/* ---- S3TC decoding; pixels are numbered row-major, i = y * 4 + x ---- */

static void expand565(unsigned c, int out[3]) {
    int r = c >> 11 & 31, g = c >> 5 & 63, b = c & 31;
    out[0] = r << 3 | r >> 2;
    out[1] = g << 2 | g >> 4;
    out[2] = b << 3 | b >> 2;
}

/* The colour half of a block. Only DXT1 has the three-colour mode (its fourth colour, transparent,
   has no place in ETC2_RGB8 and becomes black); DXT3 and DXT5 always use four colours. */
static void decode_colour(const uint8_t *b, int dxt1, int px[16][3]) {
    unsigned c0 = b[0] | b[1] << 8, c1 = b[2] | b[3] << 8;
    int pal[4][3];
    expand565(c0, pal[0]);
    expand565(c1, pal[1]);
    for (int k = 0; k < 3; k++) {
        if (!dxt1 || c0 > c1) {
            pal[2][k] = (2 * pal[0][k] + pal[1][k]) / 3;
            pal[3][k] = (pal[0][k] + 2 * pal[1][k]) / 3;
        } else {
            pal[2][k] = (pal[0][k] + pal[1][k]) / 2;
            pal[3][k] = 0;
        }
    }
    uint32_t idx = le32(b + 4);
    for (int i = 0; i < 16; i++) memcpy(px[i], pal[idx >> 2 * i & 3], sizeof pal[0]);
}

static void decode_alpha_dxt3(const uint8_t *b, int a[16]) {
    for (int i = 0; i < 16; i++) a[i] = (b[i / 2] >> 4 * (i & 1) & 15) * 17;
}

static void decode_alpha_dxt5(const uint8_t *b, int a[16]) {
    int pal[8];
    pal[0] = b[0];
    pal[1] = b[1];
    if (pal[0] > pal[1]) {
        for (int i = 1; i < 7; i++) pal[i + 1] = ((7 - i) * pal[0] + i * pal[1]) / 7;
    } else {
        for (int i = 1; i < 5; i++) pal[i + 1] = ((5 - i) * pal[0] + i * pal[1]) / 5;
        pal[6] = 0;
        pal[7] = 255;
    }
    uint64_t bits = 0;
    for (int i = 0; i < 6; i++) bits |= (uint64_t) b[2 + i] << 8 * i;
    for (int i = 0; i < 16; i++) a[i] = pal[bits >> 3 * i & 7];
}

/* ---- ETC1-compatible colour block (individual and differential modes) ---- */

/* Error of one half-block for a base colour and table; writes each pixel's selector when asked.
   Selector s: bit 1 negates the step, bit 0 takes the large step. */
static int half_error(int px[16][3], const int *half, const int base[3], int table, int *sel) {
    int total = 0;
    for (int p = 0; p < 8; p++) {
        int best = INT_MAX, bests = 0;
        for (int s = 0; s < 4; s++) {
            int mod = ETC_MOD[table][s & 1] * (s & 2 ? -1 : 1), err = 0;
            for (int k = 0; k < 3; k++) {
                int d = clamp255(base[k] + mod) - px[half[p]][k];
                err += d * d;
            }
            if (err < best) { best = err; bests = s; }
        }
        total += best;
        if (sel) sel[p] = bests;
    }
    return total;
}

typedef struct { int err, table, c[3]; } Fit;  /* c: the base colour at 4 or 5 bits */

static void expand(const int c[3], int bits, int out[3]) {
    for (int k = 0; k < 3; k++) out[k] = bits == 4 ? c[k] * 17 : c[k] << 3 | c[k] >> 2;
}

/* The 8 base colours next to the half's average at the given precision (the level below and the
   one above on each channel), each with its best table. */
static void fits(int px[16][3], const int *half, int bits, Fit out[8]) {
    int levels = (1 << bits) - 1, lo[3];
    for (int k = 0; k < 3; k++) {
        int sum = 0;
        for (int p = 0; p < 8; p++) sum += px[half[p]][k];
        lo[k] = sum * levels / (8 * 255);
    }
    for (int n = 0; n < 8; n++) {
        Fit *f = &out[n];
        int base[3];
        for (int k = 0; k < 3; k++) f->c[k] = lo[k] + (n >> k & 1) > levels ? levels : lo[k] + (n >> k & 1);
        expand(f->c, bits, base);
        f->err = INT_MAX;
        for (int t = 0; t < 8; t++) {
            int e = half_error(px, half, base, t, NULL);
            if (e < f->err) { f->err = e; f->table = t; }
        }
    }
}

static void encode_etc(int px[16][3], uint8_t out[8]) {
    int best = INT_MAX, bestFlip = 0, bestDiff = 0;
    Fit bestFit[2];
    int halves[2][2][8];  /* [flip][half][pixel] */
    for (int flip = 0; flip < 2; flip++) {
        for (int h = 0; h < 2; h++) {
            int n = 0;
            for (int y = 0; y < 4; y++)
                for (int x = 0; x < 4; x++)
                    if ((flip ? y : x) / 2 == h) halves[flip][h][n++] = y * 4 + x;
        }
        Fit f4[2][8], f5[2][8];
        for (int h = 0; h < 2; h++) {
            fits(px, halves[flip][h], 4, f4[h]);
            fits(px, halves[flip][h], 5, f5[h]);
        }
        /* individual: each half on its own */
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                if (f4[0][i].err + f4[1][j].err < best) {
                    best = f4[0][i].err + f4[1][j].err;
                    bestFlip = flip; bestDiff = 0;
                    bestFit[0] = f4[0][i]; bestFit[1] = f4[1][j];
                }
        /* differential: the second base lies within -4..3 of the first on every channel, so
           base plus delta stays within 0..31 and the block never reads as T, H or planar */
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++) {
                int ok = 1;
                for (int k = 0; k < 3; k++) {
                    int d = f5[1][j].c[k] - f5[0][i].c[k];
                    if (d < -4 || d > 3) ok = 0;
                }
                if (ok && f5[0][i].err + f5[1][j].err < best) {
                    best = f5[0][i].err + f5[1][j].err;
                    bestFlip = flip; bestDiff = 1;
                    bestFit[0] = f5[0][i]; bestFit[1] = f5[1][j];
                }
            }
    }
    for (int k = 0; k < 3; k++) {
        int a = bestFit[0].c[k], b = bestFit[1].c[k];
        out[k] = bestDiff ? a << 3 | ((b - a) & 7) : a << 4 | b;
    }
    out[3] = bestFit[0].table << 5 | bestFit[1].table << 2 | bestDiff << 1 | bestFlip;
    /* selectors: pixel (x, y) sits at bit x * 4 + y, the high bits in bytes 4-5, the low in 6-7 */
    uint32_t hi = 0, lo = 0;
    for (int h = 0; h < 2; h++) {
        int base[3], sel[8];
        expand(bestFit[h].c, bestDiff ? 5 : 4, base);
        half_error(px, halves[bestFlip][h], base, bestFit[h].table, sel);
        for (int p = 0; p < 8; p++) {
            int i = halves[bestFlip][h][p], bit = (i % 4) * 4 + i / 4;
            hi |= (uint32_t) (sel[p] >> 1) << bit;
            lo |= (uint32_t) (sel[p] & 1) << bit;
        }
    }
    out[4] = hi >> 8; out[5] = hi; out[6] = lo >> 8; out[7] = lo;
}

/* ---- EAC alpha block ---- */

static int eac_error(const int a[16], int base, int mult, int table, int *sel) {
    int total = 0;
    for (int i = 0; i < 16; i++) {
        int best = INT_MAX, bests = 0;
        for (int s = 0; s < 8; s++) {
            int d = clamp255(base + EAC_MOD[table][s] * mult) - a[i];
            if (d * d < best) { best = d * d; bests = s; }
        }
        total += best;
        if (sel) sel[i] = bests;
    }
    return total;
}

/* For each table, the multipliers that span the block's alpha range and the bases that put its
   lowest, highest or middle alpha on the table's ends or centre, give the candidates. */
static void encode_eac(const int a[16], uint8_t out[8]) {
    int amin = 255, amax = 0;
    for (int i = 0; i < 16; i++) {
        if (a[i] < amin) amin = a[i];
        if (a[i] > amax) amax = a[i];
    }
    int best = INT_MAX, bb = 0, bm = 1, bt = 0;
    for (int t = 0; t < 16; t++) {
        int lo = EAC_MOD[t][3], hi = EAC_MOD[t][7], m0 = (amax - amin) / (hi - lo);
        for (int m = m0; m <= m0 + 1; m++) {
            int mult = m < 1 ? 1 : m > 15 ? 15 : m;
            int bases[3] = {amin - lo * mult, amax - hi * mult, (amin + amax - (lo + hi) * mult) / 2};
            for (int c = 0; c < 3; c++)
                for (int d = -1; d <= 1; d++) {
                    int base = clamp255(bases[c] + d), e = eac_error(a, base, mult, t, NULL);
                    if (e < best) { best = e; bb = base; bm = mult; bt = t; }
                }
        }
    }
    int sel[16];
    eac_error(a, bb, bm, bt, sel);
    out[0] = bb;
    out[1] = bm << 4 | bt;
    /* 3-bit selectors, pixel (x, y) at position x * 4 + y from the top of the 48 bits */
    uint64_t bits = 0;
    for (int i = 0; i < 16; i++) bits |= (uint64_t) sel[i] << (45 - 3 * ((i % 4) * 4 + i / 4));
    for (int i = 0; i < 6; i++) out[2 + i] = bits >> (40 - 8 * i);
}

/* ---- the .ctex ---- */

JNIEXPORT jbyteArray JNICALL Java_com_welrabex_roulette_NativeConvert_ctexToEtc2(
        JNIEnv *env, jclass cls, jbyteArray in) {
    (void) cls;
    if (in == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, in);
    if (n < IMAGE) return NULL;
    uint8_t *buf = malloc(n);
    if (buf == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *) buf);
    jbyteArray result = NULL;
    uint32_t fmt = le32(buf + HEADER + 12), mips = le32(buf + HEADER + 8);
    int w = buf[HEADER + 4] | buf[HEADER + 5] << 8, h = buf[HEADER + 6] | buf[HEADER + 7] << 8;
    int size = fmt == FMT_DXT1 ? 8 : 16;
    /* only raw image data (data format 0) in an S3TC format is converted */
    if (memcmp(buf, "GST2", 4) != 0 || le32(buf + HEADER) != 0
            || (fmt != FMT_DXT1 && fmt != FMT_DXT3 && fmt != FMT_DXT5)) goto done;
    /* every mip level is a whole number of blocks and they follow each other, so the data is one
       run of blocks; it must hold all of them */
    size_t blocks = 0, room = (size_t) (n - IMAGE) / size;
    for (uint32_t l = 0; l <= mips; l++) {
        int lw = l < 16 && w >> l > 1 ? w >> l : 1, lh = l < 16 && h >> l > 1 ? h >> l : 1;
        blocks += (size_t) ((lw + 3) / 4) * ((lh + 3) / 4);
        if (blocks > room) goto done;
    }
    for (size_t i = 0; i < blocks; i++) {
        uint8_t *b = buf + IMAGE + i * size;
        int px[16][3], a[16];
        if (fmt == FMT_DXT1) {
            decode_colour(b, 1, px);
            encode_etc(px, b);
        } else {
            if (fmt == FMT_DXT3) decode_alpha_dxt3(b, a); else decode_alpha_dxt5(b, a);
            decode_colour(b + 8, 0, px);
            encode_eac(a, b);
            encode_etc(px, b + 8);
        }
    }
    buf[HEADER + 12] = fmt == FMT_DXT1 ? FMT_ETC2_RGB8 : FMT_ETC2_RGBA8;
    result = (*env)->NewByteArray(env, n);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) buf);
done:
    free(buf);
    return result;
}
