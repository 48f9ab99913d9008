#!/usr/bin/env bash
# Sobe o PostgreSQL com os bancos dataceres e ceres_gis e o stand-in do PostgREST de cada um (3001 e 3002)
set -e
cd "$(dirname "$0")/.."
export PGHOST=${PGHOST:-localhost} PGPORT=${PGPORT:-5432} PGUSER=${PGUSER:-postgres} PGOPTIONS="-c client_min_messages=warning"
pg_isready -q || pg_ctlcluster --skip-systemctl-redirect 15 main start
for banco in dataceres ceres_gis; do
	psql -tAc "SELECT 1 FROM pg_database WHERE datname = '$banco'" | grep -q 1 || createdb "$banco"
done
psql -q -v ON_ERROR_STOP=1 -d dataceres -f stubs/dataceres.sql
psql -q -v ON_ERROR_STOP=1 -d ceres_gis -f src/main/resources/db/ceres_gis.sql
for par in 3001:dataceres 3002:ceres_gis; do
	porta=${par%%:*}
	if ! curl -s -o /dev/null "http://localhost:$porta/"; then
		nohup java -cp /usr/share/java/postgresql.jar stubs/postgrest/PostgRest.java "$porta" "${par#*:}" > "/tmp/postgrest-$porta.log" 2>&1 &
	fi
	until curl -s -o /dev/null "http://localhost:$porta/"; do sleep 1; done
done
