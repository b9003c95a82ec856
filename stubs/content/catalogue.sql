-- Sample catalogue of the content server's stand-in: the tables DbManager reads. Tests and the
-- README's start command build the catalogue SQLite file from it; the URLs point at the stand-in
-- on localhost (this folder served on port 18080, the LLAH recognition stand-in on port 18887).
CREATE TABLE Bookinfo_android (id INTEGER PRIMARY KEY, book_name TEXT, thumbnail_url TEXT,
  book_title1 TEXT, book_title1_effect INTEGER, book_title2 TEXT, book_title2_effect INTEGER,
  book_title3 TEXT, book_title3_effect INTEGER, ar_type INTEGER, search_keyword TEXT,
  disp_order INTEGER, disp_flag INTEGER, ecsite_url TEXT, book_introduction_url TEXT,
  description TEXT, data_capacity TEXT, websocket_url TEXT, book_picup_list_url TEXT,
  vuforia_assets_url TEXT, book_shortname TEXT, vuforia_db_url TEXT, page TEXT, timeout_num INTEGER);
INSERT INTO Bookinfo_android VALUES (1, 'kotowaza', 'http://localhost:18080/thumb1.png',
  'ことわざ図鑑', 1, 'はじめてのことわざ', 2, '小学生向け', 3, 1, 'ことわざ 図鑑 こども',
  1, 1, 'http://localhost:18080/shop1.html', 'http://localhost:18080/intro1.html',
  'イラストにカメラを向けると音声が流れます。', '12MB', '', '',
  'http://localhost:18080/book1.zip', 'ことわざ図鑑', 'http://localhost:18080/book1db.xml', '', 5);
INSERT INTO Bookinfo_android VALUES (2, 'eitango', 'http://localhost:18080/thumb2.png',
  '英単語ドリル', 0, '中学英語', 0, '', 0, 2, '英語 単語 ドリル',
  2, 1, 'http://localhost:18080/shop2.html', 'http://localhost:18080/intro2.html',
  'ページにカメラを向けると解説ページが開きます。', '', 'ws://localhost:18887/', '',
  '', '英単語', '', '', 0);
INSERT INTO Bookinfo_android VALUES (3, 'shokubutsu', 'http://localhost:18080/thumb3.png',
  '植物図鑑', 0, 'しょくぶつ', 1, '', 0, 1, '植物 図鑑 しょくぶつ',
  3, 1, '', '', '植物の図鑑です。', '8MB', '', '',
  'http://localhost:18080/book3.zip', '植物図鑑', 'http://localhost:18080/book3db.xml', '', 0);
INSERT INTO Bookinfo_android VALUES (4, 'hidden', 'http://localhost:18080/thumb1.png',
  '非表示の本', 0, '', 0, '', 0, 1, '図鑑', 0, 0, '', '', '', '', '', '',
  'http://localhost:18080/book4.zip', '非表示', 'http://localhost:18080/book4db.xml', '', 0);
CREATE TABLE slide_menu (id INTEGER PRIMARY KEY, title TEXT, icon_url TEXT, action_type INTEGER,
  link_url TEXT);
INSERT INTO slide_menu VALUES (1, 'ご利用方法', '', 1, 'http://localhost:18080/help.html');
INSERT INTO slide_menu VALUES (2, 'お問い合わせ', '', 2, 'support@localhost');
CREATE TABLE meta_data (marker_name TEXT, pattern TEXT,
  play_icon_filename TEXT, play_icon_x REAL, play_icon_y REAL, play_icon_z REAL,
  close_icon_filename TEXT, close_icon_x REAL, close_icon_y REAL, close_icon_z REAL,
  display_image_filename TEXT, display_image_x REAL, display_image_y REAL, display_image_z REAL,
  sound_filename TEXT, url TEXT, d_display_image_width INTEGER, d_display_image_height INTEGER,
  d_btn_count INTEGER,
  d_id1 INTEGER, d_left1 INTEGER, d_right1 INTEGER, d_top1 INTEGER, d_buttom1 INTEGER, d_mp3_1 TEXT,
  d_id2 INTEGER, d_left2 INTEGER, d_right2 INTEGER, d_top2 INTEGER, d_buttom2 INTEGER, d_mp3_2 TEXT);
INSERT INTO meta_data (marker_name, pattern, play_icon_filename, play_icon_x, play_icon_y,
  play_icon_z, sound_filename, url) VALUES ('target_a', 'a', 'play_icon.png', 0, -60, 0, 'a.wav', '');
INSERT INTO meta_data (marker_name, pattern, play_icon_filename, play_icon_x, play_icon_y,
  play_icon_z, display_image_filename, display_image_x, display_image_y, display_image_z,
  sound_filename, url) VALUES ('target_b', 'b', 'play_icon.png', 0, -60, 0, 'b.png', 0, 20, 1,
  'b.wav', '');
INSERT INTO meta_data (marker_name, pattern, display_image_filename, sound_filename, url)
  VALUES ('target_c', 'c', 'c.png', 'c.wav', '');
INSERT INTO meta_data VALUES ('target_d', 'd', '', 0, 0, 0, '', 0, 0, 0, 'd.png', 0, 0, 0, '', '',
  200, 100, 2, 1, 0, 80, 0, 100, 'd1.wav', 2, 120, 200, 0, 100, 'd2.wav');
INSERT INTO meta_data (marker_name, pattern, url)
  VALUES ('target_e', 'e', 'http://localhost:18080/page_e.html');
