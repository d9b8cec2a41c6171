/*
 * Runs the online step of a bank-card scan. startCheck wraps the scan result and its images in a
 * BankCardContent, tells the listener the online check has begun, and posts the content through
 * the shared OcrHttpUtils with a callback. When a response arrives, the callback and the matching
 * onNetworkFinished override do the same work. A response that comes after finished is set is
 * dropped. A non-OK code goes to the listener as an error, tagged with the x-request-id header.
 * Otherwise the encrypted_json member is decrypted into the content, and success is reported with
 * a BankCardInfo. Every listener call first copies the field into a local and checks it for null,
 * so after release() has nulled the listener the event is simply dropped.
 */
package app.ocr.bankcard;

import android.content.Context;
import android.util.JsonReader;

import com.sensetime.senseid.sdk.ocr.ImageResult;
import com.sensetime.senseid.sdk.ocr.Result;
import com.sensetime.senseid.sdk.ocr.bank.BankCardInfo;
import com.sensetime.senseid.sdk.ocr.bank.OnBankCardScanListener;
import com.sensetime.senseid.sdk.ocr.common.network.AbstractHttpUtils;
import com.sensetime.senseid.sdk.ocr.common.network.HttpListener;
import com.sensetime.senseid.sdk.ocr.common.network.HttpResult;
import com.sensetime.senseid.sdk.ocr.common.type.AbstractContentType;
import com.sensetime.senseid.sdk.ocr.common.type.ResultCode;
import com.sensetime.senseid.sdk.ocr.network.OcrHttpUtils;

import java.io.IOException;
import java.io.StringReader;

import app.ocr.crypto.CipherUtil;

public final class OnlineBankCardScanner
  extends BaseOcrScanner
{
  /**
   * The single HTTP helper for this scanner: getHttpUtils hands it to the base class, startCheck
   * sends through it, and release() calls cancel on it.
   */
  public final OcrHttpUtils httpUtils = new OcrHttpUtils();
  /**
   * Receives the begin, success and error events; it may be null and release() sets it to null, so
   * every use checks it first.
   */
  public OnBankCardScanListener listener;

  @Override
  public AbstractHttpUtils getHttpUtils()
  {
    return this.httpUtils;
  }

  @Override
  public String getLibraryVersion()
  {
    return null;
  }

  @Override
  public void notifyNetworkBegin()
  {
    OnBankCardScanListener listener = this.listener;
    if (listener != null)
      listener.onOnlineCheckBegin();
  }

  @Override
  public void onNetworkFinished(HttpResult result, AbstractContentType type)
  {
    // Once the scan is marked finished, a late response is ignored without calling onNetworkEnd or
    // the listener.
    if (this.finished)
      return;
    onNetworkEnd();
    // The request id is read before the result code is checked, so errors and successes both pass
    // it to the listener.
    String requestId = result.getHeaderField("x-request-id");
    if (result.getResultCode() != ResultCode.OK)
    {
      OnBankCardScanListener listener = this.listener;
      if (listener != null)
        listener.onError(requestId, result.getResultCode());
      return;
    }
    // A response whose content type is not a BankCardContent leads to neither a success nor an
    // error call.
    if (type instanceof BankCardContent)
    {
      BankCardContent content = (BankCardContent)type;
      JsonReader reader = new JsonReader(new StringReader(result.getResultData()));
      try
      {
        reader.beginObject();
        while (reader.hasNext())
        {
          // Only the encrypted_json member is used; every other member is skipped, so unknown keys
          // do not break the walk through the object.
          if ("encrypted_json".equals(reader.nextName()))
          {
            String encrypted = reader.nextString();
            // The decryption key is the first half of the API secret, with the length divided by
            // two and rounded down: a 32-character secret gives its first 16 characters, and a
            // 33-character secret also gives 16.
            content.parseDecryptedJson(CipherUtil.decrypt(this.mApiKey, this.mApiSecret.substring(0, this.mApiSecret.length() / 2), encrypted));
            continue;
          }
          reader.skipValue();
        }
        reader.endObject();
      }
      catch (Exception e)
      {
        // a malformed response or a failed decryption is an error, not a success
        OnBankCardScanListener listener = this.listener;
        if (listener != null)
          listener.onError(requestId, ResultCode.STID_E_REQUEST_FAILED);
        return;
      }
      finally
      {
        try
        {
          reader.close();
        }
        catch (IOException e)
        {
          // closing a string reader is not expected to fail
        }
      }
      // Reached only after the whole object was read without an exception. If no encrypted_json
      // member was present, success is still reported with the content as it was built from the
      // scan result.
      OnBankCardScanListener listener = this.listener;
      if (listener != null)
        listener.onSuccess(requestId, new BankCardInfo(content));
    }
  }

  @Override
  public void onScanError(ResultCode code)
  {
    OnBankCardScanListener listener = this.listener;
    if (listener != null)
      listener.onError(null, code);
    // release() runs after the listener has been told, because release clears the listener.
    release();
  }

  @Override
  public void onTimeout(Context context, long duration, Result result, ImageResult imageResult, ImageResult roiImageResult)
  {
    if (!this.finished)
    {
      OnBankCardScanListener listener = this.listener;
      if (listener != null)
        listener.onError(null, ResultCode.STID_E_TIMEOUT);
    }
  }

  @Override
  public void release()
  {
    super.release();
    this.httpUtils.cancel();
    this.listener = null;
  }

  public void setTimeout(long timeout)
  {
    // A negative timeout is reported as invalid arguments through onScanError, which also releases
    // the scanner; zero is accepted.
    if (timeout < 0L)
    {
      onScanError(ResultCode.STID_E_INVALID_ARGUMENTS);
      return;
    }
    this.timeout = timeout;
  }

  @Override
  public void startCheck(Context context, long duration, Result result, ImageResult imageResult, ImageResult roiImageResult)
  {
    if (this.finished)
      return;
    this.scanning = false;
    BankCardContent content = new BankCardContent(result, imageResult, roiImageResult);
    OnBankCardScanListener listener = this.listener;
    // The listener is told directly here rather than through notifyNetworkBegin.
    if (listener != null)
      listener.onOnlineCheckBegin();
    this.httpUtils.requestOnlineCheck(context, this.mApiKey, this.mApiSecret, "1.0.0", "senseid_card_ocr", "6.8.0", content, duration, 1, "bankcard",
        new HttpListener()
        {
          @Override
          public void onFinished(HttpResult result)
          {
            OnlineBankCardScanner scanner = OnlineBankCardScanner.this;
            AbstractContentType contentType = result.getContentType();
            // The content filled in here is the one that the result carries back through
            // getContentType, not the local one created in startCheck.
            if (!scanner.finished)
            {
              scanner.onNetworkEnd();
              String requestId = result.getHeaderField("x-request-id");
              if (result.getResultCode() != ResultCode.OK)
              {
                OnBankCardScanListener listener = scanner.listener;
                if (listener != null)
                  listener.onError(requestId, result.getResultCode());
              }
              else if (contentType instanceof BankCardContent)
              {
                BankCardContent content = (BankCardContent)contentType;
                JsonReader reader = new JsonReader(new StringReader(result.getResultData()));
                try
                {
                  reader.beginObject();
                  while (reader.hasNext())
                  {
                    if ("encrypted_json".equals(reader.nextName()))
                    {
                      String encrypted = reader.nextString();
                      // Decrypts with the API key and the first half of the secret, the same key
                      // as in onNetworkFinished.
                      content.parseDecryptedJson(CipherUtil.decrypt(scanner.mApiKey, scanner.mApiSecret.substring(0, scanner.mApiSecret.length() / 2), encrypted));
                      continue;
                    }
                    reader.skipValue();
                  }
                  reader.endObject();
                }
                catch (Exception e)
                {
                  // a malformed response or a failed decryption is an error, not a success
                  OnBankCardScanListener listener = scanner.listener;
                  if (listener != null)
                    listener.onError(requestId, ResultCode.STID_E_REQUEST_FAILED);
                  return;
                }
                finally
                {
                  try
                  {
                    reader.close();
                  }
                  catch (IOException e)
                  {
                    // closing a string reader is not expected to fail
                  }
                }
                OnBankCardScanListener listener = scanner.listener;
                if (listener != null)
                  listener.onSuccess(requestId, new BankCardInfo(content));
              }
            }
          }
        });
  }
}
