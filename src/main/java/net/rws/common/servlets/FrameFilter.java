/*
 * Wraps a page's output in a frame page: on the first pass through the filter, everything the page
 * writes is buffered, and the frame page is then included with that text as the request attribute
 * "body". A request attribute marks the request as framed, so nested dispatches to other .fjsp
 * pages pass straight through and are framed only once. BufferedResponse holds the page's writer
 * and stream output and records any redirect.
 */
package net.rws.common.servlets;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Draws a .fjsp page inside its frame: the page's output becomes the request attribute "body" of
 * the frame page, /FrameTemplate.jsp, or the page named by the "alternateFrame" parameter
 * (e.g. forward to "/x.fjsp?alternateFrame=/homeverified/FrameTemplate.jsp"). Mapped to *.fjsp
 * for REQUEST and FORWARD dispatches.
 */
public class FrameFilter implements Filter {

	public static final String FRAME = "/FrameTemplate.jsp";

	private static final String FRAMED = FrameFilter.class.getName() + ".framed";

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		if (request.getAttribute(FRAMED) != null) {
			chain.doFilter(request, response);
			return;
		}
		request.setAttribute(FRAMED, Boolean.TRUE);
		BufferedResponse page = new BufferedResponse(response);
		chain.doFilter(request, page);
		// After a redirect, or once the page has committed the response, no frame can be added, so
		// the buffered text is dropped.
		if (response.isCommitted() || page.redirected) {
			return;
		}
		String frame = request.getParameter("alternateFrame");
		// alternateFrame is used only if it is an absolute path ending in /FrameTemplate.jsp that
		// exists in the web app; e.g. /homeverified/FrameTemplate.jsp is accepted, while
		// /other.jsp falls back to FRAME.
		if (frame == null || !frame.startsWith("/") || !frame.endsWith(FRAME)
				|| request.getServletContext().getResource(frame) == null) {
			frame = FRAME;
		}
		request.setAttribute("body", page.getContent());
		// The frame is included into the real response, whose content type is set here to UTF-8
		// HTML.
		response.setContentType("text/html; charset=UTF-8");
		request.getRequestDispatcher(frame).include(request, response);
	}

	/** Keeps what the page writes. */
	private static class BufferedResponse extends HttpServletResponseWrapper {

		/**
		 * Writer output and stream output are kept apart and joined in getContent, with the
		 * writer's text first.
		 */
		private final CharArrayWriter chars = new CharArrayWriter();
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private PrintWriter writer;
		private ServletOutputStream stream;
		private boolean redirected;

		BufferedResponse(HttpServletResponse response) {
			super(response);
		}

		@Override
		public PrintWriter getWriter() {
			if (writer == null) {
				writer = new PrintWriter(chars);
			}
			return writer;
		}

		@Override
		public ServletOutputStream getOutputStream() {
			if (stream == null) {
				stream = new ServletOutputStream() {
					@Override
					public void write(int b) {
						bytes.write(b);
					}

					@Override
					public boolean isReady() {
						return true;
					}

					@Override
					public void setWriteListener(WriteListener writeListener) {
					}
				};
			}
			return stream;
		}

		@Override
		public void sendRedirect(String location) throws IOException {
			// Recorded so that doFilter skips framing after a redirect.
			redirected = true;
			super.sendRedirect(location);
		}

		/**
		 * These length and flush calls are swallowed so the page cannot size or commit the real
		 * response before the frame is added.
		 */
		@Override
		public void setContentLength(int length) {
		}

		@Override
		public void setContentLengthLong(long length) {
		}

		@Override
		public void flushBuffer() {
		}

		/**
		 * Clearing both buffers makes a page's resetBuffer discard the buffered text.
		 */
		@Override
		public void resetBuffer() {
			chars.reset();
			bytes.reset();
		}

		String getContent() throws UnsupportedEncodingException {
			if (writer != null) {
				// Flushed first so that any text still held by the PrintWriter reaches chars.
				writer.flush();
			}
			// Stream bytes are decoded with the response's encoding, or UTF-8 when none is set,
			// and appended after the writer's characters.
			return chars.toString() + bytes.toString(getCharacterEncoding() == null ? "UTF-8" : getCharacterEncoding());
		}
	}
}
