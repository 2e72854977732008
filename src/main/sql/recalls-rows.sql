-- Applied to the recalls database once the program has built its tables there (README): the rows
-- that the code reads by fixed id. Each is inserted only when its id is free.
-- The companies that agents' concierge requests (agents RequestConciergeCall) and the US Inspect
-- lead sheets (admin UploadUSInspectLeads) are filed under.
insert into billablegroups (dtype, id, companyname, contactname, phonenumber, email, accounttype, accountstatus, signupdate, radius,
  radiusunit, referredbyid, tier, ashi, cmi, distributor, eandoprogram, facebookposting, fpfs, internachi, kencompton, mic, nahi, ohai, oneononecomplete,
  poweruserconference2013, radalink, rtterritoryholder, webhosting)
values ('BillableGroup', 127317987, 'Agent Concierge', 'Concierge', '8005550101', 'concierge@company.example', 0, 0, now(), 50, 'mi', 0, 0,
  false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false),
  ('BillableGroup', 46193480, 'US Inspect', 'US Inspect', '8005550102', 'usinspect@company.example', 0, 0, now(), 50, 'mi', 0, 0,
  false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false)
on conflict (id) do nothing;
-- The user that every product sale of the lead status reports is credited to (admin/leads
-- UploadLeadStatusReports), no login. The id sequence is moved past the largest id seeded in this file (the OCC
-- contractor's), so that no new row is given one of them.
insert into users (id, username, role, active, firstname, lastname, handlesinspectors, handlestechnicians,
  internationalcalls, opener, closer, newleadsperday)
values (1161, 'leadsales', 'employee', false, 'Lead', 'Sales', false, false, false, 0, 0, 0)
on conflict (id) do nothing;
select setval('hibernate_sequence', 494234662) where (select last_value from hibernate_sequence) < 494234662;
-- The lead products of those reports, by the keys of UploadLeadStatusReports.getProductMapping.
insert into leadproducts (id, productname, producttype, active, closefactor, cost, inspectorcommission, rwscommission)
values (122700301, 'TV - DIRECTV', 'TV', true, 1, 0, 0, 0), (152264814, 'Internet', 'Internet', true, 1, 0, 0, 0),
  (152264929, 'Cable', 'TV', true, 1, 0, 0, 0), (152264958, 'Phone', 'Phone', true, 1, 0, 0, 0),
  (128901100, 'Alarm', 'Alarm', true, 1, 0, 0, 0)
on conflict (id) do nothing;
-- The flyer templates: a blank one-page PDF each, drawn on by the program. The agent CPE certificate
-- and rebate (pdf/CPECertificate, agents CPEFiles), the custom RecallTrak agent flyers by print option
-- (inspectors CustomRTAgentFlier), the measurement checklist that MetAnAgentCampaign links to (GetFlier).
insert into imagewrapper (id, filename, filebytes)
select id, name || '.pdf', convert_to('%PDF-1.4
1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj
2 0 obj <</Type/Pages/Kids[3 0 R]/Count 1>> endobj
3 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]>> endobj
trailer <</Root 1 0 R>>
%%EOF
', 'UTF8')
from (values (319714646, 'CPECertificate'), (319720117, 'CPERebate'), (14590970, 'Do-It-Yourself'),
  (14591365, 'Do-It-Yourself Canada'), (14590506, 'Professional'), (14590613, 'Professional Canada'),
  (342999336, 'MeasurementChecklist')) as flyer (id, name)
on conflict (id) do nothing;
-- The CPE logos that agents download (agents CPEFiles): the flyer's large thumbnail, a 1x1 PNG.
insert into imagewrapper (id, filename, filebytes)
values (319720142, 'CPELogo.png', decode('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==', 'base64')),
  (319720148, 'CPELogo2.png', decode('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==', 'base64'))
on conflict (id) do nothing;
insert into newflyerinfo (id, name, franchise, numpages, pdf_id)
select id, replace(filename, '.pdf', ''), 'ISG', 1, id from imagewrapper
where id in (319714646, 319720117, 14590970, 14591365, 14590506, 14590613, 342999336)
on conflict (id) do nothing;
insert into newflyerinfo (id, name, franchise, numpages, largethumbnail_id)
select id, replace(filename, '.png', ''), 'ISG', 0, id from imagewrapper where id in (319720142, 319720148)
on conflict (id) do nothing;
-- The contractor that quote requests are delivered to by API (ContractorNetworkCampaign
-- deliverQuoteRequests: the referrals to the contractor of this id).
insert into contractor (id, companyname, bulk) values (494234662, 'OCC', false) on conflict (id) do nothing;
-- The SMART extended service, off until an employee sets it up: the extended-services job reads the first
-- day of its marketing emails when it loads (ExtendedServicesController), the inspector commissions count
-- its accounts (InspectorCommissionUtility) and the inspectors' resources page links to its day-30 email.
insert into extendedservice (id, name, serviceid, active, cost, signupgraceperiod, marketingemail, marketingemailsubject)
values (159325952, 'SMART', 'smart', false, 0, 0, 'smart@service.example', 'SMART') on conflict (id) do nothing;
insert into extendedservice_marketingemails (extendedservice_id, mapkey, element) values (159325952, 30, 'SMART offer')
on conflict do nothing;
-- The recalls that the inspectors' sample report matches to its made-up appliances (inspectors CustomRCReport);
-- the reports read their text fields.
insert into recalls (id, releasenumber1, releasenumber2, originaldate, manufacturer, brand, nameofproduct, contacttype1,
  contactnumber1, hazard, incidents, soldat, description, remedy, consumercontactnotes, reviewed, requiresserialnumber,
  classactionlawsuit)
select id, 'S-' || id, '', '01/01/2013', brand, brand, name, 'Phone', '800-555-0100', '', '', '', 'Sample recall', '', '',
  true, false, false
from (values (7576244, 'Maytag', 'Dishwasher'), (7576040, 'American Proline', 'Water Heater'),
  (7577270, 'Kenmore', 'Microwave'), (7576728, 'Maytag', 'Refrigerator')) as recall (id, brand, name)
on conflict (id) do nothing;
-- The company of the flyer that CompanyFlyer's main draws and of the property below.
insert into billablegroups (dtype, id, companyname, contactname, email, phonenumber, accounttype, accountstatus, signupdate, radius, radiusunit, referredbyid,
  tier, ashi, cmi, distributor, eandoprogram, facebookposting, fpfs, internachi, kencompton, mic, nahi, ohai,
  oneononecomplete, poweruserconference2013, radalink, rtterritoryholder, webhosting)
values ('BillableGroup', 1181, 'Sample Home Inspections', 'Sample', 'sample@company.example', '8005550100', 0, 0, now(), 50, 'mi', 0, 0,
  false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false)
on conflict (id) do nothing;
-- The properties whose report the batch mains ClassicRecallChekReport and Standard2013RecallChekReport write
-- (106792, with a RecallChek of one appliance), and that the inspectors' resources page links its SMART email to
-- when the company has none of its own (80802192).
insert into newproperties (id, company, firstname, lastname, street, city, state, zipcode, inspectiondate, datesubmitted,
  adtpropertybeanid, appointmentid, forbuyer, integratorid, newhomeconstruction, recallchekpropertyid, residential,
  sewerscope, squarefootage, warrantypropertyid)
values (106792, 1181, 'Sample', 'Client', '1 Main St', 'Springfield', 'IL', '62701', now(), now(), 0, 0, true, 0, false, 0,
  true, false, 0, 0),
  (80802192, 1181, 'Sample', 'Client', '1 Main St', 'Springfield', 'IL', '62701', now(), now(), 0, 0, true, 0, false, 0,
  true, false, 0, 0)
on conflict (id) do nothing;
insert into products (dtype, id, property, serviceid, datesubmitted, valid, promo, marketable, price, releasestatus,
  underrtreview)
select 'RecallChek', nextval('hibernate_sequence'), 106792, 'recallchek', now(), true, false, false, 0, 0, false
where not exists (select 1 from products where property = 106792);
insert into appliances (id, recallchek, nameofproduct, brand, modelnumber, serialnumber, imageentryby, recallreviewbyadmin)
select nextval('hibernate_sequence'), id, 'Water Heater', 'Sample', 'WH-1', '1', 0, false from products
where property = 106792 and dtype = 'RecallChek' and not exists (select 1 from appliances where recallchek = products.id);
-- The US zip codes with their city and state (GetCityState, the lead job's zip code by city and state), from zipcodes.csv
-- (README); a zip code that a saved property left with the code alone gets its city and state.
create temporary table uszipcode (zipcode varchar(255), city varchar(255), state varchar(255));
\copy uszipcode from 'src/main/sql/zipcodes.csv' csv header
update zipcode set city = uszipcode.city, state = uszipcode.state from uszipcode
where zipcode.zipcode = uszipcode.zipcode and zipcode.city is null;
insert into zipcode (id, zipcode, city, state)
select nextval('hibernate_sequence'), zipcode, city, state from uszipcode
where not exists (select 1 from zipcode where zipcode.zipcode = uszipcode.zipcode);
