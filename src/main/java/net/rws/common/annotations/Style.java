package net.rws.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How the generic forms draw an entity field: the kind of input, its options and its size.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Style {

	/** "select", "booleanList", "autoComplete", "dateTime"; empty derives the input from the field type. */
	String htmlType() default "";

	/** Option labels. */
	String[] options() default {};

	/** Option values, parallel to options; empty uses the labels. */
	String[] values() default {};

	/** Name of a static method of the entity class returning the option labels. */
	String optionsMethod() default "";

	/** Name of a static method of the entity class returning the option values. */
	String valuesMethod() default "";

	/** Width: characters of a text input, columns of a text area or of a booleanList. */
	String width() default "";

	/** Height: rows of a text area. */
	String height() default "";
}
