INSERT INTO NIS_ITEMS (type_id, name) VALUES (1, 'robot');
