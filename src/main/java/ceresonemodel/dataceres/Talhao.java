package ceresonemodel.dataceres;

// Talhão do cadastro DataCeres
public class Talhao {

	public String id;
	/**
	 * Jackson maps public fields by their exact name, so this stays fazendaid.
	 */
	public String fazendaid;
	public String nome;
}
