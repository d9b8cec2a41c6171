// Stand-in for the OCR SDK's class, which no registry here serves: the content of a check request.
package com.sensetime.senseid.sdk.ocr.common.type;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractContentType
{
  // the part of every request that tells the device
  public JSONObject generateCommonContentJson()
  {
    JSONObject content = new JSONObject();
    try
    {
      content.put("device", Build.MODEL);
      content.put("os_ver", Build.VERSION.RELEASE);
    }
    catch (JSONException e)
    {
      // a non-null key never fails
    }
    return content;
  }

  public abstract JSONObject generateContentJson(Context context, String apiKey, String apiSecret, String apiVersion, String productName, String productVersion, long duration, int result, String sdkVersion);
}
