// Stand-in de GeoTools: lê um shapefile (.shp com o .dbf ao lado) para uma SimpleFeatureCollection.
// Geometrias Point, MultiPoint, PolyLine e Polygon (as formas Z e M lidas em 2-D).
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.json.JSONObject;

public class ShapefileDataStore {

	private final File shp;
	private Charset charset = StandardCharsets.ISO_8859_1;

	public ShapefileDataStore(URL url) throws Exception {
		shp = new File(url.toURI());
	}

	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	public String[] getTypeNames() {
		return new String[] { shp.getName().substring(0, shp.getName().lastIndexOf('.')) };
	}

	public SimpleFeatureSource getFeatureSource(String typeName) {
		return this::ler;
	}

	/**
	 * Empty here, whereas in GeoTools dispose releases the store's open resources and the store
	 * must not be used afterwards.
	 */
	public void dispose() {
		// Nada fica aberto: os arquivos são lidos inteiros em getFeatures()
	}

	/**
	 * Features come out as GeoJSON JSONObjects with plain arrays for coordinates, whereas GeoTools
	 * yields SimpleFeature objects with JTS geometries.
	 */
	private SimpleFeatureCollection ler() throws IOException {
		List<JSONObject> atributos = lerDbf(new File(shp.getParent(), getTypeNames()[0] + ".dbf"));
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(shp.toPath()));
		SimpleFeatureCollection colecao = new SimpleFeatureCollection();
		for (int pos = 100; pos < b.limit(); pos += 8 + 2 * b.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4)) {
			b.order(ByteOrder.LITTLE_ENDIAN);
			int tipo = b.getInt(pos + 8) % 10;
			int i = pos + 12;
			JSONObject geometria = null;
			if (tipo == 1) {
				geometria = geometria("Point", ponto(b, i));
			} else if (tipo == 8) {
				geometria = geometria("MultiPoint", pontos(b, i + 36, 0, b.getInt(i + 32)));
			} else if (tipo == 3 || tipo == 5) {
				int partes = b.getInt(i + 32);
				int total = b.getInt(i + 36);
				int inicioPontos = i + 40 + 4 * partes;
				List<double[][]> aneis = new ArrayList<>();
				for (int p = 0; p < partes; p++) {
					int fim = p + 1 < partes ? b.getInt(i + 44 + 4 * p) : total;
					aneis.add(pontos(b, inicioPontos, b.getInt(i + 40 + 4 * p), fim));
				}
				if (tipo == 3) {
					geometria = partes == 1 ? geometria("LineString", aneis.get(0)) : geometria("MultiLineString", aneis);
				} else {
					List<List<double[][]>> poligonos = poligonos(aneis);
					geometria = poligonos.size() == 1 ? geometria("Polygon", poligonos.get(0)) : geometria("MultiPolygon", poligonos);
				}
			}
			int n = colecao.size();
			colecao.add(new JSONObject().put("type", "Feature").put("geometry", geometria == null ? JSONObject.NULL : geometria)
					.put("properties", n < atributos.size() ? atributos.get(n) : new JSONObject()));
		}
		return colecao;
	}

	private static JSONObject geometria(String tipo, Object coordenadas) {
		return new JSONObject().put("type", tipo).put("coordinates", coordenadas);
	}

	private static double[] ponto(ByteBuffer b, int i) {
		return new double[] { b.getDouble(i), b.getDouble(i + 8) };
	}

	// Pontos de inicio (incluído) a fim (excluído) do vetor de pontos que começa em i
	private static double[][] pontos(ByteBuffer b, int i, int inicio, int fim) {
		double[][] pontos = new double[fim - inicio][];
		for (int k = inicio; k < fim; k++) {
			pontos[k - inicio] = ponto(b, i + 16 * k);
		}
		return pontos;
	}

	// Anéis em sentido horário são exteriores; os anti-horários, furos do exterior que os contém
	private static List<List<double[][]>> poligonos(List<double[][]> aneis) {
		List<List<double[][]>> poligonos = new ArrayList<>();
		List<double[][]> furos = new ArrayList<>();
		for (double[][] anel : aneis) {
			if (areaComSinal(anel) < 0) {
				poligonos.add(new ArrayList<>(List.<double[][]>of(anel)));
			} else {
				furos.add(anel);
			}
		}
		for (double[][] furo : furos) {
			poligonos.stream().filter(p -> contem(p.get(0), furo[0])).findFirst().ifPresent(p -> p.add(furo));
		}
		return poligonos;
	}

	private static double areaComSinal(double[][] anel) {
		double soma = 0;
		for (int k = 0; k + 1 < anel.length; k++) {
			soma += anel[k][0] * anel[k + 1][1] - anel[k + 1][0] * anel[k][1];
		}
		return soma / 2;
	}

	private static boolean contem(double[][] anel, double[] p) {
		boolean dentro = false;
		for (int k = 0, j = anel.length - 1; k < anel.length; j = k++) {
			if ((anel[k][1] > p[1]) != (anel[j][1] > p[1])
					&& p[0] < (anel[j][0] - anel[k][0]) * (p[1] - anel[k][1]) / (anel[j][1] - anel[k][1]) + anel[k][0]) {
				dentro = !dentro;
			}
		}
		return dentro;
	}

	// Atributos de cada registro do .dbf: texto no charset escolhido, campos N e F como números
	private List<JSONObject> lerDbf(File dbf) throws IOException {
		List<JSONObject> registros = new ArrayList<>();
		if (!dbf.exists()) {
			return registros;
		}
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(dbf.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int cabecalho = b.getShort(8);
		int tamanhoRegistro = b.getShort(10);
		for (int r = 0; r < b.getInt(4); r++) {
			JSONObject registro = new JSONObject();
			int i = cabecalho + r * tamanhoRegistro + 1;
			for (int campo = 32; b.get(campo) != 0x0D; campo += 32) {
				String nome = new String(b.array(), campo, 11, StandardCharsets.ISO_8859_1).split("\0")[0];
				int tamanho = b.get(campo + 16) & 0xFF;
				String valor = new String(b.array(), i, tamanho, charset).trim();
				char tipo = (char) b.get(campo + 11);
				if ((tipo == 'N' || tipo == 'F') && !valor.isEmpty()) {
					registro.put(nome, b.get(campo + 17) == 0 ? (Object) Long.valueOf(valor) : Double.valueOf(valor));
				} else {
					registro.put(nome, valor);
				}
				i += tamanho;
			}
			registros.add(registro);
		}
		return registros;
	}
}
