package com.velronor.core;

/**
 * The result of VelroNor.loadAd: the loaded ad with its context, or the error.
 */
public interface AdLoadListener {
    void onAdLoadError(String adid, int errorcode, String errormessage);

    void onAdLoaded(String adid, VelroNorNative ad, String adctx);
}
