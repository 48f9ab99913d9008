// Stand-in de GeoTools: as feições lidas, cada uma já como Feature GeoJSON
package org.geotools.data.simple;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * An interface in GeoTools.
 */
public class SimpleFeatureCollection extends ArrayList<JSONObject> {
}
