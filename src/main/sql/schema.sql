-- Database schema of the billing server (MariaDB / MySQL dialect) with the seed rows its jobs need.
-- Load into an empty database: mysql -uroot -h127.0.0.1 DBNAME < src/main/sql/schema.sql
-- Tables the code creates itself at run time are not here: query_log_YYYYMM, source_data_YYYYMM,
-- data_log_<mid>_<yyyyMMdd>, data_log_error_YYYYMM (and the monthly contract_data_ tables).
-- Column order matters where the code uses positional INSERTs or reads SELECT * by index.
SET NAMES utf8mb4;
ALTER DATABASE CHARACTER SET utf8mb4;

-- users, groups and rights (ATree, admin)
DROP TABLE IF EXISTS user;
CREATE TABLE user ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, login varchar(50) NOT NULL DEFAULT '', name varchar(100) NOT NULL DEFAULT '',
	descr varchar(255) NOT NULL DEFAULT '', pswd varchar(64) NULL, laf varchar(255) NOT NULL DEFAULT '', dt datetime NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS user_group;
CREATE TABLE user_group ( gr_code int NOT NULL AUTO_INCREMENT PRIMARY KEY, gr_name varchar(100) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
DROP TABLE IF EXISTS user_group_entry;
CREATE TABLE user_group_entry ( gr_code int NOT NULL, parent_gr_code int NOT NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS user_group_access;
CREATE TABLE user_group_access ( gr_code int NOT NULL, ma_id int NOT NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS user_user_access;
CREATE TABLE user_user_access ( user_id int NOT NULL, ma_id int NOT NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS user_group_member;
CREATE TABLE user_group_member ( user_id int NOT NULL, gr_code int NOT NULL ) ENGINE=InnoDB;
-- type 1 = kernel action, 2 = action of an installed module
DROP TABLE IF EXISTS user_module_action;
CREATE TABLE user_module_action ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, module varchar(30) NOT NULL DEFAULT '', action varchar(50) NOT NULL DEFAULT '',
	description varchar(255) NOT NULL DEFAULT '', type tinyint NOT NULL DEFAULT 1 ) ENGINE=InnoDB;
DROP TABLE IF EXISTS table_pref;
CREATE TABLE table_pref ( table_id int NOT NULL, user_id int NOT NULL DEFAULT 0, column_id int NOT NULL DEFAULT 0, title varchar(100) NOT NULL DEFAULT '',
	w1 int NOT NULL DEFAULT 0, w2 int NOT NULL DEFAULT 0, w3 int NOT NULL DEFAULT 0, class varchar(100) NOT NULL DEFAULT '', editable tinyint NOT NULL DEFAULT 0 ) ENGINE=InnoDB;

-- server settings, modules, services
DROP TABLE IF EXISTS setup;
CREATE TABLE setup ( id int NOT NULL PRIMARY KEY, value varchar(255) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
DROP TABLE IF EXISTS installed_modules;
CREATE TABLE installed_modules ( name varchar(30) NOT NULL PRIMARY KEY, title varchar(100) NOT NULL DEFAULT '', pack_client varchar(255) NOT NULL DEFAULT '',
	pack_server varchar(255) NOT NULL DEFAULT '', version varchar(20) NOT NULL DEFAULT '', type varchar(20) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
DROP TABLE IF EXISTS module;
CREATE TABLE module ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(100) NOT NULL DEFAULT '', package_client varchar(255) NOT NULL DEFAULT '',
	package_server varchar(255) NOT NULL DEFAULT '', name varchar(30) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
DROP TABLE IF EXISTS module_config;
CREATE TABLE module_config ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, mid int NOT NULL DEFAULT 0, dt datetime NULL, title varchar(100) NOT NULL DEFAULT '',
	uid int NOT NULL DEFAULT 0, config text NOT NULL, active tinyint NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
DROP TABLE IF EXISTS service;
CREATE TABLE service ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(150) NOT NULL DEFAULT '', mid int NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
DROP TABLE IF EXISTS news;
CREATE TABLE news ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, dt date NULL, title varchar(255) NOT NULL DEFAULT '', txt text NOT NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS report_xsl_data;
CREATE TABLE report_xsl_data ( id int NOT NULL PRIMARY KEY, data mediumtext NOT NULL ) ENGINE=InnoDB;

-- scheduler (TaskExecuter); masks: mm 12 bits, dm 31, dw 7, hh 24, min 60
DROP TABLE IF EXISTS scheduled_class;
CREATE TABLE scheduled_class ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(255) NOT NULL DEFAULT '', class varchar(255) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
DROP TABLE IF EXISTS scheduled_tasks;
CREATE TABLE scheduled_tasks ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, mm int NOT NULL DEFAULT 0, dm int NOT NULL DEFAULT 0, dw int NOT NULL DEFAULT 0,
	hh int NOT NULL DEFAULT 0, min bigint NOT NULL DEFAULT 0, date1 date NULL, date2 date NULL, status tinyint NOT NULL DEFAULT 0,
	class_id int NOT NULL DEFAULT 0, prior tinyint NOT NULL DEFAULT 1, comment varchar(255) NOT NULL DEFAULT '', params text NOT NULL ) ENGINE=InnoDB;

-- directories (admin listDirectory modes, pairsFromTable: id and title first)
DROP TABLE IF EXISTS contract_payment_types;
CREATE TABLE contract_payment_types ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(150) NOT NULL DEFAULT '', flag tinyint NOT NULL DEFAULT 0,
	type tinyint NOT NULL DEFAULT 0, up int NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_charge_types;
CREATE TABLE contract_charge_types ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(150) NOT NULL DEFAULT '', flag tinyint NOT NULL DEFAULT 0,
	type tinyint NOT NULL DEFAULT 0, up int NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
DROP TABLE IF EXISTS mail_list;
CREATE TABLE mail_list ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(150) NOT NULL DEFAULT '', flag tinyint NOT NULL DEFAULT 0,
	type tinyint NOT NULL DEFAULT 0, up int NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
DROP TABLE IF EXISTS firm;
CREATE TABLE firm ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(150) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
DROP TABLE IF EXISTS address_city;
CREATE TABLE address_city ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(100) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
DROP TABLE IF EXISTS address_area;
CREATE TABLE address_area ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(100) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
DROP TABLE IF EXISTS address_street;
CREATE TABLE address_street ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(100) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
DROP TABLE IF EXISTS address_quarter;
CREATE TABLE address_quarter ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(100) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
DROP TABLE IF EXISTS address_house;
CREATE TABLE address_house ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, cityid int NOT NULL DEFAULT 0, areaid int NOT NULL DEFAULT 0,
	quarterid int NOT NULL DEFAULT 0, streetid int NOT NULL DEFAULT 0, house int NOT NULL DEFAULT 0, frac varchar(10) NOT NULL DEFAULT '',
	amount int NOT NULL DEFAULT 0, box_index varchar(10) NOT NULL DEFAULT '', dt date NULL, comment varchar(255) NOT NULL DEFAULT '' ) ENGINE=InnoDB;

-- contracts
-- gr: bit mask of contract_group ids; mode 0 credit, 1 debet; closesumma: credit limit
DROP TABLE IF EXISTS contract;
CREATE TABLE contract ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, gr bigint NOT NULL DEFAULT 0, title varchar(150) NOT NULL DEFAULT '',
	pswd varchar(64) NOT NULL DEFAULT '', date1 date NULL, date2 date NULL, mode tinyint NOT NULL DEFAULT 0, closesumma decimal(12,2) NOT NULL DEFAULT 0,
	comment varchar(255) NOT NULL DEFAULT '', del tinyint NOT NULL DEFAULT 0, pgid int NOT NULL DEFAULT 0, pfid int NOT NULL DEFAULT 0,
	fc tinyint NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
-- id = bit position in contract.gr (0..62); the slots are fixed, so they are seeded here and only updated
DROP TABLE IF EXISTS contract_group;
CREATE TABLE contract_group ( id int NOT NULL PRIMARY KEY, title varchar(150) NOT NULL DEFAULT '', enable tinyint NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
INSERT INTO contract_group ( id ) VALUES (0),(1),(2),(3),(4),(5),(6),(7),(8),(9),(10),(11),(12),(13),(14),(15),(16),(17),(18),(19),(20),(21),(22),(23),(24),(25),(26),(27),(28),(29),(30),(31),(32),(33),(34),(35),(36),(37),(38),(39),(40),(41),(42),(43),(44),(45),(46),(47),(48),(49),(50),(51),(52),(53),(54),(55),(56),(57),(58),(59),(60),(61),(62);
DROP TABLE IF EXISTS contract_service;
CREATE TABLE contract_service ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, cid int NOT NULL, sid int NOT NULL, date1 date NULL, date2 date NULL,
	comment varchar(255) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_tariff;
CREATE TABLE contract_tariff ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, cid int NOT NULL, tpid int NOT NULL, date1 date NULL, date2 date NULL,
	comment varchar(255) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
-- exactly these columns in this order (INSERT ... VALUES of 7 and of 5); balance = summa1 (carried in) + summa2 (payments) - summa3 (accounts) - summa4 (charges)
DROP TABLE IF EXISTS contract_balance;
CREATE TABLE contract_balance ( yy int NOT NULL, mm int NOT NULL, cid int NOT NULL, summa1 decimal(14,4) NOT NULL DEFAULT 0,
	summa2 decimal(14,4) NOT NULL DEFAULT 0, summa3 decimal(14,4) NOT NULL DEFAULT 0, summa4 decimal(14,4) NOT NULL DEFAULT 0, KEY cid_yy_mm ( cid, yy, mm ) ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_account;
CREATE TABLE contract_account ( yy int NOT NULL, mm int NOT NULL, cid int NOT NULL, sid int NOT NULL, summa decimal(14,4) NOT NULL DEFAULT 0,
	KEY cid_yy_mm ( cid, yy, mm ) ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_payment;
CREATE TABLE contract_payment ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, dt date NOT NULL, cid int NOT NULL, pt int NOT NULL DEFAULT 0,
	summa decimal(12,2) NOT NULL DEFAULT 0, comment varchar(255) NOT NULL DEFAULT '', KEY cid_dt ( cid, dt ) ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_charge;
CREATE TABLE contract_charge ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, dt date NOT NULL, cid int NOT NULL, pt int NOT NULL DEFAULT 0,
	summa decimal(12,2) NOT NULL DEFAULT 0, comment varchar(255) NOT NULL DEFAULT '', KEY cid_dt ( cid, dt ) ) ENGINE=InnoDB;
-- (cid, mid, status) in this order; status 2 = locked
DROP TABLE IF EXISTS contract_status;
CREATE TABLE contract_status ( cid int NOT NULL, mid int NOT NULL DEFAULT 0, status tinyint NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_status_log;
CREATE TABLE contract_status_log ( cid int NOT NULL ) ENGINE=InnoDB;
-- (id, cid, subject, comment, dt, uid) in this order
DROP TABLE IF EXISTS contract_comment;
CREATE TABLE contract_comment ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, cid int NOT NULL, subject varchar(255) NOT NULL DEFAULT '',
	comment text NOT NULL, dt datetime NULL, uid int NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
DROP TABLE IF EXISTS log_contract_limit;
CREATE TABLE log_contract_limit ( dt datetime NOT NULL, uid int NOT NULL DEFAULT 0, nvalue decimal(12,2) NOT NULL DEFAULT 0, cid int NOT NULL ) ENGINE=InnoDB;
-- (dt, uid, mode, cid) and (dt, uid, cid) in this order
DROP TABLE IF EXISTS log_contract_mode;
CREATE TABLE log_contract_mode ( dt datetime NOT NULL, uid int NOT NULL DEFAULT 0, mode tinyint NOT NULL DEFAULT 0, cid int NOT NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS log_contract_pswd;
CREATE TABLE log_contract_pswd ( dt datetime NOT NULL, uid int NOT NULL DEFAULT 0, cid int NOT NULL ) ENGINE=InnoDB;
-- ActionContractLimit reads SELECT * with getInt(2) as uid: uid is the second column
DROP TABLE IF EXISTS contract_limit_period;
CREATE TABLE contract_limit_period ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, uid int NOT NULL DEFAULT 0, cid int NOT NULL, dt date NOT NULL,
	value decimal(12,2) NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
-- legacy (non-monthly) tables of DataProcess
DROP TABLE IF EXISTS contract_data;
CREATE TABLE contract_data ( ymdh datetime NOT NULL, cid int NOT NULL, sid int NOT NULL, tpsid int NOT NULL DEFAULT 0, amount bigint NOT NULL DEFAULT 0,
	KEY cid_ymdh ( cid, ymdh ) ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_error;
CREATE TABLE contract_error ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, dt date NOT NULL, hh tinyint NOT NULL DEFAULT 0, cid int NOT NULL,
	msg_title varchar(100) NOT NULL DEFAULT '', msg_data text NOT NULL ) ENGINE=InnoDB;

-- contract parameters; pt: 1 text, 2 address, 3 email, 4 list of services. pid is read only by ParameterConvertor
DROP TABLE IF EXISTS contract_parameters_pref;
CREATE TABLE contract_parameters_pref ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, pt tinyint NOT NULL DEFAULT 1, title varchar(150) NOT NULL DEFAULT '',
	sort int NOT NULL DEFAULT 0, pid int NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
-- no id or title here: ActionServiceList selects unqualified id, title from a join with contract_parameters_pref
DROP TABLE IF EXISTS contract_parameter_group;
CREATE TABLE contract_parameter_group ( gid int NOT NULL, pid int NOT NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_parameter_group_name;
CREATE TABLE contract_parameter_group_name ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(150) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_parameter_type_1;
CREATE TABLE contract_parameter_type_1 ( cid int NOT NULL, pid int NOT NULL, val varchar(255) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
-- hid -> address_house.id; cityid .. box_index: the old address form that ConvertorAddress converts
DROP TABLE IF EXISTS contract_parameter_type_2;
CREATE TABLE contract_parameter_type_2 ( cid int NOT NULL, pid int NOT NULL, hid int NULL, pod int NOT NULL DEFAULT 0, floor int NOT NULL DEFAULT 0,
	flat int NOT NULL DEFAULT 0, address varchar(255) NOT NULL DEFAULT '', comment varchar(255) NOT NULL DEFAULT '', cityid int NULL, areaid int NULL,
	quarterid int NULL, streetid int NULL, house int NULL, frac varchar(10) NULL, box_index varchar(10) NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_parameter_type_3;
CREATE TABLE contract_parameter_type_3 ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, cid int NOT NULL, pid int NOT NULL, email varchar(100) NOT NULL DEFAULT '',
	name varchar(150) NOT NULL DEFAULT '', comment varchar(255) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
-- eid -> contract_parameter_type_3.id, mailid -> mail_list.id
DROP TABLE IF EXISTS contract_parameter_type_3_mail;
CREATE TABLE contract_parameter_type_3_mail ( eid int NOT NULL, mailid int NOT NULL ) ENGINE=InnoDB;
-- exactly (cid, pid, val1, val2) (INSERT ... VALUES of 4)
DROP TABLE IF EXISTS contract_parameter_type_4;
CREATE TABLE contract_parameter_type_4 ( cid int NOT NULL, pid int NOT NULL, val1 int NOT NULL DEFAULT 0, val2 int NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_parameter_type_4_directory;
CREATE TABLE contract_parameter_type_4_directory ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(150) NOT NULL DEFAULT '' ) ENGINE=InnoDB;

-- contract templates and deletion rules
DROP TABLE IF EXISTS contract_pattern;
CREATE TABLE contract_pattern ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(150) NOT NULL DEFAULT '', closesumma decimal(12,2) NOT NULL DEFAULT 0,
	tpid int NOT NULL DEFAULT 0, groups bigint NOT NULL DEFAULT 0, mode tinyint NOT NULL DEFAULT 0, pgid int NOT NULL DEFAULT 0, pfid int NOT NULL DEFAULT 0,
	fc tinyint NOT NULL DEFAULT 0, dtl int NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
-- exactly (pid, sid) (INSERT ... VALUES of 2)
DROP TABLE IF EXISTS contract_pattern_services;
CREATE TABLE contract_pattern_services ( pid int NOT NULL, sid int NOT NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_delete;
CREATE TABLE contract_delete ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, name varchar(150) NULL, date1 date NULL, date2 date NULL, param1 varchar(255) NULL,
	param2 varchar(255) NULL, comment text NULL, type_con int NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_delete_time;
CREATE TABLE contract_delete_time ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, name varchar(150) NULL, date1 date NULL, date2 date NULL, time int NULL,
	gr bigint NULL, comment text NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_delete_money;
CREATE TABLE contract_delete_money ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, name varchar(150) NULL, date1 date NULL, date2 date NULL, time int NULL,
	gr bigint NULL, comment text NULL, money decimal(12,2) NULL ) ENGINE=InnoDB;

-- mailing lists and user dispatches
-- mail_list_message.id is assigned by the code (max + 1); mail_temp.id -> mail_list_message.id, eid -> mail_list.id (0 = all)
DROP TABLE IF EXISTS mail_list_message;
CREATE TABLE mail_list_message ( id int NOT NULL PRIMARY KEY, subject varchar(255) NOT NULL DEFAULT '', text text NOT NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS mail_temp;
CREATE TABLE mail_temp ( id int NOT NULL, eid int NOT NULL DEFAULT 0, dt datetime NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS user_dispatch_reference;
CREATE TABLE user_dispatch_reference ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, mid int NOT NULL DEFAULT 0, module varchar(30) NOT NULL DEFAULT '',
	class_name varchar(255) NOT NULL DEFAULT '', web_action varchar(100) NOT NULL DEFAULT '', title varchar(255) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
-- type -> user_dispatch_reference.id
DROP TABLE IF EXISTS user_dispatch;
CREATE TABLE user_dispatch ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, cid int NOT NULL, mails text NOT NULL, type int NOT NULL DEFAULT 0,
	params text NOT NULL, title varchar(255) NOT NULL DEFAULT '', status tinyint NOT NULL DEFAULT 0 ) ENGINE=InnoDB;

-- tariffs
DROP TABLE IF EXISTS tariff_plan;
CREATE TABLE tariff_plan ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, title varchar(255) NOT NULL DEFAULT '' ) ENGINE=InnoDB;
DROP TABLE IF EXISTS tariff_service;
CREATE TABLE tariff_service ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, tpid int NOT NULL, sid int NOT NULL, cost decimal(16,6) NOT NULL DEFAULT 0,
	unit int NOT NULL DEFAULT 1, amount1 bigint NOT NULL DEFAULT 0, amount2 bigint NOT NULL DEFAULT 0, for_time tinyint NOT NULL DEFAULT 0,
	date1 date NULL, date2 date NULL, comment varchar(255) NOT NULL DEFAULT '', sort int NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
-- exactly (tsid, hh, dw, dm, mm) (INSERT ... VALUES of 5); bit masks, 0 = any
DROP TABLE IF EXISTS tariff_condition;
CREATE TABLE tariff_condition ( tsid int NOT NULL, hh int NOT NULL DEFAULT 0, dw int NOT NULL DEFAULT 0, dm int NOT NULL DEFAULT 0, mm int NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
DROP TABLE IF EXISTS tariff_tree;
CREATE TABLE tariff_tree ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, parent_tree int NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
DROP TABLE IF EXISTS tariff_tree_link;
CREATE TABLE tariff_tree_link ( tpid int NOT NULL, tree_id int NOT NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS contract_tree_link;
CREATE TABLE contract_tree_link ( cid int NOT NULL, tree_id int NOT NULL ) ENGINE=InnoDB;
-- lm: last change (ms)
DROP TABLE IF EXISTS module_tariff_tree;
CREATE TABLE module_tariff_tree ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, mid int NOT NULL, tree_id int NOT NULL, lm bigint NOT NULL DEFAULT 0,
	data mediumtext NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS mtree_node;
CREATE TABLE mtree_node ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, mtree_id int NOT NULL, parent_node int NOT NULL DEFAULT 0, type varchar(50) NOT NULL DEFAULT '',
	data text NOT NULL DEFAULT '', pos int NOT NULL DEFAULT 0 ) ENGINE=InnoDB;
DROP TABLE IF EXISTS tariff_tree_config;
CREATE TABLE tariff_tree_config ( module varchar(30) NOT NULL PRIMARY KEY, data mediumblob NOT NULL ) ENGINE=InnoDB;

-- data loading (DataLoader, TaskGenerator, load module)
-- the text columns and mid go into a Hashtable in DataLoader: no NULLs
DROP TABLE IF EXISTS source;
CREATE TABLE source ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, mid int NOT NULL DEFAULT 0, title varchar(100) NOT NULL DEFAULT '',
	comment varchar(255) NOT NULL DEFAULT '', source_type varchar(10) NOT NULL DEFAULT '', host_or_dir varchar(255) NOT NULL DEFAULT '',
	user varchar(50) NOT NULL DEFAULT '', pswd varchar(50) NOT NULL DEFAULT '', date1 date NULL, date2 date NULL ) ENGINE=InnoDB;
-- le: last attempt; a new task must compare as long ago
DROP TABLE IF EXISTS task_load;
CREATE TABLE task_load ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, dt datetime NOT NULL, param int NOT NULL, count int NOT NULL DEFAULT 0,
	le datetime NOT NULL DEFAULT '2000-01-01 00:00:00' ) ENGINE=InnoDB;
DROP TABLE IF EXISTS task_proccess;
CREATE TABLE task_proccess ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, mid int NOT NULL, dt datetime NOT NULL, param int NOT NULL DEFAULT 0,
	start_process_time datetime NULL ) ENGINE=InnoDB;

-- tables of the one-off utilities (ImportCards, DeleteIP)
DROP TABLE IF EXISTS card_data_1;
CREATE TABLE card_data_1 ( id int NOT NULL PRIMARY KEY, did int NOT NULL DEFAULT 0, d_date date NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS ip_user;
CREATE TABLE ip_user ( id int NOT NULL AUTO_INCREMENT PRIMARY KEY, date2 date NULL ) ENGINE=InnoDB;
DROP TABLE IF EXISTS ip_user_source;
CREATE TABLE ip_user_source ( aid int NOT NULL ) ENGINE=InnoDB;

-- seed rows
-- close date (dd.MM.yyyy as admin updateCloseDate writes it)
INSERT INTO setup ( id, value ) VALUES ( 1, '01.01.2000' );
-- admin / admin (pswd = Utils.getDigest( "admin" ))
INSERT INTO user ( id, login, name, descr, pswd, laf, dt ) VALUES ( 1, 'admin', 'Администратор', '', '21232f297a57a5a743894a0e4a801fc3', '', now() );
-- id 0 = "not set", joined by the house lists
SET @old_sql_mode = @@sql_mode;
SET SESSION sql_mode = CONCAT( @@sql_mode, ',NO_AUTO_VALUE_ON_ZERO' );
INSERT INTO address_area ( id, title ) VALUES ( 0, 'Не указан' );
INSERT INTO address_quarter ( id, title ) VALUES ( 0, 'Не указан' );
SET SESSION sql_mode = @old_sql_mode;
INSERT INTO scheduled_class ( title, class ) VALUES
( 'Генерация заданий загрузки и обработки', 'seltevo.billing.server.load.TaskGenerator' ),
( 'Рассылка сообщений по спискам', 'seltevo.billing.server.mail.MailSender' ),
( 'Рассылка подписок абонентов', 'seltevo.billing.server.mail.UserDispatchSender' ),
( 'Удаление договоров по правилам', 'seltevo.billing.server.contract.CleanerContract' ),
( 'Восстановление временных лимитов', 'seltevo.billing.server.contract.LimitRestorer' ),
( 'Пересчет балансов', 'seltevo.billing.server.BalanceProcess' );
INSERT INTO user_dispatch_reference ( mid, module, class_name, web_action, title ) VALUES
( 0, 'contract', 'seltevo.billing.server.contract.bean.DispatchBalance', 'DispatchBalance', 'Баланс договора' );
-- kernel actions (type 1) that the rights of users and groups refer to; action as the admin client sends it
INSERT INTO user_module_action ( module, action, description, type ) VALUES
( 'admin', 'userList', 'Список пользователей', 1 ),
( 'admin', 'userInfo', 'Данные пользователя', 1 ),
( 'admin', 'userUpdate', 'Изменение пользователя', 1 ),
( 'admin', 'deleteUser', 'Удаление пользователя', 1 ),
( 'admin', 'userDelete', 'Удаление пользователя (проверка)', 1 ),
( 'admin', 'getGroupList', 'Список групп пользователей', 1 ),
( 'admin', 'getGroupTitle', 'Название группы пользователей', 1 ),
( 'admin', 'updateGroupTitle', 'Изменение группы пользователей', 1 ),
( 'admin', 'deleteGroup', 'Удаление группы пользователей', 1 ),
( 'admin', 'getChildGroups', 'Вложенные группы', 1 ),
( 'admin', 'updateChildGroups', 'Изменение вложенных групп', 1 ),
( 'admin', 'getGroupActions', 'Права группы', 1 ),
( 'admin', 'updateGroupActions', 'Изменение прав группы', 1 ),
( 'admin', 'getUserActionsAndGroups', 'Права и группы пользователя', 1 ),
( 'admin', 'updateUserActionsAndGroups', 'Изменение прав и групп пользователя', 1 ),
( 'admin', 'moduleAct', 'Список действий модулей', 1 ),
( 'admin', 'showUserRulesAndLinks', 'Просмотр прав пользователей', 1 ),
( 'admin', 'getGroupInfo', 'Группы договоров', 1 ),
( 'admin', 'getContractGroupList', 'Список групп договоров', 1 ),
( 'admin', 'updateContractGroup', 'Изменение группы договоров', 1 ),
( 'admin', 'listDirectory', 'Справочник', 1 ),
( 'admin', 'updateDirectoryItem', 'Изменение записи справочника', 1 ),
( 'admin', 'deleteDirectoryItem', 'Удаление записи справочника', 1 ),
( 'admin', 'pairsFromTable', 'Пары код-название таблицы', 1 ),
( 'admin', 'getAddressInfo', 'Адресные справочники', 1 ),
( 'admin', 'getAddressHouse', 'Список домов', 1 ),
( 'admin', 'filterAddressHouse', 'Поиск домов', 1 ),
( 'admin', 'updateAddressHouse', 'Изменение дома', 1 ),
( 'admin', 'deleteAddressHouse', 'Удаление дома', 1 ),
( 'admin', 'contractParameters', 'Параметры договора', 1 ),
( 'admin', 'contractParameter', 'Параметр договора', 1 ),
( 'admin', 'updateContractParameter', 'Изменение параметра договора', 1 ),
( 'admin', 'deleteContractParameter', 'Удаление параметра договора', 1 ),
( 'admin', 'moveUp', 'Параметр выше', 1 ),
( 'admin', 'moveDown', 'Параметр ниже', 1 ),
( 'admin', 'updateContractParamGroup', 'Изменение группы параметров', 1 ),
( 'admin', 'showScheduledTask', 'Планировщик заданий', 1 ),
( 'admin', 'getScheduledTaskInfo', 'Задание планировщика', 1 ),
( 'admin', 'updateScheduledTask', 'Изменение задания планировщика', 1 ),
( 'admin', 'deleteScheduledTask', 'Удаление задания планировщика', 1 ),
( 'admin', 'parameters', 'Параметры сервера', 1 ),
( 'admin', 'updateCloseDate', 'Закрытие периода', 1 ),
( 'admin', 'menuAndToolBar', 'Меню и панель инструментов', 1 ),
( 'admin', 'getImage', 'Изображение', 1 ),
( 'admin', 'logViewer', 'Журнал запросов', 1 ),
( 'admin', 'findQueryLog', 'Поиск в журнале запросов', 1 ),
( 'service', 'modules', 'Список модулей', 1 ),
( 'service', 'module', 'Модуль', 1 ),
( 'service', 'getModules', 'Модули', 1 ),
( 'service', 'getModuleInfo', 'Данные модуля', 1 ),
( 'service', 'updateModule', 'Изменение модуля', 1 ),
( 'service', 'deleteModule', 'Удаление модуля', 1 ),
( 'service', 'moduleInfo', 'Конфигурации модуля', 1 ),
( 'service', 'getModuleConfig', 'Конфигурация модуля', 1 ),
( 'service', 'updateModuleConfig', 'Изменение конфигурации модуля', 1 ),
( 'service', 'setModuleConfig', 'Выбор активной конфигурации', 1 ),
( 'service', 'deleteModuleConfig', 'Удаление конфигурации модуля', 1 ),
( 'service', 'getServices', 'Услуги модуля', 1 ),
( 'service', 'getServiceList', 'Список услуг', 1 ),
( 'service', 'service', 'Услуга', 1 ),
( 'service', 'updateService', 'Изменение услуги', 1 ),
( 'service', 'copyService', 'Копирование услуги', 1 ),
( 'service', 'deleteService', 'Удаление услуги', 1 ),
( 'service', 'errorLogList', 'Журнал ошибок', 1 ),
( 'service', 'errorLogMsg', 'Сообщение журнала ошибок', 1 ),
( 'news', 'listNews', 'Список новостей', 1 ),
( 'news', 'newsInfo', 'Новость', 1 ),
( 'news', 'updateNewsInfo', 'Изменение новости', 1 ),
( 'news', 'deleteNewsInfo', 'Удаление новости', 1 ),
( 'installer', 'getInstalledModules', 'Установленные модули', 1 ),
( 'contract', 'filterContract', 'Фильтр договоров', 1 ),
( 'contract', 'findContract', 'Поиск договоров', 1 ),
( 'contract', 'openContract', 'Открытие договора', 1 ),
( 'contract', 'listGroups', 'Группы договоров', 1 ),
( 'contract', 'contractInfo', 'Карточка договора', 1 ),
( 'contract', 'contractTitleAndComment', 'Номер и комментарий договора', 1 ),
( 'contract', 'updateContractTitleAndComment', 'Изменение номера и комментария', 1 ),
( 'contract', 'updateContractDate1', 'Изменение даты начала', 1 ),
( 'contract', 'updateContractDate2', 'Изменение даты окончания', 1 ),
( 'contract', 'setDelContract', 'Пометка договора на удаление', 1 ),
( 'contract', 'setFcContract', 'Тип лица договора', 1 ),
( 'contract', 'setFrContract', 'Фирма договора', 1 ),
( 'contract', 'setGrContract', 'Группа параметров договора', 1 ),
( 'contract', 'getPackageName', 'Пакет клиента модуля', 1 ),
( 'contract', 'moduleServices', 'Услуги модуля договора', 1 ),
( 'contract', 'newContract', 'Новый договор', 1 ),
( 'contract', 'closeContract', 'Закрытие договора', 1 ),
( 'contract', 'deleteContract', 'Удаление договора', 1 ),
( 'contract', 'archiveInfo', 'Архив договоров', 1 ),
( 'contract', 'archiveRestore', 'Восстановление договора из архива', 1 ),
( 'contract', 'contractGroup', 'Группы договора', 1 ),
( 'contract', 'updateContractGroup', 'Добавление группы договора', 1 ),
( 'contract', 'clearContractGroup', 'Снятие группы договора', 1 ),
( 'contract', 'getPatternList', 'Список шаблонов', 1 ),
( 'contract', 'getPatternInfo', 'Шаблон договора', 1 ),
( 'contract', 'showPattern', 'Редактор шаблона', 1 ),
( 'contract', 'updateContractPattern', 'Изменение шаблона', 1 ),
( 'contract', 'deleteContractPattern', 'Удаление шаблона', 1 ),
( 'contract', 'contractPayment', 'Платеж', 1 ),
( 'contract', 'contractPayments', 'Платежи', 1 ),
( 'contract', 'updateContractPayment', 'Изменение платежа', 1 ),
( 'contract', 'deleteContractPayment', 'Удаление платежа', 1 ),
( 'contract', 'contractCharge', 'Расход', 1 ),
( 'contract', 'contractCharges', 'Расходы', 1 ),
( 'contract', 'updateContractCharge', 'Изменение расхода', 1 ),
( 'contract', 'deleteContractCharge', 'Удаление расхода', 1 ),
( 'contract', 'contractBalance', 'Баланс договора', 1 ),
( 'contract', 'contractAccounts', 'Наработка договора', 1 ),
( 'contract', 'contractBalanceAll', 'Сводный баланс', 1 ),
( 'contract', 'contractService', 'Услуга договора', 1 ),
( 'contract', 'contractServices', 'Услуги договора', 1 ),
( 'contract', 'updateContractService', 'Изменение услуги договора', 1 ),
( 'contract', 'deleteContractService', 'Удаление услуги договора', 1 ),
( 'contract', 'contractTariffPlan', 'Тарифный план договора', 1 ),
( 'contract', 'contractTariffPlans', 'Тарифные планы договора', 1 ),
( 'contract', 'updateContractTariffPlan', 'Изменение тарифного плана договора', 1 ),
( 'contract', 'deleteContractTariffPlan', 'Удаление тарифного плана договора', 1 ),
( 'contract', 'contractLimit', 'Лимит договора', 1 ),
( 'contract', 'updateContractLimit', 'Изменение лимита', 1 ),
( 'contract', 'updateContractLimitPeriod', 'Временное изменение лимита', 1 ),
( 'contract', 'contractMode', 'Режим баланса', 1 ),
( 'contract', 'updateContractMode', 'Изменение режима баланса', 1 ),
( 'contract', 'contractPassword', 'Пароль договора', 1 ),
( 'contract', 'updateContractPassword', 'Изменение пароля договора', 1 ),
( 'contract', 'contractMemo', 'Примечания договора', 1 ),
( 'contract', 'getContractMemo', 'Примечание', 1 ),
( 'contract', 'updateContractMemo', 'Изменение примечания', 1 ),
( 'contract', 'deleteContractMemo', 'Удаление примечания', 1 ),
( 'contract', 'contractParameters', 'Параметры договора', 1 ),
( 'contract', 'updateParameterType1', 'Изменение текстового параметра', 1 ),
( 'contract', 'addressInfo', 'Адрес', 1 ),
( 'contract', 'getArea', 'Район и квартал дома', 1 ),
( 'contract', 'updateAddressInfo', 'Изменение адреса', 1 ),
( 'contract', 'emailInfo', 'E-mail', 1 ),
( 'contract', 'getEmailInfo', 'Списки рассылки E-mail', 1 ),
( 'contract', 'updateEmailInfo', 'Изменение E-mail', 1 ),
( 'contract', 'serviceList', 'Параметр-список услуг', 1 ),
( 'contract', 'updateServiceInfo', 'Изменение параметра-списка', 1 ),
( 'contract', 'getEmailTree', 'Дерево списков рассылки', 1 ),
( 'contract', 'getEmailTemp', 'Сообщения рассылки', 1 ),
( 'contract', 'updateMailTemp', 'Изменение сообщения рассылки', 1 ),
( 'contract', 'deleteEmailTemp', 'Удаление сообщения рассылки', 1 ),
( 'contract', 'deleteRule', 'Правила удаления договоров', 1 ),
( 'contract', 'copyRule', 'Копирование правила', 1 ),
( 'contract', 'updateDeleteContract', 'Изменение правила', 1 ),
( 'contract', 'deleteRuleContract', 'Удаление правила', 1 ),
( 'contract', 'moveRule', 'Перенос правила', 1 ),
( 'contract', 'deleteContractRule', 'Удаление всех правил', 1 ),
( 'contract', 'getRuleTime', 'Правила по времени', 1 ),
( 'contract', 'copyRuleTime', 'Копирование правила по времени', 1 ),
( 'contract', 'updateDeleteTime', 'Изменение правила по времени', 1 ),
( 'contract', 'deleteRuleTime', 'Удаление правила по времени', 1 ),
( 'contract', 'moveRuleTime', 'Перенос правила по времени', 1 ),
( 'contract', 'getRuleMoney', 'Правила по балансу', 1 ),
( 'contract', 'copyRuleMoney', 'Копирование правила по балансу', 1 ),
( 'contract', 'updateDeleteMoney', 'Изменение правила по балансу', 1 ),
( 'contract', 'deleteRuleMoney', 'Удаление правила по балансу', 1 ),
( 'contract', 'moveRuleMoney', 'Перенос правила по балансу', 1 ),
( 'tariff', 'listTariffPlans', 'Тарифные планы', 1 ),
( 'tariff', 'tariffPlanInfo', 'Тарифный план', 1 ),
( 'tariff', 'addTariffPlan', 'Новый тарифный план', 1 ),
( 'tariff', 'copyTariffPlan', 'Копирование тарифного плана', 1 ),
( 'tariff', 'updateTariffPlanName', 'Изменение названия тарифного плана', 1 ),
( 'tariff', 'deleteTariffPlan', 'Удаление тарифного плана', 1 ),
( 'tariff', 'listServicesTariffPlan', 'Услуги тарифного плана', 1 ),
( 'tariff', 'serviceInfo', 'Цена услуги', 1 ),
( 'tariff', 'updateService', 'Изменение цены услуги', 1 ),
( 'tariff', 'copyService', 'Копирование цены услуги', 1 ),
( 'tariff', 'deleteService', 'Удаление цены услуги', 1 ),
( 'tariff', 'tariffTreeManager', 'Деревья тарифов', 1 ),
( 'tariff', 'getMtree', 'Дерево тарифа модуля', 1 ),
( 'tariff', 'modifTariffNode', 'Изменение узла дерева', 1 ),
( 'tariff', 'getModuleTariffConfig', 'Типы узлов модуля', 1 ),
( 'tariff', 'saveModuleTariffTree', 'Сохранение дерева модуля', 1 ),
( 'load', 'sourceList', 'Список источников', 1 ),
( 'load', 'sourceInfo', 'Источники модуля', 1 ),
( 'load', 'getSource', 'Источник', 1 ),
( 'load', 'updateSource', 'Изменение источника', 1 ),
( 'load', 'deleteSource', 'Удаление источника', 1 ),
( 'load', 'sourceManagerInfo', 'Состояние загрузки', 1 ),
( 'load', 'addLoadTasks', 'Задания загрузки', 1 ),
( 'load', 'addLoadTasksAll', 'Задания загрузки всех источников', 1 ),
( 'load', 'deleteLoadTasks', 'Удаление заданий загрузки', 1 ),
( 'load', 'deleteLoadTasksAll', 'Удаление заданий загрузки всех источников', 1 ),
( 'load', 'addProcessTasks', 'Задания обработки', 1 ),
( 'load', 'addProcessTasksAll', 'Задания обработки всех источников', 1 ),
( 'load', 'deleteProccessTasks', 'Удаление заданий обработки', 1 ),
( 'load', 'deleteProccessTasksAll', 'Удаление заданий обработки всех источников', 1 ),
( 'load', 'addLabel', 'Установка метки', 1 ),
( 'load', 'deleteLabel', 'Снятие метки', 1 );
