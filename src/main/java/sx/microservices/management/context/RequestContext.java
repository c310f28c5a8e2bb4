package sx.microservices.management.context;

import io.micronaut.core.bind.annotation.Bindable;
import io.swagger.v3.oas.annotations.Parameter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * User context annotation
 * Can be used as request arguments on controller methods.
 *
 * Example:
 * <code>
 *     &#64;Get
 *     fun getMessage(
 *          &#64;RequestContext context: UserContext
 *     ): String {...}
 * </code>
 *
 * Creation of a UserContext object is carried out according to the following
 * algorithm:
 * <ol>
 * <li> HttpRequest convertion to UserContext using {@link io.micronaut.core.convert.TypeConverter}.</li>
 * <li> Application of all {@link UserContextInterceptor} sequentially</li>
 * </ol>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
@Bindable
@Parameter(hidden=true)
public @interface RequestContext {
}
