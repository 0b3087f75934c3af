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

            requestParams.setTag(obj.getString("AdsId"));           // advertisement id
            requestParams.setLabel(obj.getString("AdsUrl"));        // advertisement link address
            requestParams.setExtra(obj.getString("ImgUrl"));        // advertisement picture link address
            requestParams.setKey(obj.getString("Title"));           // advertisement title
            requestParams.setValue(obj.getString("AdsName"));       // advertisement name
            requestParams.setHeader(obj.getString("IsoUrl"));
            requestParams.setIndex(obj.getInt("Width"));         // width
            requestParams.setSize(obj.getInt("Height"));         // height
            requestParams.setToken(obj.getString("StatisticsUrl"));     // statistics report URL
            requestParams.setSign(obj.getString("Parameter"));      // statistics report parameters
            requestParams.setUrl(obj.getString("IsadShow"));  // whether the advertisement can be shown
            requestParams.setType(obj.getInt("HideButton"));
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
