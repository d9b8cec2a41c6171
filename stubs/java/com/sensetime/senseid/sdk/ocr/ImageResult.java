// Stand-in for the OCR SDK's class, which no registry here serves: a frame's BGR bytes and its ROI
// JSON.
package com.sensetime.senseid.sdk.ocr;

public final class ImageResult
{
  public final byte[] imageColors;
  public final int imageWidth;
  public final int imageHeight;
  public final String jsonRect;

  public ImageResult(byte[] imageColors, int imageWidth, int imageHeight, String jsonRect)
  {
    this.imageColors = imageColors;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.jsonRect = jsonRect;
  }

  public byte[] getImageColors()
  {
    return this.imageColors;
  }

  public int getImageWidth()
  {
    return this.imageWidth;
  }

  public int getImageHeight()
  {
    return this.imageHeight;
  }

  public String getJsonRect()
  {
    return this.jsonRect;
  }
}
