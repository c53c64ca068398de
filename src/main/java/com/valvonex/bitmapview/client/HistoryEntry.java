package com.valvonex.bitmapview.client;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * One approval history event: who did what when, with its comments. Entries sort by date, then by
 * participant name.
 */
final class HistoryEntry implements Comparable {
	Participant participant = null;
	Timestamp date = null;
	/** Status text. */
	String status = null;
	String statusTooltip = null;
	/** Name of the status icon. */
	String iconName = null;
	/** One-line summary. */
	String text = null;
	/** CommentEntry elements, or null. */
	Vector comments = null;
	/** The participants the event was done for. */
	Vector forParticipants = null;
	/** Where the event comes from; entries of one source may be merged. */
	Object source = null;

	String getStatusTooltip() {
		return statusTooltip;
	}

	/**
	 * The rows this entry stands for in the merged views: a copy with its own comment list, since
	 * merging adds the comments of other rows to it. The model keeps no group members, so a group
	 * entry stays one row.
	 */
	Vector expand(ActivityListResponse list) {
		HistoryEntry row = new HistoryEntry();
		row.participant = participant;
		row.date = date;
		row.status = status;
		row.statusTooltip = statusTooltip;
		row.iconName = iconName;
		row.text = text;
		row.comments = comments != null ? new Vector(comments) : null;
		row.forParticipants = forParticipants;
		row.source = source;
		Vector rows = new Vector(1);
		rows.add(row);
		return rows;
	}

	public int compareTo(Object o) {
		HistoryEntry other = (HistoryEntry) o;
		int result = date.compareTo(other.date);
		if (result == 0) {
			result = participant.getDisplayName().compareTo(other.participant.getDisplayName());
		}
		return result;
	}

	/**
	 * A point in time, shown as "yyyy-MM-dd HH:mm:ss".
	 */
	static final class Timestamp implements Comparable {
		final Date value;

		Timestamp(Date value) {
			this.value = value;
		}

		boolean isSameDay(Timestamp other) {
			SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
			return day.format(value).equals(day.format(other.value));
		}

		public int compareTo(Object o) {
			return value.compareTo(((Timestamp) o).value);
		}

		public String toString() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
		}
	}
}
