/*
 * Marks types or methods whose calls TransactionalInterceptor wraps in one transaction per known
 * persistence unit.
 */
package li.rudin.core.db.transactional;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;
import javax.interceptor.InterceptorBinding;

/**
 * Runtime retention lets the container see this binding; as a qualifier too, annotated injection
 * points match only beans carrying it.
 */
@InterceptorBinding
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Qualifier
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
public @interface Transactional {

}
