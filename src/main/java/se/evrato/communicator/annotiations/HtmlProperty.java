/*
 * Runtime annotation naming a selector and whether to take an element's text or one of its
 * attributes.
 */
package se.evrato.communicator.annotiations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@HtmlProperty
@Retention(RetentionPolicy.RUNTIME)
public @interface HtmlProperty {
	
	public String selector() default "";
	public Type type() default Type.TEXT;
	
	public static enum Type {
		TEXT,
		ATTRIBUTE
		
	}

}
