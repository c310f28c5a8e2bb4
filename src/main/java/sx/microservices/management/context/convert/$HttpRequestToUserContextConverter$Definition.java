package sx.microservices.management.context.convert;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinition.MethodOrFieldReference;
import io.micronaut.context.AbstractInitializableBeanDefinition.MethodReference;
import io.micronaut.context.AbstractInitializableBeanDefinition.PrecalculatedInfo;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.core.type.TypeVariableResolver;
import io.micronaut.http.HttpRequest;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import sx.microservices.management.context.UserContext;
import sx.microservices.management.context.UserContextInterceptor;

/**
 * Request to UserContext converter
 *
 */
@Generated
class $HttpRequestToUserContextConverter$Definition extends AbstractInitializableBeanDefinition {
  private static final AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

  private static final Map $TYPE_ARGUMENTS = Map.of("io.micronaut.core.convert.TypeConverter", new Argument[]{Argument.of(HttpRequest.class, "S", null, new Argument[]{Argument.ofTypeVariable(Object.class, "B")}), Argument.of(UserContext.class, "T")}, "sx.microservices.management.context.convert.HttpRequestToUserContextConverter", new Argument[0]);

  static {
    $CONSTRUCTOR = new AbstractInitializableBeanDefinition.MethodReference(HttpRequestToUserContextConverter.class, "<init>", new Argument[]{Argument.of(List.class, "contextInterceptors", null, new Argument[]{Argument.of(UserContextInterceptor.class, "E")})}, null);
  }

  public Object instantiate(
      BeanResolutionContext resolutionContext,
      BeanContext context
  ) {
    return (HttpRequestToUserContextConverter) inject(resolutionContext, context, new HttpRequestToUserContextConverter(
      (List) super.getBeansOfTypeForConstructorArgument(resolutionContext, context, 0, ((TypeVariableResolver) ((AbstractInitializableBeanDefinition.MethodReference) $CONSTRUCTOR).arguments[0]).getTypeParameters()[0], null)
    ));
  }

  @Override
  public Object inject(BeanResolutionContext resolutionContext,
      BeanContext context, Object bean) {
    HttpRequestToUserContextConverter $instance = (HttpRequestToUserContextConverter)bean;
    // No declared setters
    return super.inject(resolutionContext, context, $instance);
  }

  public $HttpRequestToUserContextConverter$Definition() {
    this(HttpRequestToUserContextConverter.class, $CONSTRUCTOR);
  }

  protected $HttpRequestToUserContextConverter$Definition(Class beanType,
      AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
    super(beanType, constructor, $HttpRequestToUserContextConverter$Definition$Reference.$ANNOTATION_METADATA, null, null, null, null, $TYPE_ARGUMENTS, new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"), false, false, true, false, false, false, false, false));
  }
}
