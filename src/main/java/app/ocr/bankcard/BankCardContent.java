/*
 * Holds one bank card scan: four text fields read from a flat recognition JSON, plus the BGR bytes
 * and sizes of the full frame and of the card region. The constructor fills the text fields from
 * the local result; parseDecryptedJson can run again on another JSON object and overwrites only
 * the keys that object holds. generateContentJson builds the check request from the common device
 * part, timing and result values, the four fields AES-encrypted through CipherUtil, and the full
 * frame as a JPEG.
 */
package app.ocr.bankcard;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import com.sensetime.senseid.sdk.ocr.ImageResult;
import com.sensetime.senseid.sdk.ocr.Result;
import com.sensetime.senseid.sdk.ocr.common.property.PropertyImage;
import com.sensetime.senseid.sdk.ocr.common.type.AbstractContentType;
import com.sensetime.senseid.sdk.ocr.common.util.ImageUtil;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;
import org.json.JSONObject;

import app.ocr.crypto.CipherUtil;

/**
 * Bank card content built from local recognition output; the online check's decrypted answer
 * overwrites its fields.
 */
public final class BankCardContent extends AbstractContentType
{
  public String bankName;
  public String cardName;
  public String cardNumber;
  public String cardType;
  /**
   * Three bytes per pixel in B, G, R order, width * height pixels; ImageUtil.bgrToBitmap reads
   * exactly that many and throws if there are fewer.
   */
  public byte[] colors;
  public int height;
  public byte[] roiColors;
  public int roiHeight;
  public int roiWidth;
  public int width;

  public BankCardContent(Result result, ImageResult imageResult, ImageResult roiImageResult)
  {
    // The result and both images must be non-null, since their getters are called without a check.
    parseDecryptedJson(result.getJsonData());
    this.colors = imageResult.getImageColors();
    this.width = imageResult.getImageWidth();
    this.height = imageResult.getImageHeight();
    this.roiColors = roiImageResult.getImageColors();
    this.roiWidth = roiImageResult.getImageWidth();
    this.roiHeight = roiImageResult.getImageHeight();
  }

  /**
   * Empty JSON leaves the fields unchanged; parse failures surface as IllegalArgumentException.
   */
  public void parseDecryptedJson(String json)
  {
    if (TextUtils.isEmpty(json))
      return;
    JsonReader reader = new JsonReader(new StringReader(json));
    try
    {
      // The input must be one JSON object. Unknown keys are skipped whole by skipValue, so nested
      // values under them are harmless. A repeated key takes its last value:
      // {"number":"1","number":"2"} leaves cardNumber "2".
      reader.beginObject();
      while (reader.hasNext())
      {
        String key = reader.nextName();
        switch (key)
        {
        case "number":
          this.cardNumber = reader.nextString();
          break;
        case "bank_name":
          this.bankName = reader.nextString();
          break;
        case "card_name":
          this.cardName = reader.nextString();
          break;
        case "card_type":
          this.cardType = reader.nextString();
          break;
        default:
          reader.skipValue();
          break;
        }
      }
      reader.endObject();
      reader.close();
    }
    catch (IOException e)
    {
      // Malformed text raises MalformedJsonException, an IOException, which is rethrown unchecked
      // so callers need not declare it.
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public JSONObject generateContentJson(Context context, String apiKey, String apiSecret, String apiVersion, String productName, String productVersion, long duration, int result, String sdkVersion)
  {
    // The common part contributes device and os_ver, and the keys below are added to it.
    JSONObject content = super.generateCommonContentJson();
    JSONObject fields = new JSONObject();
    try
    {
      content.put("duration", duration);
      content.put("result", result);
      content.put("sdk_ver", sdkVersion);
      // a null field is left out
      fields.put("number", this.cardNumber);
      fields.put("bank_name", this.bankName);
      fields.put("card_name", this.cardName);
      fields.put("card_type", this.cardType);
    }
    catch (JSONException e)
    {
      // On a JSON error the request goes out with only the common part and the values put so far,
      // with no encrypted fields and no image.
      return content;
    }
    try
    {
      // Same key rule as IdCardContent: the first half of the secret.
      content.put("encrypted_json", CipherUtil.encrypt(apiKey, apiSecret.substring(0, apiSecret.length() / 2), fields.toString()));
    }
    catch (Exception e)
    {
      // A failed encryption leaves encrypted_json out, but the image step still runs. For example,
      // a 20-character secret gives a 10-byte key, which AES rejects; a 32-character secret gives
      // the 16-byte key AES-128 takes.
      e.printStackTrace();
    }
    try
    {
      // The full frame is sent, not the card region, as a quality-40 JPEG. The bitmap is created
      // just for this call, so it is passed with recycle set to true.
      content.put("image", PropertyImage.encodeBitmap(context, apiVersion, productName, productVersion, null, ImageUtil.bgrToBitmap(this.colors, this.width, this.height), 40, true));
    }
    catch (Exception e)
    {
      // the image is optional; the fields built so far are still returned
    }
    return content;
  }
}
