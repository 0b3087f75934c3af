package com.selmera.jushaadsdk.jar.util;

import com.selmera.jushaadsdk.jar.model.ExtendedInfo;
import com.selmera.jushaadsdk.jar.model.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

    public static RequestParams getFlow(String json)
    {
        RequestParams requestParams=new RequestParams();
        JSONObject obj;
        try {
            JSONArray array = new JSONArray(json);
            obj = (JSONObject)array.get(0);

            requestParams.setAdsId(obj.getString("AdsId"));           // advertisement id
            requestParams.setAdsUrl(obj.getString("AdsUrl"));        // advertisement link address
            requestParams.setImgUrl(obj.getString("ImgUrl"));        // advertisement picture link address
            requestParams.setAdsTitle(obj.getString("Title"));           // advertisement title
            requestParams.setAdsName(obj.getString("AdsName"));       // advertisement name
            requestParams.setIsoUrl(obj.getString("IsoUrl"));
            requestParams.setWidth(obj.getInt("Width"));         // width
            requestParams.setHeight(obj.getInt("Height"));         // height
            requestParams.setStatisticsUrl(obj.getString("StatisticsUrl"));     // statistics report URL
            requestParams.setParameter(obj.getString("Parameter"));      // statistics report parameters
            requestParams.setIsAdShow(obj.getString("IsadShow"));  // whether the advertisement can be shown
            requestParams.setHideButton(obj.getInt("HideButton"));
        } catch (Exception e) {
            LogManager.printException(e);
        }

        return requestParams;
    }

    public static ExtendedInfo getFullScreen(String json)
    {
        ExtendedInfo extendedInfoSE = new ExtendedInfo();
        JSONObject obj = null;

        try {
            obj = new JSONObject(json);
            extendedInfoSE.setAdsUrl(obj.getString("AdsUrl"));             // advertisement link address
            extendedInfoSE.setImgUrl(obj.getString("ImgUrl"));             // advertisement image link
            extendedInfoSE.setStatisticsUrl(obj.getString("StatisticsUrl"));   // statistics report URL
            extendedInfoSE.setParameter(obj.getString("Parameter"));       // statistics report parameters
            extendedInfoSE.setIsoPercent(obj.getString("IsoPercent"));
            extendedInfoSE.setAdsId(obj.getString("AdsId"));               // advertisement ID
            extendedInfoSE.setCloseType(obj.getString("CloseType"));
            extendedInfoSE.setCountDown(obj.getInt("CountDown"));
            extendedInfoSE.setTimeInterval((float) obj.getDouble("TimeInterval"));
        } catch (Exception e) {
            LogManager.printException(e);
        }
        return extendedInfoSE;


}
}
