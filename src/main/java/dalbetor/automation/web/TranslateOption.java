package dalbetor.automation.web;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Par de traducao: valor JSON (from) e valor do client (to).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TranslateOption {

    String from();

    String to();
}
