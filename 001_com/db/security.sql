-- Schema of the application database (the Access stand-in creates it from this file).

-- 自动编号: DoAutoValue hands out keys in blocks of 100 from here
CREATE TABLE s_para (
  type VARCHAR(40) NOT NULL PRIMARY KEY,
  value INT NOT NULL
);
INSERT INTO s_para (type, value) VALUES ('item_id', 1000);

-- example table of the database operations (do_config.xml)
CREATE TABLE t_item (
  item_id INT NOT NULL PRIMARY KEY,
  name VARCHAR(50),
  price DECIMAL(12,2),
  dt_in DATETIME,
  spec_df VARCHAR(255)
);

-- query examples: a fact table by day, month (id_mth) and region, with its region dimension
CREATE TABLE f_sales (
  sale_id INT NOT NULL PRIMARY KEY,
  dt DATE NOT NULL,
  id_mth INT NOT NULL,
  region CHAR(2) NOT NULL,
  amt1 DECIMAL(12,2),
  amt2 DECIMAL(12,2)
);
INSERT INTO f_sales (sale_id, dt, id_mth, region, amt1, amt2) VALUES
(1,'2025-01-05',202501,'01',115,57),
(2,'2025-01-05',202501,'02',75,37),
(3,'2025-01-15',202501,'01',125,62),
(4,'2025-01-15',202501,'02',85,42),
(5,'2025-01-25',202501,'01',135,67),
(6,'2025-01-25',202501,'02',95,47),
(7,'2025-02-05',202502,'01',125,62),
(8,'2025-02-05',202502,'02',85,42),
(9,'2025-02-15',202502,'01',135,67),
(10,'2025-02-15',202502,'02',95,47),
(11,'2025-02-25',202502,'01',145,72),
(12,'2025-02-25',202502,'02',105,52),
(13,'2025-03-05',202503,'01',135,67),
(14,'2025-03-05',202503,'02',95,47),
(15,'2025-03-15',202503,'01',145,72),
(16,'2025-03-15',202503,'02',105,52),
(17,'2025-03-25',202503,'01',155,77),
(18,'2025-03-25',202503,'02',115,57),
(19,'2025-04-05',202504,'01',145,72),
(20,'2025-04-05',202504,'02',105,52),
(21,'2025-04-15',202504,'01',155,77),
(22,'2025-04-15',202504,'02',115,57),
(23,'2025-04-25',202504,'01',165,82),
(24,'2025-04-25',202504,'02',125,62),
(25,'2025-05-05',202505,'01',155,77),
(26,'2025-05-05',202505,'02',115,57),
(27,'2025-05-15',202505,'01',165,82),
(28,'2025-05-15',202505,'02',125,62),
(29,'2025-05-25',202505,'01',175,87),
(30,'2025-05-25',202505,'02',135,67),
(31,'2025-06-05',202506,'01',165,82),
(32,'2025-06-05',202506,'02',125,62),
(33,'2025-06-15',202506,'01',175,87),
(34,'2025-06-15',202506,'02',135,67),
(35,'2025-06-25',202506,'01',185,92),
(36,'2025-06-25',202506,'02',145,72),
(37,'2026-01-05',202601,'01',115,57),
(38,'2026-01-05',202601,'02',75,37),
(39,'2026-01-15',202601,'01',125,62),
(40,'2026-01-15',202601,'02',85,42),
(41,'2026-01-25',202601,'01',135,67),
(42,'2026-01-25',202601,'02',95,47),
(43,'2026-02-05',202602,'01',125,62),
(44,'2026-02-05',202602,'02',85,42),
(45,'2026-02-15',202602,'01',135,67),
(46,'2026-02-15',202602,'02',95,47),
(47,'2026-02-25',202602,'01',145,72),
(48,'2026-02-25',202602,'02',105,52),
(49,'2026-03-05',202603,'01',135,67),
(50,'2026-03-05',202603,'02',95,47),
(51,'2026-03-15',202603,'01',145,72),
(52,'2026-03-15',202603,'02',105,52),
(53,'2026-03-25',202603,'01',155,77),
(54,'2026-03-25',202603,'02',115,57),
(55,'2026-04-05',202604,'01',145,72),
(56,'2026-04-05',202604,'02',105,52),
(57,'2026-04-15',202604,'01',155,77),
(58,'2026-04-15',202604,'02',115,57),
(59,'2026-04-25',202604,'01',165,82),
(60,'2026-04-25',202604,'02',125,62),
(61,'2026-05-05',202605,'01',155,77),
(62,'2026-05-05',202605,'02',115,57),
(63,'2026-05-15',202605,'01',165,82),
(64,'2026-05-15',202605,'02',125,62),
(65,'2026-05-25',202605,'01',175,87),
(66,'2026-05-25',202605,'02',135,67),
(67,'2026-06-05',202606,'01',165,82),
(68,'2026-06-05',202606,'02',125,62),
(69,'2026-06-15',202606,'01',175,87),
(70,'2026-06-15',202606,'02',135,67),
(71,'2026-06-25',202606,'01',185,92),
(72,'2026-06-25',202606,'02',145,72);

CREATE TABLE d_region (
  code CHAR(2) NOT NULL PRIMARY KEY,
  name VARCHAR(20)
);
INSERT INTO d_region (code, name) VALUES ('01', '华东'), ('02', '华南');

-- qtype P: rows of one region ('%' for all), summed
DELIMITER //
CREATE PROCEDURE p_sales_by_region(IN p_region VARCHAR(10))
BEGIN
  SELECT region, SUM(amt1) AS amt1, SUM(amt2) AS amt2 FROM f_sales
  WHERE region LIKE p_region GROUP BY region ORDER BY region;
END //
DELIMITER ;

-- sign-on: operators, roles with their action codes, actions, the operation log
CREATE TABLE s_role (
  id_role CHAR(2) NOT NULL PRIMARY KEY,
  name_role VARCHAR(20),
  actions VARCHAR(200)
);
INSERT INTO s_role (id_role, name_role, actions) VALUES ('01', '管理员', '00'), ('02', '操作员', '10,21');

-- passwd: "UNENCRYPT" + the password, or Crypt.encrypt(Crypt.getKey(), password); an empty one is refused
CREATE TABLE s_oper (
  code_oper VARCHAR(20) NOT NULL PRIMARY KEY,
  name_oper VARCHAR(20),
  passwd VARCHAR(100),
  id_valid CHAR(1) NOT NULL DEFAULT '0',
  id_arealevel CHAR(1),
  id_area CHAR(8),
  name_area VARCHAR(20),
  id_role CHAR(2),
  style VARCHAR(20)
);
INSERT INTO s_oper (code_oper, name_oper, passwd, id_valid, id_arealevel, id_area, name_area, id_role, style) VALUES
('admin', '管理员', 'UNENCRYPTadmin123', '0', '5', '31000000', '上海', '01', ''),
('clerk', '操作员', 'BD820008F6294453D86087F8CB2B9700', '0', '1', '31010100', '黄浦', '02', ''),
('guest', '来宾', '', '0', '1', '31010100', '黄浦', '', ''),
('gone', '离职', 'UNENCRYPTgone', '1', '1', '31010100', '黄浦', '02', '');

CREATE TABLE s_action (
  code_action CHAR(2) NOT NULL PRIMARY KEY,
  name VARCHAR(40)
);
INSERT INTO s_action (code_action, name) VALUES ('10', '查询'), ('21', '修改'), ('31', '删除');

CREATE TABLE s_oper_log (
  id_log INT NOT NULL PRIMARY KEY,
  id_oper VARCHAR(20),
  id_area CHAR(8),
  request_type VARCHAR(20),
  request_id VARCHAR(40),
  id_action VARCHAR(10),
  id_time VARCHAR(20),
  date_log VARCHAR(10),
  time_log VARCHAR(10),
  memo VARCHAR(250),
  memo2 VARCHAR(250),
  memo3 VARCHAR(250),
  memo4 VARCHAR(250)
);
INSERT INTO s_para (type, value) VALUES ('id_log', 0), ('id_file', 0);

-- files kept by FileBean
CREATE TABLE s_file (
  id_file INT NOT NULL PRIMARY KEY,
  module VARCHAR(20),
  id_module VARCHAR(20),
  filename VARCHAR(200)
);

-- licence service: members, the addresses their products report, issued codes, orders
CREATE TABLE meb (
  id_meb VARCHAR(20) NOT NULL PRIMARY KEY,
  name_meb VARCHAR(40),
  dt_aval VARCHAR(10),
  memo VARCHAR(250)
);

CREATE TABLE mebip (
  id_meb VARCHAR(20) NOT NULL,
  card VARCHAR(40) NOT NULL,
  ip VARCHAR(40),
  product_name VARCHAR(40),
  product_ver VARCHAR(20),
  dt_expire VARCHAR(10),
  port VARCHAR(10),
  dt_fresh VARCHAR(10),
  tm_fresh VARCHAR(10),
  PRIMARY KEY (id_meb, card)
);

CREATE TABLE lc_sn (
  id_sn INT NOT NULL PRIMARY KEY,
  vo_id VARCHAR(20),
  card_id VARCHAR(40),
  id_meb VARCHAR(40),
  out_data VARCHAR(250),
  in_data VARCHAR(250),
  dt_sn VARCHAR(10),
  tm_sn VARCHAR(10),
  unit VARCHAR(100),
  id_oper VARCHAR(20),
  id_area VARCHAR(10)
);
INSERT INTO s_para (type, value) VALUES ('id_sn', 0);

CREATE TABLE v_order (
  id_order VARCHAR(20) NOT NULL PRIMARY KEY,
  name_wrk_state VARCHAR(20)
);

CREATE TABLE v_ord_detail (
  id_detail INT NOT NULL PRIMARY KEY,
  id_order VARCHAR(20),
  s9_36 VARCHAR(250)
);

-- sitemap service: one row per crawled domain (quota of the online crawl), one per crawl
CREATE TABLE netmap_domain (
  domain VARCHAR(100) NOT NULL PRIMARY KEY,
  dt_first VARCHAR(10),
  dt_last VARCHAR(10),
  total_cnt INT,
  avg_cnt DECIMAL(10,2),
  date_end VARCHAR(10) NOT NULL DEFAULT ''
);

CREATE TABLE netmap_req (
  id_nm VARCHAR(40) NOT NULL PRIMARY KEY,
  domain VARCHAR(100),
  dt_submit VARCHAR(10),
  tm_submit VARCHAR(10),
  tm_cost DECIMAL(12,3),
  url_cnt INT,
  err_url_cnt INT,
  changefreq VARCHAR(20),
  priority VARCHAR(20),
  lastmod VARCHAR(20),
  ip VARCHAR(40),
  refer VARCHAR(250),
  anchfilter VARCHAR(250),
  parafilter VARCHAR(250),
  status INT
);
