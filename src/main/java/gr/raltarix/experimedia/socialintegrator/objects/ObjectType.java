/*
 * Lists nine kinds of posted content plus an UNDEFINED value.
 */
package gr.raltarix.experimedia.socialintegrator.objects;

public enum ObjectType {
	CHECKIN, HASHTAG, LINK, MENTION, PHOTO, QUESTION, REVIEW, STATUS, VIDEO, UNDEFINED;
}
