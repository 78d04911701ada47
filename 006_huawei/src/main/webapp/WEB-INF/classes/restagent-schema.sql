-- Tables of the rest agent (SQLite), made at start-up when missing.
-- task: the permission setting tasks (AuthorityMapper); time in epoch milliseconds.
CREATE TABLE IF NOT EXISTS task (
    id            TEXT PRIMARY KEY,
    status        TEXT,
    description   TEXT,
    progress      TEXT,
    time          INTEGER,
    error_code    TEXT,
    error_message TEXT
);
-- user: users by id (UserMapper).
CREATE TABLE IF NOT EXISTS user (
    id       TEXT PRIMARY KEY,
    username TEXT,
    password TEXT
);
