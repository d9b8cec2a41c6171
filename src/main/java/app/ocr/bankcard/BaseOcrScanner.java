package app.ocr.bankcard;

import android.content.Context;
import android.os.SystemClock;

import com.sensetime.senseid.sdk.ocr.ImageResult;
import com.sensetime.senseid.sdk.ocr.Result;
import com.sensetime.senseid.sdk.ocr.common.network.AbstractHttpUtils;
import com.sensetime.senseid.sdk.ocr.common.network.HttpResult;
import com.sensetime.senseid.sdk.ocr.common.type.AbstractContentType;
import com.sensetime.senseid.sdk.ocr.common.type.ResultCode;

/**
 * A scan session: recognised frames reach it through {@link #onRecognized} until it is finished,
 * released or timed out.
 */
public abstract class BaseOcrScanner
{
  public String mApiKey;
  public String mApiSecret;
  public boolean finished;
  public boolean scanning = true;
  /**
   * Set once at construction from the monotonic clock. The timeout therefore counts from here
   * rather than from the first frame, and wall-clock changes do not move it.
   */
  public final long startTime = SystemClock.elapsedRealtime();
  public int status;
  // in milliseconds since the scanner was made; 0 means none
  public long timeout;

  public abstract AbstractHttpUtils getHttpUtils();

  public abstract String getLibraryVersion();

  public abstract void notifyNetworkBegin();

  public abstract void onNetworkFinished(HttpResult result, AbstractContentType type);

  public abstract void onScanError(ResultCode code);

  public abstract void onTimeout(Context context, long duration, Result result, ImageResult imageResult, ImageResult roiImageResult);

  public abstract void startCheck(Context context, long duration, Result result, ImageResult imageResult, ImageResult roiImageResult);

  public void setStatus(int status)
  {
    this.status = status;
  }

  // an answer completes the scan
  public void onNetworkEnd()
  {
    // Only finished is set; onRecognized drops frames on that flag alone.
    this.finished = true;
  }

  public void release()
  {
    this.finished = true;
    this.scanning = false;
  }

  /**
   * Hands one recognised frame to the scan: past the timeout the scan times out and ends, else the
   * check starts.
   */
  public void onRecognized(Context context, Result result, ImageResult imageResult, ImageResult roiImageResult)
  {
    // Drops frames once finished is set or the scan is released, so no second check or timeout
    // starts.
    if (this.finished || !this.scanning)
      return;
    long duration = SystemClock.elapsedRealtime() - this.startTime;
    // The comparison is strict: with a timeout of 10, a frame at 10 ms still starts the check,
    // while one at 11 ms times out. A timeout that is not above 0 never expires here.
    if (this.timeout > 0L && duration > this.timeout)
    {
      onTimeout(context, duration, result, imageResult, roiImageResult);
      // Released after the callback, so every later frame is dropped instead of timing out again.
      release();
      return;
    }
    startCheck(context, duration, result, imageResult, roiImageResult);
  }
}
