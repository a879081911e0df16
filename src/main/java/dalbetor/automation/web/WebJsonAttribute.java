package dalbetor.automation.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Forma JSON de uma tag da automacao (JsonParser).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WebJsonAttribute {

    /** Tag fora do JSON. */
    boolean ignore() default false;

    /** Chave no JSON; vazio = nome do campo. */
    String name() default "";

    /** Array escrito/lido como valor unico (o primeiro elemento). */
    boolean noArrayType() default false;

    /** Chave do array no servico "consultar". */
    String arrayTypeAlternativeName() default "";

    /** Valor passa pela traducao padrao (Translate). */
    boolean translateValue() default false;
}
