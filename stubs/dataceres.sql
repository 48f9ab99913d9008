-- Stand-in do banco do cadastro de fazendas (DataCeres), que pertence a outro sistema
CREATE TABLE IF NOT EXISTS fazenda (
	id text PRIMARY KEY,
	nome text,
	proprietario text,
	cidade text,
	estado text
);

CREATE TABLE IF NOT EXISTS talhao (
	id text PRIMARY KEY,
	fazendaid text REFERENCES fazenda (id),
	nome text
);
