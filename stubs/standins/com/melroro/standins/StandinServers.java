// Stand-in for the GPS tracker service (/gps/gpsgetlastinfo) and the weather service (/data/2.5/weather): one local HTTP server answering from stubs/standins.json, reached through the JVM's http proxy setting.
package com.melroro.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StandinServers {
	private static HttpServer server;

	/** Starts the server once and points http.proxyHost/http.proxyPort at it; returns its port. */
	public static synchronized int start() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
			server.createContext("/gps/gpsgetlastinfo", handler(true));
			server.createContext("/data/2.5/weather", handler(false));
			server.start();
		}
		System.setProperty("http.proxyHost", loopback.getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.clearProperty("http.nonProxyHosts");
		return server.getAddress().getPort();
	}

	private static HttpHandler handler(final boolean tracker) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					Map<String, String> p = params(ex);
					JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(
							System.getProperty("standins.data", "stubs/standins.json"))), StandardCharsets.UTF_8));
					String body = tracker ? tracker(data, p.get("imei")) : weather(data, p);
					byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
					ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
					ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
					ex.getResponseBody().write(out);
				} catch (Exception e) {
					ex.sendResponseHeaders(400, -1);
				} finally {
					ex.close();
				}
			}
		};
	}

	/** Query string and form body fields together. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		String all = ex.getRequestURI().getRawQuery() + "&"
				+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : all.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	private static String tracker(JSONObject data, String imei) throws Exception {
		JSONObject t = imei == null ? null : data.getJSONObject("trackers").optJSONObject(imei);
		return t == null ? null : t.put("IMEI", imei).toString();
	}

	/**
	 * Unlike OpenWeatherMap, which checks the appid key and honours units and lang, this stub
	 * ignores every parameter but lat and lon. It answers from the nearest entry of places with
	 * only coord, weather, main and name, so fields such as wind, sys, cod and dt are absent.
	 */
	private static String weather(JSONObject data, Map<String, String> p) throws Exception {
		double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
		JSONArray places = data.getJSONArray("places");
		JSONObject best = null;
		double bestD = Double.MAX_VALUE;
		for (int i = 0; i < places.length(); i++) {
			JSONObject c = places.getJSONObject(i);
			double dy = c.getDouble("lat") - lat, dx = (c.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat));
			if (dx * dx + dy * dy < bestD) {
				bestD = dx * dx + dy * dy;
				best = c;
			}
		}
		JSONObject w = new JSONObject().put("id", best.get("id")).put("main", best.get("main"))
				.put("description", best.get("description"));
		JSONObject main = new JSONObject().put("temp", best.get("temp")).put("temp_min", best.get("temp_min"))
				.put("temp_max", best.get("temp_max"));
		return new JSONObject().put("coord", new JSONObject().put("lon", lon).put("lat", lat))
				.put("weather", new JSONArray().put(w)).put("main", main).put("name", best.get("name")).toString();
	}
}
