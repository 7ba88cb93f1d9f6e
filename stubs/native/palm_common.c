/*
 * Stand-in for the image and feature code shared by the vendor's two native palm-vein libraries:
 * see palm_common.h for the image, feature and template formats.
 */
#include "palm_common.h"

#include <stdlib.h>
#include <string.h>

#define FEATURE_SIDE 64
#define BLOCK (PC_ROI_SIDE / FEATURE_SIDE)
#define TEXTURE_BLOCK 8
#define TMPL_MAGIC "SDPT"
#define TMPL_FEATURE_OFFSET 16

/* Rounding and square root are done here, so the libraries need no libm. */
static long round_to_long(double x)
{
    return x >= 0 ? (long)(x + 0.5) : -(long)(-x + 0.5);
}

/* Newton's method from above the root, stopping when it no longer decreases. */
static double square_root(double v)
{
    if (v <= 0)
        return 0;
    double x = v > 1 ? v : 1;
    for (;;) {
        double next = 0.5 * (x + v / x);
        if (next >= x)
            return x;
        x = next;
    }
}

int pc_detect_palm(const uint8_t *image, int width, int height, pc_box *box)
{
    int left = width, top = height, right = -1, bottom = -1;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            if (image[y * width + x] > PC_PALM_LEVEL) {
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                if (y > bottom) bottom = y;
            }
        }
    }
    if (right < 0)
        return PC_ERR_NO_PALM;
    box->left = left;
    box->top = top;
    box->right = right + 1;
    box->bottom = bottom + 1;
    return PC_OK;
}

int pc_box_valid(const pc_box *box, int width, int height)
{
    return box->left >= 0 && box->top >= 0 && box->right <= width && box->bottom <= height
        && box->left < box->right && box->top < box->bottom;
}

void pc_extract_roi(const uint8_t *image, int width, int height, const pc_box *box, uint8_t *roi)
{
    double scale_x = (double)(box->right - box->left) / PC_ROI_SIDE;
    double scale_y = (double)(box->bottom - box->top) / PC_ROI_SIDE;
    for (int j = 0; j < PC_ROI_SIDE; j++) {
        double fy = box->top + (j + 0.5) * scale_y - 0.5;
        if (fy < box->top) fy = box->top;
        if (fy > box->bottom - 1) fy = box->bottom - 1;
        int y0 = (int)fy;
        int y1 = y0 + 1 < height ? y0 + 1 : y0;
        double ty = fy - y0;
        for (int i = 0; i < PC_ROI_SIDE; i++) {
            double fx = box->left + (i + 0.5) * scale_x - 0.5;
            if (fx < box->left) fx = box->left;
            if (fx > box->right - 1) fx = box->right - 1;
            int x0 = (int)fx;
            int x1 = x0 + 1 < width ? x0 + 1 : x0;
            double tx = fx - x0;
            double value = image[y0 * width + x0] * (1 - tx) * (1 - ty) + image[y0 * width + x1] * tx * (1 - ty)
                + image[y1 * width + x0] * (1 - tx) * ty + image[y1 * width + x1] * tx * ty;
            roi[j * PC_ROI_SIDE + i] = (uint8_t)round_to_long(value);
        }
    }
}

void pc_box_corners(const pc_box *box, int corners[8])
{
    corners[0] = box->left;
    corners[1] = box->top;
    corners[2] = box->right - 1;
    corners[3] = box->top;
    corners[4] = box->right - 1;
    corners[5] = box->bottom - 1;
    corners[6] = box->left;
    corners[7] = box->bottom - 1;
}

void pc_box_landmarks(const pc_box *box, float landmarks[12])
{
    int corners[8];
    pc_box_corners(box, corners);
    for (int i = 0; i < 8; i++)
        landmarks[i] = (float)corners[i];
    landmarks[8] = (box->left + box->right - 1) / 2.0f;
    landmarks[9] = (box->top + box->bottom - 1) / 2.0f;
    landmarks[10] = landmarks[8];
    landmarks[11] = (float)box->top;
}

int pc_roi_is_alive(const uint8_t *roi)
{
    int blocks = PC_ROI_SIDE / TEXTURE_BLOCK;
    double means[(PC_ROI_SIDE / TEXTURE_BLOCK) * (PC_ROI_SIDE / TEXTURE_BLOCK)] = {0};
    for (int y = 0; y < PC_ROI_SIDE; y++)
        for (int x = 0; x < PC_ROI_SIDE; x++)
            means[(y / TEXTURE_BLOCK) * blocks + x / TEXTURE_BLOCK] += roi[y * PC_ROI_SIDE + x];
    int n = blocks * blocks;
    double sum = 0, squares = 0;
    for (int i = 0; i < n; i++) {
        means[i] /= TEXTURE_BLOCK * TEXTURE_BLOCK;
        sum += means[i];
        squares += means[i] * means[i];
    }
    double mean = sum / n;
    double deviation = square_root(squares / n - mean * mean);
    return deviation >= PC_LIVE_TEXTURE;
}

/* Stores values as signed bytes: zero-mean, 3 standard deviations = 127, limited to -127..127.
 * Flat values give zeros. */
static void normalise(const double *values, int n, int8_t *out)
{
    double sum = 0, squares = 0;
    for (int i = 0; i < n; i++) {
        sum += values[i];
        squares += values[i] * values[i];
    }
    double mean = sum / n;
    double variance = squares / n - mean * mean;
    double deviation = variance > 0 ? square_root(variance) : 0;
    for (int i = 0; i < n; i++) {
        double scaled = deviation > 1e-9 ? (values[i] - mean) / deviation * 127.0 / 3.0 : 0;
        if (scaled > 127) scaled = 127;
        if (scaled < -127) scaled = -127;
        out[i] = (int8_t)round_to_long(scaled);
    }
}

void pc_extract_feature(const uint8_t *roi, int8_t *feature)
{
    double means[PC_FEATURE_SIZE] = {0};
    for (int y = 0; y < PC_ROI_SIDE; y++)
        for (int x = 0; x < PC_ROI_SIDE; x++)
            means[(y / BLOCK) * FEATURE_SIDE + x / BLOCK] += roi[y * PC_ROI_SIDE + x];
    for (int i = 0; i < PC_FEATURE_SIZE; i++)
        means[i] /= BLOCK * BLOCK;
    normalise(means, PC_FEATURE_SIZE, feature);
}

/* Correlation of two vectors of n values, 0 when either is flat. */
static double correlation(const double *a, const double *b, int n)
{
    double sa = 0, sb = 0;
    for (int i = 0; i < n; i++) {
        sa += a[i];
        sb += b[i];
    }
    double ma = sa / n, mb = sb / n;
    double ab = 0, aa = 0, bb = 0;
    for (int i = 0; i < n; i++) {
        ab += (a[i] - ma) * (b[i] - mb);
        aa += (a[i] - ma) * (a[i] - ma);
        bb += (b[i] - mb) * (b[i] - mb);
    }
    if (aa <= 0 || bb <= 0)
        return 0;
    return ab / square_root(aa * bb);
}

static int to_score(double r)
{
    long score = round_to_long(r * 100);
    return score < 0 ? 0 : score > 100 ? 100 : (int)score;
}

int pc_score(const int8_t *a, const int8_t *b, int n)
{
    double *va = malloc(sizeof(double) * n);
    double *vb = malloc(sizeof(double) * n);
    for (int i = 0; i < n; i++) {
        va[i] = a[i];
        vb[i] = b[i];
    }
    int score = to_score(correlation(va, vb, n));
    free(va);
    free(vb);
    return score;
}

/* FNV-1a 32 of the template without its checksum bytes (8..11). */
static uint32_t template_checksum(const uint8_t *tmpl)
{
    uint32_t hash = 2166136261u;
    for (int i = 0; i < PC_TMPL_SIZE; i++) {
        if (i >= 8 && i < 12)
            continue;
        hash ^= tmpl[i];
        hash *= 16777619u;
    }
    return hash;
}

static void put_u32(uint8_t *p, uint32_t v)
{
    p[0] = (uint8_t)v;
    p[1] = (uint8_t)(v >> 8);
    p[2] = (uint8_t)(v >> 16);
    p[3] = (uint8_t)(v >> 24);
}

static uint32_t get_u32(const uint8_t *p)
{
    return p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24;
}

int pc_merge_features(const int8_t *features, int num, int similarity_check, uint8_t *tmpl)
{
    double *sum = calloc(PC_FEATURE_SIZE, sizeof(double));
    for (int f = 0; f < num; f++)
        for (int i = 0; i < PC_FEATURE_SIZE; i++)
            sum[i] += features[f * PC_FEATURE_SIZE + i];

    if (similarity_check && num > 1) {
        double *own = malloc(sizeof(double) * PC_FEATURE_SIZE);
        double *others = malloc(sizeof(double) * PC_FEATURE_SIZE);
        int result = PC_OK;
        for (int f = 0; f < num && result == PC_OK; f++) {
            for (int i = 0; i < PC_FEATURE_SIZE; i++) {
                own[i] = features[f * PC_FEATURE_SIZE + i];
                others[i] = sum[i] - own[i];
            }
            if (to_score(correlation(own, others, PC_FEATURE_SIZE)) < PC_MERGE_SCORE)
                result = PC_ERR_LOW_SIMILARITY;
        }
        free(own);
        free(others);
        if (result != PC_OK) {
            free(sum);
            return result;
        }
    }

    memset(tmpl, 0, PC_TMPL_SIZE);
    memcpy(tmpl, TMPL_MAGIC, 4);
    put_u32(tmpl + 4, (uint32_t)num);
    normalise(sum, PC_FEATURE_SIZE, (int8_t *)(tmpl + TMPL_FEATURE_OFFSET));
    put_u32(tmpl + 8, template_checksum(tmpl));
    free(sum);
    return PC_OK;
}

int pc_check_template(const uint8_t *tmpl, int size)
{
    if (tmpl == NULL || size < PC_TMPL_SIZE || memcmp(tmpl, TMPL_MAGIC, 4) != 0)
        return PC_ERR_TEMPLATE;
    return get_u32(tmpl + 8) == template_checksum(tmpl) ? PC_OK : PC_ERR_TEMPLATE;
}

const int8_t *pc_template_feature(const uint8_t *tmpl)
{
    return (const int8_t *)(tmpl + TMPL_FEATURE_OFFSET);
}

int pc_write_text(const char *text, char *buf, int size)
{
    if (buf == NULL || size <= 0)
        return -1;
    size_t length = strlen(text);
    for (int i = 0; i < size; i++)
        buf[i] = (size_t)i < length ? text[i] : 0;
    return 0;
}
