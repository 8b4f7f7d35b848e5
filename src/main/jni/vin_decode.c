/*
 * vin_decode: the native decoders of com.alrivia.android.ScannerHandler. Each takes an NV21
 * preview frame, reads its grey (Y) plane, the first width * height bytes, and returns the text of
 * the code found, or null when the frame holds none. vinDecode reads a 1D VIN barcode (Code 39 or
 * Code 128) with libzbar; dmtxDecode reads a Data Matrix code with libdmtx.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <zbar.h>
#include <dmtx.h>

/* Bounds libdmtx's region search, which can run for seconds on a frame with no code. */
#define DMTX_TIMEOUT_MS 300

JNIEXPORT jstring JNICALL
Java_com_alrivia_android_ScannerHandler_vinDecode(JNIEnv *env, jobject self, jbyteArray data,
                                                  jint width, jint height)
{
    jstring result = NULL;
    jbyte *pixels = (*env)->GetByteArrayElements(env, data, NULL);
    zbar_image_scanner_t *scanner = zbar_image_scanner_create();
    zbar_image_t *image = zbar_image_create();

    zbar_image_scanner_set_config(scanner, 0, ZBAR_CFG_ENABLE, 0);
    zbar_image_scanner_set_config(scanner, ZBAR_CODE39, ZBAR_CFG_ENABLE, 1);
    zbar_image_scanner_set_config(scanner, ZBAR_CODE128, ZBAR_CFG_ENABLE, 1);
    zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
    zbar_image_set_size(image, width, height);
    zbar_image_set_data(image, pixels, (unsigned long) width * height, NULL);

    if (zbar_scan_image(scanner, image) > 0) {
        const zbar_symbol_t *symbol = zbar_image_first_symbol(image);
        result = (*env)->NewStringUTF(env, zbar_symbol_get_data(symbol));
    }

    zbar_image_destroy(image);
    zbar_image_scanner_destroy(scanner);
    (*env)->ReleaseByteArrayElements(env, data, pixels, JNI_ABORT);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_alrivia_android_ScannerHandler_dmtxDecode(JNIEnv *env, jobject self, jbyteArray data,
                                                   jint width, jint height)
{
    jstring result = NULL;
    jbyte *pixels = (*env)->GetByteArrayElements(env, data, NULL);
    DmtxImage *image = dmtxImageCreate((unsigned char *) pixels, width, height, DmtxPack8bppK);
    DmtxDecode *decode = dmtxDecodeCreate(image, 1);
    DmtxTime timeout = dmtxTimeAdd(dmtxTimeNow(), DMTX_TIMEOUT_MS);
    DmtxRegion *region = dmtxRegionFindNext(decode, &timeout);

    if (region != NULL) {
        DmtxMessage *message = dmtxDecodeMatrixRegion(decode, region, DmtxUndefined);
        if (message != NULL) {
            char *text = calloc(message->outputIdx + 1, 1);
            memcpy(text, message->output, message->outputIdx);
            result = (*env)->NewStringUTF(env, text);
            free(text);
            dmtxMessageDestroy(&message);
        }
        dmtxRegionDestroy(&region);
    }

    dmtxDecodeDestroy(&decode);
    dmtxImageDestroy(&image);
    (*env)->ReleaseByteArrayElements(env, data, pixels, JNI_ABORT);
    return result;
}
