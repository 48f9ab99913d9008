/*
 * Runs the ZenraNex Spring Boot app in-process through MockMvc against live DataCeres and GIS
 * services. Before each test, a farm and a plot with fresh random ids are posted to DataCeres, and
 * the map page is opened with an HS256 token signed here. The HTTP session from that request is
 * kept, and enviar and the grid calls reuse it to pass the session filter. The tests chain
 * endpoint calls and read results back through the same endpoints, so each one checks that a
 * change was stored, not only that the call succeeded.
 */
package zenranex;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import ceresonemodel.dao.DAO_DATACERES;

import com.jayway.jsonpath.JsonPath;

import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import zenranex.endpoints.MapaController;

// Precisa dos serviços de stubs/start.sh
@SpringBootTest
@AutoConfigureMockMvc
class ZenraNexTest {

	/**
	 * Must equal the secret the app checks tokens against; the same page signed with "outro" shows
	 * "Acesso negado.".
	 */
	static final String SEGREDO = "JWT_SECRET_PLACEHOLDER";

	@Autowired
	MockMvc mvc;

	/**
	 * Instance fields, so each test gets new ids and cannot collide with rows left by earlier
	 * runs.
	 */
	String fazendaId = UUID.randomUUID().toString();
	String talhaoId = UUID.randomUUID() + " 1";
	MockHttpSession sessao;
	/**
	 * Static, so computed once at class load, in Unix seconds as the exp claim uses.
	 */
	static long daquiUmaHora = System.currentTimeMillis() / 1000 + 3600;

	/**
	 * Builds a compact JWT: header and payload are base64url-encoded without padding and joined by
	 * '.', then an HMAC-SHA256 of that text under segredo is appended as the third part. fazendaId
	 * is spliced into the JSON unescaped, so it must hold no quotes.
	 */
	static String token(String fazendaId, long exp, String segredo) throws Exception {
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		String dados = b64.encodeToString("{\"alg\":\"HS256\"}".getBytes()) + "."
				+ b64.encodeToString(("{\"fazendaId\":\"" + fazendaId + "\",\"exp\":" + exp + "}").getBytes());
		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(new SecretKeySpec(segredo.getBytes(), "HmacSHA256"));
		return dados + "." + b64.encodeToString(hmac.doFinal(dados.getBytes()));
	}

	ResultActions mapa(String fazendaId, String segredo) throws Exception {
		return mvc.perform(get("/apps/maps/mapa").param("fazendaId", fazendaId).param("token", token(fazendaId, daquiUmaHora, segredo)));
	}

	ResultActions enviar(MockHttpServletRequestBuilder pedido, String json) throws Exception {
		return mvc.perform(pedido.session(sessao).contentType(MediaType.APPLICATION_JSON).content(json));
	}

	void salvarGeo() throws Exception {
		enviar(post("/apps/maps/salvar-geo"), "{\"talhaoId\":\"" + talhaoId + "\",\"geojson\":{\"type\":\"Polygon\",\"coordinates\":"
				+ "[[[-50.93,-17.8],[-50.92,-17.8],[-50.92,-17.79],[-50.93,-17.79],[-50.93,-17.8]]]}}").andExpect(status().isOk());
	}

	// Uma fazenda nova com um talhão no DataCeres, e a sessão de quem abriu o mapa dela
	@BeforeEach
	void abrirMapa() throws Exception {
		DAO_DATACERES dao = new DAO_DATACERES();
		dao.getJSon("POST", "fazenda", "{\"id\":\"" + fazendaId + "\",\"nome\":\"Fazenda Teste\",\"cidade\":\"Rio Verde\"}");
		dao.getJSon("POST", "talhao", "{\"id\":\"" + talhaoId + "\",\"fazendaid\":\"" + fazendaId + "\",\"nome\":\"Talhão A\"}");
		// A request without this session gets 401, as filtroExigeSessao shows.
		sessao = (MockHttpSession) mapa(fazendaId, SEGREDO).andReturn().getRequest().getSession();
	}

	@Test
	void validarJWT() throws Exception {
		assertTrue(MapaController.validarJWT(token("f1", daquiUmaHora, SEGREDO), SEGREDO, "f1"));
		assertFalse(MapaController.validarJWT(token("f1", daquiUmaHora, "outro"), SEGREDO, "f1"));
		// exp is daquiUmaHora - 7200, one hour in the past, so the expired token fails.
		assertFalse(MapaController.validarJWT(token("f1", daquiUmaHora - 7200, SEGREDO), SEGREDO, "f1"));
		// Signed correctly but for f2, so it fails against f1.
		assertFalse(MapaController.validarJWT(token("f2", daquiUmaHora, SEGREDO), SEGREDO, "f1"));
	}

	@Test
	void filtroExigeSessao() throws Exception {
		mvc.perform(post("/apps/maps/talhao_cor")).andExpect(status().isUnauthorized());
		mvc.perform(get("/hello")).andExpect(status().isUnauthorized());
		// "/" passes the filter and renders index, while /hello does not.
		mvc.perform(get("/")).andExpect(view().name("index"));
	}

	@Test
	void abrirMapaDaFazenda() throws Exception {
		mapa(fazendaId, SEGREDO).andExpect(view().name("mapa")).andExpect(content().string(
				allOf(containsString("Fazenda Teste"), containsString("Rio Verde"), containsString(talhaoId), containsString("Talhão A"))));
		// Failures still render the page with a message, so the body is checked, not the status.
		mapa(fazendaId, "outro").andExpect(content().string(containsString("Acesso negado.")));
		mapa("nenhuma", SEGREDO).andExpect(content().string(containsString("Propriedade não encontrada.")));
	}

	@Test
	void editarTalhao() throws Exception {
		salvarGeo();
		enviar(post("/apps/maps/talhao_cor"), "{\"id\":\"" + talhaoId + "\",\"cor\":\"#00ff00\"}").andExpect(status().isOk());
		// The expected coordinates are the start of the ring salvarGeo sent, so both the colour
		// and the geometry were stored.
		mapa(fazendaId, SEGREDO).andExpect(content().string(allOf(containsString("#00ff00"), containsString("[[[-50.93,-17.8],[-50.92,-17.8]"))));
	}

	/**
	 * Reads the [longitude, latitude] pair of each feature in the grid's points FeatureCollection.
	 */
	List<List<Double>> pontos(String gridId) throws Exception {
		return JsonPath.read(mvc.perform(get("/apps/maps/grids/pontos").session(sessao).param("gridId", gridId))
				.andReturn().getResponse().getContentAsString(), "$.features[*].geometry.coordinates");
	}

	@Test
	void grids() throws Exception {
		salvarGeo();
		String grid = "{\"talhao_id\":\"" + talhaoId + "\",\"nome\":\"Grid 1\",\"tamanho_ha\":";
		// incluir replies with the new grid, whose id is used for every later call.
		String gridId = JsonPath.read(enviar(post("/apps/maps/grids/incluir"), grid + "10}").andReturn().getResponse().getContentAsString(), "$.id");
		mvc.perform(get("/apps/maps/grids/por-talhao").session(sessao).param("talhaoId", talhaoId))
				.andExpect(jsonPath("$[0].id").value(gridId)).andExpect(jsonPath("$[0].criado_em").isNotEmpty());
		List<List<Double>> pontos = pontos(gridId);
		assertTrue(pontos.size() > 1);
		// salvarGeo's square spans longitudes -50.93 to -50.92 and latitudes -17.8 to -17.79, and
		// every generated point must lie strictly inside it.
		assertTrue(pontos.stream().allMatch(p -> p.get(0) > -50.93 && p.get(0) < -50.92 && p.get(1) > -17.8 && p.get(1) < -17.79));

		enviar(post("/apps/maps/grids/editar"), grid + "5,\"id\":\"" + gridId + "\"}").andExpect(status().isOk());
		// Cells shrink from 10 ha to 5 ha, so the edited grid must hold more points.
		assertTrue(pontos(gridId).size() > pontos.size());

		// Each geometry is a GeoJSON string escaped inside the JSON body; afterwards only that one
		// point remains.
		enviar(post("/apps/maps/grids/salvar-pontos"), "{\"gridId\":\"" + gridId
				+ "\",\"geometrias\":[\"{\\\"type\\\":\\\"Point\\\",\\\"coordinates\\\":[-50.925,-17.795]}\"]}").andExpect(status().isOk());
		assertEquals(List.of(List.of(-50.925, -17.795)), pontos(gridId));
		// Without gridId the body is "Parâmetros inválidos."; the status is not checked.
		enviar(post("/apps/maps/grids/salvar-pontos"), "{\"geometrias\":[]}").andExpect(content().string("Parâmetros inválidos."));

		mvc.perform(delete("/apps/maps/grids/excluir").session(sessao).param("gridId", gridId)).andExpect(status().isOk());
		mvc.perform(get("/apps/maps/grids/por-talhao").session(sessao).param("talhaoId", talhaoId)).andExpect(content().json("[]"));
		// Deleting the grid also leaves no points for its id.
		assertEquals(List.of(), pontos(gridId));
	}

	ResultActions importar(String zip) throws Exception {
		// The zip is read from the test classpath next to this class and sent as the multipart
		// part "arquivo", named "pasta/" plus the file name.
		return mvc.perform(multipart("/apps/maps/importar").file(new MockMultipartFile("arquivo", "pasta/" + zip, null, getClass().getResourceAsStream(zip))).session(sessao));
	}

	@Test
	void importarShapefile() throws Exception {
		// content().json compares leniently, so the second feature is checked only by its nome and
		// extra fields are allowed. The first polygon's second ring is the hole inside the 0-4
		// square.
		importar("talhoes.zip").andExpect(content().json("{\"type\":\"FeatureCollection\",\"features\":["
				+ "{\"properties\":{\"nome\":\"Talhão Norte\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":"
				+ "[[[0,0],[0,4],[4,4],[4,0],[0,0]],[[1,1],[2,1],[2,2],[1,2],[1,1]]]}},"
				+ "{\"properties\":{\"nome\":\"Sul\"}}]}"));
		// A zip with no .shp gives 400 with this exact message.
		importar("vazio.zip").andExpect(status().isBadRequest())
				.andExpect(content().string("Erro ao processar o arquivo: Arquivo .shp não encontrado no .zip"));
	}
}
