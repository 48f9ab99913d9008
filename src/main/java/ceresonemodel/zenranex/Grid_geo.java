package ceresonemodel.zenranex;

// Grid de amostragem de um talhão; tamanho_ha é a área de cada célula, em hectares
public class Grid_geo {

	public String id;
	public String talhao_id;
	public String nome;
	/**
	 * Double rather than double, so a missing value stays null.
	 */
	public Double tamanho_ha;
	/**
	 * Kept as the text received, with no date parsing.
	 */
	public String criado_em;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCriado_em(String criado_em) {
		this.criado_em = criado_em;
	}
}
