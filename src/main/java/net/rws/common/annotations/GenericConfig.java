package net.rws.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.rws.common.html.Input;

/**
 * How the generic add, edit and search servlets treat an entity field. A field without this
 * annotation gets the defaults.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GenericConfig {

	/** The field must be filled on the add and edit forms. */
	boolean required() default true;

	/** The field is an input of the search form. */
	boolean searchAble() default true;

	/** The field is a column of the search results. */
	boolean showInResults() default true;

	/** Roles that may change the field; empty means no role may change it through the form. */
	String[] editableRoles() default {"*"};

	/** Roles that may see the field; empty means it is not shown. */
	String[] viewableRoles() default {"*"};

	/** The field is part of exports. */
	boolean exportable() default false;

	/** The field is shown but cannot be changed. */
	boolean readOnly() default false;

	/** Search constraints come from GenericSearchForm.getCustomClassSearchConstraints. */
	boolean customClass() default false;

	/** Validation of the input; NONE derives it from the field type. */
	Input.Validation validation() default Input.Validation.NONE;

	/** Label of the input; empty derives it from the field name. */
	String label() default "";
}
