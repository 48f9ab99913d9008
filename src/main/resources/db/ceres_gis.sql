-- Banco GIS do ZenraNex (PostGIS); pode ser carregado de novo sem perder dados
CREATE EXTENSION IF NOT EXISTS postgis;

CREATE TABLE IF NOT EXISTS talhao_geo (
	id text PRIMARY KEY,
	fazenda_id text NOT NULL,
	nome text,
	cor text,
	geometria geometry(Geometry, 4326)
);

CREATE TABLE IF NOT EXISTS grid_geo (
	id text PRIMARY KEY,
	talhao_id text NOT NULL REFERENCES talhao_geo (id) ON DELETE CASCADE,
	nome text,
	tamanho_ha numeric,
	criado_em timestamptz
);

CREATE TABLE IF NOT EXISTS grid_ponto_geo (
	id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
	grid_id text NOT NULL REFERENCES grid_geo (id) ON DELETE CASCADE,
	rotulo text,
	ponto geometry(Point, 4326)
);

CREATE OR REPLACE VIEW view_talhao_geo AS
	SELECT id, fazenda_id, nome, cor, ST_AsGeoJSON(geometria) AS geojson FROM talhao_geo;

CREATE OR REPLACE VIEW view_grid_ponto_geo AS
	SELECT id, grid_id, rotulo, ST_AsGeoJSON(ponto) AS view_ponto FROM grid_ponto_geo;

CREATE OR REPLACE FUNCTION func_server_time() RETURNS timestamptz LANGUAGE sql AS $$
	SELECT now();
$$;

-- Os talhões da fazenda passam a ser os da lista (json de Talhao); os mantidos guardam geometria e cor
CREATE OR REPLACE FUNCTION func_sincronizar_talhoes(p_talhoes json, p_fazenda_id text) RETURNS void LANGUAGE sql AS $$
	DELETE FROM talhao_geo WHERE fazenda_id = p_fazenda_id
		AND id NOT IN (SELECT t ->> 'id' FROM json_array_elements(p_talhoes) t);
	INSERT INTO talhao_geo (id, fazenda_id, nome)
		SELECT t ->> 'id', p_fazenda_id, t ->> 'nome' FROM json_array_elements(p_talhoes) t
		ON CONFLICT (id) DO UPDATE SET nome = EXCLUDED.nome;
$$;

CREATE OR REPLACE FUNCTION func_update_talhao_geometry(p_talhao_id text, p_geojson text) RETURNS void LANGUAGE sql AS $$
	UPDATE talhao_geo SET geometria = ST_SetSRID(ST_GeomFromGeoJSON(p_geojson), 4326) WHERE id = p_talhao_id;
$$;

CREATE OR REPLACE FUNCTION func_update_talhao_cor(p_id text, p_cor text) RETURNS void LANGUAGE sql AS $$
	UPDATE talhao_geo SET cor = p_cor WHERE id = p_id;
$$;

-- Rótulo do n-ésimo de total pontos: 001, 002... com zeros suficientes para ordenar como texto
CREATE OR REPLACE FUNCTION func_rotulo(n bigint, total bigint) RETURNS text LANGUAGE sql IMMUTABLE AS $$
	SELECT lpad(n::text, greatest(3, length(total::text)), '0');
$$;

-- Um ponto dentro do talhão para cada célula quadrada de tamanho_ha que o cobre,
-- na zona UTM do talhão, de norte a sul e de oeste a leste
CREATE OR REPLACE FUNCTION func_gerar_pontos_do_grid(p_grid_id text) RETURNS void LANGUAGE sql AS $$
	DELETE FROM grid_ponto_geo WHERE grid_id = p_grid_id;
	WITH talhao AS (
		SELECT ST_Transform(t.geometria, u.srid) AS geom, sqrt(g.tamanho_ha * 10000)::float8 AS lado
		FROM grid_geo g
		JOIN talhao_geo t ON t.id = g.talhao_id
		CROSS JOIN LATERAL (SELECT CASE WHEN ST_Y(c) < 0 THEN 32701 ELSE 32601 END
			+ floor((ST_X(c) + 180) / 6)::int AS srid FROM ST_Centroid(t.geometria) c) u
		WHERE g.id = p_grid_id
	), celula AS (
		SELECT ST_Intersection(c.geom, t.geom) AS parte, c.i, c.j
		FROM talhao t, ST_SquareGrid(t.lado, t.geom) c
		WHERE ST_Intersects(c.geom, t.geom)
	)
	INSERT INTO grid_ponto_geo (grid_id, rotulo, ponto)
		SELECT p_grid_id, func_rotulo(row_number() OVER (ORDER BY j DESC, i), count(*) OVER ()),
			ST_Transform(ST_PointOnSurface(parte), 4326)
		FROM celula WHERE ST_Area(parte) > 0;
$$;

-- Os pontos do grid passam a ser os pontos GeoJSON da lista, rotulados na ordem dada
CREATE OR REPLACE FUNCTION func_update_grid_pontos(p_grid_id text, p_geometrias json) RETURNS void LANGUAGE sql AS $$
	DELETE FROM grid_ponto_geo WHERE grid_id = p_grid_id;
	INSERT INTO grid_ponto_geo (grid_id, rotulo, ponto)
		SELECT p_grid_id, func_rotulo(n, json_array_length(p_geometrias)), ST_SetSRID(ST_GeomFromGeoJSON(g), 4326)
		FROM json_array_elements_text(p_geometrias) WITH ORDINALITY AS e (g, n);
$$;
