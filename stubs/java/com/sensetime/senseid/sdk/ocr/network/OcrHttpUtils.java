// Stand-in for the OCR SDK's class, which no registry here serves: sends the online check to the
// server that the system property ocr.server names.
package com.sensetime.senseid.sdk.ocr.network;

import android.content.Context;

import com.sensetime.senseid.sdk.ocr.common.network.AbstractHttpUtils;
import com.sensetime.senseid.sdk.ocr.common.network.HttpListener;
import com.sensetime.senseid.sdk.ocr.common.type.AbstractContentType;

public final class OcrHttpUtils extends AbstractHttpUtils
{
  public void requestOnlineCheck(Context context, String apiKey, String apiSecret, String apiVersion, String productName, String productVersion, AbstractContentType content, long duration, int result, String type, HttpListener listener)
  {
    String body = content.generateContentJson(context, apiKey, apiSecret, apiVersion, productName, productVersion, duration, result, productVersion).toString();
    post(System.getProperty("ocr.server", "http://127.0.0.1:8080") + "/" + type, body, content, listener);
  }
}
