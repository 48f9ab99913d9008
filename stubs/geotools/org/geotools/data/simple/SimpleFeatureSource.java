// Stand-in de GeoTools: só o que o ZenraNex usa
package org.geotools.data.simple;

import java.io.IOException;

public interface SimpleFeatureSource {

	SimpleFeatureCollection getFeatures() throws IOException;
}
