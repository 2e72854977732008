/* The functions that the pages' elements and onLoad scripts call. */
var priceChangeAlerted = false;

/* GETs url with params added to its query; callback runs with the request as this. */
function getData(params, url, callback) {
	var query = [];
	for (var key in params) query.push(encodeURIComponent(key) + '=' + encodeURIComponent(params[key]));
	var request = new XMLHttpRequest();
	request.onload = callback;
	request.open('GET', url + (query.length ? (url.indexOf('?') < 0 ? '?' : '&') + query.join('&') : ''));
	request.send();
	return false;
}

/* The company's notes, with their edit, delete and filter forms, in the page's notesTable. */
function loadCompanyNotes(companyId) {
	document.getElementById('notesTable').innerHTML = '<iframe src="/isg/employees/ManageCompanyNotes?companyId=' + companyId + '" style="width: 100%; height: 380px; border: 0"></iframe>';
}

/* The page's popup box, hidden until a link fills it (a link may set its width first). */
document.addEventListener('DOMContentLoaded', function() {
	if (document.getElementById('popup')) return;
	var popup = document.createElement('div');
	popup.id = 'popup';
	popup.style.cssText = 'display: none; position: fixed; top: 40px; left: 50%; transform: translateX(-50%); width: 600px; max-height: 85%; overflow: auto; z-index: 100; background: #fff; border: 1px solid #666; padding: 10px';
	document.body.appendChild(popup);
});

/* Shows url's page in the popup box, under a link that closes it (the frame's closePopup); false keeps the link from being followed. */
function loadDefaultPopup(url) {
	var popup = document.getElementById('popup');
	popupElement = popup;
	popup.innerHTML = '';
	popup.style.display = '';
	getData({}, url, function() {
		popup.innerHTML = '<a href="" onclick="return closePopup();" style="float: right">Close</a>' + this.responseText;
	});
	return false;
}

/* The property's notes, with their edit and delete forms, in the page's notesTable (the inspectors', technicians'
   and lead pages leave it out). */
function loadNotes(propertyId) {
	var notesTable = document.getElementById('notesTable');
	if (notesTable) notesTable.innerHTML = '<iframe src="/isg/employees/ManageNotes?propertyId=' + propertyId + '" style="width: 100%; height: 300px; border: 0"></iframe>';
}

/* The appliance whose recall matches are open in the popup: its id and its row on the property page. */
var identifiedRecall = null;

/* Opens the appliance's recall matches in the popup, to tick and save. */
function loadManageIdentifiedRecall(applianceId, index) {
	identifiedRecall = { id: applianceId, index: index };
	return loadDefaultPopup('/isg/employees/ManageIdentifiedRecalls?id=' + applianceId);
}

/* Saves the ticked matches with their match strength; the popup shows the saved list. */
function submitIdentifiedRecalls() {
	var params = { id: identifiedRecall.id };
	var count = document.getElementById('numIdentifiedRecalls').value;
	for (var i = 0; i < count; i++) {
		var box = document.getElementById('selectResult0-' + i);
		if (box && box.checked) {
			params['selectResult0-' + i] = box.value;
			params['matchStrength0-' + i] = document.getElementById('matchStrength0-' + i).value;
		}
	}
	postData(params, '/isg/employees/ManageIdentifiedRecalls', function() {
		document.getElementById('popup').innerHTML = this.responseText;
	});
	return false;
}

/* Closes the popup and shows the appliance's saved recalls in its row. */
function closeManageIdentifiedRecall() {
	var index = identifiedRecall.index;
	getData({ id: identifiedRecall.id, action: 'loadIdentifiedRecalls' }, '/isg/employees/ManageIdentifiedRecalls', function() {
		document.getElementById('IdentifiedRecalls' + index).innerHTML = this.responseText;
	});
	return closePopup();
}

/* The "Close Window" links of the claim-system, claim-response and newsletter-ads popups. */
function closeSearchClaimSystem() {
	return closePopup();
}

function closeOutcomeResponse() {
	return closePopup();
}

function closeManageNewsLetterAdds() {
	return closePopup();
}

/* The claim form's contractor field last entered (else the first empty one) takes the contractor chosen in the search popup. */
var contractorField = null;
document.addEventListener('focusin', function(event) {
	if (event.target.name && event.target.name.indexOf('estimateContractor') == 0) contractorField = event.target;
});

function setContractorField(text) {
	var fields = document.querySelectorAll('input[name^="estimateContractor"]');
	for (var i = 0; !contractorField && i < fields.length; i++) {
		if (fields[i].value == '') contractorField = fields[i];
	}
	if (contractorField) contractorField.value = text;
}

/* The property page's map: the address (with the form's city, state and zip code) marked on it, or the
   "no exact match" note. The map needs the Google Maps script; without it the page goes on without a map. */
var map = null, geocoder = null;

function initialize(address) {
	if (!document.getElementById('map_canvas')) return;
	document.getElementById('NoResults').style.display = 'none';
	if (!window.google || !google.maps) return;
	geocoder = new google.maps.Geocoder();
	map = new google.maps.Map(document.getElementById('map_canvas'), { zoom: 15, center: new google.maps.LatLng(39.8, -98.6), mapTypeId: google.maps.MapTypeId.ROADMAP });
	showAddress(address);
}

function codeAddress() {
	showAddress(document.getElementById('address').value);
}

function showAddress(street) {
	if (!geocoder || !street || street == 'null') return;
	var text = street;
	var parts = ['city', 'state', 'zipcode'];
	for (var i = 0; i < parts.length; i++) {
		var input = document.getElementById(parts[i]);
		if (input && input.value) text += ', ' + input.value;
	}
	geocoder.geocode({ address: text }, function(results, status) {
		var found = status == google.maps.GeocoderStatus.OK;
		document.getElementById('NoResults').style.display = found ? 'none' : '';
		if (found) {
			map.setCenter(results[0].geometry.location);
			new google.maps.Marker({ map: map, position: results[0].geometry.location });
		}
	});
}

/* Lists the company's properties at the typed street in the page's existingProperties box (GetExistingProperties
   answers "text<TAB>id<TAB>" a property). */
function getExistingProperties(input, companyId) {
	getData({ companyId: companyId, address: input.value }, 'GetExistingProperties', function() {
		var select = document.getElementById('existingProperties');
		var parts = this.responseText.split('\t');
		select.options.length = 0;
		for (var i = 0; i + 1 < parts.length; i += 2) select.options.add(new Option(parts[i], parts[i + 1]));
	});
}

/* Opens the property chosen in the existing properties box. */
function loadProperty(url, select) {
	if (select.value) window.location = url + '?propertyId=' + encodeURIComponent(select.value);
}

/* Shows the rows of the recent inspections list that hold the typed street. */
function filterRecentInspections(input) {
	var list = document.getElementById('recentInspections');
	if (!list) return;
	var rows = list.querySelectorAll('tr, div');
	var text = input.value.toLowerCase();
	for (var i = 0; i < rows.length; i++) {
		if (!rows[i].querySelector('tr, div')) rows[i].style.display = rows[i].textContent.toLowerCase().indexOf(text) < 0 ? 'none' : '';
	}
}

/* The billing name and address are the property's when "Same as Property Info?" is ticked. */
function updateBillingInfo() {
	if (!document.getElementById('sameAddress').checked) return;
	var fields = { firstName: 'billingFirstName', lastName: 'billingLastName', address: 'billingAddress', zipcode: 'billingZipcode', city: 'billingCity', state: 'billingState' };
	for (var from in fields) document.getElementById(fields[from]).value = document.getElementById(from).value;
}

/* Puts a shown dialog in the middle of the window. */
function centerPopup(element) {
	if (!element) return;
	element.style.position = 'fixed';
	element.style.left = Math.max(0, (window.innerWidth - element.offsetWidth) / 2) + 'px';
	element.style.top = Math.max(0, (window.innerHeight - element.offsetHeight) / 2) + 'px';
}

/* POSTs params as form data to url; callback runs with the request as this. */
function postData(params, url, callback) {
	var data = new FormData();
	for (var key in params) data.append(key, params[key]);
	return postMultiPartData(data, url, callback);
}

/* POSTs the FormData to url; callback runs with the request as this. */
function postMultiPartData(formData, url, callback) {
	var request = new XMLHttpRequest();
	request.onload = callback;
	request.open('POST', url);
	request.send(formData);
	return false;
}

/* Loads a popup servlet's form into the element id (made if the page has none), with the submit script the servlet
   serves for ?js; false keeps the link from being followed. */
var popupElement = null;
function loadPopup(id, url) {
	popupElement = document.getElementById(id);
	if (!popupElement) {
		popupElement = document.createElement('div');
		popupElement.id = id;
		document.body.appendChild(popupElement);
	}
	popupElement.style.display = '';
	getData({}, url, loadFunction);
	getData({ js: 'true' }, url, function() {
		var script = document.createElement('script');
		script.text = this.responseText;
		document.body.appendChild(script);
	});
	return false;
}

/* Shows a popup's answer (the callback of its submit script) in the popup. */
function loadFunction() {
	popupElement.innerHTML = this.responseText;
	popupElement.style.backgroundImage = '';
}

/* Empties and hides the popup. */
function closePopup() {
	if (popupElement) {
		popupElement.innerHTML = '';
		popupElement.style.display = 'none';
	}
	return false;
}
