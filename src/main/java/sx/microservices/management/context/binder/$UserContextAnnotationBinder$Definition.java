package sx.microservices.management.context.binder;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinition.MethodOrFieldReference;
import io.micronaut.context.AbstractInitializableBeanDefinition.MethodReference;
import io.micronaut.context.AbstractInitializableBeanDefinition.PrecalculatedInfo;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.convert.ConversionService;
import io.micronaut.core.type.Argument;
import io.micronaut.http.HttpRequest;

import java.util.Map;
import java.util.Optional;

import sx.microservices.management.context.RequestContext;

/**
 * UserContext annotation binder
 *
 */
@Generated
class $UserContextAnnotationBinder$Definition extends AbstractInitializableBeanDefinition {
  private static final AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

  private static final Map $TYPE_ARGUMENTS = Map.of("io.micronaut.core.bind.ArgumentBinder", new Argument[]{Argument.ofTypeVariable(Object.class, "T"), Argument.of(HttpRequest.class, "S", null, new Argument[]{Argument.ofTypeVariable(Object.class, "B")})}, "io.micronaut.core.bind.annotation.AbstractArgumentBinder", new Argument[]{Argument.ofTypeVariable(Object.class, "T")}, "io.micronaut.core.bind.annotation.AnnotatedArgumentBinder", new Argument[]{Argument.of(RequestContext.class, "A"), Argument.ofTypeVariable(Object.class, "T"), Argument.of(HttpRequest.class, "S", null, new Argument[]{Argument.ofTypeVariable(Object.class, "B")})}, "io.micronaut.http.bind.binders.AnnotatedRequestArgumentBinder", new Argument[]{Argument.of(RequestContext.class, "A"), Argument.ofTypeVariable(Object.class, "T")}, "io.micronaut.http.bind.binders.RequestArgumentBinder", new Argument[]{Argument.ofTypeVariable(Object.class, "T")}, "sx.microservices.management.context.binder.UserContextAnnotationBinder", new Argument[]{Argument.ofTypeVariable(Object.class, "T")});

  static {
    $CONSTRUCTOR = new AbstractInitializableBeanDefinition.MethodReference(UserContextAnnotationBinder.class, "<init>", new Argument[]{Argument.of(ConversionService.class, "conversionService")}, null);
  }

  public Object instantiate(
      BeanResolutionContext resolutionContext,
      BeanContext context
  ) {
    return (UserContextAnnotationBinder) inject(resolutionContext, context, new UserContextAnnotationBinder<>(context.getConversionService()));
  }

  @Override
  public Object inject(BeanResolutionContext resolutionContext,
      BeanContext context, Object bean) {
    UserContextAnnotationBinder $instance = (UserContextAnnotationBinder)bean;
    return super.inject(resolutionContext, context, $instance);
  }

  public $UserContextAnnotationBinder$Definition() {
    this(UserContextAnnotationBinder.class, $CONSTRUCTOR);
  }

  protected $UserContextAnnotationBinder$Definition(Class beanType,
      AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
    super(beanType, constructor, $UserContextAnnotationBinder$Definition$Reference.$ANNOTATION_METADATA, null, null, null, null, $TYPE_ARGUMENTS, new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"), false, false, true, false, false, false, false, false));
  }
}
