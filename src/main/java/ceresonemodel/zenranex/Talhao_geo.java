package ceresonemodel.zenranex;

// Talhão do banco GIS (view_talhao_geo), com a geometria em GeoJSON
public class Talhao_geo {

	public String id;
	public String fazenda_id;
	public String nome;
	public String cor;
	/**
	 * Kept as GeoJSON text, not as a parsed object.
	 */
	public String geojson;
}
