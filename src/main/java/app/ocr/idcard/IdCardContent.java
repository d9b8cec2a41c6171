/*
 * Holds the recognized text, field rectangles and image data for one or both sides of an identity
 * card, and turns them into an upload body. The scan constructor parses the result JSON, where a
 * top-level page_a or page_b key sets side to 1 or 2. It then stores the full image under that
 * side and reads field rectangles from the ROI JSON, rejecting a ROI of the opposite side. The
 * merge constructor combines a front and a back content, keeping only the values whose bits are
 * set in each input's requireFlags. Bitmaps are built lazily from the stored byte arrays through
 * ImageUtil.bgrToBitmap and cached. generateContentJson encrypts the field texts and attaches the
 * front and back images.
 */
package app.ocr.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.JsonReader;

import com.sensetime.senseid.sdk.ocr.ImageResult;
import com.sensetime.senseid.sdk.ocr.Result;
import com.sensetime.senseid.sdk.ocr.common.property.PropertyImage;
import com.sensetime.senseid.sdk.ocr.common.type.AbstractContentType;
import com.sensetime.senseid.sdk.ocr.common.util.ImageUtil;
import com.sensetime.senseid.sdk.ocr.id.IdCardSource;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.ocr.crypto.CipherUtil;

public final class IdCardContent extends AbstractContentType
{
  public String address;
  public Rect addressRect;
  public String authority;
  public Rect authorityRect;
  public Bitmap backBitmap;
  /**
   * The back-side image bytes and their sizes; getBackBitmap needs the array to be non-null and
   * both sizes to be positive.
   */
  public byte[] backColors;
  public int backHeight;
  public IdCardSource backSource;
  public int backWidth;
  public String day;
  public Rect dayRect;
  public String gender;
  public Rect genderRect;
  public Bitmap frontBitmap;
  public byte[] frontColors;
  public int frontHeight;
  public IdCardSource frontSource;
  public int frontWidth;
  public String idNumber;
  public Rect idNumberRect;
  public String month;
  public Rect monthRect;
  public String name;
  public Rect nameRect;
  public String nation;
  public Rect nationRect;
  // bit mask of the fields that are required and kept on merge
  public int requireFlags;
  public Bitmap roiFrontBitmap;
  public byte[] roiFrontColors;
  public int roiFrontHeight;
  public int roiFrontWidth;
  public Bitmap roiBackBitmap;
  public byte[] roiBackColors;
  public int roiBackHeight;
  public int roiBackWidth;
  // 1 = front (page_a), 2 = back (page_b), 0 = both, -1 = unknown
  public int side = -1;
  public String timelimit;
  public Rect timelimitRect;
  public String year;
  public Rect yearRect;

  /**
   * IOExceptions from parsing are rethrown as IllegalArgumentException, and the parsers' own
   * IllegalArgumentExceptions pass through unchanged.
   */
  public IdCardContent(int requireFlags, Result result, ImageResult imageResult, ImageResult roiImageResult)
  {
    this.requireFlags = requireFlags;
    try
    {
      parseResult(result);
      // side is known only after parseResult has run. If the result JSON is empty, side stays -1
      // and the full image is not stored at all.
      if (this.side == 1)
      {
        this.frontColors = imageResult.getImageColors();
        this.frontWidth = imageResult.getImageWidth();
        this.frontHeight = imageResult.getImageHeight();
      }
      else if (this.side == 2)
      {
        this.backColors = imageResult.getImageColors();
        this.backWidth = imageResult.getImageWidth();
        this.backHeight = imageResult.getImageHeight();
      }
      // ROI parsing comes after side is set, because parseRoi uses side to reject a ROI of the
      // opposite side.
      parseRoi(roiImageResult);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException(e);
    }
    // Both sources start as UNKNOWN; in this class only the merge constructor assigns them again,
    // by copying them from its inputs.
    this.backSource = this.frontSource = IdCardSource.UNKNOWN;
  }

  /**
   * An empty ROI JSON is a no-op. A page_a or page_b key stores the ROI image bytes for that side
   * and reads that side's field rectangles.
   */
  public final void parseRoi(ImageResult result) throws IOException
  {
    if (TextUtils.isEmpty(result.getJsonRect()))
      return;
    JsonReader reader = new JsonReader(new StringReader(result.getJsonRect()));
    try
    {
      reader.beginObject();
      while (reader.hasNext())
      {
        String key = reader.nextName();
        switch (key)
        {
        case "page_a":
          // A side of -1 or 0 accepts either page; only a known opposite side is rejected.
          if (this.side == 2)
            throw new IllegalArgumentException("ROI image is different sides!");
          this.roiFrontColors = result.getImageColors();
          this.roiFrontWidth = result.getImageWidth();
          this.roiFrontHeight = result.getImageHeight();
          readFrontRects(reader);
          break;
        case "page_b":
          if (this.side == 1)
            throw new IllegalArgumentException("ROI image is different sides!");
          this.roiBackColors = result.getImageColors();
          this.roiBackWidth = result.getImageWidth();
          this.roiBackHeight = result.getImageHeight();
          // The back rectangles are read inline: only authority and timelimit are kept, and other
          // keys are skipped.
          reader.beginObject();
          while (reader.hasNext())
          {
            String field = reader.nextName();
            switch (field)
            {
            case "authority":
              this.authorityRect = readRect(reader);
              break;
            case "timelimit":
              this.timelimitRect = readRect(reader);
              break;
            default:
              reader.skipValue();
              break;
            }
          }
          reader.endObject();
          break;
        default:
          // Unknown top-level keys are skipped here, whereas parseResult rejects them.
          reader.skipValue();
          break;
        }
      }
      reader.endObject();
    }
    finally
    {
      reader.close();
    }
  }

  // merges a front and a back side into one content
  public IdCardContent(IdCardContent first, IdCardContent second)
  {
    // An input with side 0 already holds both sides and is rejected, as is a pair with equal
    // sides. A side of -1 is not rejected: with sides -1 and 1, the -1 input is ignored and the
    // result is front-only with side 1. Two inputs with side -1 match each other and throw.
    int firstSide = first.side;
    if (firstSide != 0)
    {
      int secondSide = second.side;
      if (secondSide != 0)
      {
        if (firstSide == secondSide)
          throw new IllegalArgumentException("IdCardType must be different side!");
        IdCardContent front;
        if (firstSide == 1)
          front = first;
        else if (secondSide == 1)
          front = second;
        else
          front = null;
        IdCardContent back;
        if (firstSide == 2)
          back = first;
        else if (secondSide == 2)
          back = second;
        else
          back = null;
        if (front != null)
        {
          // requireFlags becomes the OR of both inputs; for example, a front with 0x3F and a back
          // with 0xC0 give 0xFF. Each input's own flags decide which of its values survive.
          this.requireFlags |= front.requireFlags;
          int flags = front.requireFlags;
          // A cleared bit nulls both the text and its rectangle, and bit 8 controls year, month
          // and day together.
          this.name = (flags & 1) != 0 ? front.name : null;
          this.gender = (flags & 2) != 0 ? front.gender : null;
          this.nation = (flags & 4) != 0 ? front.nation : null;
          this.year = (flags & 8) != 0 ? front.year : null;
          this.month = (flags & 8) != 0 ? front.month : null;
          this.day = (flags & 8) != 0 ? front.day : null;
          this.address = (flags & 0x10) != 0 ? front.address : null;
          this.idNumber = (flags & 0x20) != 0 ? front.idNumber : null;
          this.nameRect = (flags & 1) != 0 ? front.nameRect : null;
          this.genderRect = (flags & 2) != 0 ? front.genderRect : null;
          this.nationRect = (flags & 4) != 0 ? front.nationRect : null;
          this.yearRect = (flags & 8) != 0 ? front.yearRect : null;
          this.monthRect = (flags & 8) != 0 ? front.monthRect : null;
          this.dayRect = (flags & 8) != 0 ? front.dayRect : null;
          this.addressRect = (flags & 0x10) != 0 ? front.addressRect : null;
          this.idNumberRect = (flags & 0x20) != 0 ? front.idNumberRect : null;
          // The bitmaps are read through the getters, so they are built from bytes now if they
          // were not cached yet. The byte arrays are shared with the input by reference.
          this.frontBitmap = front.getFrontBitmap();
          this.roiFrontBitmap = front.getRoiFrontBitmap();
          this.roiFrontColors = front.roiFrontColors;
          this.roiFrontWidth = front.roiFrontWidth;
          this.roiFrontHeight = front.roiFrontHeight;
          this.frontColors = front.frontColors;
          this.frontWidth = front.frontWidth;
          this.frontHeight = front.frontHeight;
          this.frontSource = front.frontSource;
        }
        if (back != null)
        {
          this.requireFlags |= back.requireFlags;
          int flags = back.requireFlags;
          this.authority = (flags & 0x40) != 0 ? back.authority : null;
          this.timelimit = (flags & 0x80) != 0 ? back.timelimit : null;
          this.authorityRect = (flags & 0x40) != 0 ? back.authorityRect : null;
          this.timelimitRect = (flags & 0x80) != 0 ? back.timelimitRect : null;
          this.backBitmap = back.getBackBitmap();
          this.roiBackBitmap = back.getRoiBackBitmap();
          this.backColors = back.backColors;
          this.backWidth = back.backWidth;
          this.backHeight = back.backHeight;
          this.backSource = back.backSource;
        }
        // side ends as 0 for a full pair, or as 1 or 2 when only one input had a known side.
        if (front != null && back != null)
          this.side = 0;
        else if (front != null)
          this.side = 1;
        else if (back != null)
          this.side = 2;
        return;
      }
    }
    // Reached when either input has side 0.
    throw new IllegalArgumentException("Unsupported IdCardSide");
  }

  /**
   * Returns the cached bitmap, or builds one from backColors when both sizes are positive. A
   * conversion failure returns null without caching anything, so the next call tries again.
   */
  public Bitmap getBackBitmap()
  {
    Bitmap backBitmap = this.backBitmap;
    if (backBitmap != null)
      return backBitmap;
    byte[] backColors = this.backColors;
    if (backColors != null && this.backWidth > 0 && this.backHeight > 0)
    {
      try
      {
        return this.backBitmap = ImageUtil.bgrToBitmap(backColors, this.backWidth, this.backHeight);
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return null;
  }

  /**
   * Reads the field texts of the given side from a bare object with no page_a or page_b wrapper.
   * Empty JSON, or a side other than 1 or 2, reads nothing.
   */
  public void parseFields(int side, String json) throws IOException
  {
    if (TextUtils.isEmpty(json))
      return;
    JsonReader reader = new JsonReader(new StringReader(json));
    try
    {
      if (side == 1)
        readFrontFields(reader);
      else if (side == 2)
        readBackFields(reader);
    }
    finally
    {
      reader.close();
    }
  }

  /**
   * Expects the reader to be positioned at an object. Known keys set the matching field, with
   * number going to idNumber, and all other keys are skipped.
   */
  public final void readFrontFields(JsonReader reader) throws IOException
  {
    reader.beginObject();
    while (reader.hasNext())
    {
      String key = reader.nextName();
      switch (key)
      {
      case "gender":
        this.gender = reader.nextString();
        break;
      case "address":
        this.address = reader.nextString();
        break;
      case "nation":
        this.nation = reader.nextString();
        break;
      case "number":
        this.idNumber = reader.nextString();
        break;
      case "day":
        this.day = reader.nextString();
        break;
      case "name":
        this.name = reader.nextString();
        break;
      case "year":
        this.year = reader.nextString();
        break;
      case "month":
        this.month = reader.nextString();
        break;
      default:
        reader.skipValue();
        break;
      }
    }
    reader.endObject();
  }

  /**
   * Each top-level key sets side and then reads that page, and any key other than page_a or page_b
   * throws. If both pages are present, the fields of both are kept, but side ends as the page that
   * came last.
   */
  public final void parseResult(Result result) throws IOException
  {
    if (TextUtils.isEmpty(result.getJsonData()))
      return;
    JsonReader reader = new JsonReader(new StringReader(result.getJsonData()));
    try
    {
      reader.beginObject();
      while (reader.hasNext())
      {
        String key = reader.nextName();
        switch (key)
        {
        case "page_a":
          this.side = 1;
          readFrontFields(reader);
          break;
        case "page_b":
          this.side = 2;
          readBackFields(reader);
          break;
        default:
          throw new IllegalArgumentException("Unsupported IdCardSide");
        }
      }
      reader.endObject();
    }
    finally
    {
      reader.close();
    }
  }

  /**
   * The same lazy build and cache as getBackBitmap, from the full front image bytes.
   */
  public Bitmap getFrontBitmap()
  {
    Bitmap frontBitmap = this.frontBitmap;
    if (frontBitmap != null)
      return frontBitmap;
    byte[] frontColors = this.frontColors;
    if (frontColors != null && this.frontWidth > 0 && this.frontHeight > 0)
    {
      try
      {
        return this.frontBitmap = ImageUtil.bgrToBitmap(frontColors, this.frontWidth, this.frontHeight);
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return null;
  }

  /**
   * Uses the same keys as readFrontFields, but each value is a four-integer array that readRect
   * turns into a Rect.
   */
  public final void readFrontRects(JsonReader reader) throws IOException
  {
    reader.beginObject();
    while (reader.hasNext())
    {
      String key = reader.nextName();
      switch (key)
      {
      case "gender":
        this.genderRect = readRect(reader);
        break;
      case "address":
        this.addressRect = readRect(reader);
        break;
      case "nation":
        this.nationRect = readRect(reader);
        break;
      case "number":
        this.idNumberRect = readRect(reader);
        break;
      case "day":
        this.dayRect = readRect(reader);
        break;
      case "name":
        this.nameRect = readRect(reader);
        break;
      case "year":
        this.yearRect = readRect(reader);
        break;
      case "month":
        this.monthRect = readRect(reader);
        break;
      default:
        reader.skipValue();
        break;
      }
    }
    reader.endObject();
  }

  /**
   * The same lazy build and cache as getBackBitmap, from the back ROI bytes.
   */
  public Bitmap getRoiBackBitmap()
  {
    Bitmap roiBackBitmap = this.roiBackBitmap;
    if (roiBackBitmap != null)
      return roiBackBitmap;
    byte[] roiBackColors = this.roiBackColors;
    if (roiBackColors != null && this.roiBackWidth > 0 && this.roiBackHeight > 0)
    {
      try
      {
        return this.roiBackBitmap = ImageUtil.bgrToBitmap(roiBackColors, this.roiBackWidth, this.roiBackHeight);
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return null;
  }

  /**
   * Only authority and timelimit are read from the back object.
   */
  public final void readBackFields(JsonReader reader) throws IOException
  {
    reader.beginObject();
    while (reader.hasNext())
    {
      String key = reader.nextName();
      if (key.equals("authority"))
      {
        this.authority = reader.nextString();
      }
      else if (key.equals("timelimit"))
      {
        this.timelimit = reader.nextString();
      }
      else
      {
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  public Bitmap getRoiFrontBitmap()
  {
    Bitmap roiFrontBitmap = this.roiFrontBitmap;
    if (roiFrontBitmap != null)
      return roiFrontBitmap;
    byte[] roiFrontColors = this.roiFrontColors;
    if (roiFrontColors != null && this.roiFrontWidth > 0 && this.roiFrontHeight > 0)
    {
      try
      {
        return this.roiFrontBitmap = ImageUtil.bgrToBitmap(roiFrontColors, this.roiFrontWidth, this.roiFrontHeight);
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return null;
  }

  // reads a rectangle given as a JSON array of four integers
  public final Rect readRect(JsonReader reader) throws IOException
  {
    // The values are collected first so their count can be checked, and exactly four are required.
    // They are passed in Rect's order of left, top, right and bottom, so [10, 20, 110, 60] gives a
    // rectangle 100 wide and 40 high.
    List<Integer> values = new ArrayList<>();
    reader.beginArray();
    while (reader.hasNext())
      values.add(reader.nextInt());
    reader.endArray();
    if (values.size() != 4)
      throw new IllegalArgumentException("Invalidated JSON Array!");
    return new Rect(values.get(0), values.get(1), values.get(2), values.get(3));
  }

  /**
   * Builds the upload body on top of the common base JSON: scan metadata, the require mask and
   * side when set, the non-empty field texts encrypted as encrypted_json, and the front and back
   * images. A JSONException while adding the metadata or fields returns the body without encrypted
   * fields or images.
   */
  @Override
  public JSONObject generateContentJson(Context context, String apiKey, String apiSecret, String apiVersion, String productName, String productVersion, long duration, int result, String sdkVersion)
  {
    JSONObject content = super.generateCommonContentJson();
    JSONObject fields;
    try
    {
      content.put("duration", duration);
      content.put("result", result);
      content.put("sdk_ver", sdkVersion);
      content.put("classify", true);
      // A requireFlags of 0 and a side of -1 are left out of the body, while side 0 is included.
      if (this.requireFlags > 0)
        content.put("key_require", this.requireFlags);
      if (this.side >= 0)
        content.put("side", this.side);
      fields = new JSONObject();
      if (!TextUtils.isEmpty(this.name))
        fields.put("name", this.name);
      if (!TextUtils.isEmpty(this.gender))
        fields.put("gender", this.gender);
      if (!TextUtils.isEmpty(this.nation))
        fields.put("nation", this.nation);
      if (!TextUtils.isEmpty(this.year))
        fields.put("year", this.year);
      if (!TextUtils.isEmpty(this.month))
        fields.put("month", this.month);
      if (!TextUtils.isEmpty(this.day))
        fields.put("day", this.day);
      if (!TextUtils.isEmpty(this.address))
        fields.put("address", this.address);
      // The id number is sent under the key idnumber, not under number as it was read.
      if (!TextUtils.isEmpty(this.idNumber))
        fields.put("idnumber", this.idNumber);
      if (!TextUtils.isEmpty(this.authority))
        fields.put("authority", this.authority);
      if (!TextUtils.isEmpty(this.timelimit))
        fields.put("timelimit", this.timelimit);
    }
    catch (JSONException e)
    {
      return content;
    }
    try
    {
      // Encrypted with the API key and the first half of the secret, with the length halved and
      // rounded down. A failure is only printed, which leaves encrypted_json absent while the
      // images are still added.
      content.put("encrypted_json", CipherUtil.encrypt(apiKey, apiSecret.substring(0, apiSecret.length() / 2), fields.toString()));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      // The first getter call may build and cache the bitmap, so the second call returns the
      // cached one. Both sides are encoded with the same arguments.
      if (getFrontBitmap() != null)
        content.put("front_image", PropertyImage.encodeBitmap(context, apiVersion, productName, productVersion, null, getFrontBitmap(), 40, false));
      if (getBackBitmap() != null)
        content.put("back_image", PropertyImage.encodeBitmap(context, apiVersion, productName, productVersion, null, getBackBitmap(), 40, false));
    }
    catch (JSONException e)
    {
      // images are optional; the fields built so far are still returned
    }
    return content;
  }
}
