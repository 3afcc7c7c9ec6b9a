package mirevel.engine;

import com.sun.net.httpserver.HttpServer;

import boc.RefundGateway;
import mirevel.bocrefund.BOCRefund;
import mirevel.engine.context.Etf;

/**
 * Stand-in for the mirevel engine: fills Etf from key=value arguments and calls BocRefundOrder.
 */
public class Start 
{
	public static void main(String[] args) throws Exception{
		HttpServer bank = RefundGateway.start();
		Etf.setChildValue("BOCRefundurl", "http://localhost:" + bank.getAddress().getPort() + "/");
		for (String arg : args) {
			String[] pair = arg.split("=", 2);
			Etf.setChildValue(pair[0], pair[1]);
		}
		System.out.println("BocRefundOrder: " + BOCRefund.BocRefundOrder());
		bank.stop(0);
	}
}
