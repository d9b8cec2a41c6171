// Stand-in for the OCR SDK's class, which no registry here serves: only the image is encoded.
package com.sensetime.senseid.sdk.ocr.common.property;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public final class PropertyImage
{
  // the bitmap as a JPEG of that quality, in Base64 text
  public static String encodeBitmap(Context context, String apiVersion, String productName, String productVersion, String extra, Bitmap bitmap, int quality, boolean recycle)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
    if (recycle)
      bitmap.recycle();
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }
}
