// Stand-in for the OCR SDK's class, which no registry here serves: a JSON POST over HTTP.
package com.sensetime.senseid.sdk.ocr.common.network;

import com.sensetime.senseid.sdk.ocr.common.type.AbstractContentType;
import com.sensetime.senseid.sdk.ocr.common.type.ResultCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public abstract class AbstractHttpUtils
{
  public volatile boolean cancelled;

  // no answer reaches a listener after this
  public void cancel()
  {
    this.cancelled = true;
  }

  // On a background thread; HTTP 200 is OK, any other status or an I/O failure a failed request.
  public void post(final String url, final String body, final AbstractContentType contentType, final HttpListener listener)
  {
    new Thread(() -> {
      HttpResult result;
      try
      {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String data = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        result = new HttpResult(status == 200 ? ResultCode.OK : ResultCode.STID_E_REQUEST_FAILED, data, connection.getHeaderFields(), contentType);
        connection.disconnect();
      }
      catch (IOException e)
      {
        result = new HttpResult(ResultCode.STID_E_REQUEST_FAILED, null, Collections.emptyMap(), contentType);
      }
      if (!this.cancelled)
        listener.onFinished(result);
    }).start();
  }
}
