-- The host's tables as they are before the plugin ran.
DROP TABLE IF EXISTS `emulator_texts`;
CREATE TABLE `emulator_texts` (`key` VARCHAR(50) NOT NULL PRIMARY KEY, `value` VARCHAR(512) NOT NULL);
DROP TABLE IF EXISTS `permissions`;
CREATE TABLE `permissions` (`id` INT NOT NULL PRIMARY KEY, `rank_name` VARCHAR(25) NOT NULL);
INSERT INTO `permissions` (`id`, `rank_name`) VALUES (1, 'user'), (7, 'admin');
