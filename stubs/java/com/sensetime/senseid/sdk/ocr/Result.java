// Stand-in for the OCR SDK's class, which no registry here serves: a recognition's JSON.
package com.sensetime.senseid.sdk.ocr;

public final class Result
{
  public final String jsonData;

  public Result(String jsonData)
  {
    this.jsonData = jsonData;
  }

  public String getJsonData()
  {
    return this.jsonData;
  }
}
