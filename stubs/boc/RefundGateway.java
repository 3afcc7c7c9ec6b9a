package boc;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Bank of China refund gateway: a loopback HTTP server that answers a posted
 * refund form with an XML reply holding the fields it was sent.
 */
public class RefundGateway 
{
	public static HttpServer start() throws Exception{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", RefundGateway::refund);
		server.start();
		return server;
	}

	static void refund(HttpExchange exchange) throws java.io.IOException{
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Element reply = DocumentHelper.createElement("response");
		for (String field : form.split("&")) {
			String[] pair = field.split("=", 2);
			reply.addElement(pair[0]).setText(URLDecoder.decode(pair[1], StandardCharsets.ISO_8859_1));
		}
		byte[] bytes = reply.asXML().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
