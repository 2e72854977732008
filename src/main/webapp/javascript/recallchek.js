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
