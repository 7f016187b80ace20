-- Patch run by PatchRunner on a current database (schema version 12), one statement per line.
-- Holds no schema change at present: it selects the catalog and records the current version.
USE feelingbetter;
UPDATE feelingversion SET version = 12;
