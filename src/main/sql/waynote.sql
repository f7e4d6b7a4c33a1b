-- waynote.db: audio notes, exits, breaks, their offers, the pictos themes and the version. Column
-- orders follow the Cursor reads of com.lorlalia.db; published is stored as 't' / 'f'. Fictional
-- sample along the A13 of allRoads.sql, where latitude = 49.2 + (longitude - 1.0) / 10.
CREATE TABLE versions (num INTEGER);
INSERT INTO versions VALUES (1);

CREATE TABLE pois (id INTEGER PRIMARY KEY, title TEXT, desc TEXT, latitude REAL, longitude REAL,
    radius INTEGER, direction INTEGER, picture TEXT, highway TEXT, published TEXT);
INSERT INTO pois VALUES
 (1, 'Château de Gaillon', 'Le château Renaissance domine la vallée de la Seine.', 49.207, 1.07, 500, 0, '', 'A13', 't'),
 (2, 'SORTIE 3', '', 49.218, 1.18, 500, 1, '', 'A13', 't'),
 (3, 'Forêt de Bord', 'Une des plus grandes forêts domaniales de Normandie.', 49.225, 1.25, 500, 0, '', 'A13', 't'),
 (4, 'Les Andelys', 'Château-Gaillard veille sur la boucle de la Seine.', 49.231, 1.31, 500, 3, '', 'A13', 't'),
 (5, 'Note retirée', 'Cette note n''est plus publiée.', 49.234, 1.34, 500, 0, '', 'A13', 'f');

CREATE TABLE sorties (id INTEGER PRIMARY KEY, num TEXT, name TEXT, latitude REAL, longitude REAL,
    topic TEXT, direction INTEGER, highway TEXT);
INSERT INTO sorties VALUES
 (11, '1', 'Gaillon', 49.204, 1.04, '', 0, 'A13'),
 (12, '2', 'Aubevoye', 49.212, 1.12, '', 0, 'A13'),
 (13, '3', 'Louviers', 49.22, 1.20, '', 0, 'A13'),
 (14, '4', 'Val-de-Reuil', 49.228, 1.28, '', 0, 'A13'),
 (15, '5', 'Pont-de-l''Arche', 49.236, 1.36, '', 0, 'A13');

CREATE TABLE pauses (id INTEGER PRIMARY KEY, title TEXT, subtitle TEXT, description TEXT, phone TEXT,
    adress TEXT, email TEXT, website TEXT, facebook TEXT, twitter TEXT,
    picture_1 TEXT, picture_2 TEXT, picture_3 TEXT, picture_4 TEXT,
    sortie_1_id INTEGER, sortie_2_id INTEGER, sortie_3_id INTEGER, sortie_4_id INTEGER,
    sortie_1_dist REAL, sortie_2_dist REAL, sortie_3_dist REAL, sortie_4_dist REAL,
    tdp TEXT, latitude REAL, longitude REAL, published TEXT);
INSERT INTO pauses VALUES
 (1, 'Ferme du Plateau', 'Produits de la ferme', 'Fromages et cidre du Vexin, vente directe.', '0232510101',
  '12 route du Plateau, Louviers', 'ferme@plateau.example', 'www.ferme-plateau.example', 'facebook.example/fermeplateau', '@fermeplateau',
  'ferme_plateau.png', 'ferme_plateau_2.png', '', '', 13, 0, 0, 0, 2.3, 0, 0, 0, 'restaurant nature', 49.235, 1.21, 't'),
 (2, 'Relais de Louviers', '', 'Halte rapide au centre de Louviers.', '33232400202',
  '1 place de la Halle, Louviers', '', 'relais-louviers.example', '', '',
  'relais_louviers.png', '', '', '', 13, 14, 0, 0, 0.6, 4.2, 0, 0, 'station', 49.225, 1.205, 't'),
 (3, 'Moulin de Pinterville', 'Moulin à eau', 'Goûter au bord de l''Eure.', '',
  '', '', '', '', '', '', '', '', '', 13, 0, 0, 0, 5.0, 0, 0, 0, 'nature restaurant station', 49.205, 1.19, 't'),
 (4, 'Jardin d''Aubevoye', '', 'Pique-nique ombragé.', '0232530404',
  '3 rue des Jardins, Aubevoye', '', '', '', '', '', '', '', '', 12, 0, 0, 0, 1.5, 0, 0, 0, 'nature', 49.22, 1.13, 't'),
 (5, 'Bistrot du Val', '', 'Cuisine du marché.', '0232590505',
  '8 quai du Val, Val-de-Reuil', '', 'bistrot-val.example', 'facebook.example/bistrotval', '@bistrotval',
  '', '', '', '', 14, 0, 0, 0, 1.2, 0, 0, 0, 'restaurant', 49.235, 1.285, 't'),
 (6, 'Aire fermée', '', 'Fermée pour travaux.', '',
  '', '', '', '', '', '', '', '', '', 13, 0, 0, 0, 1.0, 0, 0, 0, 'nature', 49.21, 1.2, 'f');

CREATE TABLE offres (id INTEGER PRIMARY KEY, description TEXT, date_start TEXT, date_end TEXT,
    picture TEXT, pause_id INTEGER);
INSERT INTO offres VALUES
 (1, 'Un verre de cidre offert pour tout achat', '2026-01-01', '2027-12-31', '', 1),
 (2, 'Panier de fromages à 15 €', NULL, NULL, '', 1),
 (3, 'Café offert le matin', '2026-01-01', '2026-06-30', '', 2),
 (4, 'Menu du jour à 14 €', '2026-01-01', '2027-12-31', '', 5);

CREATE TABLE pictos (id INTEGER PRIMARY KEY, theme TEXT, picture TEXT);
INSERT INTO pictos VALUES
 (1, 'restaurant', 'picto_restaurant.png'),
 (2, 'nature', 'picto_nature.png'),
 (3, 'station', 'picto_station.png');
