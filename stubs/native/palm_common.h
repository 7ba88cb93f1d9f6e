/*
 * Stand-in for the image and feature code shared by the vendor's two native palm-vein libraries
 * (libSDPVServiceJNI.so and libSDPVServiceAIJNI.so): palm detection, ROI, liveness, features,
 * templates and matching, worked out from the captured image.
 *
 * Images are grey bytes, row-major. The palm is the bounding box of the pixels brighter than
 * PC_PALM_LEVEL; the ROI is that box resampled to 128 x 128. A traditional feature is the
 * 64 x 64 means of 2 x 2 ROI blocks, zero-mean and divided by their standard deviation, stored as
 * signed bytes (3 standard deviations = 127). A template (20480 bytes) is:
 *   0..3   magic "SDPT"
 *   4..7   number of merged features (little-endian)
 *   8..11  checksum: FNV-1a 32 of all the template's bytes except these four (little-endian)
 *   12..15 zero
 *   16..   the normalised mean feature (4096 bytes), then zeros.
 * The score of a feature against a template is the correlation of the feature with the mean
 * feature, times 100, limited to 0..100; PC_MATCH_SCORE or more is a match.
 */
#ifndef PALM_COMMON_H
#define PALM_COMMON_H

#include <stdint.h>

#define PC_ROI_SIDE 128
#define PC_ROI_SIZE (PC_ROI_SIDE * PC_ROI_SIDE)
#define PC_FEATURE_SIZE 4096
#define PC_TMPL_SIZE 20480

/* Pixels brighter than this belong to the palm. */
#define PC_PALM_LEVEL 30
/* Lowest score that is a match. */
#define PC_MATCH_SCORE 60
/* Lowest score of one enrollment feature against the mean of the others. */
#define PC_MERGE_SCORE 50
/* Lowest standard deviation of the ROI's 8 x 8 block means for a live palm. */
#define PC_LIVE_TEXTURE 8.0

#define PC_OK 0
#define PC_ERR_PARAM (-2010)
#define PC_ERR_LICENSE (-2021)
#define PC_ERR_TEMPLATE (-2022)
#define PC_ERR_NO_PALM (-2030)
#define PC_ERR_LOW_SIMILARITY (-2042)
#define PC_ERR_NO_MATCH (-2050)

/* A box in image coordinates; right and bottom are exclusive. */
typedef struct {
    int left;
    int top;
    int right;
    int bottom;
} pc_box;

/* Finds the palm's bounding box. Returns PC_OK or PC_ERR_NO_PALM (no pixel above the level). */
int pc_detect_palm(const uint8_t *image, int width, int height, pc_box *box);

/* Returns 1 when box is non-empty and lies inside a width x height image. */
int pc_box_valid(const pc_box *box, int width, int height);

/* Resamples the box of the image (bilinear) into a 128 x 128 ROI. */
void pc_extract_roi(const uint8_t *image, int width, int height, const pc_box *box, uint8_t *roi);

/* The box's corners as x, y pairs: top-left, top-right, bottom-right, bottom-left. */
void pc_box_corners(const pc_box *box, int corners[8]);

/* Six landmarks as x, y pairs: the four corners (as pc_box_corners), the centre and the middle of
 * the top edge (where the fingers start). */
void pc_box_landmarks(const pc_box *box, float landmarks[12]);

/* Returns 1 when the ROI has vein texture (a live palm), 0 for a flat one. */
int pc_roi_is_alive(const uint8_t *roi);

/* Writes the 4096-byte traditional feature of a ROI. */
void pc_extract_feature(const uint8_t *roi, int8_t *feature);

/* Score 0..100 of two features of n bytes. */
int pc_score(const int8_t *a, const int8_t *b, int n);

/* Merges num features (4096 bytes each) into a template. With similarity_check, a feature that
 * scores below PC_MERGE_SCORE against the mean of the others gives PC_ERR_LOW_SIMILARITY. */
int pc_merge_features(const int8_t *features, int num, int similarity_check, uint8_t *tmpl);

/* Returns PC_OK for a template made by pc_merge_features, else PC_ERR_TEMPLATE. */
int pc_check_template(const uint8_t *tmpl, int size);

/* The mean feature stored in a template. */
const int8_t *pc_template_feature(const uint8_t *tmpl);

/* Writes text into buf (size bytes), NUL-padded. Returns 0, or -1 when buf is missing. */
int pc_write_text(const char *text, char *buf, int size);

#endif
