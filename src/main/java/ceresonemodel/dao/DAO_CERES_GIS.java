/*
 * Reaches the GIS service through DAO, mostly by calling database functions. Each func_ method
 * hands rpc its parameters as name/value pairs, and rpc POSTs them as one JSON object to
 * rpc/<function>. The base URL comes from CERES_GIS_URL, with a local default, and nanoid()
 * returns random NanoId strings.
 */
package ceresonemodel.dao;

import ceresonemodel.dataceres.Talhao;

import com.aventrix.jnanoid.jnanoid.NanoIdUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Banco GIS do ZenraNex: tabelas, views e funções de db/ceres_gis.sql
public class DAO_CERES_GIS extends DAO {

	public DAO_CERES_GIS() {
		super(System.getenv().getOrDefault("CERES_GIS_URL", "http://localhost:3002/"));
	}

	public String nanoid() {
		return NanoIdUtils.randomNanoId();
	}

	// Chama uma função do banco (POST rpc/<nome>) com argumentos nomeados: nome, valor, nome, valor...
	private String rpc(String funcao, Object... argumentos) throws Exception {
		Map<String, Object> corpo = new HashMap<>();
		// Arguments must come in pairs with String names. An odd count throws
		// ArrayIndexOutOfBoundsException, and a repeated name keeps its last value.
		for (int i = 0; i < argumentos.length; i += 2) {
			corpo.put((String) argumentos[i], argumentos[i + 1]);
		}
		return getJSon("POST", "rpc/" + funcao, mapper.writeValueAsString(corpo));
	}

	public String func_server_time() throws Exception {
		// The reply is a JSON string literal, so readValue strips its quotes.
		return mapper.readValue(rpc("func_server_time"), String.class);
	}

	public void func_sincronizar_talhoes(List<Talhao> talhoes, String fazendaId) throws Exception {
		rpc("func_sincronizar_talhoes", "p_talhoes", talhoes, "p_fazenda_id", fazendaId);
	}

	public void func_update_talhao_geometry(String talhaoId, String geojson) throws Exception {
		rpc("func_update_talhao_geometry", "p_talhao_id", talhaoId, "p_geojson", geojson);
	}

	public void func_update_talhao_cor(String id, String cor) throws Exception {
		rpc("func_update_talhao_cor", "p_id", id, "p_cor", cor);
	}

	public void func_gerar_pontos_do_grid(String gridId) throws Exception {
		rpc("func_gerar_pontos_do_grid", "p_grid_id", gridId);
	}

	public void func_update_grid_pontos(String gridId, List<String> geometrias) throws Exception {
		rpc("func_update_grid_pontos", "p_grid_id", gridId, "p_geometrias", geometrias);
	}
}
