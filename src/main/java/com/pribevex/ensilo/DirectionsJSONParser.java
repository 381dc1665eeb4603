package com.pribevex.ensilo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a Directions web service answer: one list of points per route, each point a map with
 * "lat" and "lng", decoded from every step's polyline.
 */
public class DirectionsJSONParser
{
	public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException
	{
		List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();

		JSONArray jRoutes = jObject.getJSONArray("routes");
		for (int i = 0; i < jRoutes.length(); i++) {
			List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
			JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
			for (int j = 0; j < jLegs.length(); j++) {
				JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
				for (int k = 0; k < jSteps.length(); k++) {
					String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
					decodePoly(polyline, path);
				}
			}
			routes.add(path);
		}
		return routes;
	}

	/**
	 * Encoded polyline format: each value is the change from the previous one in 1e-5 degrees,
	 * zigzag-signed, sent in 5-bit chunks plus 63, low chunk first, 0x20 meaning more follow.
	 */
	private void decodePoly(String encoded, List<HashMap<String, String>> path)
	{
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		while (index < len) {
			int[] value = new int[2];
			for (int n = 0; n < 2; n++) {
				int b, shift = 0, result = 0;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				value[n] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];

			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("lat", Double.toString(lat / 1E5));
			hm.put("lng", Double.toString(lng / 1E5));
			path.add(hm);
		}
	}
}
