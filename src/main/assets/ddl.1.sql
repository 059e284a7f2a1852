-- Memoires database schema (complete as of version 9).
-- Read by MemoProvider.DatabaseHelper: one statement per ';', '--' lines are skipped,
-- a CREATE TRIGGER runs up to its 'END;' (so triggers come last in this file).

-- Memories. header/note/emotion hold encrypted text; data1 = flow (flow.created),
-- data2 = commented memo id, data3/data4 = latitude/longitude x 1E6, data5 = altitude.
CREATE TABLE memo (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	header TEXT,
	note TEXT,
	created INTEGER,
	modified INTEGER,
	emotion TEXT,
	private INTEGER,
	tags TEXT,
	address TEXT,
	locality TEXT,
	location TEXT,
	data1 INTEGER,
	data2 INTEGER,
	data3 INTEGER,
	data4 INTEGER,
	data5 REAL,
	remote_id TEXT,
	remote_etag TEXT,
	remote_updated INTEGER,
	weather TEXT,
	uuid INTEGER,
	people TEXT,
	track TEXT
);
CREATE INDEX memo_created_idx ON memo (created);
CREATE INDEX memo_uuid_idx ON memo (uuid);
CREATE INDEX memo_flow_idx ON memo (data1);

-- Images and recordings of a memo. data1/data2 = width/height (audio: length/size),
-- data3 = remote url, data4 = encrypted description, data5/data6 = remote id/etag,
-- data7 = modified, data8 = rotation in degrees.
CREATE TABLE attachement (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	memo_id INTEGER NOT NULL,
	mime TEXT,
	uri TEXT,
	data1 INTEGER,
	data2 INTEGER,
	data3 TEXT,
	data4 TEXT,
	data5 TEXT,
	data6 TEXT,
	data7 INTEGER,
	data8 INTEGER
);
CREATE INDEX attachement_memo_idx ON attachement (memo_id);

CREATE TABLE tag (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	name TEXT NOT NULL UNIQUE
);

-- Flows of thoughts; memo.data1 refers to flow.created.
CREATE TABLE flow (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	name TEXT,
	created INTEGER,
	modified INTEGER,
	remote_id TEXT,
	remote_etag TEXT,
	remote_updated INTEGER
);

-- pvalue is rebuilt through the String constructor of the class named in ptype.
CREATE TABLE properties (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	pname TEXT NOT NULL UNIQUE,
	pvalue TEXT,
	ptype TEXT
);

-- Sync instructions and export history. operation: 1 = delete remotely, 2 = view, 3 = insert;
-- data4 = status, data5 = mime, data6 = links, data7 = url.
CREATE TABLE extra (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	operation INTEGER,
	sync_target TEXT,
	sync_etag TEXT,
	sync_update INTEGER,
	title TEXT,
	data4 INTEGER,
	data5 TEXT,
	data6 TEXT,
	data7 TEXT
);
CREATE INDEX extra_target_idx ON extra (sync_target);

-- An attachment needs an existing memo (the provider reports a failed insert as a missing memo).
CREATE TRIGGER attachement_memo_insert BEFORE INSERT ON attachement
FOR EACH ROW WHEN NOT EXISTS (SELECT 1 FROM memo WHERE _id = NEW.memo_id)
BEGIN
	SELECT RAISE(ABORT, 'memo does not exist');
END;
