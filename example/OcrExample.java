// The library at work as an app would use it, with Robolectric as its host and the stand-in check
// server answering. Run: mvn -B test -Dtest=OcrExample
import android.content.Context;

import com.sensetime.senseid.sdk.ocr.ImageResult;
import com.sensetime.senseid.sdk.ocr.Result;
import com.sensetime.senseid.sdk.ocr.bank.BankCardInfo;
import com.sensetime.senseid.sdk.ocr.bank.OnBankCardScanListener;
import com.sensetime.senseid.sdk.ocr.common.type.ResultCode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ocr.bankcard.OnlineBankCardScanner;
import app.ocr.idcard.IdCardContent;
import stubs.CheckServer;

@RunWith(RobolectricTestRunner.class)
public class OcrExample
{
  @Test
  public void run() throws Exception
  {
    // Port 0 binds a free loopback port. The property set next must be in place before the scan
    // starts, because OcrHttpUtils reads ocr.server when it sends each request.
    CheckServer server = new CheckServer(0);
    System.setProperty("ocr.server", "http://127.0.0.1:" + server.getPort());
    Context context = RuntimeEnvironment.getApplication();
    String apiKey = "example-key";
    // The first half of this 32-character secret, 16 bytes in UTF-8, becomes the AES-128 key that
    // both content classes use.
    String apiSecret = "0123456789abcdef0123456789abcdef";
    // a 2 x 2 frame of B, G, R bytes: blue, green, red, white
    ImageResult image = new ImageResult(new byte[] {(byte)255, 0, 0, 0, (byte)255, 0, 0, 0, (byte)255, (byte)255, (byte)255, (byte)255}, 2, 2, null);

    // Lets the main thread wait for whichever of onSuccess or onError is called first.
    CountDownLatch answered = new CountDownLatch(1);
    OnlineBankCardScanner scanner = new OnlineBankCardScanner();
    // The credentials are set before the frame is handed over, because onRecognized may start the
    // check straight away.
    scanner.mApiKey = apiKey;
    scanner.mApiSecret = apiSecret;
    scanner.listener = new OnBankCardScanListener()
    {
      @Override
      public void onOnlineCheckBegin()
      {
        System.out.println("online check begins");
      }

      @Override
      public void onSuccess(String requestId, BankCardInfo info)
      {
        System.out.println("success, request " + requestId + ": " + info.getCardNumber() + ", " + info.getBankName() + ", " + info.getCardName() + ", " + info.getCardType());
        answered.countDown();
      }

      @Override
      public void onError(String requestId, ResultCode code)
      {
        System.out.println("error, request " + requestId + ": " + code);
        answered.countDown();
      }
    };
    // The recognised JSON uses the four keys BankCardContent reads, and the same 2 x 2 image
    // serves as both the full frame and the card region.
    scanner.onRecognized(context, new Result("{\"number\":\"6222020200112233\",\"bank_name\":\"Example Bank\",\"card_name\":\"Gold\",\"card_type\":\"debit\"}"), image, image);
    // After at most ten seconds the example goes on and stops the server, whether or not an answer
    // came.
    answered.await(10, TimeUnit.SECONDS);
    server.stop();

    // A front frame (page_a) and, below, a back frame (page_b). Each ROI JSON gives one field's
    // box as four numbers under the same page key as its recognition.
    IdCardContent front = new IdCardContent(0xFF, new Result("{\"page_a\":{\"name\":\"Li Lei\",\"gender\":\"M\",\"nation\":\"Han\",\"year\":\"1990\",\"month\":\"1\",\"day\":\"2\",\"address\":\"1 Example Road\",\"number\":\"110101199001020011\"}}"),
        image, new ImageResult(image.getImageColors(), 2, 2, "{\"page_a\":{\"name\":[0,0,2,1]}}"));
    IdCardContent back = new IdCardContent(0xFF, new Result("{\"page_b\":{\"authority\":\"Example Bureau\",\"timelimit\":\"2020.01.01-2040.01.01\"}}"),
        image, new ImageResult(image.getImageColors(), 2, 2, "{\"page_b\":{\"authority\":[0,1,2,2]}}"));
    // The merge needs one front and one back; IdCardContentTest expects two fronts to throw
    // IllegalArgumentException.
    IdCardContent merged = new IdCardContent(front, back);
    System.out.println("ID card: " + merged.name + ", " + merged.gender + ", " + merged.nation + ", " + merged.year + "-" + merged.month + "-" + merged.day + ", "
        + merged.address + ", " + merged.idNumber + ", " + merged.authority + ", " + merged.timelimit);
    // Only the top-level key names are printed, so the encrypted fields and the Base64 images stay
    // out of the output.
    System.out.println("request keys: " + merged.generateContentJson(context, apiKey, apiSecret, "1.0.0", "example", "1.0.0", 0L, 1, "1.0.0").names());
  }
}
