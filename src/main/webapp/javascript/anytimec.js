/* The date and time picker of the pages that load this file. Entering a date, date-time or time input (the inputs
   whose placeholder shows the text the server reads: MM/DD/YYYY, MM/DD/YYYY HH:MM AM, HH:MM) opens a box under it
   with the month's days and, for a time, the hour and minute; what is picked is written in that form and fires the
   input's change event. Typing in the input works as before. */
(function() {
	var kinds = { 'MM/DD/YYYY': 'date', 'MM/DD/YYYY HH:MM AM': 'dateTime', 'HH:MM': 'time' };
	var months = ['January', 'February', 'March', 'April', 'May', 'June', 'July', 'August', 'September', 'October', 'November', 'December'];
	var box = null, input = null, kind = null, month = null;

	function pad(n) {
		return (n < 10 ? '0' : '') + n;
	}

	/* The input's date and time; today when it holds no date. */
	function read() {
		var now = new Date();
		var d = /(\d{1,2})\/(\d{1,2})\/(\d{4})/.exec(input.value);
		var t = /(\d{1,2}):(\d{2})\s*([AaPp][Mm])?/.exec(input.value);
		var date = d ? new Date(+d[3], d[1] - 1, +d[2]) : new Date(now.getFullYear(), now.getMonth(), now.getDate());
		if (t) date.setHours(t[3] ? t[1] % 12 + (t[3].toUpperCase() == 'PM' ? 12 : 0) : +t[1], +t[2]);
		return date;
	}

	function write(date) {
		var day = pad(date.getMonth() + 1) + '/' + pad(date.getDate()) + '/' + date.getFullYear();
		var h = date.getHours();
		var time = kind == 'time' ? pad(h) + ':' + pad(date.getMinutes()) : pad(h % 12 || 12) + ':' + pad(date.getMinutes()) + ' ' + (h < 12 ? 'AM' : 'PM');
		input.value = kind == 'date' ? day : kind == 'time' ? time : day + ' ' + time;
		input.dispatchEvent(new Event('change', { bubbles: true }));
	}

	function options(count, step, selected, label) {
		var html = '';
		for (var i = 0; i < count; i += step) html += '<option value="' + i + '"' + (i == selected ? ' selected' : '') + '>' + label(i) + '</option>';
		return html;
	}

	function draw() {
		var value = read(), html = '';
		if (kind != 'time') {
			html += '<div style="text-align: center"><a href="" data-month="-1">&lt;</a> ' + months[month.getMonth()] + ' ' + month.getFullYear() + ' <a href="" data-month="1">&gt;</a></div>';
			html += '<table><tr><th>Su</th><th>Mo</th><th>Tu</th><th>We</th><th>Th</th><th>Fr</th><th>Sa</th></tr><tr>';
			var days = new Date(month.getFullYear(), month.getMonth() + 1, 0).getDate();
			for (var i = 0; i < month.getDay(); i++) html += '<td></td>';
			for (var day = 1; day <= days; day++) {
				var picked = input.value && value.getFullYear() == month.getFullYear() && value.getMonth() == month.getMonth() && value.getDate() == day;
				html += '<td><a href="" data-day="' + day + '"' + (picked ? ' style="font-weight: bold"' : '') + '>' + day + '</a></td>';
				if ((month.getDay() + day) % 7 == 0) html += '</tr><tr>';
			}
			html += '</tr></table>';
		}
		if (kind != 'date') {
			html += '<select data-part="hour">' + options(24, 1, value.getHours(), function(h) { return kind == 'time' ? pad(h) : (h % 12 || 12) + (h < 12 ? ' AM' : ' PM'); }) + '</select>';
			html += ' : <select data-part="minute">' + options(60, 1, value.getMinutes(), pad) + '</select>';
		}
		box.innerHTML = html;
	}

	function open(target) {
		input = target;
		kind = kinds[target.placeholder];
		var value = read();
		month = new Date(value.getFullYear(), value.getMonth(), 1);
		var place = target.getBoundingClientRect();
		box.style.left = (place.left + window.pageXOffset) + 'px';
		box.style.top = (place.bottom + window.pageYOffset) + 'px';
		box.style.display = '';
		draw();
	}

	function close() {
		box.style.display = 'none';
		input = null;
	}

	document.addEventListener('DOMContentLoaded', function() {
		box = document.createElement('div');
		box.style.cssText = 'display: none; position: absolute; z-index: 200; background: #fff; border: 1px solid #666; padding: 4px';
		document.body.appendChild(box);
		box.addEventListener('click', function(event) {
			var link = event.target;
			if (link.getAttribute('data-month')) {
				month = new Date(month.getFullYear(), month.getMonth() + +link.getAttribute('data-month'), 1);
				draw();
			} else if (link.getAttribute('data-day')) {
				var value = read();
				write(new Date(month.getFullYear(), month.getMonth(), +link.getAttribute('data-day'), value.getHours(), value.getMinutes()));
				if (kind == 'date') close(); else draw();
			} else {
				return;
			}
			event.preventDefault();
		});
		box.addEventListener('change', function(event) {
			var value = read();
			if (event.target.getAttribute('data-part') == 'hour') value.setHours(+event.target.value); else value.setMinutes(+event.target.value);
			write(value);
		});
		document.addEventListener('focusin', function(event) {
			var target = event.target;
			if (target.tagName == 'INPUT' && kinds[target.placeholder] && !target.readOnly && !target.disabled) open(target);
		});
		document.addEventListener('mousedown', function(event) {
			if (input && event.target != input && !box.contains(event.target)) close();
		});
	});
})();
