/*
 * Models the reply to a posted comment, mapping each JSON key to a field through a matching pair
 * of Jackson setter and getter annotations. The comment text and the comment timestamp arrive
 * nested: each is an object whose und key holds a list of value objects. The nested classes mirror
 * that shape, and their getValue methods pull out the first entry so that callers get a plain
 * string or int. All other keys are flat strings or ints.
 */
package com.renvato.api.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;
import java.util.List;

public class PostCommentResponse extends SSResponse implements Serializable {
	private static final long serialVersionUID = -3652382599238063470L;
	private FieldCommentTimestamp mFieldCommentTimestamp;
	private CommentBody mCommentBody;
	private String mThread;
	private String mName;
	private String mSubject;
	private String mMail;
	/**
	 * Numeric keys such as uid, cid, pid, nid, created, changed, status and is_anonymous are held
	 * as int, so each value must fit in 32 bits.
	 */
	private int mUid;
	private String mHomepage;
	private int mPid;
	private int mCid;
	private String mLanguage;
	private int mCreated;
	private int mChanged;
	private String mHostname;
	private int mNid;
	private int mIsAnonymous;
	private int mStatus;
	/**
	 * date is kept as the raw string that was sent, with no parsing.
	 */
	private String mDate;
	private String mNodeType;

	/**
	 * The setter receives the whole nested comment_body object; use getCommentBody().getValue() to
	 * get the text itself.
	 */
	@JsonSetter("comment_body")
	public void setCommentBody(CommentBody commentBody) {
		mCommentBody = commentBody;
	}

	@JsonProperty("comment_body")
	public CommentBody getCommentBody() {
		return mCommentBody;
	}

	@JsonSetter("field_comment_timestamp")
	public void setCommentTimestamp(FieldCommentTimestamp commentTimestamp) {
		mFieldCommentTimestamp = commentTimestamp;
	}

	@JsonProperty("field_comment_timestamp")
	public FieldCommentTimestamp getCommentTimestamp() {
		return mFieldCommentTimestamp;
	}

	@JsonSetter("status")
	public void setStatus(int status) {
		mStatus = status;
	}

	@JsonProperty("status")
	public int getStatus() {
		return mStatus;
	}

	@JsonSetter("changed")
	public void setChanged(int changed) {
		mChanged = changed;
	}

	@JsonProperty("changed")
	public int getChanged() {
		return mChanged;
	}

	@JsonSetter("name")
	public void setName(String name) {
		mName = name;
	}

	@JsonProperty("name")
	public String getName() {
		return mName;
	}

	@JsonSetter("thread")
	public void setThread(String thread) {
		mThread = thread;
	}

	@JsonProperty("thread")
	public String getThread() {
		return mThread;
	}

	@JsonSetter("cid")
	public void setCid(int cid) {
		mCid = cid;
	}

	@JsonProperty("cid")
	public int getCid() {
		return mCid;
	}

	@JsonSetter("created")
	public void setCreated(int created) {
		mCreated = created;
	}

	@JsonProperty("created")
	public int getCreated() {
		return mCreated;
	}

	@JsonSetter("pid")
	public void setPid(int pid) {
		mPid = pid;
	}

	@JsonProperty("pid")
	public int getPid() {
		return mPid;
	}

	@JsonSetter("is_anonymous")
	public void setIsAnonymous(int isAnonymous) {
		mIsAnonymous = isAnonymous;
	}

	@JsonProperty("is_anonymous")
	public int getIsAnonymous() {
		return mIsAnonymous;
	}

	@JsonSetter("nid")
	public void setNid(int nid) {
		mNid = nid;
	}

	@JsonProperty("nid")
	public int getNid() {
		return mNid;
	}

	@JsonSetter("language")
	public void setLanguage(String language) {
		mLanguage = language;
	}

	@JsonProperty("language")
	public String getLanguage() {
		return mLanguage;
	}

	@JsonSetter("node_type")
	public void setNodeType(String nodeType) {
		mNodeType = nodeType;
	}

	@JsonProperty("node_type")
	public String getNodeType() {
		return mNodeType;
	}

	@JsonSetter("date")
	public void setDate(String date) {
		mDate = date;
	}

	@JsonProperty("date")
	public String getDate() {
		return mDate;
	}

	@JsonSetter("mail")
	public void setMail(String mail) {
		mMail = mail;
	}

	@JsonProperty("mail")
	public String getMail() {
		return mMail;
	}

	@JsonSetter("subject")
	public void setSubject(String subject) {
		mSubject = subject;
	}

	@JsonProperty("subject")
	public String getSubject() {
		return mSubject;
	}

	@JsonSetter("homepage")
	public void setHomepage(String homepage) {
		mHomepage = homepage;
	}

	@JsonProperty("homepage")
	public String getHomepage() {
		return mHomepage;
	}

	@JsonSetter("hostname")
	public void setHostname(String hostname) {
		mHostname = hostname;
	}

	@JsonProperty("hostname")
	public String getHostname() {
		return mHostname;
	}

	@JsonSetter("uid")
	public void setUid(int uid) {
		mUid = uid;
	}

	@JsonProperty("uid")
	public int getUid() {
		return mUid;
	}

	/**
	 * Mirrors an object whose und key holds a list of objects, each with a value key.
	 */
	public static final class CommentBody implements Serializable {
		private static final long serialVersionUID = -4126149307787344780L;
		/**
		 * Holds the und list as deserialized; it stays null if the key is absent.
		 */
		private List<CommentValue> unds;

		/**
		 * With ACCEPT_SINGLE_VALUE_AS_ARRAY enabled, as it is in SSJsonParser, a single value
		 * object under und is read as a one-entry list.
		 */
		@JsonSetter("und")
		public void setValues(List<CommentValue> values) {
			unds = values;
		}

		@JsonProperty("und")
		public List<CommentValue> getValues() {
			return unds;
		}

		/**
		 * Returns the first entry's value, or an empty string when the list is null or empty. A
		 * null value inside the first entry is passed through as null. For example, an und list
		 * with entries "a" and "b" yields "a".
		 */
		public String getValue() {
			if ((unds != null) && (unds.size() > 0)) {
				return unds.get(0).getValue();
			}

			return "";
		}
	}

	public static final class CommentValue implements Serializable {
		private static final long serialVersionUID = 5263674990995768700L;
		private String value;

		@JsonSetter("value")
		public void setValue(String value) {
			this.value = value;
		}

		@JsonProperty("value")
		public String getValue() {
			return value;
		}
	}

	/**
	 * Same nested shape as CommentBody, except that each value is an int.
	 */
	public static final class FieldCommentTimestamp implements Serializable {
		private static final long serialVersionUID = -7623906573838031537L;
		private List<TimestampValue> unds;

		@JsonSetter("und")
		public void setValues(List<TimestampValue> values) {
			unds = values;
		}

		@JsonProperty("und")
		public List<TimestampValue> getValues() {
			return unds;
		}

		/**
		 * Returns the first entry's value, or 0 when the list is null or empty, so a 0 result
		 * cannot be told apart from a missing timestamp.
		 */
		public int getValue() {
			if ((unds != null) && (unds.size() > 0)) {
				return unds.get(0).getValue();
			}

			return 0;
		}
	}

	public static final class TimestampValue implements Serializable {
		private static final long serialVersionUID = -4951648286245948144L;
		/**
		 * This is a primitive int, so a value that never arrives stays 0.
		 */
		private int value;

		@JsonSetter("value")
		public void setValue(int value) {
			this.value = value;
		}

		@JsonProperty("value")
		public int getValue() {
			return value;
		}
	}

}
