package net.telrenor.data.export.nxtinspekt;

/**
 * Gson target for a reply of the NXTInspekt pull API: the success flag, the results block and,
 * on failure, the error block.
 */
public class NXTInspektAPIResponse {

	private boolean success;
	private NXTInspektAPIResults results;
	private Error error;

	public boolean isSuccess() {
		return success;
	}

	public NXTInspektAPIResults getResults() {
		return results;
	}

	public Error getError() {
		return error;
	}

	/**
	 * The error block: its message and, when the error is about a token that is still valid, that
	 * token's expiry text.
	 */
	public static class Error {
		private String message;
		private String expirationDatetime;

		public String getMessage() {
			return message;
		}

		public String getExpirationDatetime() {
			return expirationDatetime;
		}
	}
}
