<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<%-- The frame of the .fjsp pages: FrameFilter puts the page's output in "body". --%>
<html>
<head>
<meta charset="UTF-8"/>
<title>${requestScope.header}</title>
<style>
 .error, .required { color: #c00; }
 .message { color: #060; }
 td.label { vertical-align: top; }
 table.results td { padding: 2px 8px; }
</style>
<script>
// The page helpers the servlets' HTML calls: requests whose callback gets the request as this, and the popups
// (a popup servlet's form loaded into an element, with the submit script the servlet serves for ?js).
function sendData(method, url, body, callback) {
	var request = new XMLHttpRequest();
	request.open(method, url);
	if (callback) request.onload = callback;
	request.send(body);
	return request;
}
function getQuery(params) {
	var query = [];
	for (var name in params) query.push(encodeURIComponent(name) + '=' + encodeURIComponent(params[name]));
	return query.join('&');
}
function getData(params, url, callback) {
	var query = getQuery(params);
	return sendData('GET', query ? url + (url.indexOf('?') < 0 ? '?' : '&') + query : url, null, callback);
}
function postData(params, url, callback) {
	var data = new FormData();
	for (var name in params) data.append(name, params[name]);
	return sendData('POST', url, data, callback);
}
function postMultiPartData(formData, url, callback) {
	return sendData('POST', url, formData, callback);
}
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
function loadFunction() {
	popupElement.innerHTML = this.responseText;
	popupElement.style.backgroundImage = '';
}
function closePopup() {
	if (popupElement) {
		popupElement.innerHTML = '';
		popupElement.style.display = 'none';
	}
	return false;
}
</script>
</head>
<body>
<div id="content">
${requestScope.body}
</div>
</body>
</html>
