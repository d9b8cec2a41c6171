/*
 * Drives OnlineBankCardScanner through its listener against a local CheckServer, which echoes each
 * request body back with a fresh x-request-id header. The listener turns each callback into a text
 * event on a queue, so a test can read callbacks in order with a bounded wait and can also check
 * that none arrive. Each test gets its own server on a free port, started before it and stopped
 * after it. The cases cover a full online check, an answer that overrides the recognised fields,
 * an unreachable server, a timeout, an invalid timeout, unreadable answers and release before the
 * answer.
 */
package app.ocr.bankcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;

import com.sensetime.senseid.sdk.ocr.ImageResult;
import com.sensetime.senseid.sdk.ocr.Result;
import com.sensetime.senseid.sdk.ocr.bank.BankCardInfo;
import com.sensetime.senseid.sdk.ocr.bank.OnBankCardScanListener;
import com.sensetime.senseid.sdk.ocr.common.network.HttpResult;
import com.sensetime.senseid.sdk.ocr.common.type.ResultCode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ocr.crypto.CipherUtil;
import app.ocr.idcard.IdCardContent;
import stubs.CheckServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineBankCardScannerTest
{
  static final String KEY = "key";
  static final String SECRET = "0123456789abcdef0123456789abcdef";
  /**
   * Two pixels of B, G, R: the first pixel's bytes 1, 2, 3 become Color.rgb(3, 2, 1) once
   * bgrToBitmap puts them in R, G, B order.
   */
  static final ImageResult IMAGE = new ImageResult(new byte[] {1, 2, 3, 4, 5, 6}, 2, 1, null);

  /**
   * A thread-safe queue, because callbacks may arrive on the HTTP thread that
   * AbstractHttpUtils.post starts; info is volatile for the same reason.
   */
  final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
  volatile BankCardInfo info;
  CheckServer server;

  @Before
  public void startServer() throws Exception
  {
    this.server = new CheckServer(0);
    // Points OcrHttpUtils at this test's port; it must be set before any scan sends a request.
    System.setProperty("ocr.server", "http://127.0.0.1:" + this.server.getPort());
  }

  @After
  public void stopServer()
  {
    this.server.stop();
  }

  OnlineBankCardScanner scanner()
  {
    OnlineBankCardScanner scanner = new OnlineBankCardScanner();
    scanner.mApiKey = KEY;
    scanner.mApiSecret = SECRET;
    scanner.listener = new OnBankCardScanListener()
    {
      @Override
      public void onOnlineCheckBegin()
      {
        OnlineBankCardScannerTest.this.events.add("begin");
      }

      @Override
      public void onSuccess(String requestId, BankCardInfo info)
      {
        OnlineBankCardScannerTest.this.info = info;
        OnlineBankCardScannerTest.this.events.add("success " + requestId);
      }

      @Override
      public void onError(String requestId, ResultCode code)
      {
        OnlineBankCardScannerTest.this.events.add("error " + requestId + " " + code);
      }
    };
    return scanner;
  }

  static void scan(BaseOcrScanner scanner)
  {
    scanner.onRecognized(RuntimeEnvironment.getApplication(), new Result("{\"number\":\"6222\",\"bank_name\":\"Bank\",\"card_name\":\"Gold\",\"card_type\":\"debit\"}"), IMAGE, IMAGE);
  }

  String next() throws InterruptedException
  {
    // Returns null after ten seconds, so a missing callback fails an assertion instead of hanging
    // the test.
    return this.events.poll(10, TimeUnit.SECONDS);
  }

  @Test
  public void checksARecognisedCardOnline() throws Exception
  {
    scan(scanner());
    assertEquals("begin", next());
    // The request id is CheckServer's random UUID: 36 characters of hex digits and dashes.
    assertTrue(next().matches("success [0-9a-f-]{36}"));
    assertEquals("6222", this.info.getCardNumber());
    assertEquals("Bank", this.info.getBankName());
    assertEquals("Gold", this.info.getCardName());
    assertEquals("debit", this.info.getCardType());
    assertEquals(Color.rgb(3, 2, 1), this.info.getCardImage().getPixel(0, 0));
    // the decrypted answer overrides the recognised fields
    BankCardContent content = new BankCardContent(new Result("{\"number\":\"1\",\"card_type\":\"debit\"}"), IMAGE, IMAGE);
    // Encrypted the same way the request is: the key is SECRET's first 16 characters and the IV is
    // the MD5 of KEY.
    String encrypted = CipherUtil.encrypt(KEY, SECRET.substring(0, 16), "{\"number\":\"9\",\"bank_name\":\"Other\"}");
    // The header name is in mixed case; getHeaderField matches names without regard to case, so r1
    // is the expected id.
    scanner().onNetworkFinished(new HttpResult(ResultCode.OK, "{\"encrypted_json\":\"" + encrypted + "\"}", Map.of("X-Request-Id", List.of("r1")), content), content);
    assertEquals("success r1", next());
    // The answer overwrites number and bank_name, while card_type, which the answer lacks, keeps
    // the recognised "debit".
    assertEquals("9", this.info.getCardNumber());
    assertEquals("Other", this.info.getBankName());
    assertEquals("debit", this.info.getCardType());
  }

  @Test
  public void endsTheScanOnError() throws Exception
  {
    // With the server stopped the connection fails, and the failed result carries no headers, so
    // the expected request id is null.
    this.server.stop();
    OnlineBankCardScanner unreachable = scanner();
    scan(unreachable);
    assertEquals("begin", next());
    assertEquals("error null STID_E_REQUEST_FAILED", next());
    OnlineBankCardScanner late = scanner();
    // With a 10 ms timeout and an 11 ms sleep, the elapsed time is above 10, so onRecognized calls
    // onTimeout and releases instead of starting a check.
    late.setTimeout(10L);
    SystemClock.sleep(11L);
    scan(late);
    assertEquals("error null STID_E_TIMEOUT", this.events.poll());
    OnlineBankCardScanner invalid = scanner();
    // A negative timeout is expected to be reported at once, before any scan.
    invalid.setTimeout(-1L);
    assertEquals("error null STID_E_INVALID_ARGUMENTS", this.events.poll());
    // Each of these three scanners has already ended, so these scans, and the answer below whose
    // content is an IdCardContent and not a BankCardContent, must produce no event.
    scan(unreachable);
    scan(late);
    scan(invalid);
    IdCardContent idCard = new IdCardContent(0, new Result(""), IMAGE, IMAGE);
    scanner().onNetworkFinished(new HttpResult(ResultCode.OK, "{}", Map.of(), idCard), idCard);
    assertNull(this.events.poll());
  }

  @Test
  public void reportsAnUnreadableAnswerAsAnError() throws Exception
  {
    BankCardContent content = new BankCardContent(new Result(""), IMAGE, IMAGE);
    // "not encrypted" cannot be decoded and decrypted, which is expected to be reported as a
    // failed request, with the id read from the lower-case header.
    scanner().onNetworkFinished(new HttpResult(ResultCode.OK, "{\"encrypted_json\":\"not encrypted\"}", Map.of("x-request-id", List.of("r2")), content), content);
    assertEquals("error r2 STID_E_REQUEST_FAILED", this.events.poll());
    this.server.server.removeContext("/");
    // This replacement handler sends HTTP 200 with a one-byte body, a lone '{', so the request
    // succeeds but its answer is truncated JSON.
    this.server.server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 1);
      exchange.getResponseBody().write('{');
      exchange.close();
    });
    scan(scanner());
    assertEquals("begin", next());
    assertEquals("error null STID_E_REQUEST_FAILED", next());
  }

  @Test
  public void releaseSilencesAPendingAnswer() throws Exception
  {
    OnlineBankCardScanner scanner = scanner();
    scan(scanner);
    scanner.release();
    assertEquals("begin", next());
    // "begin" was queued before the release, but the answer must not reach the listener within one
    // second after it.
    assertNull(this.events.poll(1, TimeUnit.SECONDS));
  }
}
