-- The user table of the warranty application that the change history of agents and agencies
-- (dto/agents/LazyFieldChangeEvent) joins beside the program's own users; no entity maps it.
create table if not exists rwsusers (id bigint primary key, username varchar(255));
-- The two lock rows that the image-entry and recall-review pages and the search job take by their fixed
-- ids (ApplianceImageEntry, RapidRelease); the table is the one ImageEntryLock maps.
create table if not exists imageentrylock (id bigint primary key, lockedappliances varchar(2000));
insert into imageentrylock (id, lockedappliances) values (53554144, ''), (744351146, '') on conflict (id) do nothing;
