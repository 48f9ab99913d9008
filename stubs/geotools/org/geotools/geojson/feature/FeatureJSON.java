// Stand-in de GeoTools: escreve as feições como FeatureCollection GeoJSON
package org.geotools.geojson.feature;

import java.io.Writer;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureJSON {

	public void writeFeatureCollection(SimpleFeatureCollection colecao, Writer saida) {
		new JSONObject().put("type", "FeatureCollection").put("features", new JSONArray(colecao)).write(saida);
	}
}
