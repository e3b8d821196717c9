/*
 * Replacement for the i18n library's annotation (the library is not served): names the resource
 * bundle that a type's message keys are looked up in.
 */
package mazz.i18n.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface I18NResourceBundle {
	String baseName();

	String defaultLocale() default "en";
}
