// Stand-in for the OCR SDK's class, which no registry here serves.
package com.sensetime.senseid.sdk.ocr.common.util;

import android.graphics.Bitmap;

public final class ImageUtil
{
  // one pixel a B, G, R byte triple; throws when the bytes are too few
  public static Bitmap bgrToBitmap(byte[] bgr, int width, int height)
  {
    int[] colors = new int[width * height];
    for (int i = 0; i < colors.length; i++)
      colors[i] = 0xFF000000 | (bgr[3 * i + 2] & 0xFF) << 16 | (bgr[3 * i + 1] & 0xFF) << 8 | (bgr[3 * i] & 0xFF);
    return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
  }
}
