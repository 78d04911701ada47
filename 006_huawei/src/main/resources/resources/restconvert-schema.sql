-- REST converter database (restconvert.db, SQLite): the tables and columns of the DAOs in
-- com.huawei.rest.data.dao (BaseDao maps a field fooBar to the column foo_bar), and the rows the
-- code expects: the system_config row with id 0 and the one alarm_query_info row.
-- Applied at every start (spring.sql.init); a table or row that is already there is kept.

CREATE TABLE IF NOT EXISTS system_config (
    id INTEGER PRIMARY KEY,
    cluster_id TEXT,
    system_switch TEXT,
    alarm_on TEXT,
    dsmp_url TEXT,
    alarm_url TEXT,
    cluster_name TEXT,
    area_code TEXT,
    storage_url TEXT,
    third_party_switch TEXT,
    float_ip TEXT,
    cloud_id TEXT,
    storage_key_id TEXT,
    storage_key TEXT,
    storage_username TEXT,
    storage_password TEXT,
    file_system_name TEXT,
    file_system_id TEXT
);

CREATE TABLE IF NOT EXISTS node_config (
    node_id TEXT,
    node_ip TEXT,
    name TEXT,
    slot_model TEXT,
    slot_type TEXT,
    start_time TEXT,
    total_used INTEGER,
    total_kicked INTEGER,
    data_unit_count TEXT,
    is_exit_platform TEXT,
    data_unit_id TEXT,
    cpu_usage TEXT,
    total_memory TEXT,
    free_memory TEXT,
    bytes_in TEXT,
    bytes_out TEXT
);

CREATE TABLE IF NOT EXISTS system_share_config (
    id INTEGER PRIMARY KEY,
    name TEXT,
    mnt_dir TEXT,
    share_type TEXT,
    share_name TEXT,
    share_id TEXT,
    quota_id TEXT,
    group_name TEXT
);

CREATE TABLE IF NOT EXISTS alarm_query_info (
    last_query_end_time INTEGER
);

CREATE TABLE IF NOT EXISTS alarm_recode (
    storage_sequence INTEGER,
    fufu_alarm_id TEXT
);

-- the row ConfigServiceImpl.resetSystemConfig writes
INSERT OR IGNORE INTO system_config (id, storage_username) VALUES (0, 'ges_user');

INSERT INTO alarm_query_info (last_query_end_time)
    SELECT 0 WHERE NOT EXISTS (SELECT 1 FROM alarm_query_info);
