// Stand-in for the OCR SDK's interface, which no registry here serves.
package com.sensetime.senseid.sdk.ocr.common.network;

public interface HttpListener
{
  void onFinished(HttpResult result);
}
