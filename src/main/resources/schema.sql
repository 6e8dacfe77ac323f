-- 财务成本基础数据的表（MariaDB）
-- 商品与目录
CREATE TABLE product (
	id INT AUTO_INCREMENT PRIMARY KEY,
	code VARCHAR(50),
	name VARCHAR(200),
	parent_id1 INT DEFAULT 0,
	parent_id2 INT DEFAULT 0,
	parent_id3 INT DEFAULT 0,
	price5 DOUBLE DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE product_stock (
	id INT AUTO_INCREMENT PRIMARY KEY,
	product_id INT,
	type INT,
	area INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE product_sell_property (
	id INT AUTO_INCREMENT PRIMARY KEY,
	product_id INT,
	type INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE product_line_catalog (
	id INT AUTO_INCREMENT PRIMARY KEY,
	product_line_id INT,
	catalog_id INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE finance_product_line_catalog (
	id INT AUTO_INCREMENT PRIMARY KEY,
	product_line_id INT,
	catalog_id INT
) DEFAULT CHARSET=utf8mb4;

-- 供应商与采购
CREATE TABLE supplier_standard_info (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(200),
	tax_point DOUBLE DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE supplier_contract_info (
	id INT AUTO_INCREMENT PRIMARY KEY,
	tax DOUBLE DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE supplier_purchase_price_catalogue (
	id INT AUTO_INCREMENT PRIMARY KEY,
	product_id INT,
	price DOUBLE DEFAULT 0,
	start_time DATETIME,
	end_time DATETIME
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE buy_order (
	id INT AUTO_INCREMENT PRIMARY KEY,
	code VARCHAR(50),
	proxy_id INT DEFAULT 0,
	tax_point DOUBLE,
	balance_mode INT DEFAULT 0,
	contract_id INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE buy_order_product (
	id INT AUTO_INCREMENT PRIMARY KEY,
	buy_order_id INT,
	product_id INT,
	stockin_total_price DOUBLE DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE buy_stock (
	id INT AUTO_INCREMENT PRIMARY KEY,
	code VARCHAR(50),
	buy_order_id INT,
	type INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE buy_stock_product (
	id INT AUTO_INCREMENT PRIMARY KEY,
	buy_stock_id INT,
	product_id INT,
	purchase_price DOUBLE DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE buy_stockin (
	id INT AUTO_INCREMENT PRIMARY KEY,
	code VARCHAR(50),
	buy_stock_id INT,
	buy_order_id INT,
	supplier_id INT DEFAULT 0,
	stock_area INT DEFAULT 0,
	stock_type INT DEFAULT 0,
	create_datetime DATETIME
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE buy_stockin_product (
	id INT AUTO_INCREMENT PRIMARY KEY,
	buy_stockin_id INT,
	product_id INT,
	price3 DOUBLE DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE buy_return (
	id INT AUTO_INCREMENT PRIMARY KEY,
	code VARCHAR(50),
	buy_order_id INT,
	batch_code VARCHAR(50),
	return_type INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE buy_return_product (
	id INT AUTO_INCREMENT PRIMARY KEY,
	buy_return_id INT,
	product_id INT,
	product_proxy_id INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- 库存批次
CREATE TABLE stock_batch (
	id INT AUTO_INCREMENT PRIMARY KEY,
	code VARCHAR(50),
	product_id INT,
	price DOUBLE DEFAULT 0,
	notax_price DOUBLE DEFAULT 0,
	batch_count INT DEFAULT 0,
	stock_area INT,
	stock_type INT,
	product_stock_id INT DEFAULT 0,
	create_datetime DATETIME,
	supplier_id INT DEFAULT 0,
	tax DOUBLE DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE stock_batch_log (
	id INT AUTO_INCREMENT PRIMARY KEY,
	code VARCHAR(50),
	stock_type INT,
	stock_area INT,
	batch_code VARCHAR(50),
	batch_count INT,
	batch_price DOUBLE,
	product_id INT,
	remark VARCHAR(200),
	create_datetime DATETIME,
	user_id INT,
	supplier_id INT DEFAULT 0,
	tax DOUBLE DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE stock_card (
	id INT AUTO_INCREMENT PRIMARY KEY,
	code VARCHAR(50),
	create_datetime DATETIME
) DEFAULT CHARSET=utf8mb4;

-- 订单与售后
CREATE TABLE user_order (
	id INT AUTO_INCREMENT PRIMARY KEY,
	code VARCHAR(50),
	price DOUBLE DEFAULT 0,
	carriage DOUBLE DEFAULT 0,
	buy_mode INT DEFAULT 0,
	pay_mode INT DEFAULT 0,
	deliver_type INT DEFAULT 0,
	packagenum VARCHAR(50) DEFAULT ''
) DEFAULT CHARSET=utf8mb4;

-- 订单商品明细，is_present为1的是赠品
CREATE TABLE user_order_product_split_history (
	id INT AUTO_INCREMENT PRIMARY KEY,
	order_id INT,
	product_id INT,
	count INT DEFAULT 0,
	price DOUBLE DEFAULT 0,
	price5 DOUBLE DEFAULT 0,
	dprice DOUBLE DEFAULT 0,
	notax_price DOUBLE DEFAULT 0,
	product_parent_id1 INT DEFAULT 0,
	product_parent_id2 INT DEFAULT 0,
	product_parent_id3 INT DEFAULT 0,
	is_present INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE after_sale_order (
	id INT AUTO_INCREMENT PRIMARY KEY,
	after_sale_order_code VARCHAR(50)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE mailing_balance (
	id INT AUTO_INCREMENT PRIMARY KEY,
	order_id INT,
	order_code VARCHAR(50),
	price DOUBLE DEFAULT 0,
	balance_status INT DEFAULT 0,
	stockout_datetime DATETIME,
	balance_check INT DEFAULT 0,
	packagenum VARCHAR(50),
	buy_mode INT DEFAULT 0,
	balance_type INT DEFAULT 0,
	balance_area INT DEFAULT 0,
	order_create_datetime DATETIME,
	name VARCHAR(100),
	stockout_status INT DEFAULT 0,
	mailing_cost DOUBLE DEFAULT 0,
	insure_price_charge DOUBLE DEFAULT 0,
	mailing_balance_auditing_id INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE finance_mailing_balance (
	id INT AUTO_INCREMENT PRIMARY KEY,
	order_id INT,
	order_code VARCHAR(50),
	order_price DOUBLE DEFAULT 0,
	balance_status INT DEFAULT 0,
	stockout_datetime DATETIME,
	balance_check INT DEFAULT 0,
	packagenum VARCHAR(50),
	buy_mode INT DEFAULT 0,
	balance_type INT DEFAULT 0,
	balance_area INT DEFAULT 0,
	data_type INT DEFAULT 0,
	create_datetime DATETIME,
	mailing_balance_auditing_id INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- 财务
CREATE TABLE finance_product (
	id INT AUTO_INCREMENT PRIMARY KEY,
	product_id INT,
	price DOUBLE DEFAULT 0,
	notax_price DOUBLE DEFAULT 0,
	price_sum DOUBLE DEFAULT 0,
	notax_price_sum DOUBLE DEFAULT 0,
	count_sum INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE finance_stock_card (
	id INT AUTO_INCREMENT PRIMARY KEY,
	stock_type INT,
	stock_area INT,
	stock_id INT DEFAULT 0,
	code VARCHAR(50),
	card_type INT,
	create_datetime DATETIME,
	stock_in_count INT DEFAULT 0,
	stock_in_price_sum DOUBLE DEFAULT 0,
	stock_all_type INT DEFAULT 0,
	stock_all_area INT DEFAULT 0,
	current_stock INT DEFAULT 0,
	all_stock INT DEFAULT 0,
	stock_price DOUBLE DEFAULT 0,
	all_stock_price_sum DOUBLE DEFAULT 0,
	product_id INT,
	type INT,
	tax DOUBLE DEFAULT 0,
	stock_batch_code VARCHAR(50),
	balance_mode INT DEFAULT 0,
	supplier_id INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE finance_buy_pay (
	id INT AUTO_INCREMENT PRIMARY KEY,
	bills_num_code VARCHAR(50),
	supplier_id INT DEFAULT 0,
	buy_order_code VARCHAR(50),
	money DOUBLE DEFAULT 0,
	create_datetime DATETIME,
	type INT DEFAULT 0,
	apply_type INT DEFAULT 0,
	pay_mode INT DEFAULT 0,
	pay_source INT DEFAULT 0,
	adjust_code VARCHAR(50),
	tax_point DOUBLE DEFAULT 0,
	balance_mode INT DEFAULT 0,
	carriage DOUBLE DEFAULT 0,
	product_line_id INT DEFAULT 0,
	tax DOUBLE DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE finance_buy_product (
	id INT AUTO_INCREMENT PRIMARY KEY,
	product_id INT,
	type INT DEFAULT 0,
	product_count INT DEFAULT 0,
	create_datetime DATETIME,
	supplier_id INT DEFAULT 0,
	product_price DOUBLE DEFAULT 0,
	bills_num_code VARCHAR(50),
	buy_order_code VARCHAR(50),
	adjust_code VARCHAR(50),
	tax_point DOUBLE DEFAULT 0,
	balance_mode INT DEFAULT 0,
	product_line_id INT DEFAULT 0,
	tax DOUBLE DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE finance_sell (
	id INT AUTO_INCREMENT PRIMARY KEY,
	order_id INT,
	code VARCHAR(50),
	price DOUBLE DEFAULT 0,
	carriage DOUBLE DEFAULT 0,
	charge DOUBLE DEFAULT 0,
	buy_mode INT DEFAULT 0,
	pay_mode INT DEFAULT 0,
	deliver_type INT DEFAULT 0,
	create_datetime DATETIME,
	packagenum VARCHAR(50),
	adjust_code VARCHAR(50),
	data_type INT DEFAULT 0,
	addr_sub1 INT DEFAULT 0,
	addr_sub2 INT DEFAULT 0,
	addr_sub3 INT DEFAULT 0,
	count INT DEFAULT 0,
	order_type_id INT DEFAULT 0,
	stock_area INT DEFAULT 0,
	back_stock_area INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE finance_sell_product (
	id INT AUTO_INCREMENT PRIMARY KEY,
	finance_sell_id INT,
	order_id INT,
	adjust_code VARCHAR(50),
	product_id INT,
	buy_count INT DEFAULT 0,
	price DOUBLE DEFAULT 0,
	dprice DOUBLE DEFAULT 0,
	price5 DOUBLE DEFAULT 0,
	product_line INT DEFAULT 0,
	parent_id1 INT DEFAULT 0,
	parent_id2 INT DEFAULT 0,
	parent_id3 INT DEFAULT 0,
	create_datetime DATETIME,
	data_type INT DEFAULT 0,
	balance_mode INT DEFAULT 0,
	supplier_id INT DEFAULT 0,
	notax_price DOUBLE DEFAULT 0,
	tax DOUBLE DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- 代销
CREATE TABLE sell_agent_buy_stockin (
	id VARCHAR(32) PRIMARY KEY,
	code VARCHAR(50),
	outside_code VARCHAR(50),
	type INT DEFAULT 0,
	create_time DATETIME,
	money DOUBLE DEFAULT 0,
	order_id INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE sell_agent_buy_stockin_product (
	id VARCHAR(32) PRIMARY KEY,
	sell_agent_buy_stockin_id VARCHAR(32),
	product_id INT,
	product_code VARCHAR(50),
	count INT DEFAULT 0,
	money DOUBLE DEFAULT 0,
	price DOUBLE DEFAULT 0,
	supplier_id INT DEFAULT 0,
	batch_code VARCHAR(50),
	product_line_id INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE sell_agent_buy_return (
	id VARCHAR(32) PRIMARY KEY,
	code VARCHAR(50),
	outside_code VARCHAR(50),
	money DOUBLE DEFAULT 0,
	create_time DATETIME,
	type INT DEFAULT 0,
	order_id INT DEFAULT 0,
	after_sale_order_id INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE sell_agent_buy_return_product (
	id VARCHAR(32) PRIMARY KEY,
	sell_agent_buyreturn_id VARCHAR(32),
	product_id INT,
	product_code VARCHAR(50),
	count INT DEFAULT 0,
	money DOUBLE DEFAULT 0,
	price DOUBLE DEFAULT 0,
	type INT DEFAULT 0,
	supplier_id INT DEFAULT 0,
	product_line_id INT DEFAULT 0,
	batch_code VARCHAR(50)
) DEFAULT CHARSET=utf8mb4;
