/*
 * Tests BOCRefund.BocRefundOrder against a loopback HTTP server standing in for the bank, whose
 * URL each test's setup writes into Etf as BOCRefundurl. The handler records the posted form body
 * and answers with the current status and reply fields. Each test sets those fields before calling
 * the refund, then checks the return code, the posted form and the values copied into Etf.
 */
package mirevel.bocrefund;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Phaser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import mirevel.engine.context.Etf;

public class BOCRefundTest 
{
	private HttpServer bank;
	private String posted;
	private int status = 200;
	private String reply;
	/**
	 * With one party, the handler's arriveAndAwaitAdvance returns at once. The concurrent test
	 * swaps in two parties so neither exchange can answer until both requests have arrived.
	 */
	private Phaser callers = new Phaser(1);

	@Before
	public void startBank() throws Exception{
		// Port 0 lets the system pick a free port, which is read back below to build the refund
		// URL.
		bank = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bank.createContext("/", exchange -> {
			posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			callers.arriveAndAwaitAdvance();
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		// A thread pool lets two exchanges block in the phaser at the same time; otherwise the
		// second request could not reach it.
		bank.setExecutor(Executors.newCachedThreadPool());
		bank.start();
		Etf.setChildValue("BOCRefundurl", "http://localhost:" + bank.getAddress().getPort() + "/refund");
	}

	@After
	public void stopBank(){
		bank.stop(0);
	}

	@Test
	public void refundPostsFormAndWritesReplyIntoEtf(){
		Etf.setChildValue("merchantNo", "M1");
		// The space is expected to be posted as "+", and the null signData as an empty value.
		Etf.setChildValue("mRefundSeq", "S 1");
		Etf.setChildValue("curCode", "001");
		Etf.setChildValue("refundAmount", "9.50");
		Etf.setChildValue("orderNo", "O1");
		Etf.setChildValue("signData", null);
		// The inner code 1 is written first and the outer code 2 last, so Etf ends with 2. The
		// head element yields only its own text, "h".
		reply = "<res><head>h<code>1</code></head><code>2</code></res>";
		assertEquals(0, BOCRefund.BocRefundOrder());
		assertEquals("merchantNo=M1&mRefundSeq=S+1&curCode=001&refundAmount=9.50&orderNo=O1&signData=", posted);
		assertEquals("h", Etf.getChildValue("head"));
		assertEquals("2", Etf.getChildValue("code"));
	}

	@Test
	public void nonOkReplyIsStillParsed(){
		status = 500;
		reply = "<res><state>failed</state></res>";
		assertEquals(0, BOCRefund.BocRefundOrder());
		assertEquals("failed", Etf.getChildValue("state"));
	}

	/**
	 * The timeout fails the test if the two calls never run their exchanges at the same time.
	 */
	@Test(timeout = 5000)
	public void concurrentRefundsEachGetTheirReply() throws Exception{
		callers = new Phaser(2);
		reply = "<res/>";
		FutureTask<Integer> other = new FutureTask<>(BOCRefund::BocRefundOrder);
		new Thread(other).start();
		assertEquals(0, BOCRefund.BocRefundOrder());
		assertEquals(0, (int) other.get());
	}

	@Test
	public void unparsedReplyOrFailedPostGivesMinusOne() throws Exception{
		reply = "refund done";
		assertEquals(-1, BOCRefund.BocRefundOrder());
		reply = "<!DOCTYPE res [<!ENTITY e \"x\">]><res><dtd>&e;</dtd></res>";
		assertEquals(-1, BOCRefund.BocRefundOrder());
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The socket closes when the try block ends, so nothing listens on that port and the
			// post fails.
			Etf.setChildValue("BOCRefundurl", "http://localhost:" + closed.getLocalPort() + "/");
		}
		assertEquals(-1, BOCRefund.BocRefundOrder());
		Etf.setChildValue("BOCRefundurl", null);
		assertEquals(-1, BOCRefund.BocRefundOrder());
	}
}
