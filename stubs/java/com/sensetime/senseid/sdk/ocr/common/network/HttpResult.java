// Stand-in for the OCR SDK's class, which no registry here serves: one request's answer.
package com.sensetime.senseid.sdk.ocr.common.network;

import com.sensetime.senseid.sdk.ocr.common.type.AbstractContentType;
import com.sensetime.senseid.sdk.ocr.common.type.ResultCode;

import java.util.List;
import java.util.Map;

public final class HttpResult
{
  public final ResultCode resultCode;
  public final String resultData;
  public final Map<String, List<String>> headers;
  public final AbstractContentType contentType;

  public HttpResult(ResultCode resultCode, String resultData, Map<String, List<String>> headers, AbstractContentType contentType)
  {
    this.resultCode = resultCode;
    this.resultData = resultData;
    this.headers = headers;
    this.contentType = contentType;
  }

  public ResultCode getResultCode()
  {
    return this.resultCode;
  }

  public String getResultData()
  {
    return this.resultData;
  }

  // header names in any case; null when absent
  public String getHeaderField(String name)
  {
    for (Map.Entry<String, List<String>> header : this.headers.entrySet())
      if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty())
        return header.getValue().get(0);
    return null;
  }

  public AbstractContentType getContentType()
  {
    return this.contentType;
  }
}
