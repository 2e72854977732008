-- Applied to the recalls database before the program first builds its tables there (README, .ci/run).
-- Tables that the given SQL fills by position: their columns in the order of those inserts
-- (EventLogger: emailevents; LeadController: campaignassignment), where the mappings alone would
-- give another order. The program's mappings add the rest (keys, later columns).
create table if not exists emailevents (id bigint primary key, email varchar(255), emailtype varchar(255),
  eventdate timestamp, opened timestamp, sent boolean not null, emailurl varchar(1000), description varchar(255));
create table if not exists campaignassignment (id bigint primary key, confirmationnumber varchar(255),
  leadsent timestamp, sendon timestamp, sentto varchar(255), leadrecipientcampaign_id bigint, lead_id bigint);
-- The user table of the warranty application that the change history of agents and agencies
-- (dto/agents/LazyFieldChangeEvent) joins beside the program's own users; no entity maps it.
create table if not exists rwsusers (id bigint primary key, username varchar(255));
-- The two lock rows that the image-entry and recall-review pages and the search job take by their fixed
-- ids (ApplianceImageEntry, RapidRelease); the table is the one ImageEntryLock maps.
create table if not exists imageentrylock (id bigint primary key, lockedappliances varchar(2000));
insert into imageentrylock (id, lockedappliances) values (53554144, ''), (744351146, '') on conflict (id) do nothing;
-- The claim numbers of new claims (employees claims CreateClaim.getClaimNumber).
create sequence if not exists claimnumber;
-- The appliance details that a homeowner is asked to send again, one row an appliance, and what the
-- resubmit page (ApplianceResubmit) shows and stores; no entity maps it.
create table if not exists appliance_capture_retry (appliance_id bigint primary key, updated_appliance_brand varchar(255),
  updated_appliance_nameofproduct varchar(255), updated_appliance_modelnumber varchar(255), updated_appliance_serialnumber varchar(255));
