/*
 * Callbacks for one shown ad, each passing the AdView that holds it plus the ad and template ids;
 * the error callback adds a code and a message.
 */
package com.velronor.core;

import com.velronor.widget.AdView;

/**
 * The events of an ad shown with VelroNor.showAd.
 */
public interface AdShowListener {
    void onAdAction(AdView adView, String adid, String adtplid);

    void onAdClick(AdView adView, String adid, String adtplid);

    void onAdClose(AdView adView, String adid, String adtplid);

    void onAdShow(AdView adView, String adid, String adtplid);

    void onAdShowError(AdView adView, String adid, String adtplid, int errorcode, String errormessage);
}
