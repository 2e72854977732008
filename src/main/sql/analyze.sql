-- statistics refresh run by EmailController (setting analyze.sql)
ANALYZE;
