/* The light box of the pages that load this file: after Shadowbox.init(options), a click on a link whose rel starts
   with "shadowbox" (e.g. rel="shadowbox[];player=img;") shows the linked image over the page, on an overlay of
   options.overlayColor and options.overlayOpacity; a click on it, or Esc where options.enableKeys, closes it. */
var Shadowbox = {
	init: function(options) {
		var overlay = null;
		function close() {
			if (overlay) document.body.removeChild(overlay);
			overlay = null;
		}
		function open(link) {
			close();
			overlay = document.createElement('div');
			overlay.style.cssText = 'position: fixed; left: 0; top: 0; right: 0; bottom: 0; z-index: 300; text-align: center';
			var shade = document.createElement('div');
			shade.style.cssText = 'position: absolute; left: 0; top: 0; right: 0; bottom: 0';
			shade.style.background = options.overlayColor || '#000';
			shade.style.opacity = options.overlayOpacity == null ? 0.8 : options.overlayOpacity;
			var image = document.createElement('img');
			image.src = link.href;
			image.style.cssText = 'position: relative; margin-top: 20px; max-width: 90%; max-height: 90%; background: #fff';
			overlay.appendChild(shade);
			overlay.appendChild(image);
			overlay.onclick = close;
			document.body.appendChild(overlay);
		}
		function setup() {
			document.addEventListener('click', function(event) {
				var link = event.target.closest ? event.target.closest('a[rel^="shadowbox"]') : null;
				if (!link) return;
				event.preventDefault();
				open(link);
			});
			if (options.enableKeys) {
				document.addEventListener('keydown', function(event) {
					if (event.key == 'Escape') close();
				});
			}
		}
		if (document.readyState == 'loading') document.addEventListener('DOMContentLoaded', setup); else setup();
	}
};
