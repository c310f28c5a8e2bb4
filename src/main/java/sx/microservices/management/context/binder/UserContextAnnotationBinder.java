/*
 * Binds controller parameters marked with RequestContext by handing the whole HttpRequest to the
 * conversion service for the parameter's type, so a registered request converter, such as the one
 * that builds UserContext, produces the value. Singleton scope means one binder serves every
 * request.
 */
package sx.microservices.management.context.binder;

import io.micronaut.core.bind.ArgumentBinder;
import io.micronaut.core.bind.annotation.AbstractArgumentBinder;
import io.micronaut.core.bind.annotation.AnnotatedArgumentBinder;
import io.micronaut.core.convert.ArgumentConversionContext;
import io.micronaut.core.convert.ConversionService;
import io.micronaut.http.HttpRequest;
import io.micronaut.http.bind.binders.AnnotatedRequestArgumentBinder;

import jakarta.inject.Singleton;

import sx.microservices.management.context.RequestContext;

/**
 * UserContext annotation binder
 *
 */
@Singleton
public class UserContextAnnotationBinder<T> extends AbstractArgumentBinder<T>
        implements AnnotatedRequestArgumentBinder<RequestContext, T>,
                   AnnotatedArgumentBinder<RequestContext, T, HttpRequest<?>> {

    public UserContextAnnotationBinder(ConversionService conversionService) {
        super(conversionService);
    }

    @Override
    public ArgumentBinder.BindingResult<T> bind(ArgumentConversionContext<T> context, HttpRequest<?> source) {
        // The request itself is the value to convert; EMPTY is the result handed back when it
        // cannot be converted, leaving the parameter unbound.
        return doConvert(source, context, ArgumentBinder.BindingResult.EMPTY);
    }

    @Override
    public Class<RequestContext> getAnnotationType() {
        // Ties this binder to parameters carrying the RequestContext annotation.
        return RequestContext.class;
    }
}
