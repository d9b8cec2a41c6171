// Stand-in for the OCR SDK's enum, which no registry here serves.
package com.sensetime.senseid.sdk.ocr.id;

public enum IdCardSource
{
  UNKNOWN
}
