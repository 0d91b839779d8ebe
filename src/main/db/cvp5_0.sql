-- The stop database that DatabaseHelper copies from assets/cvp5_0. Made with:
--   python3 -c "import sqlite3; sqlite3.connect('src/main/assets/cvp5_0').executescript(open('src/main/db/cvp5_0.sql').read())"
-- Line n (its place in lines_array, from 1) runs west to east along latitude -31.4201 + (n-1)*0.002,
-- through Córdoba's centre: route 10n+1 goes east, route 10n+2 comes back 0.0005 further north.
-- Its stops are 10n .. 10n+4, 0.008 apart in longitude, alternating between the two routes; stop
-- 10n+2 is shared with the next line. Line 10 has a second pair, 13 (north) and 14 (south), with stop 15.
CREATE TABLE tbl_recorridos (_id INTEGER PRIMARY KEY, Line TEXT, Name TEXT, IdPair INTEGER, Desc TEXT, Color INTEGER);
CREATE TABLE tbl_recorrido_points (_id INTEGER PRIMARY KEY, RecorridoId INTEGER, Lat REAL, Lng REAL);
CREATE TABLE tbl_paradas_points (_id INTEGER PRIMARY KEY, Lineas TEXT, Lat REAL, Lng REAL, Desc TEXT, Code TEXT, CodeGo TEXT, Recorridos TEXT);
CREATE TEMP TABLE lines (n INTEGER PRIMARY KEY, name TEXT);
INSERT INTO lines (name) VALUES ('10'),('11'),('12'),('13'),('14'),('15'),('16'),('17'),('18'),('19'),('20'),('23'),
  ('24'),('25'),('27'),('28'),('29'),('30'),('31'),('32'),('33'),('34'),('35'),('36'),('40'),('41'),('42'),('43'),('44'),
  ('45'),('50'),('51'),('52'),('53'),('54'),('60'),('61'),('62'),('63'),('64'),('65'),('66'),('67'),('68'),('70'),('71'),
  ('72'),('73'),('74'),('75'),('80'),('81'),('82'),('83'),('84'),('85'),('600'),('601'),('AEROBUS'),('A'),('B'),('C'),
  ('B30'),('B50'),('B60'),('B61'),('B70');
CREATE TEMP TABLE k (k INTEGER PRIMARY KEY);
INSERT INTO k VALUES (0),(1),(2),(3),(4);
INSERT INTO tbl_recorridos SELECT 10*n+1, name, 'L' || name || ' ida', n, 'Oeste', 0 FROM lines;
INSERT INTO tbl_recorridos SELECT 10*n+2, name, 'L' || name || ' vuelta', n, 'Este', 1 FROM lines;
INSERT INTO tbl_recorridos VALUES (13, '10', 'L10 norte', 100, 'Sur', 0), (14, '10', 'L10 sur', 100, 'Norte', 1),
  (9, '10', 'L10 antiguo', 0, 'Retirado', 0);
INSERT INTO tbl_recorrido_points (RecorridoId, Lat, Lng)
  SELECT 10*n+1, -31.4201 + (n-1)*0.002, -64.2088 + k*0.01 FROM lines, k ORDER BY n, k;
INSERT INTO tbl_recorrido_points (RecorridoId, Lat, Lng)
  SELECT 10*n+2, -31.4196 + (n-1)*0.002, -64.1688 - k*0.01 FROM lines, k ORDER BY n, k;
INSERT INTO tbl_recorrido_points (RecorridoId, Lat, Lng)
  SELECT 13, -31.4401 + k*0.01, -64.1888 FROM k UNION ALL SELECT 14, -31.4001 - k*0.01, -64.1883 FROM k;
INSERT INTO tbl_paradas_points
  SELECT 10*l.n+k, CASE WHEN k = 2 AND nx.name IS NOT NULL THEN l.name || ',' || nx.name || ',' || l.name ELSE l.name END,
    -31.4201 + (l.n-1)*0.002 + (k%2)*0.0005, -64.2048 + k*0.008, 'Parada ' || (10*l.n+k), 'C' || (10*l.n+k),
    CAST(1000 + 10*l.n+k AS TEXT),
    CASE WHEN k = 2 AND nx.name IS NOT NULL THEN (10*l.n+1) || ',' || (10*nx.n+1) ELSE 10*l.n+1+(k%2) END
  FROM lines l LEFT JOIN lines nx ON nx.n = l.n+1, k;
INSERT INTO tbl_paradas_points VALUES (15, '10', -31.4041, -64.1888, 'Parada 15', 'C15', '1015', '13');
