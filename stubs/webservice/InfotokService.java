// Stand-in for the Infotok web service (ws_PLN_Infotok.php), which can't be had here: it looks a customer up
// by idpel or nometer in pelanggan.txt beside it and answers the JSON the app reads.
// Start: java stubs/webservice/InfotokService.java PORT
package webservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class InfotokService {
	/**
	 * The path is relative, so the file is found only when the service runs from the project root.
	 */
	public static final String DATA = "stubs/webservice/pelanggan.txt";

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException {
		// The file is read once at start, so edits need a restart. Fields are separated by |. P
		// lines hold idpel, nometer, nama, alamat, tarif and daya, and H lines hold idpel,
		// tgl_bayar, rp_tag, pem_kwh and token.
		List<String> data = Files.readAllLines(Paths.get(DATA));
		// The server binds to localhost only. Port 0 picks a free port, and a backlog of 0 uses
		// the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/hispayment/webservices/be/ws_PLN_Infotok.php", exchange -> {
			// The raw query keeps its percent escapes, which are decoded per value in answer().
			byte[] body = answer(data, exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			// Every answer, including not-found, goes out with status 200 and its exact byte
			// length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String answer(List<String> data, String query) {
		String idpel = "", nometer = "";
		// A null query, meaning no question mark, gives no pairs, so both criteria stay empty. A
		// repeated key overwrites the earlier value.
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			// A limit of 2 keeps any = inside the value, and a key without = gets an empty value.
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8).trim() : "";
			if (kv[0].equals("idpel")) idpel = value;
			if (kv[0].equals("nometer")) nometer = value;
		}
		for (String line : data) {
			String[] p = line.split("\\|");
			// The first P line matching either criterion wins. An empty criterion matches only a
			// record whose field is empty too.
			if (p[0].equals("P") && (p[1].equals(idpel) || p[2].equals(nometer))) {
				StringBuilder histori = new StringBuilder();
				for (String h : data) {
					String[] r = h.split("\\|");
					// Purchases are joined on the record's idpel, so a lookup by nometer still
					// finds them. They keep file order, with commas only between entries.
					if (r[0].equals("H") && r[1].equals(p[1])) {
						histori.append(histori.length() > 0 ? "," : "").append(String.format(
								"{\"tgl_bayar\":%s,\"rp_tag\":%s,\"pem_kwh\":%s,\"token\":%s}", q(r[2]), q(r[3]), q(r[4]), q(r[5])));
					}
				}
				// RC 00 means the customer was found, and histori may be an empty array.
				return String.format("{\"RC\":\"00\",\"idpel\":%s,\"nometer\":%s,\"nama\":%s,\"alamat\":%s,\"tarif\":%s,\"daya\":%s,\"histori\":[%s]}",
						q(p[1]), q(p[2]), q(p[3]), q(p[4]), q(p[5]), q(p[6]), histori);
			}
		}
		// Any query that matches no record gets this answer, including a query with no criteria.
		return "{\"RC\":\"14\",\"errString\":\"Data pelanggan tidak ditemukan\"}";
	}

	/**
	 * Quotes s as a JSON string. Backslashes are escaped before quotes so the added escapes aren't
	 * doubled: A"B becomes "A\"B".
	 */
	static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
