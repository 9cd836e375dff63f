-- Schema of the application database (the Access stand-in creates it from this file).

-- 自动编号: DoAutoValue hands out keys in blocks of 100 from here
CREATE TABLE s_para (
  type VARCHAR(40) NOT NULL PRIMARY KEY,
  value INT NOT NULL
);
INSERT INTO s_para (type, value) VALUES ('item_id', 1000);

-- example table of the do jobs
CREATE TABLE t_item (
  item_id INT NOT NULL PRIMARY KEY,
  name VARCHAR(50),
  price DECIMAL(12,2),
  dt_in DATETIME,
  spec_df VARCHAR(255)
);
