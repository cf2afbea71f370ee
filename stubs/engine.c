/*
 * Engine stand-in: a plain replacement for the game engine's native library (libRSDKv5), which is
 * not rebuilt here. It implements the natives that RSDK declares, keeps the state that those calls
 * set (running, paused, held buttons, speed, settings and the Settings.ini values it read) and
 * serves a small made-up stage from it: three layers of solid tiles, a few objects, the player
 * walking left and right, and a sky-coloured backdrop. It plays no game.
 * Built by src/build/android.sh with gcc.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define STAGE_W 160 /* tiles of 16 pixels */
#define STAGE_H 48
#define GROUND 36   /* first tile row of the ground */
#define SKY 0xFF68B0F0u

enum { UP, DOWN, LEFT, RIGHT, BUTTON_A, BUTTON_B, START, BUTTONS };

static char gameDir[1024];
static int running, paused, speed = 1, classicMenus, looseCamera, pixHeight = 240, plusContent;
static int held[BUTTONS];
static int playerX, playerY, flipX;

static const struct { const char *name; int drawGroup; } layers[] = {
    {"Background 1", 0}, {"FG Low", 2}, {"FG High", 6}};
#define LAYERS 3

/* sprite 0: no sprite; objects of one kind share a sprite id, size and colour */
static const struct {
    const char *name;
    int x, y, drawGroup, sprite, w, h;
    unsigned color;
} objects[] = {
    {"Ring", 480, 552, 2, 1, 16, 16, 0xFFF8D820u},
    {"Ring", 512, 552, 2, 1, 16, 16, 0xFFF8D820u},
    {"Ring", 1200, 424, 2, 1, 16, 16, 0xFFF8D820u},
    {"SpecialRing", 900, 400, 2, 2, 32, 32, 0xFFE0E0FFu},
    {"SpecialRing", 2200, 380, 2, 2, 32, 32, 0xFFE0E0FFu},
    {"Motobug", 220, 556, 2, 3, 40, 32, 0xFFE03030u},
    {"BuzzBomber", 1500, 360, 2, 4, 48, 24, 0xFFB040C0u},
    {"BreakBar", 1000, 540, 2, 5, 16, 48, 0xFF909090u},
    {"ItemBox", 1800, 560, 2, 6, 32, 32, 0xFF40C0F0u},
    {"BreakableWall", 1900, 528, 2, 7, 32, 96, 0xFF806040u},
    {"CollapsingPlatform", 1320, 456, 2, 8, 64, 16, 0xFFA07850u},
    {"CrumbleBlock", 2000, 448, 2, 9, 32, 32, 0xFF705030u},
    {"Spring", 620, 568, 2, 10, 32, 16, 0xFFF0A020u},
    {"PlaneSwitch", 1100, 520, 2, 0, 0, 0, 0},
    {"BoundsMarker", 40, 560, 2, 0, 0, 0, 0},
    {"Spikes", 1600, 568, 14, 11, 32, 16, 0xFFD0D0D0u},
};
#define OBJECTS (int) (sizeof objects / sizeof objects[0])
#define PLAYER_W 24
#define PLAYER_H 40
#define PLAYER_COLOR 0xFF2050E0u

/* Colour of a layer's tile, 0 (transparent) where the layer has none. */
static unsigned tile(int layer, int tx, int ty)
{
    if (tx < 0 || ty < 0 || tx >= STAGE_W || ty >= STAGE_H) return 0;
    unsigned shade = (tx + ty) & 1 ? 0x00080808u : 0;
    switch (layer) {
    case 0: /* hills far behind */
        return ty >= 31 + (tx / 6) % 4 ? 0xFF2E7D4Fu + shade : 0;
    case 1: /* ground with a grass top, a gap in the middle */
        if (tx >= 70 && tx < 76) return 0;
        return ty == GROUND ? 0xFF3CB043u : ty > GROUND ? 0xFF8B5A2Bu + shade : 0;
    default: /* floating platforms over the first half */
        return tx < 80 && ty == 29 + (tx / 16) % 3 && tx % 16 < 7 ? 0xFFC08040u + shade : 0;
    }
}

static unsigned layerPixel(int layer, int x, int y)
{
    return tile(layer, x >> 4, y >> 4);
}

/* The stage as the game shows it: foreground layers over the background over the sky. */
static unsigned scenePixel(int x, int y, int foreground)
{
    for (int l = foreground ? LAYERS - 1 : 0; l >= 0; l--) {
        unsigned c = layerPixel(l, x, y);
        if (c) return c;
    }
    return SKY;
}

static unsigned spritePixel(int x, int y)
{
    if (x >= playerX - PLAYER_W / 2 && x < playerX + PLAYER_W / 2 && y >= playerY - PLAYER_H / 2
        && y < playerY + PLAYER_H / 2)
        return PLAYER_COLOR;
    for (int i = 0; i < OBJECTS; i++)
        if (objects[i].sprite && x >= objects[i].x - objects[i].w / 2
            && x < objects[i].x + objects[i].w / 2 && y >= objects[i].y - objects[i].h / 2
            && y < objects[i].y + objects[i].h / 2)
            return objects[i].color;
    return 0;
}

static void readSettings(void)
{
    char path[1100], line[256];
    snprintf(path, sizeof path, "%s/Settings.ini", gameDir);
    FILE *f = fopen(path, "r");
    if (!f) return;
    while (fgets(line, sizeof line, f)) {
        sscanf(line, "pixHeight=%d", &pixHeight);
        if (!strncmp(line, "plusContent=", 12)) plusContent = line[12] == 'y';
    }
    fclose(f);
}

JNIEXPORT void JNICALL Java_org_quatetra_rsdkv5_RSDK_nativeStart(
    JNIEnv *env, jclass c, jstring dir, jboolean classic)
{
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(gameDir, sizeof gameDir, "%s", d);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    classicMenus = classic;
    memset(held, 0, sizeof held);
    paused = 0;
    speed = 1;
    playerX = 160;
    playerY = GROUND * 16 - PLAYER_H / 2;
    flipX = 0;
    readSettings();
    running = 1;
}

JNIEXPORT void JNICALL Java_org_quatetra_rsdkv5_RSDK_nativeReloadSettings(JNIEnv *env, jclass c)
{
    readSettings();
}

JNIEXPORT void JNICALL Java_org_quatetra_rsdkv5_RSDK_nativeLooseCamera(
    JNIEnv *env, jclass c, jboolean on)
{
    looseCamera = on;
}

JNIEXPORT void JNICALL Java_org_quatetra_rsdkv5_RSDK_nativeButton(
    JNIEnv *env, jclass c, jint button, jboolean down)
{
    if (button < 0 || button >= BUTTONS) return;
    held[button] = down;
    if (down && (button == LEFT || button == RIGHT)) flipX = button == LEFT;
}

JNIEXPORT void JNICALL Java_org_quatetra_rsdkv5_RSDK_nativeSpeed(JNIEnv *env, jclass c, jint s)
{
    speed = s;
}

/* Runs `speed` engine frames (none while paused) and draws the view around the player into
 * pixels: pixHeight stage lines scaled to h. Returns the frames run. */
JNIEXPORT jint JNICALL Java_org_quatetra_rsdkv5_RSDK_nativeFrame(
    JNIEnv *env, jclass c, jintArray pixels, jint w, jint h)
{
    int steps = running && !paused ? speed : 0;
    for (int s = 0; s < steps; s++) {
        if (held[LEFT] && playerX > PLAYER_W) playerX -= 2;
        if (held[RIGHT] && playerX < STAGE_W * 16 - PLAYER_W) playerX += 2;
    }
    int viewW = pixHeight * w / h;
    int camX = playerX - viewW / 2, camY = playerY - pixHeight / 2;
    if (looseCamera) camY = camY / 32 * 32; /* the view follows in steps */
    jint *out = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int wx = camX + x * viewW / w, wy = camY + y * pixHeight / h;
            unsigned p = spritePixel(wx, wy);
            out[y * w + x] = (jint) (p ? p : scenePixel(wx, wy, 1));
        }
    (*env)->ReleaseIntArrayElements(env, pixels, out, 0);
    return steps;
}

JNIEXPORT jboolean JNICALL Java_org_quatetra_rsdkv5_RSDK_nativeMapPause(
    JNIEnv *env, jclass c, jboolean pause)
{
    paused = pause;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_org_quatetra_rsdkv5_RSDK_nativeMapInfo(JNIEnv *env, jclass c)
{
    char json[4096];
    int n = snprintf(json, sizeof json, "{\"layers\":[");
    for (int l = 0; l < LAYERS; l++)
        n += snprintf(json + n, sizeof json - n,
            "%s{\"index\":%d,\"name\":\"%s\",\"drawGroup\":%d,\"w\":%d,\"h\":%d}", l ? "," : "", l,
            layers[l].name, layers[l].drawGroup, STAGE_W, STAGE_H);
    n += snprintf(json + n, sizeof json - n, "],\"objects\":[");
    for (int i = 0; i < OBJECTS; i++)
        n += snprintf(json + n, sizeof json - n, "%s[\"%s\",%d,%d,%d,%d]", i ? "," : "",
            objects[i].name, objects[i].x, objects[i].y, i + 1, objects[i].drawGroup);
    snprintf(json + n, sizeof json - n, "]}");
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT void JNICALL Java_org_quatetra_rsdkv5_RSDK_nativeMapPlayer(
    JNIEnv *env, jclass c, jintArray out)
{
    jint p[4] = {playerX, playerY, flipX, running};
    (*env)->SetIntArrayRegion(env, out, 0, 4, p);
}

/* meta: offset x, offset y, width, height, sprite id. Slot 0 is the player. */
JNIEXPORT jboolean JNICALL Java_org_quatetra_rsdkv5_RSDK_nativeMapSprite(
    JNIEnv *env, jclass c, jint slot, jintArray pixels, jintArray meta)
{
    int w = PLAYER_W, h = PLAYER_H, id = 0;
    unsigned color = PLAYER_COLOR;
    if (slot > 0) {
        if (slot > OBJECTS || !objects[slot - 1].sprite) return JNI_FALSE;
        w = objects[slot - 1].w;
        h = objects[slot - 1].h;
        id = objects[slot - 1].sprite;
        color = objects[slot - 1].color;
    }
    jint *out = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int i = 0; i < w * h; i++) out[i] = (jint) color;
    (*env)->ReleaseIntArrayElements(env, pixels, out, 0);
    jint m[5] = {-w / 2, -h / 2, w, h, id};
    (*env)->SetIntArrayRegion(env, meta, 0, 5, m);
    return JNI_TRUE;
}

/* Each output pixel covers 2^level stage pixels. */
JNIEXPORT void JNICALL Java_org_quatetra_rsdkv5_RSDK_nativeMapRender(JNIEnv *env, jclass c,
    jint layer, jint x, jint y, jint w, jint h, jint level, jintArray pixels)
{
    jint *out = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int j = 0; j < h; j++)
        for (int i = 0; i < w; i++)
            out[j * w + i] = (jint) layerPixel(layer, x + (i << level), y + (j << level));
    (*env)->ReleaseIntArrayElements(env, pixels, out, 0);
}

JNIEXPORT void JNICALL Java_org_quatetra_rsdkv5_RSDK_nativeMapBackdrop(
    JNIEnv *env, jclass c, jint x, jint y, jint w, jint h, jintArray pixels)
{
    jint *out = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int j = 0; j < h; j++)
        for (int i = 0; i < w; i++) out[j * w + i] = (jint) scenePixel(x + i, y + j, 0);
    (*env)->ReleaseIntArrayElements(env, pixels, out, 0);
}
