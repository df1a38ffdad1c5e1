package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the fleet's ASMX web services (MDT_App.asmx, Record.asmx) on 127.0.0.1. Like an
 * ASMX web method it answers 404 for a method it lacks and 500 for a missing parameter; otherwise
 * it records the call, prints it and answers 200 with the record's number.
 */
public class WebServiceStub {
	private static final Map<String, List<String>> METHODS = Map.of(
			"/MDT_App.asmx/Heartbeat", Arrays.asList("IMEI", "status_date"),
			"/MDT_App.asmx/Restart", Arrays.asList("IMEI", "status_date"),
			"/Record.asmx/RecordMDTException", Arrays.asList("BUS_NO", "RequestTime", "InputString"));

	/** One answered call: the method's path without the leading slash, and its parameters. */
	public static class Call {
		public final String strMethod;
		public final Map<String, String> params;

		Call(String strMethod, Map<String, String> params) {
			this.strMethod = strMethod;
			this.params = params;
		}

		@Override
		public String toString() {
			return strMethod + " " + params;
		}
	}

	private final List<Call> calls = new ArrayList<>();
	private final HttpServer server;

	public WebServiceStub(int iPort) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The answered calls of one method, in order. */
	public synchronized List<Call> calls(String strMethod) {
		List<Call> found = new ArrayList<>();
		for (Call call : calls) {
			if (call.strMethod.equals(strMethod)) {
				found.add(call);
			}
		}
		return found;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String strPath = exchange.getRequestURI().getPath();
		List<String> names = METHODS.get(strPath);
		Map<String, String> params = new LinkedHashMap<>();
		try (InputStream in = exchange.getRequestBody()) {
			for (String strPair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int i = strPair.indexOf('=');
				if (i > 0) {
					params.put(URLDecoder.decode(strPair.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(strPair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		int iStatus = 200;
		String strReply;
		if (names == null || !exchange.getRequestMethod().equals("POST")) {
			iStatus = 404;
			strReply = "Unknown web method " + strPath + ".";
		} else {
			strReply = null;
			for (String strName : names) {
				if (!params.containsKey(strName)) {
					iStatus = 500;
					strReply = "Missing parameter: " + strName + ".";
					break;
				}
			}
			if (strReply == null) {
				Call call = new Call(strPath.substring(1), params);
				synchronized (this) {
					calls.add(call);
					strReply = "<string xmlns=\"http://tempuri.org/\">" + calls.size() + "</string>";
				}
				System.out.println("[web service] " + call);
			}
		}
		byte[] reply = strReply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", iStatus == 200 ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(iStatus, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}
}
