/* The functions of the pages that load this file. */

/* The select-all box of a list: every check box of the form takes the state of its selectAll box. */
function checkUnCheckAll(form) {
	for (var i = 0; i < form.elements.length; i++) {
		if (form.elements[i].type == 'checkbox') form.elements[i].checked = form.selectAll.checked;
	}
}
