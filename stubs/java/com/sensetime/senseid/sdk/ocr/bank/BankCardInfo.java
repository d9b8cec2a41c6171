// Stand-in for the OCR SDK's class, which no registry here serves: what the app is handed.
package com.sensetime.senseid.sdk.ocr.bank;

import android.graphics.Bitmap;

import com.sensetime.senseid.sdk.ocr.common.util.ImageUtil;

import app.ocr.bankcard.BankCardContent;

public final class BankCardInfo
{
  public final BankCardContent content;

  public BankCardInfo(BankCardContent content)
  {
    this.content = content;
  }

  public String getCardNumber()
  {
    return this.content.cardNumber;
  }

  public String getBankName()
  {
    return this.content.bankName;
  }

  public String getCardName()
  {
    return this.content.cardName;
  }

  public String getCardType()
  {
    return this.content.cardType;
  }

  // the card as cut out of the frame
  public Bitmap getCardImage()
  {
    return ImageUtil.bgrToBitmap(this.content.roiColors, this.content.roiWidth, this.content.roiHeight);
  }
}
