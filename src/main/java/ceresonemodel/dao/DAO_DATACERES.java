package ceresonemodel.dao;

// Banco do cadastro de fazendas (DataCeres)
public class DAO_DATACERES extends DAO {

	public DAO_DATACERES() {
		// The default base ends with "/" because paths are appended to it.
		super(System.getenv().getOrDefault("DATACERES_URL", "http://localhost:3001/"));
	}
}
