// Stand-in for the OCR SDK's result codes, which no registry here serves.
package com.sensetime.senseid.sdk.ocr.common.type;

public enum ResultCode
{
  OK,
  STID_E_TIMEOUT,
  STID_E_INVALID_ARGUMENTS,
  // the online check request failed: an I/O error, an HTTP status other than 200 or an answer
  // that cannot be read
  STID_E_REQUEST_FAILED
}
