/*
 * Serves the farm map pages and the JSON endpoints behind them, for field geometries, colours and
 * sampling grids. Opening the map validates an HMAC-signed token against the requested fazendaId
 * and stores that id in the HTTP session, which AutenticacaoFiltro then requires on later calls.
 * It also syncs field records from DAO_DATACERES into DAO_CERES_GIS and renders the geo view of
 * the fields. Each other endpoint creates a fresh DAO, passes request data to it and turns
 * exceptions into error responses, while the shapefile import converts an uploaded zip to GeoJSON
 * without any DAO.
 */
package zenranex.endpoints;

import ceresonemodel.zenranex.Grid_geo;
import ceresonemodel.zenranex.Talhao_geo;
import ceresonemodel.dao.DAO_CERES_GIS;
import ceresonemodel.dao.DAO_DATACERES;
import ceresonemodel.dataceres.Fazenda;
import ceresonemodel.dataceres.Talhao;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.geojson.feature.FeatureJSON;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class MapaController {
	
	@GetMapping("/")
	public String abrirIndex() {
	    return "index";
	}

	/**
	 * Renders the map only when the token's signature, expiry and fazendaId claim all check out. A
	 * rejected token, an unknown farm or any exception while loading renders the erro view with a
	 * message in the model instead. The session attribute is set before the farm is loaded, so it
	 * remains set even when loading then fails.
	 */
	@GetMapping("/apps/maps/mapa")
	public String abrirMapa(
	        @RequestParam("fazendaId") String fazendaId,
	        @RequestParam("token") String token,
	        HttpServletRequest request,
	        Model model) {
		
		// Read on every request; when the JWT_SECRET environment variable is unset, a fixed
		// default string is used, and tokens signed with any other key fail validation.
		String segredo = System.getenv().getOrDefault("JWT_SECRET", "JWT_SECRET_PLACEHOLDER");
		
	    // Validar token para a fazendaId informada
		if (!validarJWT(token, segredo, fazendaId)) {
	        model.addAttribute("mensagem", "Acesso negado.");
	        return "erro";
	    }

	    // Cria sessão e define fazendaId autorizado
	    HttpSession sessao = request.getSession(true);
	    // getSession(true) above creates the session if needed; this attribute is the marker the
	    // filter checks before letting non-map requests through.
	    sessao.setAttribute("fazendaIdAutorizada", fazendaId);

	    // Continua o carregamento do mapa
	    DAO_DATACERES dao_dataceres = new DAO_DATACERES();
	    DAO_CERES_GIS dao_gis = new DAO_CERES_GIS();
	    Fazenda fazenda = null;

	    try {
	        // Returns null for an unknown id, handled just below; the queries that follow use the
	        // loaded farm's getId(), not the raw parameter.
	        fazenda = Fazenda.carregaFazenda(fazendaId, dao_dataceres);

	        if (fazenda == null) {
	            model.addAttribute("mensagem", "Propriedade não encontrada.");
	            return "erro";
	        }

	        // The resource string carries a column=eq.value filter, here selecting every field
	        // record of this farm.
	        List<Talhao> talhoes_dataceres =
	                Arrays.asList(dao_dataceres.listObject(Talhao[].class,
                                            "talhao?fazendaid=eq."+ fazenda.getId()));
	        
	        // Runs before the geo view is read, so the list read next reflects the records just
	        // passed in.
	        dao_gis.func_sincronizar_talhoes(talhoes_dataceres, fazenda.getId());
	        
	        // This geo list, not talhoes_dataceres, is what the view receives as talhoes.
	        List<Talhao_geo> talhoes_geo =
	        		Arrays.asList(dao_gis.listObject(Talhao_geo[].class,
                                            "view_talhao_geo?fazenda_id=eq."+ fazenda.getId()));

	        // Passa atributos para a view
	        model.addAttribute("propriedadeId", fazendaId);
	        model.addAttribute("propriedadeNome", fazenda.getNome());
	        model.addAttribute("proprietario", fazenda.getProprietario());
	        model.addAttribute("municipio", fazenda.getCidade());
	        model.addAttribute("estado", fazenda.getEstado());
	        model.addAttribute("talhoes", talhoes_geo);

	        return "mapa";
	    } catch (Exception ex) {
	        model.addAttribute("mensagem", "Erro ao carregar a propriedade: " + ex.getMessage());
	        return "erro";
	    }
	}
	
	/**
	 * Returns the uploaded zip's shapefile features as one GeoJSON FeatureCollection string. Any
	 * failure, including a zip with no .shp entry, gives a 400 carrying the exception message.
	 */
	@PostMapping("/apps/maps/importar")
	@ResponseBody
	public ResponseEntity<String> importarArquivo(@RequestParam("arquivo") MultipartFile arquivo) {
	    try {

	        // Criar diretório temporário
	        File tempDir = Files.createTempDirectory("shapefile_zip").toFile();

	        // Salvar o .zip enviado
	        File zipFile = new File(tempDir, new File(arquivo.getOriginalFilename()).getName());
	        // Only the last path component of the client's file name was kept above, so the zip is
	        // written directly inside the new temp directory.
	        arquivo.transferTo(zipFile);

	        // Descompactar
	        unzip(zipFile, tempDir);

	        // Localizar o .shp
	        File shpFile = Files.walk(tempDir.toPath())
	                            .map(Path::toFile)
	                            .filter(f -> f.getName().toLowerCase().endsWith(".shp"))
	                            .findFirst()
	                            .orElseThrow(() -> new Exception("Arquivo .shp não encontrado no .zip"));

	        // Ler shapefile
	        ShapefileDataStore store = new ShapefileDataStore(shpFile.toURI().toURL());
	        // Attribute text from the .dbf is decoded as UTF-8 rather than the store's default
	        // charset.
	        store.setCharset(StandardCharsets.UTF_8);

	        // Only the first type name of the chosen .shp is read; if the zip held several .shp
	        // files, the one used is whichever Files.walk reported first.
	        String typeName = store.getTypeNames()[0];
	        SimpleFeatureSource featureSource = store.getFeatureSource(typeName);
	        SimpleFeatureCollection collection = featureSource.getFeatures();

	        // Converter para GeoJSON
	        FeatureJSON fjson = new FeatureJSON();
	        StringWriter writer = new StringWriter();
	        fjson.writeFeatureCollection(collection, writer);

	        // Disposed only after writing, because writeFeatureCollection iterates the collection
	        // while it writes.
	        store.dispose();

	        return ResponseEntity.ok(writer.toString());

	    } catch (Exception e) {
	        e.printStackTrace();
	        return ResponseEntity.badRequest().body("Erro ao processar o arquivo: " + e.getMessage());
	    }
	}

	/**
	 * Extracts every non-directory entry flat into destDir, keeping only each entry's final name,
	 * so nested folders collapse and a later entry with the same name overwrites an earlier one.
	 * Example: a/b/lote.shp and lote.shx land as destDir/lote.shp and destDir/lote.shx, beside the
	 * uploaded zip, which is how the .shp finds its sidecar files.
	 */
	private void unzip(File zipFile, File destDir) throws IOException {
	    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
	        ZipEntry entry;
	        while ((entry = zis.getNextEntry()) != null) {
	            if (entry.isDirectory()) continue;

	            // Extrai apenas o nome do arquivo final (sem pasta)
	            String fileName = new File(entry.getName()).getName();
	            File newFile = new File(destDir, fileName);

	            try (FileOutputStream fos = new FileOutputStream(newFile)) {
	                byte[] buffer = new byte[1024];
	                int len;
	                // Copies the current entry in 1 KB chunks; read stops at the end of this
	                // entry, not of the whole archive.
	                while ((len = zis.read(buffer)) > 0) {
	                    fos.write(buffer, 0, len);
	                }
	            }
	            // Leaves the stream ready for the next getNextEntry call.
	            zis.closeEntry();
	        }
	    }
	}
	
	/**
	 * The geojson value arrives already parsed into maps and lists and is re-serialised to a
	 * string with Jackson before going to the DAO with talhaoId. A talhaoId that is not a JSON
	 * string makes the cast throw, which becomes the 500 response.
	 */
	@PostMapping("/apps/maps/salvar-geo")
	@ResponseBody
	public ResponseEntity<String> salvarGeometriaTalhao(@RequestBody Map<String, Object> body) {
	    try {
	        DAO_CERES_GIS dao_gis = new DAO_CERES_GIS();
	        String talhaoId = (String) body.get("talhaoId");
	        String geojsonStr = new ObjectMapper()
	                .writeValueAsString(body.get("geojson"));

	        dao_gis.func_update_talhao_geometry(talhaoId, geojsonStr);
	        return ResponseEntity.ok("Salvo com sucesso");
	    } catch (Exception ex) {
	        ex.printStackTrace();
	        return ResponseEntity.status(500).body("Erro: " + ex.getMessage());
	    }
	}
	
	@PostMapping("/apps/maps/talhao_cor")
	public ResponseEntity<String> atualizarCorTalhao(@RequestBody Map<String, String> dados) {
	    try {
	        String id = dados.get("id");
	        String cor = dados.get("cor");

	        DAO_CERES_GIS dao = new DAO_CERES_GIS();
	        dao.func_update_talhao_cor(id, cor);

	        return ResponseEntity.ok("Cor atualizada");
	    } catch (Exception e) {
	        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
	                .body("Erro ao atualizar cor: " + e.getMessage());
	    }
	}
	
	/**
	 * The id and creation time are set server-side, replacing any the client sent, before the
	 * insert. Point generation runs only after the insert succeeds and is keyed by the new id. On
	 * failure the status is 500 with an empty body.
	 */
	@PostMapping("/apps/maps/grids/incluir")
	public ResponseEntity<Map<String, String>> incluirGrid(@RequestBody Grid_geo grid) {
	    try {
	        DAO_CERES_GIS dao = new DAO_CERES_GIS();
	        grid.setId(dao.nanoid());
	        grid.setCriado_em(dao.func_server_time());
	        dao.includeObject(grid, "grid_geo");
	        dao.func_gerar_pontos_do_grid(grid.getId());
	        Map<String, String> resposta = new HashMap<>();
	        resposta.put("id", grid.getId());
	        return ResponseEntity
	                .status(HttpStatus.OK)
	                .contentType(MediaType.APPLICATION_JSON)
	                .body(resposta);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return ResponseEntity
	                .status(HttpStatus.INTERNAL_SERVER_ERROR)
	                .contentType(MediaType.TEXT_PLAIN)
	                .body(null);
	    }
	}
	
	/**
	 * Updates the row whose id matches the body's id, URL-encoded into the filter, then
	 * regenerates that grid's points. criado_em is reset to the server time on every edit.
	 */
	@PostMapping("/apps/maps/grids/editar")
	public ResponseEntity<Map<String, String>> editarGrid(@RequestBody Grid_geo grid) {
	    try {
	        DAO_CERES_GIS dao = new DAO_CERES_GIS();
	        grid.setCriado_em(dao.func_server_time());
	        dao.updateObject(grid, "grid_geo?id=eq."+URLEncoder.encode(grid.getId(), StandardCharsets.UTF_8));
	        dao.func_gerar_pontos_do_grid(grid.getId());

	        Map<String, String> resposta = new HashMap<>();
	        resposta.put("id", grid.getId());
	        return ResponseEntity
	                .status(HttpStatus.OK)
	                .contentType(MediaType.APPLICATION_JSON)
	                .body(resposta);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return ResponseEntity
	                .status(HttpStatus.INTERNAL_SERVER_ERROR)
	                .contentType(MediaType.TEXT_PLAIN)
	                .body(null);
	    }
	}

	/**
	 * Returns the DAO's raw JSON for one field's grids, ordered by nome, without reshaping it.
	 */
	@GetMapping("/apps/maps/grids/por-talhao")
	@ResponseBody
	public ResponseEntity<String> listarGridsPorTalhao(@RequestParam("talhaoId") String talhaoId) {
	    try {
	        DAO_CERES_GIS dao = new DAO_CERES_GIS();
	        String json = dao.getJSon("GET", "grid_geo?talhao_id=eq."+URLEncoder.encode(talhaoId, StandardCharsets.UTF_8)+"&order=nome", null);
	        return new ResponseEntity<>(json, HttpStatus.OK);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
	                             .body("Erro ao buscar grids: " + e.getMessage());
	    }
	}

	/**
	 * Reads one grid's point rows ordered by rotulo and wraps them as GeoJSON for the map.
	 */
	@GetMapping("/apps/maps/grids/pontos")
	@ResponseBody
	public ResponseEntity<String> listarPontosDoGrid(@RequestParam("gridId") String gridId) {
	    try {
	        DAO_CERES_GIS dao = new DAO_CERES_GIS();
	        String json = dao.getJSon("GET", "view_grid_ponto_geo?grid_id=eq." + URLEncoder.encode(gridId, StandardCharsets.UTF_8) + "&order=rotulo", null);

	        // Transformar em FeatureCollection
	        return ResponseEntity.ok(montarFeatureCollection(json));
	    } catch (Exception e) {
	        e.printStackTrace();
	        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
	                             .body("{\"erro\":\"" + e.getMessage() + "\"}");
	    }
	}
	
	/**
	 * Builds the FeatureCollection text by hand. Each row's view_ponto string is inserted verbatim
	 * as the geometry, so it must already be GeoJSON geometry text; id and rotulo become string
	 * properties, with rotulo defaulting to empty. A row lacking view_ponto or id, or input that
	 * is not a JSON array, turns the whole result into an empty collection rather than a partial
	 * one.
	 */
	private String montarFeatureCollection(String jsonArray) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("{\"type\":\"FeatureCollection\",\"features\":[");
	    try {
	        JSONArray array = new JSONArray(jsonArray);
	        for (int i = 0; i < array.length(); i++) {
	        	JSONObject obj = array.getJSONObject(i);
	            // A comma goes before every feature but the first, so the array stays valid for
	            // any row count; zero rows give features:[].
	            if (i > 0) sb.append(",");
	            sb.append("{\"type\":\"Feature\",\"geometry\":")
	              .append(obj.getString("view_ponto"))
	              .append(",\"properties\":{\"id\":\"")
	              .append(obj.getString("id"))
	              .append("\",\"rotulo\":\"")
	              .append(obj.optString("rotulo", ""))
	              .append("\"}}");
	        }
	    } catch (Exception e) {
	        return "{\"type\":\"FeatureCollection\",\"features\":[]}";
	    }
	    sb.append("]}");
	    return sb.toString();
	}

	/**
	 * Both gridId and geometrias are required, and either one missing gives a 400. The cast to
	 * List<String> is unchecked, so element types are not verified here; a non-string gridId makes
	 * the cast throw and gives a 500.
	 */
	@PostMapping("/apps/maps/grids/salvar-pontos")
	@ResponseBody
	public ResponseEntity<String> salvarPontosDoGrid(@RequestBody Map<String, Object> body) {
	    try {
	        String gridId = (String) body.get("gridId");
	        @SuppressWarnings("unchecked")
	        List<String> geometrias = (List<String>) body.get("geometrias");

	        if (gridId == null || geometrias == null) {
	            return ResponseEntity.badRequest().body("Parâmetros inválidos.");
	        }

	        DAO_CERES_GIS dao = new DAO_CERES_GIS();
	        dao.func_update_grid_pontos(gridId, geometrias);

	        return ResponseEntity.ok("Pontos salvos com sucesso.");
	    } catch (Exception e) {
	        e.printStackTrace();
	        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
	                             .body("Erro ao salvar pontos: " + e.getMessage());
	    }
	}

	/**
	 * Deletes by an id filter; the Grid_geo object carries only the id taken from the query
	 * string.
	 */
	@DeleteMapping("/apps/maps/grids/excluir")
	@ResponseBody
	public ResponseEntity<String> excluirGrid(@RequestParam("gridId") String gridId) {
	    try {
	        DAO_CERES_GIS dao = new DAO_CERES_GIS();
	        Grid_geo gg = new Grid_geo();
	        gg.setId(gridId);
	        dao.excludeObject(gg, "grid_geo?id=eq."+URLEncoder.encode(gg.getId(), StandardCharsets.UTF_8));
	        return ResponseEntity.ok("Excluído");
	    } catch (Exception e) {
	        e.printStackTrace();
	        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
	                             .body("Erro ao excluir: " + e.getMessage());
	    }
	}
	
	// Validação de Token JWT
	public static boolean validarJWT(String token, String segredoEsperado, String fazendaEsperada) {
	    // Checks three things in order: the HMAC-SHA256 of header.payload must match the third
	    // part, exp must not be in the past, and the fazendaId claim must equal the expected id.
	    // The header is never decoded, and any split, decode or parse error returns false.
	    try {
	        String[] partes = token.split("\\.");
	        // Example: a.b.c gives three parts; a token with more or fewer dots is rejected before
	        // any HMAC work.
	        if (partes.length != 3) return false;

	        String header = partes[0];
	        String payload = partes[1];
	        String assinaturaRecebida = partes[2];

	        String dadosAssinados = header + "." + payload;

	        Mac hmac = Mac.getInstance("HmacSHA256");
	        hmac.init(new SecretKeySpec(segredoEsperado.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
	        byte[] assinaturaBytes = hmac.doFinal(dadosAssinados.getBytes(StandardCharsets.UTF_8));
	        // Unpadded base64url is the compact JWT encoding of the signature, so the two can be
	        // compared as plain text.
	        String assinaturaCalculada = Base64.getUrlEncoder().withoutPadding().encodeToString(assinaturaBytes);

	        if (!assinaturaCalculada.equals(assinaturaRecebida)) return false;

	        // Decodificar payload
	        String payloadJson = new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8);
	        // The claims are parsed by the string splitter below, not by a JSON library.
	        Map<String, String> claims = extrairClaims(payloadJson);

	        // Validar expiração
	        long agora = System.currentTimeMillis() / 1000L;
	        // A missing exp defaults to 0, which is always past, so the token is rejected. A
	        // non-integer exp makes parseLong throw, which also yields false. Example: with exp
	        // 1000, now 1000 still passes and now 1001 fails.
	        long exp = Long.parseLong(claims.getOrDefault("exp", "0"));
	        if (agora > exp) return false;

	        // Validar fazendaId
	        String fazendaId = claims.get("fazendaId");
	        // equals(null) is false, so a token without a fazendaId claim fails.
	        return fazendaEsperada.equals(fazendaId);

	    } catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	}

	// Converte o payload JSON simples em um Map<String, String>
	private static Map<String, String> extrairClaims(String json) {
	    // Parses a flat payload by stripping every brace and double quote, splitting on commas,
	    // then splitting each pair at its first colon. Example: {"exp":1700,"fazendaId":"F1"}
	    // becomes exp=1700 and fazendaId=F1. A value containing a comma or a nested object is
	    // broken apart, and a repeated key keeps its last value.
	    Map<String, String> mapa = new HashMap<>();
	    json = json.trim().replaceAll("[{}\"]", ""); // remove chaves e aspas
	    String[] pares = json.split(",");
	    for (String par : pares) {
	        // The limit of 2 keeps later colons in the value, so a:b:c gives key a and value b:c;
	        // a piece with no colon is dropped.
	        String[] kv = par.split(":", 2); // divide apenas no primeiro ':'
	        if (kv.length == 2) {
	            mapa.put(kv[0].trim(), kv[1].trim());
	        }
	    }
	    return mapa;
	}
}
