-- The user table of the warranty application that the change history of agents and agencies
-- (dto/agents/LazyFieldChangeEvent) joins beside the program's own users; no entity maps it.
create table if not exists rwsusers (id bigint primary key, username varchar(255));
