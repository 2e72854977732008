package net.rws.common.data.google;

/**
 * Reply of the distance matrix service: one row per origin, one element per destination, each
 * with a distance in metres. Field names follow the service's JSON.
 */
public class DistanceMatrixResponse {

	private String status;

	private Row[] rows;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Row[] getRows() {
		return rows;
	}

	public void setRows(Row[] rows) {
		this.rows = rows;
	}

	public static class Row {

		private Element[] elements;

		public Element[] getElements() {
			return elements;
		}

		public void setElements(Element[] elements) {
			this.elements = elements;
		}
	}

	public static class Element {

		private String status;

		private Distance distance;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public Distance getDistance() {
			return distance;
		}

		public void setDistance(Distance distance) {
			this.distance = distance;
		}
	}

	public static class Distance {

		private String text;

		/** Metres. */
		private long value;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public long getValue() {
			return value;
		}

		public void setValue(long value) {
			this.value = value;
		}
	}
}
