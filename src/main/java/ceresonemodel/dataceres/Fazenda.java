/*
 * Holds one farm row from DataCeres, filled by Jackson through its public fields, and loads one by
 * id with a PostgREST eq filter.
 */
package ceresonemodel.dataceres;

import ceresonemodel.dao.DAO_DATACERES;

// Fazenda do cadastro DataCeres
public class Fazenda {

	public String id;
	public String nome;
	public String proprietario;
	public String cidade;
	public String estado;

	// A fazenda de id informado, ou null quando não existe
	public static Fazenda carregaFazenda(String id, DAO_DATACERES dao) throws Exception {
		Fazenda[] fazendas = dao.listObject(Fazenda[].class, "fazenda?id=eq." + id);
		// The filter returns an array: an empty one gives null, and with several matches the first
		// is used.
		return fazendas.length == 0 ? null : fazendas[0];
	}

	public String getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	public String getProprietario() {
		return proprietario;
	}

	public String getCidade() {
		return cidade;
	}

	public String getEstado() {
		return estado;
	}
}
