// Stand-in for the OCR SDK's interface, which no registry here serves; the app implements it.
package com.sensetime.senseid.sdk.ocr.bank;

import com.sensetime.senseid.sdk.ocr.common.type.ResultCode;

public interface OnBankCardScanListener
{
  void onOnlineCheckBegin();

  void onSuccess(String requestId, BankCardInfo info);

  void onError(String requestId, ResultCode code);
}
