package dalbetor.automation.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Traducoes proprias de uma tag; sem correspondencia, usa a traducao padrao, salvo
 * ignoreDefaultTranslation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TranslateValue {

    boolean ignoreDefaultTranslation() default false;

    TranslateOption[] options() default {};
}
