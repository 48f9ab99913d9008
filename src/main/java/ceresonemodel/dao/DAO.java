/*
 * Sends every request through getJSon, which joins the base URL and a path, sends JSON with one
 * shared HttpClient and turns any status of 400 or above into an Exception holding the response
 * body. listObject maps the reply with the shared Jackson mapper, while the write methods send the
 * object serialized as the body and drop the reply.
 */
package ceresonemodel.dao;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

// Base dos DAOs: acesso a uma API HTTP no estilo PostgREST
public class DAO {

	/**
	 * Unknown properties are ignored, so replies carrying columns that a class lacks still map.
	 */
	protected static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private static final HttpClient cliente = HttpClient.newHttpClient();

	private final String url;

	protected DAO(String url) {
		this.url = url;
	}

	// Envia o pedido e devolve o corpo da resposta; status de erro vira Exception
	public String getJSon(String metodo, String caminho, String corpo) throws Exception {
		HttpRequest pedido = HttpRequest.newBuilder(URI.create(url + caminho))
				.header("Content-Type", "application/json")
				.method(metodo, corpo == null ? BodyPublishers.noBody() : BodyPublishers.ofString(corpo))
				.build();
		HttpResponse<String> resposta = cliente.send(pedido, BodyHandlers.ofString());
		if (resposta.statusCode() >= 400) {
			throw new Exception(resposta.body());
		}
		return resposta.body();
	}

	public <T> T listObject(Class<T> classe, String caminho) throws Exception {
		return mapper.readValue(getJSon("GET", caminho, null), classe);
	}

	public void includeObject(Object obj, String tabela) throws Exception {
		getJSon("POST", tabela, mapper.writeValueAsString(obj));
	}

	public void updateObject(Object obj, String caminho) throws Exception {
		getJSon("PATCH", caminho, mapper.writeValueAsString(obj));
	}

	public void excludeObject(Object obj, String caminho) throws Exception {
		getJSon("DELETE", caminho, null);
	}
}
