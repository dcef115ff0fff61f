INSERT INTO NIS_TYPES (id, name) VALUES (1, 'device'), (2, 'metric');
