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

/* Opens url in the popup window; false keeps the link from being followed. */
function loadDefaultPopup(url) {
	window.open(url, 'popup', 'width=850,height=600,scrollbars=yes');
	return false;
}

/* The property's notes, with their edit and delete forms, in the page's notesTable. */
function loadNotes(propertyId) {
	document.getElementById('notesTable').innerHTML = '<iframe src="/isg/employees/ManageNotes?propertyId=' + propertyId + '" style="width: 100%; height: 300px; border: 0"></iframe>';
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
