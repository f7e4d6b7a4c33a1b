-- allRoads.sqlite: the road points that tell whether a position is on a motorway, and the box of
-- each road. Sample data: a fictional stretch of the A13, one point every 0.005 degree of longitude
-- (about 360 m) from 1.00 to 1.40.
CREATE TABLE allroads (name TEXT, lat REAL, lon REAL);
CREATE TABLE roadsMinMax (name TEXT, MinLat REAL, MaxLat REAL, MinLon REAL, MaxLon REAL);
WITH RECURSIVE step(i) AS (SELECT 0 UNION ALL SELECT i + 1 FROM step WHERE i < 80)
INSERT INTO allroads SELECT 'A13', 49.2 + i * 0.0005, 1.0 + i * 0.005 FROM step;
INSERT INTO roadsMinMax SELECT name, MIN(lat) - 0.01, MAX(lat) + 0.01, MIN(lon) - 0.01, MAX(lon) + 0.01 FROM allroads GROUP BY name;
