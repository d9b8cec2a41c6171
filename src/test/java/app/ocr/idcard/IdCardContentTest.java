/*
 * Checks IdCardContent under Robolectric: how it parses one-sided frames, how it merges a front
 * and a back, and the request JSON it builds. Each frame comes from a recognition JSON keyed by
 * page_a (front) or page_b (back) and an ROI JSON of four-number boxes under the same page key.
 * The asserted rules are these: a frame's side follows its page key, a malformed or mismatched
 * frame throws IllegalArgumentException, and a merge needs exactly one front and one back. The
 * request encrypts its fields with the first half of the secret.
 */
package app.ocr.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;

import com.sensetime.senseid.sdk.ocr.ImageResult;
import com.sensetime.senseid.sdk.ocr.Result;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ocr.crypto.CipherUtil;

@RunWith(RobolectricTestRunner.class)
public class IdCardContentTest
{
  static final String KEY = "key";
  static final String SECRET = "0123456789abcdef0123456789abcdef";
  // two pixels of B, G, R
  static final byte[] BGR = {1, 2, 3, (byte)250, (byte)128, 0};

  static IdCardContent content(int flags, String json, String roiJson)
  {
    // Both images share the same BGR bytes; only the ROI image carries the box JSON.
    return new IdCardContent(flags, new Result(json), new ImageResult(BGR, 2, 1, null), new ImageResult(BGR, 2, 1, roiJson));
  }

  static IdCardContent front(int flags)
  {
    return content(flags, "{\"page_a\":{\"name\":\"Li\",\"gender\":\"F\",\"year\":\"1990\",\"month\":\"1\",\"day\":\"2\",\"number\":\"110\"}}",
        "{\"page_a\":{\"name\":[1,2,3,4],\"number\":[5,6,7,8]}}");
  }

  static IdCardContent back(int flags)
  {
    return content(flags, "{\"page_b\":{\"authority\":\"Bureau\",\"timelimit\":\"2030\"}}", "{\"page_b\":{\"authority\":[1,2,3,4]}}");
  }

  @Test
  public void readsFrontAndBackFrames()
  {
    IdCardContent front = front(0);
    assertEquals(1, front.side);
    assertEquals("Li", front.name);
    assertEquals("110", front.idNumber);
    // The box [5, 6, 7, 8] becomes Rect(left 5, top 6, right 7, bottom 8).
    assertEquals(new Rect(5, 6, 7, 8), front.idNumberRect);
    Bitmap bitmap = front.getFrontBitmap();
    assertEquals(Color.rgb(3, 2, 1), bitmap.getPixel(0, 0));
    // The second pixel's bytes 250, 128, 0 in B, G, R give Color.rgb(0, 128, 250).
    assertEquals(Color.rgb(0, 128, 250), bitmap.getPixel(1, 0));
    assertNull(front.getBackBitmap());
    IdCardContent back = back(0);
    assertEquals(2, back.side);
    assertEquals("2030", back.timelimit);
    assertEquals(new Rect(1, 2, 3, 4), back.authorityRect);
    assertEquals(Color.rgb(0, 128, 250), back.getBackBitmap().getPixel(1, 0));
    assertNull(back.getFrontBitmap());
  }

  @Test
  public void refusesMalformedFrames()
  {
    // The cases are, in order: a page key that is neither side, an ROI page that differs from the
    // recognition page in either direction, and a box of three numbers instead of four.
    assertThrows(IllegalArgumentException.class, () -> content(0, "{\"page_c\":{}}", null));
    assertThrows(IllegalArgumentException.class, () -> content(0, "{\"page_a\":{}}", "{\"page_b\":{}}"));
    assertThrows(IllegalArgumentException.class, () -> content(0, "{\"page_b\":{}}", "{\"page_a\":{}}"));
    assertThrows(IllegalArgumentException.class, () -> content(0, "{\"page_a\":{}}", "{\"page_a\":{\"name\":[1,2,3]}}"));
  }

  @Test
  public void mergesFrontAndBack()
  {
    // The back is given first, so the argument order does not decide the side. The flags are
    // combined: 0x40 | 0x21 = 0x61.
    IdCardContent merged = new IdCardContent(back(0x40), front(0x21));
    assertEquals(0, merged.side);
    assertEquals(0x61, merged.requireFlags);
    assertEquals("Li", merged.name);
    assertEquals("110", merged.idNumber);
    assertEquals(new Rect(1, 2, 3, 4), merged.nameRect);
    // The front frame set gender and year, and the back set timelimit, yet all three are expected
    // to be null after the merge, while name, idNumber and authority remain.
    assertNull(merged.gender);
    assertNull(merged.year);
    assertEquals("Bureau", merged.authority);
    assertNull(merged.timelimit);
    assertEquals(Color.rgb(3, 2, 1), merged.getFrontBitmap().getPixel(0, 0));
    assertEquals(Color.rgb(3, 2, 1), merged.getBackBitmap().getPixel(0, 0));
    assertThrows(IllegalArgumentException.class, () -> new IdCardContent(front(0), front(0)));
    // A merged card has side 0, so it cannot be merged again.
    assertThrows(IllegalArgumentException.class, () -> new IdCardContent(merged, back(0)));
  }

  @Test
  public void generatesRequestJson() throws Exception
  {
    JSONObject json = new IdCardContent(back(0x40), front(0x21)).generateContentJson(RuntimeEnvironment.getApplication(), KEY, SECRET, "1.0.0", "ocr", "6.8.0", 5L, 1, "1");
    assertEquals(0x61, json.getInt("key_require"));
    assertEquals(0, json.getInt("side"));
    // Decrypted with SECRET's first 16 characters, the same key rule generateContentJson uses.
    JSONObject fields = new JSONObject(CipherUtil.decrypt(KEY, SECRET.substring(0, 16), json.getString("encrypted_json")));
    assertEquals("110", fields.getString("idnumber"));
    assertEquals("Bureau", fields.getString("authority"));
    assertFalse(fields.has("gender"));
    // A JPEG stream starts with byte 0xFF, so this checks that front_image is a Base64 JPEG.
    assertEquals((byte)0xFF, Base64.decode(json.getString("front_image"), Base64.NO_WRAP)[0]);
    assertTrue(json.has("back_image"));
    JSONObject unset = content(0, "", null).generateContentJson(RuntimeEnvironment.getApplication(), KEY, SECRET, "1.0.0", "ocr", "6.8.0", 5L, 1, "1");
    // With flags 0 and an empty recognition, the request leaves out the flag, side and both image
    // keys.
    assertFalse(unset.has("key_require") || unset.has("side") || unset.has("front_image") || unset.has("back_image"));
  }

  @Test
  public void parsesFieldsOfOneSide() throws Exception
  {
    IdCardContent content = front(0);
    content.parseFields(1, "{\"name\":\"Wang\"}");
    content.parseFields(2, "{\"authority\":\"Office\"}");
    // Side 0 is expected to change nothing, so name stays Wang from side 1 and authority stays
    // Office from side 2.
    content.parseFields(0, "{\"name\":\"Zhao\",\"authority\":\"Other\"}");
    assertEquals("Wang", content.name);
    assertEquals("Office", content.authority);
  }
}
