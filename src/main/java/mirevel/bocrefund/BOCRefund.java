/*
 * Sends a refund request to a URL read from the shared Etf context and copies the XML reply back
 * into that context. BocRefundOrder builds a POST form from getRequestData, runs it on the shared
 * client, parses the response body and hands the root element to iteratorXml, which writes each
 * descendant element's name and text into Etf. It returns 0 when the reply parses and -1 when
 * parsing or the request throws.
 */
package mirevel.bocrefund;

import java.io.InputStream;
import java.util.Iterator;

import javax.inject.Named;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

public class BOCRefund 
{
	/**
	 * Shared by every call; the multi-threaded connection manager lets concurrent invocations draw
	 * from one connection pool.
	 */
	public static HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
	    
	    /**
	     * Each of the six form fields is read from Etf under its own name; a missing value becomes
	     * an empty string, so the form still carries all six keys.
	     */
	    public static NameValuePair[] getRequestData(){
	    	return new NameValuePair[] {
	                new NameValuePair("merchantNo", Etf.getChildValue("merchantNo")==null?"":Etf.getChildValue("merchantNo")),
	                new NameValuePair("mRefundSeq", Etf.getChildValue("mRefundSeq")==null?"":Etf.getChildValue("mRefundSeq")),
	                new NameValuePair("curCode", Etf.getChildValue("curCode")==null?"":Etf.getChildValue("curCode")),
	                new NameValuePair("refundAmount", Etf.getChildValue("refundAmount")==null?"":Etf.getChildValue("refundAmount")),
	                new NameValuePair("orderNo", Etf.getChildValue("orderNo")==null?"":Etf.getChildValue("orderNo")),
	                new NameValuePair("signData", Etf.getChildValue("signData")==null?"":Etf.getChildValue("signData"))
	    	};
	    } 
	    
	    @Named("BocRefundOrder")
	    public static int BocRefundOrder()  
	    {
	        PostMethod post = new PostMethod(Etf.getChildValue("BOCRefundurl"));
	        post.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());
	        post.setRequestBody(getRequestData());
	        try
	        {
	            int statusCode = client.executeMethod(post);
	            // A non-200 status is only logged; the body is still read and parsed, so the
	            // result reflects parsing, not the HTTP status.
	            if (statusCode != HttpStatus.SC_OK) {
	            	Log.error("执行原子函数BocRefundOrder 中行退款出错："+post.getStatusLine());
	            }
	            InputStream resStream = post.getResponseBodyAsStream();
	            SAXReader reader = new SAXReader();
	            // the response comes from a remote server; refuse DTDs to prevent external entity resolution
	            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	            try{
	            	Document refdoc = reader.read(resStream);
	            	Element refrootElement = refdoc.getRootElement();
	            	iteratorXml(refrootElement);
	            }catch(DocumentException e1){
	            	Log.error("执行原子函数BocRefundOrder 解析响应信息出错："+e1.getMessage());
	            	post.releaseConnection();
	            	return -1;
	            }
	            return 0;
	        }
	        catch (Exception e)
	        {
	        	Log.error("执行原子函数BocRefundOrder 出错："+e.getMessage());
	            return -1;
	        }
	        finally
	        {
	            // Runs on every path, returning the connection to the shared pool.
	            post.releaseConnection();
	        }
	    }
	    
	    /**
	     * Depth-first walk where each child is stored before its own children, so a later element
	     * with a repeated name overwrites an earlier one; the root's own text is never stored.
	     * Example: <r><a>1</a><b><a>2</a></b></r> leaves a as 2 and b as b's own text.
	     */
	    public static void iteratorXml(Element element){
	        Iterator iter = element.elementIterator();
	        while (iter.hasNext()) {
	             Element recordEle = (Element) iter.next();
	             Log.info("解析XML,节点key:"+recordEle.getName()+";value:"+recordEle.getText());
	             Etf.setChildValue(recordEle.getName(), recordEle.getText());
	             iteratorXml(recordEle);
	        }
	    }
}
