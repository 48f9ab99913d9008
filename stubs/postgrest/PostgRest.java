// Stand-in do servidor PostgREST, só com os pedidos que os DAOs fazem (filtros <col>=eq.<v>, order=<col>, rpc/<função>)
// Uso: java -cp /usr/share/java/postgresql.jar stubs/postgrest/PostgRest.java <porta> <banco>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class PostgRest {

	static String url;

	public static void main(String[] args) throws Exception {
		url = "jdbc:postgresql://" + System.getenv().getOrDefault("PGHOST", "localhost") + ":"
				+ System.getenv().getOrDefault("PGPORT", "5432") + "/" + args[1]
				+ "?stringtype=unspecified&user=" + System.getenv().getOrDefault("PGUSER", "postgres");
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		servidor.createContext("/", PostgRest::atender);
		servidor.start();
	}

	static void atender(HttpExchange troca) throws IOException {
		// Success is always 200 here, whereas PostgREST answers an insert with 201 and a plain
		// PATCH or DELETE with 204.
		int status = 200;
		String resposta;
		try (Connection con = DriverManager.getConnection(url)) {
			String[] caminho = troca.getRequestURI().getPath().substring(1).split("/");
			String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			List<String> valores = new ArrayList<>();
			String colunas = "";
			String marcas = "";
			if (!corpo.isEmpty()) {
				// Pares chave/valor do objeto JSON; strings sem aspas, o resto como texto JSON
				try (PreparedStatement ps = con.prepareStatement("SELECT key, value #>> '{}' FROM json_each(?::json)")) {
					ps.setString(1, corpo);
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						String sep = colunas.isEmpty() ? "" : ", ";
						colunas += sep + nome(rs.getString(1));
						marcas += sep + (caminho[0].equals("rpc") ? nome(rs.getString(1)) + " => ?" : "?");
						valores.add(rs.getString(2));
					}
				}
			}
			String tabela = nome(caminho[0]);
			String filtro = filtro(troca.getRequestURI().getRawQuery(), valores);
			String sql = switch (troca.getRequestMethod()) {
				case "GET" -> "SELECT coalesce(json_agg(t), '[]')::text FROM (SELECT * FROM " + tabela + filtro + ") t";
				case "PATCH" -> "UPDATE " + tabela + " SET (" + colunas + ") = ROW(" + marcas + ")" + filtro;
				case "DELETE" -> "DELETE FROM " + tabela + filtro;
				default -> caminho[0].equals("rpc") ? "SELECT coalesce(to_json(" + nome(caminho[1]) + "(" + marcas + "))::text, 'null')"
						: "INSERT INTO " + tabela + " (" + colunas + ") VALUES (" + marcas + ")";
			};
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				for (int i = 0; i < valores.size(); i++) {
					ps.setString(i + 1, valores.get(i));
				}
				resposta = "";
				if (ps.execute()) {
					ResultSet rs = ps.getResultSet();
					rs.next();
					resposta = rs.getString(1);
				}
			}
		} catch (Exception e) {
			// Every failure is 400 with the bare exception message, whereas PostgREST picks the
			// status by error and sends a JSON object with message, code, details and hint.
			status = 400;
			resposta = e.getMessage();
		}
		byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "application/json");
		troca.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		troca.getResponseBody().write(bytes);
		troca.close();
	}

	// WHERE e ORDER BY da query string; os valores vão para a lista de parâmetros
	static String filtro(String query, List<String> valores) {
		String where = "";
		String ordem = "";
		for (String par : query == null ? new String[0] : query.split("&")) {
			String[] kv = par.split("=", 2);
			String valor = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
			if (kv[0].equals("order")) {
				ordem = " ORDER BY " + nome(valor);
			} else {
				where += (where.isEmpty() ? " WHERE " : " AND ") + nome(kv[0]) + " = ?";
				// Any operator is taken as eq by dropping three characters, whereas PostgREST also
				// has gt, lt, like, in and more.
				valores.add(valor.substring("eq.".length()));
			}
		}
		return where + ordem;
	}

	static String nome(String identificador) {
		return "\"" + identificador.replace("\"", "\"\"") + "\"";
	}
}
